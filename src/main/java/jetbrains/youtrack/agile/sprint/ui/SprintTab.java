package jetbrains.youtrack.agile.sprint.ui;

import jetbrains.charisma.rest.UrlUtilExt;
import jetbrains.mps.webr.runtime.uri.QueryParameter;

import webr.framework.url.UrlUtil;

/**
 * The pages of a sprint: its board and its charts.
 */
public enum SprintTab {
  BOARD(),
  CHART("chart");

  private final String[] path;

  SprintTab(String... path) {
    this.path = path;
  }

  /**
   * The page of the sprint of the project's board, with the query.
   */
  public String getUrl(String projectShortName, String versionName, String query) {
    return UrlUtilExt.toContextPath(UrlUtil.getRestPathUri("agile", projectShortName, "sprint", versionName).addPathElements(path).addQueryParameters(new QueryParameter("q", query)));
  }
}
