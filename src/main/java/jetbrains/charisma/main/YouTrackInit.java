/*
 * Boots the application by running start's steps in order. It opens the entity store and publishes
 * it and its parts as named ServiceLocator beans, then registers each area's persistent classes,
 * then the shared REST, template and job beans followed by each area's beans and pages. It then
 * seeds initial data, starts text indexing and mailbox processing, calls ServiceLocator.afterInit,
 * and finally starts Jetty. The steps run in sequence, so anything a later step looks up in
 * ServiceLocator must have been set by an earlier one.
 */
package jetbrains.charisma.main;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.ws.rs.WebApplicationException;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import com.sun.jersey.api.ParamException;
import jetbrains.exodus.database.PersistentEntityStoreImpl;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.webr.rpc.rest.runtime.BadRequestException;
import jetbrains.mps.webr.rpc.rest.runtime.BadRequestExceptionMapper;
import jetbrains.mps.webr.rpc.rest.runtime.ConstraintsValidationExceptionMapper;
import jetbrains.mps.webr.rpc.rest.runtime.ExceptionMapper;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenExceptionMapper;
import jetbrains.mps.webr.rpc.rest.runtime.LogicExceptionMapper;
import jetbrains.mps.webr.rpc.rest.runtime.ParamExceptionMapper;
import jetbrains.mps.webr.rpc.rest.runtime.PrimititveMessageReaderWriterProvider;
import jetbrains.mps.webr.rpc.rest.runtime.RESTAlreadyExistsException;
import jetbrains.mps.webr.rpc.rest.runtime.RESTAlreadyExistsExceptionMapper;
import jetbrains.mps.webr.rpc.rest.runtime.RESTNotFoundException;
import jetbrains.mps.webr.rpc.rest.runtime.RESTNotFoundExceptionMapper;
import jetbrains.mps.webr.rpc.rest.runtime.RestResourceContainer;
import jetbrains.mps.webr.rpc.rest.runtime.TypeConverterStringReaderProvider;
import jetbrains.mps.webr.rpc.rest.runtime.WebApplicationExceptionMapper;
import jetbrains.mps.webr.javascript.runtime.jsDependencies.SimpleJsDependencyManager;
import jetbrains.mps.webr.runtime.converter.TypeConvertManagerImpl;
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxyImpl;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.mps.webr.runtime.templateComponent.TemplateDependencyManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import webr.framework.controller.BaseApplication;
import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor;
import webr.framework.controller.SimpleCentralManager;
import webr.framework.controller.TemplateDependencyLoader;

/**
 * The program's start: opens the store, registers the persistent classes and the beans, creates what a
 * fresh install has, and serves HTTP. Settings are system properties: port, database.dir, root.password.
 */
public class YouTrackInit {
  /**
   * Read once, when the class loads, from property help.url; it is public and not final, so other
   * code can read or replace it.
   */
  public static String helpBaseUrl = System.getProperty("help.url", "");

  public static void main(String[] args) throws Exception {
    // Integer.getInteger gives 8080 when port is unset or not a number. join blocks the main
    // thread until the server stops.
    start(Integer.getInteger("port", 8080), new File(System.getProperty("database.dir", "data"))).join();
  }

  /**
   * Returns the started server so the caller can read its port with getPort or stop it; port 0
   * makes Jetty pick a free port.
   */
  public static Server start(int port, File databaseDir) throws Exception {
    openStore(databaseDir);
    registerPersistentClasses();
    registerBeans();
    createInitialData();
    TextIndexSetup.start();
    MailboxSetup.start();
    // Called once every bean above is registered and the initial data exists, and before the
    // server accepts requests.
    ServiceLocator.afterInit();
    return startServer(port);
  }

