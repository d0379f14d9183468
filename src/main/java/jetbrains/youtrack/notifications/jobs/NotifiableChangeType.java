package jetbrains.youtrack.notifications.jobs;

/**
 * The kinds of change users are notified of; the id is part of the send job's id.
 */
public enum NotifiableChangeType {
  ISSUE_CHANGE("issueChange");

  private final String id;

  NotifiableChangeType(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }
}
