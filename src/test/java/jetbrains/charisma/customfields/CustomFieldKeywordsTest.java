/*
 * Checks how the keywords of a state field and a float field filter, match, set, sort and collect
 * the values of issues. A `@BeforeClass` step creates three projects, each with State and Estimate
 * fields, and five issues in Alpha and Beta. It keeps them in static fields so that every test
 * reads the same data; Gamma only receives the issue a command sets. Each test runs its checks
 * inside `_Txn.run`. `search` parses a query through the "parser" bean and lists the issues of the
 * request built from it, while `trees` fetches the field keywords from the "prefixTrees" bean.
 */
package jetbrains.charisma.customfields;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Arrays;
import java.util.List;

import jetbrains.charisma.customfields.complex.common.ParserSingleBundleField;
import jetbrains.charisma.customfields.simple.floatType.ParserFloatField;
import jetbrains.charisma.main.ProgramTestBase;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.parser.search.RequestBuilder;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The keywords of a state field and a float field, as the field types install them at start and
 * the parser finds them: "Alpha" has issues in Open (1.5), In Progress (3) and without a value;
 * "Beta", whose empty state reads "Unknown", one Fixed (2) and one without a value.
 */
public class CustomFieldKeywordsTest extends ProgramTestBase {
  /**
   * One context shared by parsing, request building and every match, set and range call, so all of
   * them see the same session state.
   */
  private static final Context CONTEXT = new Context();
  private static Entity open;
  private static Entity progress;
  private static Entity empty;
  private static Entity fixed;
  private static Entity unknown;
  private static Entity gamma;

  @BeforeClass
  public static void createData() {
    _Txn.run(() -> {
      Entity alpha = project("Alpha", "A");
      Entity beta = project("Beta", "B");
      gamma = project("Gamma", "G");
      for (Entity project : Arrays.asList(alpha, beta, gamma)) {
        field(project, "State", "stateFieldType");
        field(project, "Estimate", "floatFieldType");
      }
      // Only Beta's State field gets "Unknown" as its empty text, so its issue without a state is
      // found by "state: unknown", while Alpha's keeps the default text "No state".
      PrimitiveAssociationSemantics.set(field(beta, "State", "stateFieldType"), "nullValueText", "Unknown", String.class);
      // Each valued issue is named after its state, and its Estimate is the number searched for
      // later: Open 1.5, In Progress 3, Fixed 2.
      open = valued(alpha, "Open", 1.5f);
      progress = valued(alpha, "In Progress", 3f);
      empty = issue(alpha, "empty");
      fixed = valued(beta, "Fixed", 2f);
      unknown = issue(beta, "unknown");
    });
  }

  @Test
  public void stateAndFloatFieldsFilterMatchSetAndSortIssues() {
    _Txn.run(() -> {
      assertEquals(Arrays.asList(open), search("state: open"));
      // Braces keep the two-word "In Progress" as one value, and the comma makes an "or", so the
      // result spans Alpha and Beta in that order.
      assertEquals(Arrays.asList(progress, fixed), search("State: {In Progress}, fixed"));
      assertEquals(Arrays.asList(progress), search("estimate: 3"));
      // The lookup is shown to work whatever the case of the field name: "state", "Estimate" and
      // later "estimate" all resolve.
      ParserSingleBundleField state = (ParserSingleBundleField) trees().getField("state");
      ParserFloatField estimate = (ParserFloatField) trees().getField("Estimate");
      assertTrue(state.matchesIssue(fixed, state.findFieldValue("fixed"), CONTEXT, root()));
      assertFalse(state.matchesIssue(open, state.findFieldValue("fixed"), CONTEXT, root()));
      assertTrue(estimate.matchesIssue(open, estimate.findFieldValue("1.5"), CONTEXT, root()));
      // A command sets the values; a resolved state resolves the issue.
      Entity commanded = issue(gamma, "commanded");
      // "Won't fix" is resolved by name on Gamma's State field, and `setIssueValue` returns true
      // when it has set the value.
      assertTrue(state.setIssueValue(commanded, state.findFieldValue("Won't fix"), CONTEXT, root()));
      assertTrue(estimate.setIssueValue(commanded, estimate.findFieldValue("4.5"), CONTEXT, root()));
      assertEquals("Won't fix", PrimitiveAssociationSemantics.get((Entity) get(commanded, "State"), "name", String.class, null));
      assertEquals(4.5f, get(commanded, "Estimate"));
      assertTrue(((IssueImpl) DnqUtils.getPersistentClassInstance(commanded, "Issue")).isResolved(commanded));
      // State sorts by the states' order, Estimate by number.
      assertEquals(Arrays.asList(commanded, progress, open), list(state.sort(Arrays.asList(open, commanded, progress), false)));
      assertEquals(Arrays.asList(open, progress, commanded), list(estimate.sort(Arrays.asList(commanded, open, progress), true)));
      // The used values come back in the states' order, not the input order (progress was passed
      // first), together with their count, 2.
      Tuples._2<Iterable<IFieldValue>, Integer> used = state.getUsedValues(Arrays.asList(progress, open), gamma, null, root());
      assertEquals("[Open, In Progress]", list(used._0()).toString());
      assertEquals(2, (int) used._1());
    });
  }

