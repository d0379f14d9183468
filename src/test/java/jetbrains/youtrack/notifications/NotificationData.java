/*
 * Creates the users, issues, saved searches with notify rules and the notification config that the
 * notification tests use. watchedSearch() makes a saved query, attaches it to the owner's search
 * request and gives it a rule through notifyRule(). configure() wraps smtp() and the Jabber
 * settings in one _Txn.run, and change() sets a property through ProgramTestBase.as(), so the
 * change is made as its author.
 */
package jetbrains.youtrack.notifications;

import static jetbrains.charisma.main.ProgramTestBase.as;
import static jetbrains.charisma.main.ProgramTestBase.newEntity;
import static jetbrains.charisma.main.ProgramTestBase.project;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.main.InitialData;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

/**
 * Data of the notification tests, made in the current session.
 */
public class NotificationData {
  /**
   * profileFlag names a boolean UserProfile property set to true, e.g.
   * "disableEmailNotifications"; with null the user gets no profile entity.
   */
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
    // The summary is set after construction; the reporter is passed to the constructor.
    Entity issue = IssueImpl.constructor(reporter, project(shortName, shortName));
    PrimitiveAssociationSemantics.set(issue, "summary", summary, String.class);
    return issue;
  }

  /**
   * A saved search of the owner with the notify rule.
   */
  public static Entity watchedSearch(Entity owner, String name, String query) {
    Entity savedQuery = SavedQueryImpl.constructor(name, query);
    // The saved query joins the owner's search request under "savedQueries", with "searchRequest"
    // as its back-reference.
    AggregationAssociationSemantics.setManyToOne(SearchRequestImpl.getSearchRequest(owner), "savedQueries", "searchRequest", savedQuery);
    notifyRule(owner, savedQuery);
    return savedQuery;
  }

  static Entity notifyRule(Entity owner, Entity folder) {
    Entity rule = newEntity("WatchRule");
    PrimitiveAssociationSemantics.set(rule, "mask", 1, Integer.class);
    DirectedAssociationSemantics.setToOne(rule, "owner", owner);
    // The rule hangs off its folder (saved query or tag) through "watchRules"/"watchFolder", so
    // one owner can hold rules on several folders, as tom does in the mail test.
    AggregationAssociationSemantics.createOneToMany(folder, "watchRules", "watchFolder", rule);
    return rule;
  }

  /**
   * The notifications config with the mail server on loopback at the port.
   */
  public static Entity smtp(boolean enabled, int port, String from) {
    // The config is the shared entity behind the Spring bean; callers set it inside a transaction,
    // as configure() does.
    Entity config = (Entity) ServiceLocator.getBean("notificationsConfig");
    PrimitiveAssociationSemantics.set(config, "enableSmtp", enabled, Boolean.class);
    PrimitiveAssociationSemantics.set(config, "smtpHost", "127.0.0.1", String.class);
    PrimitiveAssociationSemantics.set(config, "smtpPort", port, Integer.class);
    PrimitiveAssociationSemantics.set(config, "smtpFrom", from, String.class);
    return config;
  }

  static void configure(final boolean smtp, final int smtpPort, final boolean jabber, final int jabberPort) {
    _Txn.run(() -> {
      Entity config = smtp(smtp, smtpPort, "tracker@127.0.0.1");
      PrimitiveAssociationSemantics.set(config, "enableJabber", jabber, Boolean.class);
      // The Jabber test replaces this host with "localhost" after calling configure().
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
    // The lambda returns null only because as() takes a function with a result.
    as(author, () -> {
      PrimitiveAssociationSemantics.set(issue, property, value, String.class);
      return null;
    });
  }
}
