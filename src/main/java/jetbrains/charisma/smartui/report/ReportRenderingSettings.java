package jetbrains.charisma.smartui.report;

import java.util.ArrayList;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;

import jetbrains.exodus.database.Entity;
import jetbrains.youtrack.timetracking.report.print.ReportPrintTemplate;

import webr.framework.runtime.response.ResponseAction;

/**
 * What one report type shows and how its reports are found, made and exported. The settings of
 * each type are registered, so a report finds those of its type.
 */
public abstract class ReportRenderingSettings {
  private static final Map<String, ReportRenderingSettings> SETTINGS = new LinkedHashMap<String, ReportRenderingSettings>();

  private final String type;
  private final String title;

  /**
   * The third argument names the session flag of the type's expanded report list, which the pages
   * here do not have.
   */
  public ReportRenderingSettings(String type, String title, String expandedSessionKey) {
    this.type = type;
    this.title = title;
  }

  public static synchronized void register(ReportRenderingSettings settings) {
    SETTINGS.put(settings.getType(), settings);
  }

  public static synchronized ReportRenderingSettings get(String type) {
    return SETTINGS.get(type);
  }

  public static synchronized List<ReportRenderingSettings> getAll() {
    return new ArrayList<ReportRenderingSettings>(SETTINGS.values());
  }

  public String getType() {
    return type;
  }

  public String getTitle() {
    return title;
  }

  /**
   * The current user's report of this type with the name, or null.
   */
  public abstract Entity find(String name);

  public abstract ResponseAction export(Entity report);

  public abstract ReportLayoutTemplate getTemplate(Entity report, Entity folder, String query);

  /**
   * The user's reports of this type (the current user's when null).
   */
  public abstract Iterable<Entity> getReports(Entity user, boolean pinned);

  /**
   * Makes a report (name null) or changes the current user's report of that name from the bean;
   * null when there is no such report.
   */
  public abstract Entity unmarshal(String name, ReportBean bean);

  public abstract ReportBodyTemplate getBodyTemplate(Entity report, Map<String, String[]> parameters);

  public abstract ReportPrintTemplate getPrintTemplate(Entity report, Map<String, String[]> parameters);

  public abstract EditReportTemplate getEditTemplate();
}
