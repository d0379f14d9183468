/*
 * Renders one backlog swimlane as a tbody holding a single row. The row shows a link to the issue,
 * the issue summary, and the number of subtasks. A BacklogSwimlaneBuilder sets the swimlane Task
 * and an optional extra CSS class on a fresh template, build runs init, and render passes
 * doRenderBacklogSwimlane to BaseTemplate.render as the body. The current user's update permission
 * decides whether the row is marked as movable.
 */
package jetbrains.youtrack.agile.sprint.backlog;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.sprint.dto.Task;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;
import webr.framework.url.UrlUtil;

public class BacklogSwimlaneTemplate extends BaseTemplate {
  /**
   * Must be set before rendering; every part of the output reads it.
   */
  private Task swimlane;
  /**
   * Optional extra class for the inner div; null is written as nothing.
   */
  private String css;

  protected BacklogSwimlaneTemplate() {
  }

  protected void init(BacklogSwimlaneBuilder builder) {
    super.init(builder);
  }

  /**
   * The tbody id carries the issue id and the iid attribute carries its local id, both
   * HTML-escaped. The nested tbody, tr, td and div each raise the indent level once, and each is
   * closed in reverse order.
   */
  private void doRenderBacklogSwimlane(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    builderContext.appendIndent();
    builderContext.append("<tbody id=\"");
    builderContext.append(HtmlStringUtil.html(swimlane.getIssueId()));
    builderContext.append("\" class=\"sb-backlog-feature ");
    // Adds sb-can-move only when the current user holds UPDATE_ISSUE in the issue's project.
    // Otherwise an empty string is written, leaving a trailing space in the class list.
    builderContext.append((((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.UPDATE_ISSUE.get(), ((IssueImpl) DnqUtils.getPersistentClassInstance(swimlane.getIssue(), "Issue")).getProject(swimlane.getIssue()), CurrentUserResidence.getResident()) ? "sb-can-move" : ""));
    builderContext.append("\" iid=\"");
    builderContext.append(HtmlStringUtil.html(swimlane.getIssueLocalId()));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-backlog-feature-in ");
    builderContext.append((css == null ? "" : css));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a class=\"sb-backlog-feature-id\" href=\"");
    // The link points at the "Issue" HTML template, with the issue id converted into the issueId
    // parameter by the typeConvertManager bean, then escaped.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", ((IssueImpl) DnqUtils.getPersistentClassInstance(swimlane.getIssue(), "Issue")).getId(swimlane.getIssue()), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
    builderContext.append("\">");
    builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(swimlane.getIssue(), "Issue")).getId(swimlane.getIssue())));
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-backlog-feature-summary\">");
    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(swimlane.getIssue(), "summary", String.class, null)));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The subtask count is written only when there are subtasks. 1 gives "1 subtask" and 3 gives
    // "3 subtasks". Because the indent and newline are appended inside the div, they become
    // whitespace in its text.
    if (!(swimlane.getSubtasks().isEmpty())) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"sb-backlog-feature-subtasks\">");
      builderContext.append(HtmlStringUtil.html(swimlane.getSubtasks().size()));
      if (swimlane.getSubtasks().size() > 1) {
        builderContext.appendIndent();
        builderContext.append(" subtasks");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append(" subtask");
        builderContext.appendNewLine();
      }
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // These four decreaseIndent calls undo the four increases made before the closing tags.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tbody>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    // The body callback ignores its own second argument and passes the caller's callback on as
    // inheritor.
    super.render(builderContext, new IRenderable() {
      @Override
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderBacklogSwimlane(builderContext, callback);
      }
    });
  }

  /**
   * The builder must be a BacklogSwimlaneBuilder or the cast fails with ClassCastException.
   */
  public static BacklogSwimlaneTemplate build(BaseTemplate.Builder builder) {
    BacklogSwimlaneTemplate template = (BacklogSwimlaneTemplate)builder.template;
    template.init((BacklogSwimlaneTemplate.BacklogSwimlaneBuilder)builder);
    return template;
  }

  /**
   * Each setter writes directly into the wrapped template's fields and returns the builder for
   * chaining.
   */
  public static class BacklogSwimlaneBuilder extends BaseTemplate.Builder {
    protected BacklogSwimlaneBuilder(BacklogSwimlaneTemplate template) {
      super(template);
    }

    public BacklogSwimlaneBuilder swimlane(Task value) {
      ((BacklogSwimlaneTemplate)template).swimlane = value;
      return this;
    }

    public BacklogSwimlaneBuilder css(String value) {
      ((BacklogSwimlaneTemplate)template).css = value;
      return this;
    }

    /**
     * Each call makes a new template, so builders never share state.
     */
    public static BacklogSwimlaneBuilder create() {
      return new BacklogSwimlaneBuilder(new BacklogSwimlaneTemplate());
    }
  }
}
