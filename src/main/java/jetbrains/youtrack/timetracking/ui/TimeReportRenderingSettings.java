/*
 * Plugs time reports into the generic report UI: it stores reports whose type is "time", loads
 * them and picks the templates used to show, print, edit and export them. Reports are TimeReport
 * entities owned by a user; find and getReports look them up by owner and, for find, by name.
 * unmarshal copies a ReportBean into a new or existing entity. The template methods cast the
 * entity to TimeReport and read the perUser flag from request parameters where one is needed.
 */
package jetbrains.youtrack.timetracking.ui;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.export.CSVExport;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.persistent.ReportImpl;
import jetbrains.charisma.smartui.report.EditReportTemplate;
import jetbrains.charisma.smartui.report.ReportBean;
import jetbrains.charisma.smartui.report.ReportRenderingSettings;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.teamsys.dnq.runtime.queries.And;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.persistence.TimeReportImpl;
import jetbrains.youtrack.timetracking.report.dto.ReportDto;
import jetbrains.youtrack.timetracking.report.print.ReportPrintTemplate;
import jetbrains.youtrack.timetracking.report.print.TimeReportPrintTemplate;

import webr.framework.runtime.response.ResponseAction;

public class TimeReportRenderingSettings extends ReportRenderingSettings {
  /**
   * Name of the request parameter that switches between per-user and per-issue output.
   */
  private static final String QUERY_PARAMETER_PER_USER = "perUser";

  public TimeReportRenderingSettings() {
    super("time", "Time report", "timeReportsExpanded");
  }

  /**
   * With a null name a new TimeReport is built for the current user from the bean's folder and
   * query. With a name, the current user's report of that name is looked up; if none exists,
   * nothing is written and the null result is returned.
   */
  @Override
  public Entity unmarshal(final String name, ReportBean reportBean) {
    Entity report;
    if (name == null) {
      report = TimeReportImpl.constructor(CurrentUserResidence.getResident(), IssueFolderImpl.findById(reportBean.getFolderId()), reportBean.getQuery());
    } else {
      report = find(name);
    }

    // The same fields are copied in both branches, so a newly built report gets its query and
    // folder set twice with the same values.
    if (!EntityOperations.equals(report, null)) {
      PrimitiveAssociationSemantics.set(report, "name", reportBean.getName(), String.class);
      PrimitiveAssociationSemantics.set(report, "query", reportBean.getQuery(), String.class);
      PrimitiveAssociationSemantics.set(report, "from", reportBean.getFrom());
      PrimitiveAssociationSemantics.set(report, "to", reportBean.getTo());
      DirectedAssociationSemantics.setToOne(report, "folder", IssueFolderImpl.findById(reportBean.getFolderId()));

      String groupBy = reportBean.getGroupBy();
      // groupBy is resolved by name to the first CustomFieldPrototype entity with that name, and
      // the link is set to whatever that lookup returns.
      DirectedAssociationSemantics.setToOne(report, "groupBy", QueryOperations.getFirst(QueryOperations.query(null, "CustomFieldPrototype", new PropertyEqual("name", groupBy))));
    }
    return report;
  }

  @Override
  public Iterable<Entity> getReports(Entity user, boolean pinned) {
    // A null user falls back to the current user, so callers can pass null to list their own
    // reports.
    if (EntityOperations.equals(user, null)) {
      user = CurrentUserResidence.getResident();
    }
    return QueryOperations.query(null, "TimeReport", new LinkEqual("owner", user));
  }

  @Override
  public Entity find(final String name) {
    // Names are matched only among the current user's reports, so two users may each have a report
    // with the same name.
    return QueryOperations.getFirst(QueryOperations.query(null, "TimeReport", (new And(new PropertyEqual("name", name), new LinkEqual("owner", CurrentUserResidence.getResident())))));
  }

  @Override
  public TimeReportTemplate getTemplate(Entity report, Entity folder, String query) {
    // The page template always starts in per-issue mode; only the body and print templates read
    // the perUser parameter.
    return TimeReportTemplate.build(TimeReportTemplate.TimeReportBuilder.create().report(DnqUtils.<Entity>cast(report, "TimeReport")).perUser(false).folder(folder).query(query));
  }

  @Override
  public TimeReportBodyTemplate getBodyTemplate(Entity report, Map<String, String[]> params) {
    Entity timeReport = DnqUtils.<Entity>cast(report, "TimeReport");
    // Takes the first perUser value from params without checking that it exists, so the parameter
    // must be present. Boolean.parseBoolean gives true only for "true" in any letter case; any
    // other value gives a per-issue report.
    return TimeReportBodyTemplate.build(TimeReportBodyTemplate.TimeReportBodyBuilder.create().reportDto(ReportDto.get(timeReport, Boolean.parseBoolean(MapSequence.fromMap(params).get(QUERY_PARAMETER_PER_USER)[0]))).report(timeReport));
  }

  @Override
  public ReportPrintTemplate getPrintTemplate(Entity report, Map<String, String[]> params) {
    // Falls back to per-issue output when params is null or has no perUser entry, and otherwise
    // parses the first value as in getBodyTemplate.
    boolean perUser = (params != null) && MapSequence.fromMap(params).containsKey(QUERY_PARAMETER_PER_USER) ? Boolean.parseBoolean(MapSequence.fromMap(params).get(QUERY_PARAMETER_PER_USER)[0]) : false;
    return TimeReportPrintTemplate.build(TimeReportPrintTemplate.TimeReportPrintBuilder.create().report(DnqUtils.<Entity>cast(report, "TimeReport")).perUser(perUser));
  }

  @Override
  public EditReportTemplate getEditTemplate() {
    return EditTimeReportTemplate.build(EditTimeReportTemplate.EditTimeReportBuilder.create());
  }

  @Override
  public ResponseAction export(Entity report) {
    // Exports the report's saved data, read through the Report persistent class and cast to
    // Object[], as CSV under the report's name.
    return CSVExport.exportTimeReport((Object[]) ((ReportImpl) DnqUtils.getPersistentClassInstance(report, "Report")).getSavedData(report), PrimitiveAssociationSemantics.get(report, "name", String.class, null));
  }
}
