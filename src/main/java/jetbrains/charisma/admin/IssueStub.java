/*
 * Carries one issue's data to ImportUtil.importIssues, which reads each getter once per stub. The
 * number is fixed at construction because it is the key the issue is found by. The other scalar
 * values are set one by one, while custom field values and comments are filled by changing the
 * collections the getters return, since there are no setters for them. Comment is an immutable
 * holder of an author, text and optional time.
 */
package jetbrains.charisma.admin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jetbrains.exodus.database.Entity;

/**
 * An issue to import, found or created by its number in the project: what is set on it (null: not
 * given), the values of its custom fields by prototype, and its comments.
 */
public class IssueStub {
  /**
   * Final, as it identifies the issue within its project.
   */
  private final long numberInProject;
  private String summary;
  private String description;
  private Long created;
  private Long updated;
  private Long resolved;
  private Entity reporter;
  private Entity updatedBy;
  /**
   * A LinkedHashMap keeps the order entries were put in, which is the order the importer sets the
   * fields in; keys are custom field prototypes, values the raw values for that field.
   */
  private final Map<Entity, List<Object>> fieldValues = new LinkedHashMap<Entity, List<Object>>();
  /**
   * Comments are imported in list order.
   */
  private final List<Comment> comments = new ArrayList<Comment>();

  public IssueStub(long numberInProject) {
    this.numberInProject = numberInProject;
  }

  public long getNumberInProject() {
    return this.numberInProject;
  }

  public String getSummary() {
    return this.summary;
  }

  public void setSummary(String summary) {
    this.summary = summary;
  }

  public String getDescription() {
    return this.description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Long getCreated() {
    return this.created;
  }

  public void setCreated(Long created) {
    this.created = created;
  }

  public Long getUpdated() {
    return this.updated;
  }

  public void setUpdated(Long updated) {
    this.updated = updated;
  }

  public Long getResolved() {
    return this.resolved;
  }

  public void setResolved(Long resolved) {
    this.resolved = resolved;
  }

  public Entity getReporter() {
    return this.reporter;
  }

  public void setReporter(Entity reporter) {
    this.reporter = reporter;
  }

  public Entity getUpdatedBy() {
    return this.updatedBy;
  }

  public void setUpdatedBy(Entity updatedBy) {
    this.updatedBy = updatedBy;
  }

  /**
   * Returns the live map rather than a copy, so callers add field values through it.
   */
  public Map<Entity, List<Object>> getFieldValues() {
    return this.fieldValues;
  }

  /**
   * The live list; callers append comments to it.
   */
  public List<Comment> getComments() {
    return this.comments;
  }

  public static class Comment {
    private final Entity author;
    private final String text;
    /**
     * Null means no time given; the importer then uses the time of import.
     */
    private final Long created;

    public Comment(Entity author, String text, Long created) {
      this.author = author;
      this.text = text;
      this.created = created;
    }

    public Entity getAuthor() {
      return this.author;
    }

    public String getText() {
      return this.text;
    }

    public Long getCreated() {
      return this.created;
    }
  }
}
