package jetbrains.charisma.main;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientSessionImpl;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.smartui.commands.CommandUtil;
import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.PersistentEntityStoreImpl;
import jetbrains.exodus.textindex.impl.TextIndexManagerImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * The program started once per test class on a fresh store, and the tests' data: entities made in
 * the caller's transaction, field values, commands, actions as a user, and the waits for the
 * background jobs and the text index.
 */
public abstract class ProgramTestBase {
  protected static Server server;

  @BeforeClass
  public static void startProgram() throws Exception {
    server = start();
  }

  @AfterClass
  public static void stopProgram() throws Exception {
    server.stop();
  }

  /**
   * The program started on a fresh store, for tests that start it themselves.
   */
  public static Server start() throws Exception {
    return YouTrackInit.start(0, Files.createTempDirectory("store").toFile());
  }

  public static Entity newEntity(String type) {
    return ((TransientSessionImpl) DnqUtils.getCurrentTransientSession()).newEntity(type);
  }

  public static Entity project(String name, String shortName) {
    Entity project = newEntity("Project");
    PrimitiveAssociationSemantics.set(project, "name", name, String.class);
    PrimitiveAssociationSemantics.set(project, "shortName", shortName, String.class);
    return project;
  }

  /**
   * An issue of the project reported by root.
   */
  public static Entity issue(Entity project, String summary) {
    Entity issue = IssueImpl.constructor(root(), project);
    PrimitiveAssociationSemantics.set(issue, "summary", summary, String.class);
    return issue;
  }

  public static Entity findIssue(String summary) {
    return QueryOperations.getFirst(QueryOperations.query(null, "Issue", new PropertyEqual("summary", summary)));
  }

  public static Entity root() {
    return UserImpl.findByLogin("root");
  }

  public static CustomFieldType type(String bean) {
    return (CustomFieldType) ServiceLocator.getBean(bean);
  }

  /**
   * The project's field of the named prototype, made by the type.
   */
  public static Entity field(Entity project, String prototypeName, String typeBean) {
    return type(typeBean).getProjectCustomField(project, type(typeBean).getPrototype(prototypeName));
  }

  public static void set(Entity issue, String prototypeName, Object value) {
    Entity prototype = CustomFieldPrototypeImpl.findPrototype(prototypeName);
    ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).setValue(issue, value, prototype);
  }

  public static Object get(Entity issue, String prototypeName) {
    Entity prototype = CustomFieldPrototypeImpl.findPrototype(prototypeName);
    return ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getValue(issue, prototype);
  }

  /**
   * The name of the issue's State.
   */
  public static String state(Entity issue) {
    return PrimitiveAssociationSemantics.get((Entity) get(issue, "State"), "name", String.class, null);
  }

  public static <T> List<T> list(Iterable<T> elements) {
    return Sequence.fromIterable(elements).toListSequence();
  }

  /**
   * Waits for the store's entity events, then up to ten seconds for the user action jobs to end.
   */
  public static void waitForJobs() throws InterruptedException {
    PersistentEntityStoreImpl.getCurrent().waitForEvents();
    UserActionJobContainer jobs = (UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer");
    for (int i = 0; i < 100 && jobs.hasJobs(); i++) {
      Thread.sleep(100);
    }
  }

  /**
   * Waits until the text index has taken the committed changes.
   */
  public static void waitForIndex() {
    ((TextIndexManagerImpl) ServiceLocator.getBean("textIndexManager")).waitForPendingDocs();
  }

  /**
   * The command text parsed for the issue.
   */
  public static ICommandList command(String text, Entity issue) {
    Context context = new Context();
    context.setSelectedIssues(Arrays.asList(issue));
    return CommandUtil.parse(text, context);
  }

  /**
   * The action's result, evaluated in a transaction with the principal as the user.
   */
  public static <T> T as(Entity principal, _FunctionTypes._return_P0_E0<T> action) {
    PrincipalManager principals = (PrincipalManager) ServiceLocator.getBean("principalManager");
    principals.setTemporaryServerPrincipal(principal);
    try {
      return _Txn.eval(action);
    } finally {
      principals.unsetTemporaryServerPrincipal();
    }
  }
}
