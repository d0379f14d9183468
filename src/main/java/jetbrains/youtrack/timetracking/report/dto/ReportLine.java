/*
 * Holds one row of a time report: a user's or an issue's summed duration, with its estimate and
 * group name. AuthorGroupKey is the map key that ReportDto uses to merge per-user rows.
 */
package jetbrains.youtrack.timetracking.report.dto;

public class ReportLine {
  private String myUserName;
  private String myIssueId;
  private String myIssueSummary;
  private int myDuration;
  private int myEstimation;
  private String myGroupName;

  public ReportLine(String userName, String issueId, String issueSummary, int duration, int estimation, String groupName) {
    setUserName(userName);
    setIssueId(issueId);
    setIssueSummary(issueSummary);
    setDuration(duration);
    setEstimation(estimation);
    setGroupName(groupName);
  }

  /**
   * Adds to the duration only; the estimate set at construction stays unchanged.
   */
  public void increase(int duration) {
    setDuration(getDuration() + duration);
  }

  public String getUserName() {
    return this.myUserName;
  }

  private void setUserName(String value) {
    this.myUserName = value;
  }

  public String getIssueId() {
    return this.myIssueId;
  }

  private void setIssueId(String value) {
    this.myIssueId = value;
  }

  public String getIssueSummary() {
    return this.myIssueSummary;
  }

  private void setIssueSummary(String value) {
    this.myIssueSummary = value;
  }

  public int getDuration() {
    return this.myDuration;
  }

  private void setDuration(int value) {
    this.myDuration = value;
  }

  public int getEstimation() {
    return this.myEstimation;
  }

  private void setEstimation(int value) {
    this.myEstimation = value;
  }

  public String getGroupName() {
    return this.myGroupName;
  }

  private void setGroupName(String value) {
    this.myGroupName = value;
  }

  /**
   * Two keys are equal when both the author and the group name are equal, with null matching only
   * null; equal keys then get equal hashes because both parts match.
   */
  public static class AuthorGroupKey {
    private String author;
    private String groupName;

    public AuthorGroupKey(String authorName, String groupName) {
      this.author = authorName;
      this.groupName = groupName;
    }

    /**
     * A null or empty group name adds nothing, so the hash is the author's hash alone; the author
     * must not be null, since its hashCode is called directly.
     */
    public int hashCode() {
      return this.author.hashCode() + (groupName!=null && groupName.length()!=0 ?this.groupName.hashCode():0);
    }

    public boolean equals(Object object) {
      AuthorGroupKey other = cast(object, AuthorGroupKey.class);
      return other != null && equalAuthor(other.author, this.author) && equalGroupName(other.groupName, this.groupName);
    }

    /**
     * Returns null for objects of any other type, so equals answers false for them and for null.
     */
    private static <T> T cast(Object o, Class<T> type) {
      return type.isInstance(o) ? (T)o : null;
    }

    private static boolean equalGroupName(Object a, Object b) {
      return (a != null ? a.equals(b) : a == b);
    }

    private static boolean equalAuthor(Object a, Object b) {
      return (a != null ? a.equals(b) : a == b);
    }
  }
}
