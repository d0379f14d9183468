/*
 * Emits a card's issue id as a link to the issue page, and adds the sb-issue-resolved class when
 * the persistent Issue class reports the issue as resolved. The link target is built from the
 * "Issue" HTML template, with the id as the issueId parameter converted by the typeConvertManager
 * bean from the ServiceLocator.
 */
package jetbrains.youtrack.agile.sprint.ui;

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

/**
 * The id of a card's issue, linked to the issue; struck out when resolved.
 */
public class TaskIssueIdTemplate extends BaseTemplate {
  /**
   * Supplies both the issue entity for the resolved check and the id text; it must be set before
   * render.
   */
  private Task task;

  protected TaskIssueIdTemplate() {
  }

  protected void init(TaskIssueIdTemplate.TaskIssueIdBuilder builder) {
    super.init(builder);
  }

  private void doRenderTaskIssueId(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    builderContext.appendIndent();
    builderContext.append("<a class=\"sb-task-id");
    // The class is appended while the class attribute is still open, so the attribute is either
    // "sb-task-id" or "sb-task-id sb-issue-resolved".
    if (((IssueImpl) DnqUtils.getPersistentClassInstance(task.getIssue(), "Issue")).isResolved(task.getIssue())) {
      builderContext.append(" sb-issue-resolved");
    }
    builderContext.append("\" href=\"");
    // The URI is escaped because it sits in a quoted href. The same id serves as the parameter
    // value here and as the link text below.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("Issue", "issueId", new QueryParameter("issueId", task.getIssueId(), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
    builderContext.append("\">");
    // The link text is the id, escaped on its own.
    builderContext.append(HtmlStringUtil.html(task.getIssueId()));
    builderContext.append("</a>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        TaskIssueIdTemplate.this.doRenderTaskIssueId(builderContext, callback);
      }
    });
  }

  public static TaskIssueIdTemplate build(BaseTemplate.Builder builder) {
    TaskIssueIdTemplate template = (TaskIssueIdTemplate) builder.template;
    template.init((TaskIssueIdTemplate.TaskIssueIdBuilder) builder);
    return template;
  }

  public static class TaskIssueIdBuilder extends BaseTemplate.Builder {
    protected TaskIssueIdBuilder(TaskIssueIdTemplate template) {
      super(template);
    }

    public TaskIssueIdTemplate.TaskIssueIdBuilder task(Task value) {
      ((TaskIssueIdTemplate) template).task = value;
      return this;
    }

    public static TaskIssueIdTemplate.TaskIssueIdBuilder create() {
      return new TaskIssueIdTemplate.TaskIssueIdBuilder(new TaskIssueIdTemplate());
    }
  }
}
