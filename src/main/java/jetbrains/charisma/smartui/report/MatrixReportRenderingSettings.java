/*
 * Supplies the "matrix" report type to the report framework and works on IssueReport entities. The
 * constructor passes the type id, its title and an expanded-state key to the base settings. Report
 * lookup is by owner, defaulting to the current user. Export, page template and body template all
 * read the MatrixReportData saved on the report instead of computing it. unmarshal is the write
 * path: it copies a ReportBean's name, query, folder, axes and sort orders onto a new or existing
 * report.
 */
package jetbrains.charisma.smartui.report;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.export.CSVExport;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.persistent.IssueReportImpl;
import jetbrains.charisma.smartui.persistent.MatrixReportAxisImpl;
import jetbrains.charisma.smartui.persistent.ReportImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.And;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.report.print.MatrixReportPrintTemplate;
import jetbrains.youtrack.timetracking.report.print.ReportPrintTemplate;

import webr.framework.runtime.response.ResponseAction;

public class MatrixReportRenderingSettings extends ReportRenderingSettings {

    public MatrixReportRenderingSettings() {
        super("matrix", "Matrix report", "matrixReportsExpanded");
    }

    @Override
    public Iterable<Entity> getReports(Entity rUser, boolean pinned) {
        // A missing user is replaced by the current resident, so callers may pass null to mean "my
        // reports".
        if (EntityOperations.equals(rUser, null)) {
            rUser = CurrentUserResidence.getResident();
        }
        return QueryOperations.query(null, "IssueReport", new LinkEqual("owner", rUser));
    }

    @Override
    public ResponseAction export(Entity rReport) {
        // The saved data must be a MatrixReportData or the cast fails. The report's name, or null
        // if unset, is passed to CSVExport with it.
        return CSVExport.exportMatrixReport((MatrixReportData) ((ReportImpl) DnqUtils.getPersistentClassInstance(rReport, "Report")).getSavedData(rReport), PrimitiveAssociationSemantics.get(rReport, "name", String.class, null));
    }

    @Override
    public ReportLayoutTemplate getTemplate(Entity rReport, Entity rFolder, String query) {
        // The entity is cast to IssueReport before it reaches the layout template, together with
        // the folder and query string.
        return MatrixReportTemplate.build(MatrixReportTemplate.MatrixReportBuilder.create().report(DnqUtils.cast(rReport, "IssueReport")).folder(rFolder).query(query));
    }

    @Override
    public MatrixReportBodyTemplate getBodyTemplate(Entity rReport, Map<String, String[]> map) {
        // Renders from the MatrixReportData already saved on the report; nothing is recalculated
        // here.
        return MatrixReportBodyTemplate.build(MatrixReportBodyTemplate.MatrixReportBodyBuilder.create().data((MatrixReportData) ((ReportImpl) DnqUtils.getPersistentClassInstance(rReport, "Report")).getSavedData(rReport)).report(rReport));
    }

    @Override
    public EditReportTemplate getEditTemplate() {
        return EditMatrixReportTemplate.build(EditMatrixReportTemplate.EditMatrixReportBuilder.create());
    }

    @Override
    public Entity find(String name) {
        // The name lookup is limited to reports owned by the current user. With several reports of
        // the same name, getFirst takes the first one the query yields.
        return QueryOperations.getFirst(QueryOperations.query(null, "IssueReport", new And(new PropertyEqual("name", name), new LinkEqual("owner", CurrentUserResidence.getResident()))));
    }

    @Override
    public Entity unmarshal(String name, ReportBean updateReport) {
        // With no name, a new report is created for the current user. Otherwise the report of that
        // name is looked up through find.
        Entity rReport = null;
        // With no name, a new IssueReport is constructed for the current user with the bean's
        // folder and query.
        if (name == null) {
            rReport = IssueReportImpl.constructor(CurrentUserResidence.getResident(), IssueFolderImpl.findById(updateReport.getFolderId()), updateReport.getQuery());
        } else {
            rReport = find(name);
        }
        // If find matched nothing, the update is skipped and that empty result is returned
        // unchanged.
        if (!EntityOperations.equals(rReport, null)) {
            // Name, query and folder are written even for a freshly constructed report, so both
            // branches end in the same state.
            PrimitiveAssociationSemantics.set(rReport, "name", updateReport.getName(), String.class);
            PrimitiveAssociationSemantics.set(rReport, "query", updateReport.getQuery(), String.class);
            DirectedAssociationSemantics.setToOne(rReport, "folder", IssueFolderImpl.findById(updateReport.getFolderId()));
            // Axis fields are chosen only among filter fields the current user can access, by
            // comparing each field's presentation text with the bean's axis string.
            final Iterable<BaseField> fields = BaseField.getAccessibleFilterFields(CurrentUserResidence.getResident());

            // xAxis
            final String xAxis = updateReport.getXAxis();
            ((MatrixReportAxisImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(rReport, "xReportAxis"), "MatrixReportAxis")).setField(Sequence.fromIterable(fields).findFirst(new IWhereFilter<BaseField>() {
                public boolean accept(BaseField field) {
                    return xAxisEquals(field.getPresentation(), xAxis);
                }
            }), AssociationSemantics.getToOne(rReport, "xReportAxis"));
            // yAxis
            final String yAxis = updateReport.getYAxis();
            ((MatrixReportAxisImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(rReport, "yReportAxis"), "MatrixReportAxis")).setField(Sequence.fromIterable(fields).findFirst(new IWhereFilter<BaseField>() {
                public boolean accept(BaseField field) {
                    return yAxisEquals(field.getPresentation(), yAxis);
                }
            }), AssociationSemantics.getToOne(rReport, "yReportAxis"));

            // xSortOrder
            String xSO = updateReport.getXSortOrder();
            // Sort orders are resolved by name among all IssueReportSortOrder entities, and the
            // first match is linked to the report.
            DirectedAssociationSemantics.setToOne(rReport, "xSortOrder", QueryOperations.getFirst(QueryOperations.query(null, "IssueReportSortOrder", new PropertyEqual("name", xSO))));
            // ySortOrder
            String ySO = updateReport.getYSortOrder();
            DirectedAssociationSemantics.setToOne(rReport, "ySortOrder", QueryOperations.getFirst(QueryOperations.query(null, "IssueReportSortOrder", new PropertyEqual("name", ySO))));
        }
        return rReport;
    }

    @Override
    public ReportPrintTemplate getPrintTemplate(Entity rReport, Map<String, String[]> map) {
        return MatrixReportPrintTemplate.build(MatrixReportPrintTemplate.MatrixReportPrintBuilder.create().report(rReport));
    }

    /**
     * Null-safe equality: two nulls are equal, and a null against a non-null is not. For example,
     * (null, "Priority") gives false and ("Priority", "Priority") gives true.
     */
    private static boolean xAxisEquals(Object a, Object b) {
        return a != null ? a.equals(b) : a == b;
    }

    private static boolean yAxisEquals(Object a, Object b) {
        return a != null ? a.equals(b) : a == b;
    }
}
