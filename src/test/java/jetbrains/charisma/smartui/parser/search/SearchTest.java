/*
 * Runs issue queries and commands in process against three Alpha issues with fixed states and
 * creation times, and checks the order and errors of the results. createData stores the issues
 * once and then waits for the index. The helpers parse a query with the "parser" bean, run it
 * through RequestBuilder with root as "me", and collect its parse error messages. One test renames
 * an issue for a while and another changes an issue through a command, and completions are read
 * from the REST intellisense resource.
 */
package jetbrains.charisma.smartui.parser.search;

import static jetbrains.charisma.main.PageWindow.body;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jetbrains.charisma.main.ProgramTestBase;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.commands.ICell;
import jetbrains.charisma.smartui.commands.ICommand;
import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.charisma.smartui.parser.searchRequest.ParseError;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Searches of the started program over project "Alpha" (A): A-1 "Crash on start" (Open, created
 * 1000), A-2 "Window layout broken" (Open, 3000, the crash dialog in its description), A-3 "Slow
 * search" (Fixed, 2000).
 */
public class SearchTest extends ProgramTestBase {
  /**
   * Created in createData and compared by identity with the entities that searches return.
   */
  private static Entity crash;
  private static Entity layout;
  private static Entity slow;

  @BeforeClass
  public static void createData() {
    _Txn.run(() -> {
      Entity alpha = project("Alpha", "A");
      field(alpha, "State", "stateFieldType");
      crash = issue(alpha, "Crash on start", "Open", 1000L);
      layout = issue(alpha, "Window layout broken", "Open", 3000L);
      PrimitiveAssociationSemantics.setBlob(layout, "description", "Seen in the crash dialog");
      slow = issue(alpha, "Slow search", "Fixed", 2000L);
    });
    waitForIndex();
  }

  @Test
  public void queriesFindTheMatchingIssuesInOrderAndTellTheirErrors() {
    _Txn.run(() -> {
      // "sort by: created" is ascending, so A-1 (1000) comes before A-2 (3000). The descending
      // sort orders all three as 3000, 2000, 1000.
      assertEquals(Arrays.asList(crash, layout), search("State: Open sort by: created"));
      assertEquals(Arrays.asList(layout, slow, crash), search("sort by: created desc"));
      // text words through the index
      assertEquals(Arrays.asList(crash, layout), search("crash sort by: created"));
      // #Fixed picks the state and "search" the text, which leaves A-3.
      assertEquals(Arrays.asList(slow), search("#Fixed search"));
      // The error quotes the unknown field in lower case, and a query with this error finds
      // nothing.
      assertEquals(Arrays.asList("Unknown field: stat"), errors("Stat: Open"));
      assertEquals(Collections.emptyList(), search("Stat: Open"));
      // Each error is listed in the order its part appears in the query.
      assertEquals(Arrays.asList("Unknown value of State: Opn", "Unknown keyword: #nothing", "Unknown sort field: colour"), errors("State: Opn #nothing sort by: colour"));
      assertEquals(Arrays.asList("Missing value of state"), errors("State:"));
    });
  }

  @Test
  public void fieldsRangesKeywordsSavedSearchesAndSortClausesCombine() {
    _Txn.run(() -> {
      // The range and Open together cover all three states, and the issue ids keep A-1 and A-3.
      // Sorting by State descending puts the Fixed A-3 ahead of the Open A-1, and created breaks
      // ties.
      assertEquals(Arrays.asList(slow, crash), search("State: {In Progress .. Fixed}, Open issue id: A-1, A-3 sort by: State desc, created"));
      Entity root = UserImpl.findByLogin("root");
      Entity saved = SavedQueryImpl.constructor("Open ones", "#Open");
      AggregationAssociationSemantics.setManyToOne(SearchRequestImpl.getSearchRequest(root), "savedQueries", "searchRequest", saved);
      // "me" is root, the reporter of the Alpha issues found here. The saved search "#Open" keeps
      // A-1 and A-2, and they come back ordered by issue id.
      assertEquals(Arrays.asList(crash, layout), list(new RequestBuilder(parse("#{Open ones} reporter: me sort by: {issue id}"), new Context()).me(root).issues()));
      // The saved search and the word "layout" must both hold, which leaves A-2.
      assertEquals(Arrays.asList(layout), list(new RequestBuilder(parse("saved search: {Open ones} layout"), new Context()).me(root).issues()));
      // one issue is matched against its own texts, so what is not indexed yet counts
      PrimitiveAssociationSemantics.set(slow, "summary", "Slow start", String.class);
      // The new summary was never indexed, yet "start" still matches because the issue's own text
      // is checked.
      assertTrue(parse("start #Fixed").matchesIssue(slow, null, root));
      // With guest as "me", "reporter: me" fails for an issue root reported.
      assertFalse(parse("start reporter: me").matchesIssue(slow, null, UserImpl.findByLogin("guest")));
      assertTrue(parse("reporter: me").mentionsMe());
      // The original summary is put back, so later searches by "Slow search" still hold.
      PrimitiveAssociationSemantics.set(slow, "summary", "Slow search", String.class);
    });
  }

