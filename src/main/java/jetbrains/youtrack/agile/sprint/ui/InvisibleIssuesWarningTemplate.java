/*
 * Emits a warning div with the number of the sprint's issues that the board leaves out, in a
 * sentence whose verb agrees with that number, and a link to the URL that lists them. Both values
 * come from the Board set through the builder and are read when render runs.
 */
package jetbrains.youtrack.agile.sprint.ui;

import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.youtrack.agile.sprint.dto.Board;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

/**
 * Tells how many issues of the sprint are in states the board does not show, with a link to them.
 */
public class InvisibleIssuesWarningTemplate extends BaseTemplate {
  /**
   * Source of the count and of the URL; it must be set before render.
   */
  private Board board;

  protected InvisibleIssuesWarningTemplate() {
  }

  protected void init(InvisibleIssuesWarningTemplate.InvisibleIssuesWarningBuilder builder) {
    super.init(builder);
  }

  private void doRenderInvisibleIssuesWarning(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-warning\" id=\"invisibleIssuesWarning\">");
    // The count goes through HtmlStringUtil.html like every other value written here.
    builderContext.append(HtmlStringUtil.html(board.getInvisibleTasks()));
    // Only a count of exactly 1 takes the singular: 1 gives "1 issue of the sprint is", while 0 or
    // 4 give "0 issues of the sprint are" or "4 issues of the sprint are".
    builderContext.append((board.getInvisibleTasks() == 1 ?
      " issue of the sprint is" :
      " issues of the sprint are"
    ));
    builderContext.append(" in states the board does not show. <a href=\"");
    // The URL is escaped because it sits inside a quoted href.
    builderContext.append(HtmlStringUtil.html(board.getInvisibleIssuesUrl()));
    // The closing anchor and the closing div are one literal, so the whole warning ends up on one
    // output line.
    builderContext.append("\">Show them</a></div>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        InvisibleIssuesWarningTemplate.this.doRenderInvisibleIssuesWarning(builderContext, callback);
      }
    });
  }

  public static InvisibleIssuesWarningTemplate build(BaseTemplate.Builder builder) {
    InvisibleIssuesWarningTemplate template = (InvisibleIssuesWarningTemplate) builder.template;
    template.init((InvisibleIssuesWarningTemplate.InvisibleIssuesWarningBuilder) builder);
    return template;
  }

  public static class InvisibleIssuesWarningBuilder extends BaseTemplate.Builder {
    protected InvisibleIssuesWarningBuilder(InvisibleIssuesWarningTemplate template) {
      super(template);
    }

    public InvisibleIssuesWarningTemplate.InvisibleIssuesWarningBuilder board(Board value) {
      ((InvisibleIssuesWarningTemplate) template).board = value;
      return this;
    }

    public static InvisibleIssuesWarningTemplate.InvisibleIssuesWarningBuilder create() {
      return new InvisibleIssuesWarningTemplate.InvisibleIssuesWarningBuilder(new InvisibleIssuesWarningTemplate());
    }
  }
}
