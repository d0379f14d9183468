/*
 * Builds the data of a matrix report by counting a report's issues per pair of values of two
 * custom fields. `_constructor` gives each new report two fresh axis entities. `getData` walks the
 * issues once: each `Axis` records the value names it meets and how many issues have each, while
 * the `cells` map counts the pairs. Each axis then turns what it recorded into ordered columns,
 * and a count and a folder URL are filled in for every cell. An `Axis` keeps state between calls,
 * so `columns()` reflects only the issues passed to `add()` before it.
 */
package jetbrains.charisma.smartui.persistent;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.charisma.smartui.report.Column;
import jetbrains.charisma.smartui.report.MatrixReportData;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent class of "IssueReport", the matrix report: the issues counted by the values of two
 * fields, one per axis (aggregated links xReportAxis and yReportAxis); links xSortOrder and
 * ySortOrder.
 */
public class IssueReportImpl extends ReportImpl {
  /**
   * The type name is both the key this instance is registered under and the entity type passed to
   * the constructors.
   */
  private static String __ENTITY_TYPE__ = "IssueReport";

  public IssueReportImpl() {
  }

  /**
   * Registers this instance under the type name; the static `constructor` looks it up there, so it
   * needs `run` to have been called first.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public static Entity constructor(Entity owner, Entity folder, String query) {
    return DnqUtils.<IssueReportImpl>getPersistentClassInstance(null, __ENTITY_TYPE__)._constructor(owner, folder, query, __ENTITY_TYPE__);
  }

  protected Entity _constructor(Entity owner, Entity folder, String query, String _entityType_) {
    Entity entity = super._constructor(owner, folder, query, _entityType_);
    // Each axis is a new `MatrixReportAxis` entity aggregated one-to-one, with back link `report`;
    // it has no field yet, so its `Axis` sees a null field until one is set.
    AggregationAssociationSemantics.setOneToOne(entity, "xReportAxis", "report", MatrixReportAxisImpl.constructor());
    AggregationAssociationSemantics.setOneToOne(entity, "yReportAxis", "report", MatrixReportAxisImpl.constructor());
    return entity;
  }

  public String getType(Entity entity) {
    return "matrix";
  }

  /**
   * Counts the issues per pair of an x value and a y value; an issue with several values of a
   * field counts in each of their columns.
   */
  public MatrixReportData getData(Entity entity) {
    // The `Axis` constructor throws `IllegalStateException` when the stored field is not a
    // `CategorizedCustomField`, so such a report fails here before any issue is read.
    IssueReportImpl.Axis x = new IssueReportImpl.Axis(AssociationSemantics.getToOne(entity, "xReportAxis"));
    IssueReportImpl.Axis y = new IssueReportImpl.Axis(AssociationSemantics.getToOne(entity, "yReportAxis"));
    // Keys are two-element lists [xName, yName]; lists from `Arrays.asList` compare by content, so
    // the fresh lists built at lookup time find the same entries.
    Map<List<String>, Integer> cells = new HashMap<List<String>, Integer>();
    for (Entity issue : getIssues(null, null, entity)) {
      // `y.add` runs once per issue, outside the x loop, so y's sizes count each issue once;
      // inside the loop it would count the issue once per x name.
      List<String> yNames = y.add(issue);
      // Example: an issue with x names [A, B] and y names [P] adds 1 to (A, P) and to (B, P); if
      // either axis returns no names, the issue lands in no cell, though the other axis still
      // counted it.
      for (String xName : x.add(issue)) {
        for (String yName : yNames) {
          List<String> cell = Arrays.asList(xName, yName);
          cells.put(cell, (cells.containsKey(cell) ?
            cells.get(cell) + 1 :
            1
          ));
        }
      }
    }
    // Columns are built only after the loop, since they come from the names recorded by every
    // `add` call.
    Column[] xCols = x.columns();
    Column[] yCols = y.columns();
    int[][] counts = new int[xCols.length][yCols.length];
    String[][] queries = new String[xCols.length][yCols.length];
    String query = getQueryPresenatation(entity);
    for (int i = 0; i < xCols.length; i++) {
      for (int j = 0; j < yCols.length; j++) {
        // The display names come from the same `createStringFromValue` that `add` used, so they
        // match the cell keys; a pair never met has no entry and counts 0.
        Integer count = cells.get(Arrays.asList(xCols[i].getDisplayName(), yCols[j].getDisplayName()));
        counts[i][j] = (count == null ?
          0 :
          count
        );
        // `trim` drops the leading space when the report query is empty, e.g. "" with
        // `State`/`Open` and `Priority`/`Major` gives "State: {Open} Priority: {Major}"; `term` is
        // reached only for an axis with columns, which requires a field.
        String cellQuery = (query + " " + x.term(xCols[i]) + " " + y.term(yCols[j])).trim();
        // Each cell links to a search of the report's folder with the cell query.
        queries[i][j] = SpecialFolders.getUrl(AssociationSemantics.getToOne(entity, "folder"), cellQuery);
      }
    }
    // An axis without a field gives a null presentation and no columns.
    return new MatrixReportData(xCols, yCols, counts, queries, x.getPresentation(), y.getPresentation());
  }

