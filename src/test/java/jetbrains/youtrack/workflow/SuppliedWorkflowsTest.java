/*
 * Starts the program on a new store and checks that a workflow archive found on the class path is
 * installed while the program starts, and that its rule is attached to a project of the store and
 * refuses issues that break it. The server is stopped in a finally block.
 */
package jetbrains.youtrack.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jetbrains.charisma.main.YouTrackInit;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.workflow.exceptions.WorkflowException;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.youtrack.workflow.persistent.WorkflowImpl;

import org.eclipse.jetty.server.Server;
import org.junit.Test;

/**
 * The archives under workflow/ on the class path (here the test's sample_autoAttached.zip, whose
 * rule refuses issues without a summary) are installed as the program starts.
 */
public class SuppliedWorkflowsTest {

  @Test
  public void workflowsOnTheClassPathAreInstalledAndAttachedToTheProjectsAtTheStart() throws Exception {
    // A new temporary directory holds the store, so the test starts from its single Demo project.
    File dir = Files.createTempDirectory("store").toFile();
    Files.write(new File(dir, "store.json").toPath(), "{\"entities\": [{\"type\": \"Project\", \"props\": {\"name\": \"Demo\", \"shortName\": \"DEMO\"}}]}".getBytes(StandardCharsets.UTF_8));
    // The server is started with the store in that directory.
    Server server = YouTrackInit.start(0, dir);
    try {
      _Txn.run(() -> {
        Entity workflow = WorkflowImpl.find("sample");
        // The supplied workflow is marked to attach itself, and its one rule shows up on the DEMO
        // project.
        assertEquals(true, PrimitiveAssociationSemantics.get(workflow, "autoAttach", Boolean.class, null));
        Entity rule = QueryOperations.getFirst(AssociationSemantics.getToMany(workflow, "rules"));
        assertEquals("summaryRequired", PrimitiveAssociationSemantics.get(rule, "name", String.class, null));
        assertTrue(QueryOperations.contains(AssociationSemantics.getToMany(rule, "projects"), ProjectImpl.findProject("DEMO")));
      });
      try {
        // An issue created with no summary is refused by the supplied rule.
        _Txn.run(() -> IssueImpl.constructor(UserImpl.findByLogin("root"), ProjectImpl.findProject("DEMO")));
        fail();
      } catch (WorkflowException e) {
        assertEquals("An issue needs a summary", e.getMessage());
      }
    } finally {
      // Stopping the server in a finally block frees it even when an assertion fails.
      server.stop();
    }
  }
}