  public static int getPort(Server server) {
    // Relies on the first connector being the ServerConnector that new Server(port) creates;
    // getLocalPort reports the port actually bound, e.g. the free one chosen for port 0.
    return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  private static void openStore(File databaseDir) {
    PersistentEntityStoreImpl store = PersistentEntityStoreImpl.open(databaseDir);
    ServiceLocator.setBean("persistentEntityStore", store);
    // The transient store, metadata and query engine are all taken from the one opened store, so
    // every bean shares the same database.
    ServiceLocator.setBean("transientEntityStore", store.getTransientStore());
    ServiceLocator.setBean("modelMetaData", store.getModelMetaData());
    ServiceLocator.setBean("queryEngine", store.getQueryEngine());
  }

  private static void registerPersistentClasses() {
    CoreSetup.registerPersistentClasses();
    AdminSetup.registerPersistentClasses();
    CustomFieldsSetup.registerPersistentClasses();
    NotificationsSetup.registerPersistentClasses();
    SearchSetup.registerPersistentClasses();
    TimeTrackingSetup.registerPersistentClasses();
    AgileSetup.registerPersistentClasses();
    GithubSetup.registerPersistentClasses();
    CiSetup.registerPersistentClasses();
    ReportsSetup.registerPersistentClasses();
    MailboxSetup.registerPersistentClasses();
    WorkflowSetup.registerPersistentClasses();
  }

  private static void registerBeans() {
    RestResourceContainer rest = new RestResourceContainer();
    // LinkedHashMap keeps the order of the puts, so the catch-all Exception mapper stays after the
    // specific exception types.
    Map<Class, javax.ws.rs.ext.ExceptionMapper> mappers = new LinkedHashMap<Class, javax.ws.rs.ext.ExceptionMapper>();
    mappers.put(BadRequestException.class, new BadRequestExceptionMapper());
    mappers.put(ConstraintsValidationException.class, new ConstraintsValidationExceptionMapper());
    mappers.put(ForbiddenException.class, new ForbiddenExceptionMapper());
    mappers.put(LogicException.class, new LogicExceptionMapper());
    mappers.put(ParamException.class, new ParamExceptionMapper());
    mappers.put(RESTAlreadyExistsException.class, new RESTAlreadyExistsExceptionMapper());
    mappers.put(RESTNotFoundException.class, new RESTNotFoundExceptionMapper());
    mappers.put(WebApplicationException.class, new WebApplicationExceptionMapper());
    mappers.put(Exception.class, new ExceptionMapper());
    rest.setExceptionMappers(mappers);
    rest.setStringReaderProviders(Arrays.asList(new TypeConverterStringReaderProvider()));
    rest.setMessageReaderWriterProvider(Arrays.asList(new PrimititveMessageReaderWriterProvider()));
    ServiceLocator.setBean("restResourceContainer", rest);
    ServiceLocator.setBean("typeConvertManager", new TypeConvertManagerImpl());
    ServiceLocator.setBean("eventsMultiplexerProxy", new EventsMultiplexerProxyImpl());
    // Debug mode is on only when property app.debug equals "true", ignoring case; unset or any
    // other value gives false.
    ServiceLocator.setBean("centralManager", new SimpleCentralManager("Issue Tracker", Boolean.getBoolean("app.debug")));
    ServiceLocator.setBean("ruleEngine", new RuleEngine());
    // One loader feeds both the template dependency manager and the script requires of the
    // JavaScript dependency manager.
    TemplateDependencyLoader dependencies = new TemplateDependencyLoader();
    TemplateDependencyManager dependencyManager = new TemplateDependencyManager();
    dependencyManager.setTemplateDependencies(dependencies.getTemplates());
    BaseApplication.setTemplateDependencyManager(dependencyManager);
    ServiceLocator.setBean("jsDependencyManager", new SimpleJsDependencyManager(dependencies.getScriptRequires()));
    // Each name gets its own processor, which is started before it is published, so a bean found
    // under that name is already running.
    for (String name : Arrays.asList("reportJobProcessor", "burndownJobProcessor")) {
      BeanContainerAwareSingleThreadDelegatingJobProcessor processor = new BeanContainerAwareSingleThreadDelegatingJobProcessor(name);
      processor.start();
      ServiceLocator.setBean(name, processor);
    }
    // Area registrations follow the shared REST container and managers published above, in the
    // listed order.
    CoreSetup.registerBeans();
    AdminSetup.registerPages();
    CustomFieldsSetup.registerBeans();
    CustomFieldsSetup.registerPages();
    NotificationsSetup.registerBeans();
    SearchSetup.registerBeans();
    AdminRestSetup.register();
    TimeTrackingSetup.registerBeans();
    ImportExportSetup.registerBeans();
    AgileSetup.registerBeans();
    GithubSetup.registerBeans();
    CiSetup.registerBeans();
    ReportsSetup.registerBeans();
    MailboxSetup.registerBeans();
    IssueListSetup.registerBeans();
    WorkflowSetup.registerBeans();
  }

  private static void createInitialData() {
    // Seeding runs after every persistent class and bean is registered, with the core data before
    // the data of each area.
    InitialData.create();
    NotificationsSetup.createInitialData();
    SearchSetup.createInitialData();
    TimeTrackingSetup.createInitialData();
    ReportsSetup.createInitialData();
    MailboxSetup.createInitialData();
  }

  private static Server startServer(int port) throws Exception {
    Server server = new Server(port);
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    context.addServlet(new ServletHolder(new BaseApplication()), "/*");
    server.setHandler(context);
    // Binding happens here, so a port already in use makes start throw before any server is
    // returned.
    server.start();
    return server;
  }
}
