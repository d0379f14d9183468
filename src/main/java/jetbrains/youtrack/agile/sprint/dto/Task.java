/*
 * Wraps an issue entity together with its agile board entity so a sprint card can show the issue
 * id, a shortened description, the assignee, an estimation editor, up to two extra custom fields,
 * and CSS classes for priority and colour. The assignee lookup is lazy and cached.
 * hasAssigneeField resolves the project's assignee field once, and getAssignee then reads the
 * first value of that field once. createTaskWithSubtasks builds a task and, at a detailed level,
 * adds one level of child tasks that share the sprint's board.
 */
package jetbrains.youtrack.agile.sprint.dto;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import jetbrains.charisma.customfields.predefined.IssueAssigneeSuppliedField;
import jetbrains.charisma.customfields.simple.readOnly.ReadOnlyFieldType;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.IssuePriorityService;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.components.StatelessFieldsManagaer;
import jetbrains.youtrack.agile.common.persistence.AgileUserProfileImpl;
import jetbrains.youtrack.agile.common.persistence.IssueExt;
import jetbrains.youtrack.agile.sprint.persistent.IssueByIdComparator;

import org.apache.commons.lang.StringUtils;

public class Task implements ITasksContainer, IIssueContainer {
  /**
   * Fixed rendering parameters passed to the stateless field manager for the estimation field. The
   * static initializer at the end of the class fills them once, and every task shares them.
   */
  private static Map<String,Object> ESTIMATION_FIELD_PARAMS=new HashMap<String,Object>();
  /**
   * Stays null until the first addTask; getSubtasks returns an empty set in its place.
   */
  Set<Task> subtasks;
  Entity assignee;

  /**
   * Marks that assignee has already been loaded, so a null assignee is not fetched again on each
   * call.
   */
  boolean assigneeSaved;
  Entity assigneeField;
  /**
   * Boxed so that null means "not looked up yet". hasAssigneeField fills this and assigneeField
   * together.
   */
  Boolean hasAssigneeField;
  Entity issue;
  private Entity myAgile;
  public Task(Entity agile, Entity issue) {
    this.setAgile(agile);
    this.issue=issue;
  }

