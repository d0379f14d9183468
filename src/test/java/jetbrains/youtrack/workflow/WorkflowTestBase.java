package jetbrains.youtrack.workflow;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import jetbrains.charisma.main.ProgramTestBase;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.persistent.WorkflowImpl;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;

/**
 * The program started once per test class; projects with the field "State", and workflows put in
 * from archives of rule scripts and attached to projects, all in the caller's transaction.
 */
public abstract class WorkflowTestBase extends ProgramTestBase {
  protected static Entity project(String shortName) {
    Entity project = project(shortName, shortName);
    field(project, "State", "stateFieldType");
    return project;
  }

  protected static void setState(Entity issue, String state) {
    set(issue, "State", type("stateFieldType").createValueFromString(state));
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
