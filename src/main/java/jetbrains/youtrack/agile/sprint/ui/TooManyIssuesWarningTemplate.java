/*
 * Emits a fixed warning that the sprint has more than Board.MAX_ISSUES issues and that the board
 * shows only the first of them. The template has no fields and renders without any condition, so
 * the including page decides when it appears.
 */
package jetbrains.youtrack.agile.sprint.ui;

import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.youtrack.agile.sprint.dto.Board;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tells that the board shows only the first issues of a sprint with too many.
 */
public class TooManyIssuesWarningTemplate extends BaseTemplate {
  protected TooManyIssuesWarningTemplate() {
  }

  protected void init(TooManyIssuesWarningTemplate.TooManyIssuesWarningBuilder builder) {
    super.init(builder);
  }

  private void doRenderTooManyIssuesWarning(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    builderContext.appendIndent();
    // The limit is written between two literals, so the sentence quotes the current value of
    // Board.MAX_ISSUES. The number comes from String.valueOf and is not escaped.
    builderContext.append("<div class=\"sb-warning\" id=\"tooManyIssuesWarning\">The sprint has more than ");
    builderContext.append(String.valueOf(Board.MAX_ISSUES));
    builderContext.append(" issues; the board shows the first of them. Narrow the query to see the others.</div>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        TooManyIssuesWarningTemplate.this.doRenderTooManyIssuesWarning(builderContext, callback);
      }
    });
  }

  public static TooManyIssuesWarningTemplate build(BaseTemplate.Builder builder) {
    TooManyIssuesWarningTemplate template = (TooManyIssuesWarningTemplate) builder.template;
    template.init((TooManyIssuesWarningTemplate.TooManyIssuesWarningBuilder) builder);
    return template;
  }

  /**
   * Builder without setters: calling create and then build is the whole setup.
   */
  public static class TooManyIssuesWarningBuilder extends BaseTemplate.Builder {
    protected TooManyIssuesWarningBuilder(TooManyIssuesWarningTemplate template) {
      super(template);
    }

    public static TooManyIssuesWarningTemplate.TooManyIssuesWarningBuilder create() {
      return new TooManyIssuesWarningTemplate.TooManyIssuesWarningBuilder(new TooManyIssuesWarningTemplate());
    }
  }
}
