package jetbrains.charisma.customfields;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientSessionImpl;

import java.nio.file.Files;
import java.util.List;

import jetbrains.charisma.main.YouTrackInit;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.PersistentEntityStoreImpl;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * The program started once per test class, and the custom-field tests' data, made in the caller's
 * transaction.
 */
public abstract class CustomFieldsTestBase {
  protected static Server server;

  @BeforeClass
  public static void startProgram() throws Exception {
    server = YouTrackInit.start(0, Files.createTempDirectory("store").toFile());
  }

  @AfterClass
  public static void stopProgram() throws Exception {
    server.stop();
  }

  protected static int port() {
    return YouTrackInit.getPort(server);
  }

  protected static Entity project(String name, String shortName) {
    Entity project = ((TransientSessionImpl) DnqUtils.getCurrentTransientSession()).newEntity("Project");
    PrimitiveAssociationSemantics.set(project, "name", name, String.class);
    PrimitiveAssociationSemantics.set(project, "shortName", shortName, String.class);
    return project;
  }

  protected static Entity issue(Entity project, String summary) {
    Entity issue = IssueImpl.constructor(UserImpl.findByLogin("root"), project);
    PrimitiveAssociationSemantics.set(issue, "summary", summary, String.class);
    return issue;
  }

  protected static CustomFieldType type(String bean) {
    return (CustomFieldType) ServiceLocator.getBean(bean);
  }

  /**
   * The project's field of the named prototype, made by the type.
   */
  protected static Entity field(Entity project, String prototypeName, String typeBean) {
    return type(typeBean).getProjectCustomField(project, type(typeBean).getPrototype(prototypeName));
  }

  protected static void set(Entity issue, String prototypeName, Object value) {
    Entity prototype = CustomFieldPrototypeImpl.findPrototype(prototypeName);
    ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).setValue(issue, value, prototype);
  }

  protected static Object get(Entity issue, String prototypeName) {
    Entity prototype = CustomFieldPrototypeImpl.findPrototype(prototypeName);
    return ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getValue(issue, prototype);
  }

  /**
   * Waits for the store's entity events, then up to ten seconds for the user action jobs to end.
   */
  protected static void waitForJobs() throws InterruptedException {
    PersistentEntityStoreImpl.getCurrent().waitForEvents();
    UserActionJobContainer jobs = (UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer");
    for (int i = 0; i < 100 && jobs.hasJobs(); i++) {
      Thread.sleep(100);
    }
  }

  protected static <T> List<T> list(Iterable<T> elements) {
    return Sequence.fromIterable(elements).toListSequence();
  }
}
