/*
 * Sets up issue-change notifications by mail and Jabber. registerBeans creates the senders, the
 * Freemarker renderers with their template loader and controller, the pages and two listeners.
 * createInitialData then makes sure the smtp protocol and a NotificationsConfig exist, publishes
 * the config, points the senders at it, loads the default templates and uploads them. The
 * mailSender, templateMessage and jabberService beans are single shared objects that
 * configureSenders changes in place, both at start and on every config update.
 */
package jetbrains.charisma.main;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl;
import com.jetbrains.teamsys.dnq.database.TransientSessionImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import jetbrains.charisma.persistence.user.NotificationJobProcessor;
import jetbrains.charisma.persistent.MailSendProtocolImpl;
import jetbrains.charisma.persistent.NotificationsConfigImpl;
import jetbrains.charisma.smartui.watchFolder.WatchRuleImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.notifications.runtime.spring.JabberServiceImpl;
import jetbrains.mps.webr.notifications.runtime.spring.MailingService;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.controller.AuxiliaryTemplateDescriptor;
import jetbrains.youtrack.notifications.controller.AuxiliaryTemplateDescriptorList;
import jetbrains.youtrack.notifications.controller.DatabaseTemplateController;
import jetbrains.youtrack.notifications.controller.DefaultNotificationTemplateLoader;
import jetbrains.youtrack.notifications.controller.FreemarkerTemplateRenderer;
import jetbrains.youtrack.notifications.controller.FreemarkerTemplateRendererList;
import jetbrains.youtrack.notifications.controller.NotificationFreemarkerConfiguration;
import jetbrains.youtrack.notifications.controller.NotificationRendererController;
import jetbrains.youtrack.notifications.jobs.IssueChangeNotifier;
import jetbrains.youtrack.notifications.jobs.NotificationFilter;
import jetbrains.youtrack.notifications.jobs.NotificationFilters;
import jetbrains.youtrack.notifications.model.EntityFreemarkerWrapper;
import jetbrains.youtrack.notifications.persistence.DefaultNotificationTemplateImpl;
import jetbrains.youtrack.notifications.ui.NotificationTemplates_RootHtmlTemplateComponent;
import jetbrains.youtrack.notifications.ui.TypedNotificationTemplates_RootHtmlTemplateComponent;

import org.springframework.beans.BeanUtils;
import org.springframework.core.task.SimpleAsyncTaskExecutor;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSenderImpl;

import webr.framework.controller.BaseApplication;

/**
 * The notifications' part of the start: their persistent classes, beans, pages, the listener that
 * notifies of issue changes, and on a store without them the notifications config (SMTP on when
 * setting smtp.host is given, Jabber on when jabber.server is given) and the default templates.
 */
public class NotificationsSetup {
  public NotificationsSetup() {
  }

  public static void registerPersistentClasses() {
    new NotificationsConfigImpl().run();
    new MailSendProtocolImpl().run();
    new DefaultNotificationTemplateImpl().run();
    new WatchRuleImpl().run();
  }

