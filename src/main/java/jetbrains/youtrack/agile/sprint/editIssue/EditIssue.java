package jetbrains.youtrack.agile.sprint.editIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * An issue edited on the board: the custom fields of its project the user may read, in the
 * project's order. CF_PARAMS are the parameters of their editors in the edit dialog: a changed
 * value is saved by the sprint page's script.
 */
public class EditIssue {
  public static Map<String, Object> CF_PARAMS = new HashMap<String, Object>();
  private final Entity issue;

  public EditIssue(Entity issue) {
    this.issue = issue;
  }

  public Entity getIssue() {
    return issue;
  }

  public Iterable<Entity> getCustomFieldsToEdit() {
    Entity project = AssociationSemantics.getToOne(issue, "project");
    final Iterable<Entity> accessible = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAccessibleCustomFields(issue);
    return Sequence.fromIterable(((ProjectImpl) DnqUtils.getPersistentClassInstance(project, "Project")).getSortedFields(project)).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return Sequence.fromIterable(accessible).contains(it);
      }
    });
  }

  public String getCustomFieldPresentation(Entity field) {
    return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getValuePresentation(issue, field);
  }

  static {
    EditIssue.CF_PARAMS.put("onSaveSync", "agile.saveField(this, value)");
    EditIssue.CF_PARAMS.put("class", "sb-edit-field");
  }
}
