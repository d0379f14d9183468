package jetbrains.youtrack.notifications;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientSessionImpl;

import jetbrains.charisma.main.InitialData;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Data of the notification tests, made in the current session.
 */
class NotificationData {
  static Entity newEntity(String type) {
    return ((TransientSessionImpl) DnqUtils.getCurrentTransientSession()).newEntity(type);
  }

  static Entity user(String login, String email, String profileFlag) {
    Entity user = InitialData.createUser(login, null, login.toUpperCase(), email);
    if (profileFlag != null) {
      Entity profile = newEntity("UserProfile");
      PrimitiveAssociationSemantics.set(profile, profileFlag, true, Boolean.class);
      DirectedAssociationSemantics.setToOne(user, "profile", profile);
    }
    return user;
  }

  static Entity issue(Entity reporter, String shortName, String summary) {
    Entity project = newEntity("Project");
    PrimitiveAssociationSemantics.set(project, "name", shortName, String.class);
    PrimitiveAssociationSemantics.set(project, "shortName", shortName, String.class);
    Entity issue = IssueImpl.constructor(reporter, project);
    PrimitiveAssociationSemantics.set(issue, "summary", summary, String.class);
    return issue;
  }

  /**
   * A saved search of the owner with the notify rule.
   */
  static Entity watchedSearch(Entity owner, String name, String query) {
    Entity savedQuery = SavedQueryImpl.constructor(name, query);
    AggregationAssociationSemantics.setManyToOne(SearchRequestImpl.getSearchRequest(owner), "savedQueries", "searchRequest", savedQuery);
    notifyRule(owner, savedQuery);
    return savedQuery;
  }

  static Entity notifyRule(Entity owner, Entity folder) {
    Entity rule = newEntity("WatchRule");
    PrimitiveAssociationSemantics.set(rule, "mask", 1, Integer.class);
    DirectedAssociationSemantics.setToOne(rule, "owner", owner);
    AggregationAssociationSemantics.createOneToMany(folder, "watchRules", "watchFolder", rule);
    return rule;
  }

  static void configure(final boolean smtp, final int smtpPort, final boolean jabber, final int jabberPort) {
    _Txn.run(() -> {
      Entity config = (Entity) ServiceLocator.getBean("notificationsConfig");
      PrimitiveAssociationSemantics.set(config, "enableSmtp", smtp, Boolean.class);
      PrimitiveAssociationSemantics.set(config, "smtpHost", "127.0.0.1", String.class);
      PrimitiveAssociationSemantics.set(config, "smtpPort", smtpPort, Integer.class);
      PrimitiveAssociationSemantics.set(config, "smtpFrom", "tracker@127.0.0.1", String.class);
      PrimitiveAssociationSemantics.set(config, "enableJabber", jabber, Boolean.class);
      PrimitiveAssociationSemantics.set(config, "jabberServer", "127.0.0.1", String.class);
      PrimitiveAssociationSemantics.set(config, "jabberPort", jabberPort, Integer.class);
      PrimitiveAssociationSemantics.set(config, "jabberLogin", "tracker", String.class);
      PrimitiveAssociationSemantics.set(config, "jabberPassword", "secret", String.class);
    });
  }

  /**
   * Changes the issue as the user.
   */
  static void change(Entity author, final Entity issue, final String property, final String value) {
    PrincipalManager principals = (PrincipalManager) ServiceLocator.getBean("principalManager");
    principals.setTemporaryServerPrincipal(author);
    try {
      _Txn.run(() -> PrimitiveAssociationSemantics.set(issue, property, value, String.class));
    } finally {
      principals.unsetTemporaryServerPrincipal();
    }
  }
}