  public static void registerBeans() {
    // Created through its no-argument constructor by Spring's BeanUtils.
    ServiceLocator.setBean("notificationJobProcessor", BeanUtils.instantiateClass(NotificationJobProcessor.class));
    // The same sender instance is the bean and MailingService's sender, so configureSenders, which
    // looks it up by name, reconfigures what MailingService sends with.
    JavaMailSenderImpl mailSender = new JavaMailSenderImpl();
    ServiceLocator.setBean("mailSender", mailSender);
    ServiceLocator.setBean("templateMessage", new SimpleMailMessage());
    ServiceLocator.setBean("mailingService", new MailingService(mailSender));
    JabberServiceImpl jabberService = new JabberServiceImpl();
    // Jabber work runs on a new daemon thread per task, named with the "jabber-" prefix, so these
    // threads never keep the JVM from exiting.
    jabberService.setDebugMode("false");
    SimpleAsyncTaskExecutor executor = new SimpleAsyncTaskExecutor("jabber-");
    executor.setDaemon(true);
    jabberService.setTaskExecutor(executor);
    ServiceLocator.setBean("jabberService", jabberService);
    // One wrapper serves as the bean and inside the Freemarker configuration of the renderer
    // controller.
    EntityFreemarkerWrapper wrapper = new EntityFreemarkerWrapper();
    ServiceLocator.setBean("entityFreemarkerWrapper", wrapper);
    // Two renderers: one for changes to issues of watched searches and tags, one for others'
    // changes to issues the user reported, as their descriptions say.
    FreemarkerTemplateRenderer issueChangeRenderer = new FreemarkerTemplateRenderer("Issue change", "someone creates or changes an issue of a saved search or tag the user watches", "issue_change");
    FreemarkerTemplateRenderer noticedIssueRenderer = new FreemarkerTemplateRenderer("Issue notice", "someone else changes an issue the user reported", "issue_notice");
    ServiceLocator.setBean("issueChangeRenderer", issueChangeRenderer);
    ServiceLocator.setBean("noticedIssueRenderer", noticedIssueRenderer);
    // Both renderers are beans of their own and members of this one list, which the template
    // loader and the renderer controller share.
    FreemarkerTemplateRendererList renderers = new FreemarkerTemplateRendererList(Arrays.asList(issueChangeRenderer, noticedIssueRenderer));
    ServiceLocator.setBean("notificationRenderers", renderers);
    // footer.ftl is a template with no renderer of its own, listed for the loader alongside the
    // renderers.
    AuxiliaryTemplateDescriptorList descriptors = new AuxiliaryTemplateDescriptorList(Arrays.asList(new AuxiliaryTemplateDescriptor("footer.ftl", "Footer of the notification e-mails: why the user gets them")));
    ServiceLocator.setBean("auxiliaryTemplateDescriptors", descriptors);
    // The loader gets the same renderer and descriptor lists, so it knows every template to load.
    ServiceLocator.setBean("defaultNotificationTemplateLoader", DefaultNotificationTemplateLoader.getInstance(renderers, descriptors));
    ServiceLocator.setBean("dbTemplateController", new DatabaseTemplateController());
    ServiceLocator.setBean("notificationRendererController", new NotificationRendererController(new NotificationFreemarkerConfiguration(wrapper), renderers));
    // Starts with no filters.
    ServiceLocator.setBean("notificationFilters", new NotificationFilters(new ArrayList<NotificationFilter>()));
    BaseApplication.registerTemplateComponent("NotificationTemplates", NotificationTemplates_RootHtmlTemplateComponent.class);
    BaseApplication.registerTemplateComponent("TypedNotificationTemplates", TypedNotificationTemplates_RootHtmlTemplateComponent.class);
    ((TransientEntityStoreImpl) ServiceLocator.getBean("transientEntityStore")).addListener(new IssueChangeNotifier());
    // Each update of a NotificationsConfig points the senders at the new values, so edits take
    // effect without a restart.
    EventsMultiplexer.getInstance().addListener("NotificationsConfig", new EntityAdapter<Entity>() {
      public void updatedSync(Entity old, Entity current) {
        configureSenders(current);
      }
    });
  }

