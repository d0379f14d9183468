/*
 * Sets up mail-to-issue processing in four steps: registerPersistentClasses, registerBeans,
 * createInitialData and start, where start needs the mailboxLifecycle bean from registerBeans. The
 * lifecycle object is shared by the bean and the removal listener, so a deleted mailbox is
 * cancelled on the same instance that start schedules on.
 */
package jetbrains.charisma.main;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientSessionImpl;

import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.QuartzThreadExecutor;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.mailbox.persistent.AutoCreateUserPolicyImpl;
import jetbrains.youtrack.mailbox.persistent.FromPolicyImpl;
import jetbrains.youtrack.mailbox.persistent.MailProtocolImpl;
import jetbrains.youtrack.mailbox.persistent.MailRuleImpl;
import jetbrains.youtrack.mailbox.persistent.MailboxImpl;
import jetbrains.youtrack.mailbox.persistent.MailboxLifecycle;
import jetbrains.youtrack.mailbox.persistent.SeenMessageImpl;
import jetbrains.youtrack.mailbox.persistent.SeenMessageStatusImpl;
import jetbrains.youtrack.mailbox.ui.Settings_HtmlTemplateComponent;

import webr.framework.controller.BaseApplication;

/**
 * Mail to issue's part of the start: its persistent classes, the beans "quartzThreadExecutor" and
 * "mailboxLifecycle", the page "Settings" (mounted by its template name), on a store without them
 * the mail protocols and the statuses of processed mails, and the periodic fetch of the mailboxes.
 */
public class MailboxSetup {
  /**
   * Protocol name and its default port; created in this order when the store has no MailProtocol.
   */
  private static final Object[][] PROTOCOLS = {{"pop3", 110}, {"pop3s", 995}, {"imap", 143}, {"imaps", 993}};
  /**
   * Status name and its retry flag; only COMMAND_FAILED has retry set.
   */
  private static final Object[][] STATUSES = {{"ISSUE_CREATED", false}, {"COMMENT_CREATED", false}, {"BANNED_USER", false}, {"NO_PERMISSIONS", false}, {"COMMAND_FAILED", true}};

  public MailboxSetup() {
  }

  public static void registerPersistentClasses() {
    new IssueCommentImpl().run();
    new MailboxImpl().run();
    new MailRuleImpl().run();
    new MailProtocolImpl().run();
    new FromPolicyImpl().run();
    new AutoCreateUserPolicyImpl().run();
    new SeenMessageImpl().run();
    new SeenMessageStatusImpl().run();
  }

  public static void registerBeans() {
    ServiceLocator.setBean("quartzThreadExecutor", new QuartzThreadExecutor(2));
    // Final because the removal listener captures it; it is the same object published as the bean.
    final MailboxLifecycle lifecycle = new MailboxLifecycle();
    ServiceLocator.setBean("mailboxLifecycle", lifecycle);
    // When a Mailbox entity is removed, the lifecycle's cancel gets it.
    EventsMultiplexer.getInstance().addListener("Mailbox", new EntityAdapter<Entity>() {
      public void removedSync(Entity removed) {
        lifecycle.cancel(removed);
      }
    });
    BaseApplication.registerTemplateComponent("Settings", Settings_HtmlTemplateComponent.class);
  }

  public static void createInitialData() {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Each table is checked on its own, so a store holding protocols but no statuses gets only
        // the statuses.
        if (QueryOperations.isEmpty(QueryOperations.queryGetAll("MailProtocol"))) {
          for (Object[] protocol : PROTOCOLS) {
            Entity entity = newEntity("MailProtocol", (String) protocol[0]);
            PrimitiveAssociationSemantics.set(entity, "defaultPort", (Integer) protocol[1], Integer.class);
          }
        }
        if (QueryOperations.isEmpty(QueryOperations.queryGetAll("SeenMessageStatus"))) {
          for (Object[] status : STATUSES) {
            Entity entity = newEntity("SeenMessageStatus", (String) status[0]);
            PrimitiveAssociationSemantics.set(entity, "retry", (Boolean) status[1], Boolean.class);
          }
        }
      }
    });
  }

  /**
   * Looks the lifecycle up as a bean, so registerBeans must have run; it schedules the periodic
   * mailbox fetch.
   */
  public static void start() {
    ((MailboxLifecycle) ServiceLocator.getBean("mailboxLifecycle")).scheduleFetch();
  }

  /**
   * Needs the current transient session of a running transaction; sets only the name, and the
   * caller adds the rest.
   */
  private static Entity newEntity(String type, String name) {
    Entity entity = ((TransientSessionImpl) DnqUtils.getCurrentTransientSession()).newEntity(type);
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
    return entity;
  }
}
