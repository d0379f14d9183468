/*
 * Starts the program, creates issues and checks that the text index finds them by words of their
 * summary, description and comments. It also checks that the index ranks similar issues, keeps its
 * content across a stop and start on the same folder, and follows edits and removals. Each search
 * first waits for queued documents, then reads the summaries of the hits inside a transaction.
 * Results are therefore compared as ordered lists of summaries.
 */
package jetbrains.charisma.main;

import static jetbrains.charisma.main.ProgramTestBase.findIssue;
import static jetbrains.charisma.main.ProgramTestBase.project;
import static org.junit.Assert.assertEquals;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.textindex.impl.TextIndexManagerImpl;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.eclipse.jetty.server.Server;
import org.junit.Test;

/**
 * The text index of issues as the program starts it: words of summaries, descriptions and comments,
 * similar issues, and a restart on the same folder.
 */
public class TextIndexSetupTest {
  @Test
  public void issuesAreFoundByTheirWordsAndSimilarOnesAlsoAfterARestart() throws Exception {
    // A fresh temporary folder holds the store, so the restart below reopens exactly the data
    // written in the first run.
    File databaseDir = Files.createTempDirectory("store").toFile();
    Server server = YouTrackInit.start(0, databaseDir);
    try {
      _Txn.run(() -> {
        Entity project = project("Alpha", "A");
        issue(project, "Crash when saving a file", null);
        issue(project, "Editor crashes while saving the file", "Seen in Main.java");
        // This issue gets a description and a comment; the later search for 'password dialog' only
        // finds it if both of those texts are indexed.
        Entity login = issue(project, "Login page layout", "The password field is misplaced");
        ((IssueImpl) DnqUtils.getPersistentClassInstance(login, "Issue")).addComment("Also in the settings dialog", login);
      });
      TextIndexManagerImpl textIndex = textIndex();
      assertEquals(Arrays.asList("Crash when saving a file", "Editor crashes while saving the file"), search(textIndex, "saving"));
      assertEquals(Arrays.asList("Login page layout"), search(textIndex, "password dialog"));
      // The test expects 'main' to match 'Main.java' in a description, so matching ignores case
      // and finds a word inside a dotted name.
      assertEquals(Arrays.asList("Editor crashes while saving the file"), search(textIndex, "main"));
      // The similar issues of the first crash issue include that issue itself, followed by the
      // other one sharing its words; summaries are read in a transaction because the search yields
      // entities.
      assertEquals(Arrays.asList("Crash when saving a file", "Editor crashes while saving the file"), _Txn.eval(() -> summaries(textIndex.searchSimilar(findIssue("Crash when saving a file")))));
      // the program stops as it would at its end, then starts again on the same folder
      server.stop();
      // The first run's index manager is closed after its server stops; the new start supplies its
      // own manager, which is why textIndex() is looked up again for the last search.
      textIndex.close();
      server = YouTrackInit.start(0, databaseDir);
      // 'misplaced' occurs only in a description written before the restart, so the hit shows the
      // reopened store still finds it.
      assertEquals(Arrays.asList("Login page layout"), search(textIndex(), "misplaced"));
    } finally {
      // Stops whichever server is current: after the restart the variable holds the second one.
      server.stop();
    }
  }

  @Test
  public void theIndexFollowsChangesOfIssuesAndTheirComments() throws Exception {
    Server server = ProgramTestBase.start();
    try {
      _Txn.run(() -> issue(project("Alpha", "A"), "Slow startup", null));
      TextIndexManagerImpl textIndex = textIndex();
      assertEquals(Arrays.asList("Slow startup"), search(textIndex, "slow"));
      _Txn.run(() -> {
        Entity issue = findIssue("Slow startup");
        // Changing the summary must drop the old word, as the empty search for 'slow' then checks.
        PrimitiveAssociationSemantics.set(issue, "summary", "Sluggish startup", String.class);
        ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).addComment("Takes a minute", issue);
      });
      assertEquals(Collections.emptyList(), search(textIndex, "slow"));
      assertEquals(Arrays.asList("Sluggish startup"), search(textIndex, "sluggish minute"));
      // Edits the text of the issue's first comment; the index must swap 'minute' for 'hour'
      // although the issue's own fields stay as they were.
      _Txn.run(() -> PrimitiveAssociationSemantics.setBlob(QueryOperations.getFirst(AssociationSemantics.getToMany(findIssue("Sluggish startup"), "comments")), "text", "Takes an hour"));
      assertEquals(Collections.emptyList(), search(textIndex, "minute"));
      assertEquals(Arrays.asList("Sluggish startup"), search(textIndex, "hour"));
      _Txn.run(() -> EntityOperations.remove(findIssue("Sluggish startup")));
      assertEquals(Collections.emptyList(), search(textIndex, "startup"));
      // Removing the only issue must leave no documents at all, so its comment leaves the index
      // together with it.
      assertEquals(0, textIndex.totalDocs());
    } finally {
      server.stop();
    }
  }

  private static TextIndexManagerImpl textIndex() {
    return (TextIndexManagerImpl) ServiceLocator.getBean("textIndexManager");
  }

  private static List<String> search(TextIndexManagerImpl textIndex, String words) {
    // Waits for documents still queued for indexing, so a search made right after a transaction
    // sees that transaction's changes.
    textIndex.waitForPendingDocs();
    return _Txn.eval(() -> summaries(textIndex.searchFor(words, "Issue")));
  }

  private static List<String> summaries(Iterable<Entity> issues) {
    List<String> result = new ArrayList<String>();
    for (Entity issue : issues) {
      result.add(PrimitiveAssociationSemantics.get(issue, "summary", String.class, null));
    }
    return result;
  }

  private static Entity issue(Entity project, String summary, String description) {
    Entity issue = ProgramTestBase.issue(project, summary);
    // The description is stored as given, including null as the first crash issue passes.
    PrimitiveAssociationSemantics.setBlob(issue, "description", description);
    return issue;
  }
}
