package jetbrains.youtrack.workflow;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientSessionImpl;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jetbrains.charisma.main.YouTrackInit;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.persistent.WorkflowImpl;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * The program started once per test class; projects with the field "State", issues, and workflows
 * put in from archives of rule scripts and attached to projects, all in the caller's transaction.
 */
public abstract class WorkflowTestBase {
  private static Server server;

  @BeforeClass
  public static void startProgram() throws Exception {
    server = YouTrackInit.start(0, Files.createTempDirectory("store").toFile());
  }

  @AfterClass
  public static void stopProgram() throws Exception {
    server.stop();
  }

  protected static Entity project(String shortName) {
    Entity project = ((TransientSessionImpl) DnqUtils.getCurrentTransientSession()).newEntity("Project");
    PrimitiveAssociationSemantics.set(project, "name", shortName, String.class);
    PrimitiveAssociationSemantics.set(project, "shortName", shortName, String.class);
    CustomFieldType state = (CustomFieldType) ServiceLocator.getBean("stateFieldType");
    state.getProjectCustomField(project, state.getPrototype("State"));
    return project;
  }

  protected static Entity issue(Entity project, String summary) {
    Entity issue = IssueImpl.constructor(UserImpl.findByLogin("root"), project);
    PrimitiveAssociationSemantics.set(issue, "summary", summary, String.class);
    return issue;
  }

  protected static String state(Entity issue) {
    Entity prototype = CustomFieldPrototypeImpl.findPrototype("State");
    Entity value = (Entity) ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getValue(issue, prototype);
    return PrimitiveAssociationSemantics.get(value, "name", String.class, null);
  }

  protected static void setState(Entity issue, String state) {
    Entity prototype = CustomFieldPrototypeImpl.findPrototype("State");
    CustomFieldType type = (CustomFieldType) ServiceLocator.getBean("stateFieldType");
    ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).setValue(issue, type.createValueFromString(state), prototype);
  }

  protected static String summary(Entity issue) {
    return PrimitiveAssociationSemantics.get(issue, "summary", String.class, null);
  }

  /**
   * A workflow of the rules (name, script, name, script...) attached to the project.
   */
  protected static Entity workflow(String name, Entity project, String... rules) {
    Entity workflow;
    try {
      File file = File.createTempFile(name, ".zip");
      try (ZipArchiveOutputStream out = new ZipArchiveOutputStream(file)) {
        for (int i = 0; i < rules.length; i += 2) {
          out.putArchiveEntry(new ZipArchiveEntry(rules[i] + ".js"));
          out.write(rules[i + 1].getBytes(StandardCharsets.UTF_8));
          out.closeArchiveEntry();
        }
      }
      try (ZipFile zip = new ZipFile(file)) {
        workflow = WorkflowImpl.update(name, zip, true);
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    ((WorkflowImpl) DnqUtils.getPersistentClassInstance(workflow, "Workflow")).attach(project, workflow);
    return workflow;
  }
}
