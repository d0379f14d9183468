/*
 * Emits the assignee of a card's issue as a titled span, but only when the task reports an
 * assignee field; otherwise nothing is written. A set assignee is shown by its visible name from
 * the persistent User class. An unset one is shown by the assignee field's nullValueText.
 */
package jetbrains.youtrack.agile.sprint.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.sprint.dto.Task;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

/**
 * The assignee of a card's issue (the assignee field's text for none), when its project has an
 * assignee field.
 */
public class TaskAssigneeTemplate extends BaseTemplate {
  /**
   * Card whose issue is shown; it must be set through the builder before render.
   */
  private Task task;

  protected TaskAssigneeTemplate() {
  }

  protected void init(TaskAssigneeTemplate.TaskAssigneeBuilder builder) {
    super.init(builder);
  }

  private void doRenderTaskAssignee(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    // Without an assignee field the card gets no span at all, not an empty one.
    if (task.hasAssigneeField()) {
      Entity assignee = task.getAssignee();
      builderContext.appendIndent();
      builderContext.append("<span class=\"jt-prop-wrp sb-task-assignee\" title=\"Assignee\">");
      // The null check goes through EntityOperations.equals. A null assignee takes the field's
      // nullValueText with "" as the default, so the span may be empty. A set assignee is looked
      // up as a User for its visible name. Either text is escaped.
      builderContext.append(HtmlStringUtil.html((EntityOperations.equals(assignee, null) ?
        PrimitiveAssociationSemantics.get(task.getAssigneeField(), "nullValueText", String.class, "") :
        ((UserImpl) DnqUtils.getPersistentClassInstance(assignee, "User")).getVisibleName(assignee)
      )));
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        TaskAssigneeTemplate.this.doRenderTaskAssignee(builderContext, callback);
      }
    });
  }

  public static TaskAssigneeTemplate build(BaseTemplate.Builder builder) {
    TaskAssigneeTemplate template = (TaskAssigneeTemplate) builder.template;
    template.init((TaskAssigneeTemplate.TaskAssigneeBuilder) builder);
    return template;
  }

  public static class TaskAssigneeBuilder extends BaseTemplate.Builder {
    protected TaskAssigneeBuilder(TaskAssigneeTemplate template) {
      super(template);
    }

    public TaskAssigneeTemplate.TaskAssigneeBuilder task(Task value) {
      ((TaskAssigneeTemplate) template).task = value;
      return this;
    }

    public static TaskAssigneeTemplate.TaskAssigneeBuilder create() {
      return new TaskAssigneeTemplate.TaskAssigneeBuilder(new TaskAssigneeTemplate());
    }
  }
}