  protected boolean requiresRecalculation(Entity entity) {
    // Besides the base triggers (query, folder), a change of either sort-order link also requires
    // recalculation.
    return super.requiresRecalculation(entity) || EntityOperations.hasChanges((TransientEntity) entity, "xSortOrder") || EntityOperations.hasChanges((TransientEntity) entity, "ySortOrder");
  }

  /**
   * The values of one axis field met on the issues, with the number of issues having each.
   */
  private static class Axis {
    private final BaseField field;
    private final Entity prototype;
    /**
     * Maps each met name to its value in first-met order; a null value marks the project field's
     * no-value text.
     */
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();
    /**
     * The number of issues that had each name, used as the column size.
     */
    private final Map<String, Integer> sizes = new HashMap<String, Integer>();

    private Axis(Entity axis) {
      // The field is resolved from its stored presentation; it is null when unset or unknown.
      field = ((MatrixReportAxisImpl) DnqUtils.getPersistentClassInstance(axis, "MatrixReportAxis")).getField(axis);
      if (field != null && !(field instanceof CategorizedCustomField)) {
        throw new IllegalStateException("The field " + field.getPresentation() + " cannot be an axis of a matrix report");
      }
      // `prototype` is null exactly when `field` is null, which `add` relies on.
      prototype = (field == null ?
        null :
        ((CategorizedCustomField) field).getCustomFieldPrototype()
      );
    }

    private String getPresentation() {
      return (field == null ?
        null :
        field.getPresentation()
      );
    }

    /**
     * The names of the issue's values, or the project field's text for no value; none when no
     * field is set or the issue's project has no field of it.
     */
    private List<String> add(Entity issue) {
      // The project custom field of the issue's project that uses this prototype, or null when the
      // project lacks it.
      Entity projectField = (prototype == null ?
        null :
        QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(AssociationSemantics.getToOne(issue, "project"), "fields"), "ProjectCustomField", new LinkEqual("prototype", prototype)))
      );
      // Returning here also covers a null prototype, so the prototype class lookup below never
      // sees one.
      if (EntityOperations.equals(projectField, null)) {
        return Collections.emptyList();
      }
      AbstractCustomFieldPrototypeImpl prototypeClass = (AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype");
      List<String> names = new ArrayList<String>();
      for (Object value : prototypeClass.getValues(issue, prototype)) {
        String name = prototypeClass.createStringFromValue(value, prototype);
        values.put(name, value);
        names.add(name);
      }
      // An issue with no value gets the project field's no-value text, stored with a null value so
      // `columns()` puts it last.
      if (names.isEmpty()) {
        String name = PrimitiveAssociationSemantics.get(projectField, "nullValueText", String.class, null);
        values.put(name, null);
        names.add(name);
      }
      for (String name : names) {
        sizes.put(name, (sizes.containsKey(name) ?
          sizes.get(name) + 1 :
          1
        ));
      }
      return names;
    }

    /**
     * In the order of the field's values, the texts of no value last.
     */
    private Column[] columns() {
      // Separates the no-value texts (null values) from the real values, which alone are sorted by
      // the field type.
      List<Object> present = new ArrayList<Object>();
      List<String> names = new ArrayList<String>();
      for (Map.Entry<String, Object> value : values.entrySet()) {
        if (value.getValue() == null) {
          names.add(value.getKey());
        } else {
          present.add(value.getValue());
        }
      }
      AbstractCustomFieldPrototypeImpl prototypeClass = (AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype");
      int i = 0;
      // Sorted value names are inserted at the front in order, pushing the no-value texts behind
      // them: recorded {Open, No state, Fixed} sorting to [Fixed, Open] gives [Fixed, Open, No
      // state].
      for (Object value : (present.isEmpty() ?
        present :
        prototypeClass.getType(prototype).sortValues(present)
      )) {
        names.add(i++, prototypeClass.createStringFromValue(value, prototype));
      }
      Column[] columns = new Column[names.size()];
      for (i = 0; i < columns.length; i++) {
        // A column's index is its position in this order; its size is the issue count that `add`
        // recorded for the name.
        columns[i] = new Column(i, names.get(i), sizes.get(names.get(i)));
      }
      return columns;
    }

    /**
     * The query term finding the issues of the column.
     */
    private String term(Column column) {
      // The column name is braced, so names with spaces stay one term.
      return field.getPresentation() + ": {" + column.getDisplayName() + "}";
    }
  }
}