  @Test
  public void rangesTakeTheirBoundsInEitherOrder() {
    _Txn.run(() -> {
      // Swapping the bounds gives the same issues, so the range is normalized to lower .. upper
      // before matching.
      assertEquals(Arrays.asList(open, progress), search("state: {In Progress .. Open}"));
      assertEquals(Arrays.asList(open, progress), search("state: {Open .. In Progress}"));
      // Estimate ranges span projects: 1.5..3 takes Fixed's 2 from Beta. The unbraced "2..1"
      // covers 1.5 and 2 but not 3.
      assertEquals(Arrays.asList(open, progress, fixed), search("estimate: {3 .. 1.5}"));
      assertEquals(Arrays.asList(open, fixed), search("estimate: 2..1"));
      ParserSingleBundleField state = (ParserSingleBundleField) trees().getField("state");
      assertTrue(state.matchesIssueRange(progress, state.findFieldValue("in progress"), state.findFieldValue("open"), CONTEXT, root()));
      assertFalse(state.matchesIssueRange(fixed, state.findFieldValue("in progress"), state.findFieldValue("open"), CONTEXT, root()));
      // An issue without a value is in no range.
      assertNull(state.matchesIssueRange(empty, state.findFieldValue("in progress"), state.findFieldValue("open"), CONTEXT, root()));
      ParserFloatField estimate = (ParserFloatField) trees().getField("estimate");
      // The float range also accepts its bounds reversed (3, then 1.5) when called directly.
      assertTrue(estimate.matchesIssueRange(progress, estimate.findFieldValue("3"), estimate.findFieldValue("1.5"), CONTEXT, root()));
    });
  }

  @Test
  public void eachProjectHasItsOwnNoValue() {
    _Txn.run(() -> {
      // "No state" is Alpha's empty text, so only Alpha's valueless issue is found; Beta's reads
      // "Unknown" instead.
      assertEquals(Arrays.asList(empty), search("state: {No state}"));
      assertEquals(Arrays.asList(unknown), search("state: unknown"));
      ParserSingleBundleField state = (ParserSingleBundleField) trees().getField("state");
      assertTrue(state.matchesIssue(unknown, state.findFieldValue("Unknown"), CONTEXT, root()));
      // Alpha's empty issue does not match Beta's "Unknown", so each project's no-value is kept
      // apart.
      assertFalse(state.matchesIssue(empty, state.findFieldValue("Unknown"), CONTEXT, root()));
      // The used values of several projects, for a user who may read both fields: each project's
      // no-value first, then the values by name.
      PrincipalManager principals = (PrincipalManager) ServiceLocator.getBean("principalManager");
      // The server principal is set around the query and unset in `finally`, so a failed assertion
      // does not leave root in place for later tests.
      principals.setTemporaryServerPrincipal(root());
      try {
        // Five values for five issues: the two no-values come first in project order, then Fixed,
        // In Progress and Open alphabetically.
        Tuples._2<Iterable<IFieldValue>, Integer> used = state.getUsedValues(Arrays.asList(open, progress, empty, fixed, unknown), null, null, root());
        assertEquals("[No state, Unknown, Fixed, In Progress, Open]", list(used._0()).toString());
        assertEquals(5, (int) used._1());
      } finally {
        principals.unsetTemporaryServerPrincipal();
      }
    });
  }

  /**
   * Creates an issue in the project, summarised by the state name. It sets its State from that
   * name through the state field type and its Estimate from the float.
   */
  private static Entity valued(Entity project, String state, float estimate) {
    Entity issue = issue(project, state);
    set(issue, "State", type("stateFieldType").createValueFromString(state));
    set(issue, "Estimate", estimate);
    return issue;
  }

  /**
   * Parses with no user and the shared context, then lists the issues of the request built from
   * the parse result.
   */
  private static List<Entity> search(String query) {
    Parser parser = (Parser) ServiceLocator.getBean("parser");
    return list(new RequestBuilder(parser.parse(null, query, CONTEXT), CONTEXT).issues());
  }

  private static PrefixTrees trees() {
    return (PrefixTrees) ServiceLocator.getBean("prefixTrees");
  }
}