  @Test
  public void issuesAreFoundByTheWordsTheyGetAfterTheIndexCatchesUp() {
    _Txn.run(() -> {
      PrimitiveAssociationSemantics.set(crash, "summary", "Crash on exit", String.class);
      ((IssueImpl) DnqUtils.getPersistentClassInstance(crash, "Issue")).addComment("Happens with the printer attached", crash);
    });
    waitForIndex();
    _Txn.run(() -> {
      // "exit" comes from the new summary and "printer" from the new comment. Both are found only
      // after waitForIndex.
      assertEquals(Arrays.asList(crash), search("exit printer"));
      // The old word "start" no longer finds A-1 once the index holds the new summary.
      assertEquals(Collections.emptyList(), search("start"));
    });
  }

  @Test
  public void commandsSetFieldsAndTagsOrTellWhatIsWrong() throws Exception {
    // Runs as root and returns null, as the callable passed to as requires.
    as(root(), () -> {
      command("State Fixed tag {Needs review}", layout).execute();
      // The tag name is matched regardless of case. "Other" is a second alternative in the same
      // tag clause.
      assertEquals(Arrays.asList(layout), search("State: Fixed tag: {needs review}, Other"));
      assertTrue(((IssueImpl) DnqUtils.getPersistentClassInstance(layout, "Issue")).isResolved(layout));
      command("Open untag {Needs review}", layout).execute();
      assertEquals(Collections.emptyList(), search("#{Needs review}"));
      // "Stat" is not a command, so the list reports errors, and each error cell gives its text
      // and character range.
      ICommandList bad = command("Stat Fixed", layout);
      assertTrue(bad.hasErrors());
      List<String> errors = new ArrayList<String>();
      for (ICommand command : bad.getCommands()) {
        for (ICell cell : command.getCells()) {
          if (cell.isError()) {
            // For example, "Stat" covers characters 0 to 4 of the command, which gives "Unknown
            // command: Stat at 0..4".
            errors.add(cell.getText() + " at " + cell.getStart() + ".." + cell.getEnd());
          }
        }
      }
      assertEquals(Arrays.asList("Unknown command: Stat at 0..4"), errors);
      // Executing the list that has errors leaves A-2 Open, so the search by #Open still finds
      // both A-1 and A-2.
      bad.execute();
      assertEquals(Arrays.asList(crash, layout), search("#Open sort by: {issue id}"));
      return null;
    });
  }

  @Test
  public void completionsComeAsRestItems() throws Exception {
    // The caret at 9 is the end of "State: in". The completion replaces characters 7 to 9 ("in")
    // with "{In Progress}" and a space, so the caret moves to 7 + 13 + 1 = 21. The match 1..3
    // marks "In" inside the option.
    String values = body(server, "/rest/issue/intellisense?filter=" + URLEncoder.encode("State: in", "UTF-8") + "&caret=9", null);
    assertTrue(values, values.contains("<item><styleClass>suggest-value</styleClass><option>{In Progress}</option><suffix> </suffix><description>State</description><caret>21</caret><completion end=\"9\" start=\"7\"/><match end=\"3\" start=\"1\"/></item>"));
    String fields = body(server, "/rest/issue/intellisense?filter=sta", null);
    assertTrue(fields, fields.contains("<option>State:</option>") && fields.contains("<styleClass>suggest-field</styleClass>"));
    // after a value in braces and a comma come the field's values again
    String more = body(server, "/rest/issue/intellisense?filter=" + URLEncoder.encode("State: {In Progress}, ", "UTF-8") + "&caret=22", null);
    assertTrue(more, more.contains("<option>Open</option>") && !(more.contains("suggest-field")));
  }

  private static Entity issue(Entity project, String summary, String state, long created) {
    Entity issue = issue(project, summary);
    set(issue, "State", type("stateFieldType").createValueFromString(state));
    // Updated is set to the same time as created.
    PrimitiveAssociationSemantics.set(issue, "created", created, Long.class);
    PrimitiveAssociationSemantics.set(issue, "updated", created, Long.class);
    return issue;
  }

  private static ParseResult parse(String query) {
    // Each call uses a new Context and passes null as the first argument.
    return ((Parser) ServiceLocator.getBean("parser")).parse(null, query, new Context());
  }

  private static List<Entity> search(String query) {
    // Unlike the raw RequestBuilder calls in the tests, this applies the query's sort clause.
    return list(new RequestBuilder(parse(query), new Context()).me(root()).sort().issues());
  }

  private static List<String> errors(String query) {
    List<String> result = new ArrayList<String>();
    // Errors are resolved for root and the message text is read with a null argument.
    for (ParseError error : parse(query).getParseErrors(new Context(), root())) {
      result.add(error.getMessage(null));
    }
    return result;
  }
}
