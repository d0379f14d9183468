/*
 * A serializable, flat snapshot of one work item for a time report. The constructor copies every
 * value at once: the item's text, date and duration, the author's login and name, and the issue's
 * id and summary. It also reads the issue's estimate in minutes and, when a grouping field is
 * given, that field's value on the issue. After construction the object holds plain values only.
 */
package jetbrains.youtrack.timetracking.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.Serializable;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.periodField.PeriodFieldType;

public class DenormalizedItem implements Serializable {
  /**
   * Fixed serial version for the serialized form. It needs changing when the fields change
   * incompatibly.
   */
  private static final long serialVersionUID = 43L;

  public String description;
  public Long date;
  public int duration;
  /**
   * Stays 0 when the project's time tracking settings have no estimate field or the issue has no
   * estimate value.
   */
  public int estimate;
  public String authorLogin;
  public String authorName;
  public String issueId;
  public String issueSummary;
  public String groupName;

  public DenormalizedItem(Entity item, Entity groupBy) {
    description = PrimitiveAssociationSemantics.getBlobAsString(item, "description");
    date = (Long) PrimitiveAssociationSemantics.get(item, "date", null);
    duration = PrimitiveAssociationSemantics.get(item, "duration", Integer.class, null);
    // "<no user>" is stored when the author's login yields no value.
    authorLogin = PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(item, "author"), "login", String.class, "<no user>");
    authorName = (((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(item, "author"), "User"))).getVisibleName(AssociationSemantics.getToOne(item, "author"));
    Entity issue = (((BaseWorkItemImpl) DnqUtils.getPersistentClassInstance(item, "BaseWorkItem"))).getIssue(item);
    Entity estimateField = AssociationSemantics.getToOne(AssociationSemantics.getToOne(AssociationSemantics.getToOne(issue, "project"), "timeTrackingSettings"), "estimate");
    if (!EntityOperations.equals(estimateField, null)) {
      Entity prototype = AssociationSemantics.getToOne(estimateField, "prototype");
      // The prototype's type is cast to PeriodFieldType, so the estimate field is expected to be a
      // period field. The value comes back in minutes.
      Integer valueInMinutes = (((PeriodFieldType) (((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype"))).getType(prototype))).getValueInMinutes(issue, prototype);
      if (valueInMinutes != null) {
        estimate = valueInMinutes;
      }
    }
    issueId = (((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue"))).getId(issue);
    issueSummary = PrimitiveAssociationSemantics.get(issue, "summary", String.class, null);
    // groupBy is a field prototype. The project's field that uses it supplies the value shown for
    // the issue. groupName stays null when groupBy is null or the project has no such field.
    if (!EntityOperations.equals(groupBy, null)) {
      Entity field = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(AssociationSemantics.getToOne(issue, "project"), "fields"), "ProjectCustomField", new LinkEqual("prototype", groupBy)));
      groupName = EntityOperations.equals(field, null) ? null : (((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField"))).getValuePresentation(issue, field);
    }
  }
}
