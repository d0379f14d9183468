package jetbrains.youtrack.timetracking.plugin;

/**
 * Bean "timeTrackingIssueTab": the issue page's tab of work items; links open it by "#tab=" and
 * its id.
 */
public class TimeTrackingIssueTab {
  private final String id;

  public TimeTrackingIssueTab(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }
}