  public String getIssueId(){
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(this.getIssue(), "Issue")).getId(this.getIssue());
  }

  public long getIssueLocalId(){
    return IssueExt.getLocalId(this.getIssue());
  }

  /**
   * Before any subtask is added, returns an immutable empty set so callers can iterate without a
   * null check.
   */
  public Set<Task> getSubtasks(){
    return subtasks == null ? Collections.EMPTY_SET : subtasks;
  }

  public void addTask(Task task){
    if(subtasks == null){
      // The set is ordered by IssueByIdComparator, so a task that compares equal to one already
      // present is not added again.
      this.subtasks = new TreeSet<Task>(IssueByIdComparator.COMPARATOR);
    }
    this.subtasks.add(task);
  }

  public Entity getAssignee(){
    // The value is read only once per Task, and later calls return the cached value.
    if(this.hasAssigneeField() && !this.assigneeSaved){
      // Takes only the first value the field's prototype holds for this issue and casts it to
      // User.
      this.assignee = DnqUtils.cast(Sequence.fromIterable(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(assigneeField, "prototype"), "AbstractCustomFieldPrototype")).getValues(this.getIssue(), AssociationSemantics.getToOne(assigneeField, "prototype"))).first(), "User");
      this.assigneeSaved = true;
    }
    return this.assignee;
  }

  public boolean hasAssigneeField(){
    if(this.hasAssigneeField == null){
      Entity field = (((IssueAssigneeSuppliedField)ServiceLocator.getBean("issueAssignee"))).getProjectField(AssociationSemantics.getToOne(this.getIssue(), "project"), false);

      // Only a UserProjectCustomField counts as an assignee field; for any other result
      // assigneeField is left null.
      this.hasAssigneeField = DnqUtils._instanceOf(field, "UserProjectCustomField");
      this.assigneeField = (hasAssigneeField ? field : null);
    }
    return this.hasAssigneeField;
  }

  public Entity getAssigneeField(){
    return (this.hasAssigneeField() ? this.assigneeField : null);
  }

  public Entity getIssue(){
    return this.issue;
  }

  public String getDescription(){
    String description = "";
    // Example: a 400-character description becomes its first 330 characters plus "...", 333
    // characters in all. A description of 330 characters or fewer is returned unchanged, and a
    // null or empty one gives "".
    if(isNotEmpty_rutu_a0c0i(PrimitiveAssociationSemantics.getBlobAsString(issue, "description"))){
      description = (PrimitiveAssociationSemantics.getBlobAsString(issue, "description").length() > 330 ? StringUtils.substring(PrimitiveAssociationSemantics.getBlobAsString(issue, "description"), 0, 330) + "..." : PrimitiveAssociationSemantics.getBlobAsString(issue, "description"));
    }
    return description;
  }

  public BaseTemplate getEstimationFieldTemplate(){
    return (((StatelessFieldsManagaer)ServiceLocator.getBean("statelessFieldManager"))).getTemplate(issue, this.getEstimationField(), ESTIMATION_FIELD_PARAMS);
  }

  public Entity getEstimationField(){
    return AssociationSemantics.getToOne(getAgile(), "timeField");
  }

  public Iterable<Entity> getCustomFieldsToShowOnCard(){
    // Keeps at most the first two fields that getCustomFields yields.
    return QueryOperations.take(getCustomFields(), 2);
  }

  private Iterable<Entity> getCustomFields(){
    Entity agile = getAgile();
    final Entity assigneeField = getAssigneeField();

    final Entity versionField = AssociationSemantics.getToOne(agile, "versionField");

    final Entity columnField = AssociationSemantics.getToOne(agile, "stateField");

    final Entity timeField = AssociationSemantics.getToOne(agile, "timeField");

    // Drops the fields the card already shows elsewhere (assignee, version, column state and time)
    // and any field whose type is read-only. The locals are final so the anonymous filter can
    // capture them.
    return Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(this.getIssue(), "Issue")).getAccessibleCustomFields(this.getIssue())).where(new IWhereFilter<Entity>(){
      public boolean accept(Entity it){
        return !(EntityOperations.equals(it, assigneeField)) && !(EntityOperations.equals(it, versionField)) && !(EntityOperations.equals(it, columnField)) && !(EntityOperations.equals(it, timeField)) && !(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(it, "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.getToOne(it, "prototype")) instanceof ReadOnlyFieldType);
      }
    });
  }

  public String getCustomFieldPresentation(Entity field){
    return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getValuePresentation(this.getIssue(), field);
  }

  public String getPriorityStyle(){
    return IssuePriorityService.getPriorityCssClassName(getIssue());
  }

  public String getCssClass(){
    Entity colorField = AssociationSemantics.getToOne(getAgile(), "colorField");
    // If the board has no colour field, the class is the empty string.
    return (EntityOperations.equals(colorField, null) ? "" : ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(colorField, "ProjectCustomField")).getCssClass(this.issue, colorField));
  }

  /**
   * The hash comes from the issue, but equality is identity. Two Task objects for the same issue
   * therefore share a hash code but are equal only when they are the same instance.
   */
  public int hashCode(){
    return this.getIssue().hashCode();
  }

  public boolean equals(Object that){
    return this == that;
  }

  protected Entity getAgile() {
    return this.myAgile;
  }

  protected void setAgile(Entity value) {
    this.myAgile = value;
  }

  public static Task createTaskWithSubtasks(Entity sprint, Entity issue, int detailsLevel){
    Task task = new Task(AssociationSemantics.getToOne(sprint, "agile"), issue);
    // Subtasks are loaded only at DETAIL_LEVEL_DETAILED or above. They are not expanded further,
    // so the subtasks of a subtask are never added.
    if(detailsLevel >= AgileUserProfileImpl.DETAIL_LEVEL_DETAILED){
      for(Entity subtask : ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getSubtasks(issue)){
        task.addTask(new Task(AssociationSemantics.getToOne(sprint, "agile"), subtask));
      }
    }
    return task;
  }

  /**
   * Both null and "" count as empty.
   */
  public static boolean isNotEmpty_rutu_a0c0i(String str) {
    return str != null && str.length() > 0;
  }

  static {
    Task.ESTIMATION_FIELD_PARAMS.put("class", "sb-task-estimate");
    Task.ESTIMATION_FIELD_PARAMS.put("basic", "yes");
  }
}