  public static void createInitialData() {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Created only when the store has no MailSendProtocol at all.
        if (QueryOperations.isEmpty(QueryOperations.queryGetAll("MailSendProtocol"))) {
          Entity smtp = ((TransientSessionImpl) DnqUtils.getCurrentTransientSession()).newEntity("MailSendProtocol");
          PrimitiveAssociationSemantics.set(smtp, "name", "smtp", String.class);
        }
        if (QueryOperations.isEmpty(QueryOperations.queryGetAll("NotificationsConfig"))) {
          createConfig();
        }
        // getFirst picks the config, which becomes a bean and sets up the senders on every start.
        Entity config = QueryOperations.getFirst(QueryOperations.queryGetAll("NotificationsConfig"));
        ServiceLocator.setBean("notificationsConfig", config);
        configureSenders(config);
      }
    });
    // After the transaction: the default templates are loaded, and only then uploaded by the
    // controller; a failed load is rethrown unchecked, ending this call.
    try {
      ((DefaultNotificationTemplateLoader) ServiceLocator.getBean("defaultNotificationTemplateLoader")).loadTemplates();
    } catch (IOException e) {
      throw new IllegalStateException("The default notification templates are missing", e);
    }
    ((NotificationRendererController) ServiceLocator.getBean("notificationRendererController")).uploadTemplates();
  }

  private static void createConfig() {
    // Builds the config from system properties: cleared first, then SMTP filled only when
    // smtp.host is set, and Jabber only when jabber.server is set.
    Entity config = NotificationsConfigImpl.constructor();
    NotificationsConfigImpl configs = (NotificationsConfigImpl) DnqUtils.getPersistentClassInstance(config, "NotificationsConfig");
    configs.clear(config);
    String smtpHost = System.getProperty("smtp.host");
    if (smtpHost != null) {
      PrimitiveAssociationSemantics.set(config, "enableSmtp", true, Boolean.class);
      PrimitiveAssociationSemantics.set(config, "smtpHost", smtpHost, String.class);
      // Integer.getInteger gives 0 when smtp.port is unset or not a number; checkMailDeafults then
      // runs on the filled values.
      PrimitiveAssociationSemantics.set(config, "smtpPort", Integer.getInteger("smtp.port", 0), Integer.class);
      // Without smtp.from the sender is "tracker@" followed by the host.
      PrimitiveAssociationSemantics.set(config, "smtpFrom", System.getProperty("smtp.from", "tracker@" + smtpHost), String.class);
      configs.checkMailDeafults(config);
    }
    String jabberServer = System.getProperty("jabber.server");
    if (jabberServer != null) {
      PrimitiveAssociationSemantics.set(config, "enableJabber", true, Boolean.class);
      PrimitiveAssociationSemantics.set(config, "jabberServer", jabberServer, String.class);
      // Same rule for jabber.port: unset or non-numeric gives 0; login and password may stay null.
      PrimitiveAssociationSemantics.set(config, "jabberPort", Integer.getInteger("jabber.port", 0), Integer.class);
      PrimitiveAssociationSemantics.set(config, "jabberLogin", System.getProperty("jabber.login"), String.class);
      PrimitiveAssociationSemantics.set(config, "jabberPassword", System.getProperty("jabber.password"), String.class);
      configs.checkJabberDefaults(config);
    }
  }

  /**
   * Points the mail and Jabber senders at the servers of the notifications config.
   */
  private static void configureSenders(Entity config) {
    // Reads each setting with a fallback: an unset SMTP port gives
    // JavaMailSenderImpl.DEFAULT_PORT, and the protocol is the name of the linked mailProtocol, or
    // DEFAULT_PROTOCOL when that name is missing; unset strings become null.
    JavaMailSenderImpl mailSender = (JavaMailSenderImpl) ServiceLocator.getBean("mailSender");
    mailSender.setHost(PrimitiveAssociationSemantics.get(config, "smtpHost", String.class, null));
    mailSender.setPort(PrimitiveAssociationSemantics.get(config, "smtpPort", Integer.class, JavaMailSenderImpl.DEFAULT_PORT));
    mailSender.setUsername(PrimitiveAssociationSemantics.get(config, "smtpLogin", String.class, null));
    mailSender.setPassword(PrimitiveAssociationSemantics.get(config, "smtpPassword", String.class, null));
    mailSender.setProtocol(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(config, "mailProtocol"), "name", String.class, JavaMailSenderImpl.DEFAULT_PROTOCOL));
    ((SimpleMailMessage) ServiceLocator.getBean("templateMessage")).setFrom(PrimitiveAssociationSemantics.get(config, "smtpFrom", String.class, null));
    // Jabber settings have no fallback: each unset value, the port included, is passed on as null.
    JabberServiceImpl jabberService = (JabberServiceImpl) ServiceLocator.getBean("jabberService");
    jabberService.setHost(PrimitiveAssociationSemantics.get(config, "jabberServer", String.class, null));
    jabberService.setPort(PrimitiveAssociationSemantics.get(config, "jabberPort", Integer.class, null));
    jabberService.setUser(PrimitiveAssociationSemantics.get(config, "jabberLogin", String.class, null));
    jabberService.setPassword(PrimitiveAssociationSemantics.get(config, "jabberPassword", String.class, null));
  }
}
