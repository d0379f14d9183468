/*
 * Renders one task card on the sprint board from a Task and a detail level. The outer element
 * carries the issue id and local id, plus a move class when the current user may update the
 * issue's project. Inside are an optional estimation field, a drag handle with the summary, and,
 * by detail level, a description with a subtask list and a details row of custom fields and
 * assignee. Three nested wrappers open at the start and close at the end in reverse order. Fields
 * are set through the builder before build().
 */
package jetbrains.youtrack.agile.sprint.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.components.StatelessFieldsManagaer;
import jetbrains.youtrack.agile.common.persistence.AgileUserProfileImpl;
import jetbrains.youtrack.agile.sprint.dto.Task;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class TaskTemplate extends BaseTemplate {
  /**
   * Card data: the issue and its ids, CSS class, description, subtasks, estimation field and the
   * custom fields to show.
   */
  private Task task;
  /**
   * Compared with the profile's minimal and detailed constants; any other value gets the details
   * row but no description or subtasks.
   */
  private int detailLevel;

  protected void init(TaskTemplate.TaskBuilder builder) {
    super.init(builder);
  }

  private void doRenderTask(final @NotNull TemplateBuilderContext builderContext, final @Nullable IRenderable inheritor) {
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    // The element id is the HTML-escaped issue id; subtask list items use the same scheme further
    // down.
    builderContext.append(HtmlStringUtil.html(task.getIssueId()));
    builderContext.append("\" class=\"sb-task ");
    // The "sb-can-move" class is added only when the current user has the update-issue permission
    // in the issue's project; otherwise an empty string leaves the class list without it.
    builderContext.append(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.UPDATE_ISSUE.get(), ((IssueImpl) DnqUtils.getPersistentClassInstance(task.getIssue(), "Issue")).getProject(task.getIssue()), CurrentUserResidence.getResident()) ? "sb-can-move" : "");
    builderContext.append("\" iid=\"");
    // The "iid" attribute carries the issue's local id, also HTML-escaped.
    builderContext.append(HtmlStringUtil.html(task.getIssueLocalId()));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-task-c\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-task-in ");
    // At minimal level the inner block gets an extra class. The colour class is always "sb-t-"
    // followed by the task's CSS class, for example "sb-t-" + "bug" gives "sb-t-bug".
    builderContext.append((detailLevel == AgileUserProfileImpl.DETAIL_LEVEL_MINIMAL ? "sb-task-in-minimal" : ""));
    builderContext.append(" noise ");
    builderContext.append(("sb-t-" + task.getCssClass()));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      // The estimation field's template is included only when the task has an estimation field.
      if (!(EntityOperations.equals(task.getEstimationField(), null))) {
        builderContext.appendIndent();
        BaseTemplate.include(task.getEstimationFieldTemplate(), builderContext);
        builderContext.appendNewLine();
      }
    }
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-task-drag-handle\" title=\"Double click to edit task\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      // At minimal level the issue id goes inside the drag handle, because the details row that
      // shows it at other levels is left out.
      if (detailLevel == AgileUserProfileImpl.DETAIL_LEVEL_MINIMAL) {
        builderContext.appendIndent();
        BaseTemplate.include(TaskIssueIdTemplate.build(TaskIssueIdTemplate.TaskIssueIdBuilder.create().task(task)), builderContext);
        builderContext.appendNewLine();
      }
    }
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-task-summary\">");
    // The summary is read from the issue's "summary" property and HTML-escaped.
    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(task.getIssue(), "summary", String.class, null)));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    {
      // Only the detailed level shows the description and the subtask list. The dotted top border
      // class is added only when there is at least one subtask, so an empty list renders as a bare
      // "ol" with no border.
      if (detailLevel == AgileUserProfileImpl.DETAIL_LEVEL_DETAILED) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"sb-task-description\">");
        builderContext.append(HtmlStringUtil.html(task.getDescription()));
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<ol class=\"sb-task-subtasks ");
        builderContext.append((!task.getSubtasks().isEmpty() ? "brd-top-dotted" : ""));
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        for (final Task subtask : task.getSubtasks()) {
          builderContext.appendIndent();
          builderContext.append("<li class=\"sb-task-subtask-item\" id=\"");
          builderContext.append(HtmlStringUtil.html(subtask.getIssueId()));
          builderContext.append("\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            // A resolved subtask's summary is wrapped in a span with the resolved class; an
            // unresolved one is written as plain escaped text.
            if (((IssueImpl) DnqUtils.getPersistentClassInstance(subtask.getIssue(), "Issue")).isResolved(subtask.getIssue())) {
              builderContext.appendIndent();
              builderContext.append("<span class=\"sb-issue-resolved\">");
              builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(subtask.getIssue(), "summary", String.class, null)));
              builderContext.append("</span>");
              builderContext.appendNewLine();
            } else {
              builderContext.appendIndent();
              builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(subtask.getIssue(), "summary", String.class, null)));
              builderContext.appendNewLine();
            }
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</li>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</ol>");
        builderContext.appendNewLine();
      }
    }
    {
      // Every level except minimal, detailed included, gets the details row: the issue id, then
      // one wrapper per custom field chosen for the card, then the assignee.
      if (detailLevel != AgileUserProfileImpl.DETAIL_LEVEL_MINIMAL) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"sb-task-details\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<span class=\"jt-prop-wrp\">");
        BaseTemplate.include(TaskIssueIdTemplate.build(TaskIssueIdTemplate.TaskIssueIdBuilder.create().task(task)), builderContext);
        builderContext.append("</span>");
        builderContext.appendNewLine();
        for (final Entity field : task.getCustomFieldsToShowOnCard()) {
          builderContext.appendIndent();
          builderContext.append("<span class=\"jt-prop-wrp\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            // A field with a template in the stateless field manager is rendered with that
            // template for this issue; any other field is written as the task's text presentation
            // of it inside a title span.
            if (((StatelessFieldsManagaer) ServiceLocator.getBean("statelessFieldManager")).hasTemplate(field)) {
              builderContext.appendIndent();
              BaseTemplate.include(((StatelessFieldsManagaer) ServiceLocator.getBean("statelessFieldManager")).getTemplate(task.getIssue(), field, null), builderContext);
              builderContext.appendNewLine();
            } else {
              builderContext.appendIndent();
              builderContext.append("<span class=\"jt-prop-title\">");
              builderContext.append(task.getCustomFieldPresentation(field));
              builderContext.append("</span>");
              builderContext.appendNewLine();
            }
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</span>");
          builderContext.appendNewLine();
        }
        BaseTemplate.include(TaskAssigneeTemplate.build(TaskAssigneeTemplate.TaskAssigneeBuilder.create().task(task)), builderContext);
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
    }
    // These three closing tags close, from the inside out, the inner block, the "sb-task-c"
    // wrapper and the outer task element opened at the top.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * The base template calls the callback to write the body, and the wrapper delegates to
   * doRenderTask.
   */
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable ignore) {
        doRenderTask(builderContext, callback);
      }
    });
  }

  protected TaskTemplate() {
  }

  /**
   * The builder must be a TaskBuilder from create(), otherwise the casts throw ClassCastException.
   */
  public static TaskTemplate build(BaseTemplate.Builder builder) {
    TaskTemplate template = (TaskTemplate) builder.template;
    template.init((TaskTemplate.TaskBuilder) builder);
    return template;
  }

  public static class TaskBuilder extends BaseTemplate.Builder {
    protected TaskBuilder(TaskTemplate template) {
      super(template);
    }

    public TaskTemplate.TaskBuilder task(Task value) {
      ((TaskTemplate) template).task = value;
      return this;
    }

    public TaskTemplate.TaskBuilder detailLevel(int value) {
      ((TaskTemplate) template).detailLevel = value;
      return this;
    }

    /**
     * Makes a new template and builder pair, so each card is configured by its own builder.
     */
    public static TaskTemplate.TaskBuilder create() {
      return new TaskTemplate.TaskBuilder(new TaskTemplate());
    }
  }
}
