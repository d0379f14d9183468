/*
 * Emits the left or right arrow that leads to a neighbouring sprint. A non-null versionName gives
 * a link with the name as both title and data-version. A null one gives a disabled span with the
 * same side class and no text. The builder's versionName and left setters fill the two fields
 * before render.
 */
package jetbrains.youtrack.agile.sprint.ui;

import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

/**
 * The link to the sprint before (left) or after the current one, by its version name; a disabled
 * arrow at either end. The page's script follows it to the same tab of that sprint.
 */
public class GoToSprintTemplate extends BaseTemplate {
  /**
   * Version name of the neighbouring sprint; null means there is no sprint on that side.
   */
  private String versionName;
  /**
   * True picks the left class and the left arrow, false picks the right ones.
   */
  private boolean left;

  protected GoToSprintTemplate() {
  }

  protected void init(GoToSprintTemplate.GoToSprintBuilder builder) {
    super.init(builder);
  }

  private void doRenderGoToSprint(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    builderContext.appendIndent();
    // The disabled span keeps the side class so it sits where the arrow would be; it has no href,
    // title or data attribute.
    if (versionName == null) {
      builderContext.append("<span class=\"sb-goto-sprint sb-btn-disabled ");
      builderContext.append((left ?
        "sb-goto-sprint-left" :
        "sb-goto-sprint-right"
      ));
      builderContext.append("\"></span>");
    } else {
      builderContext.append("<a class=\"sb-goto-sprint ");
      builderContext.append((left ?
        "sb-goto-sprint-left" :
        "sb-goto-sprint-right"
      ));
      builderContext.append("\" href=\"javascript:void(0)\" title=\"");
      // The name is escaped once for each attribute it fills, because a quote in it would
      // otherwise end the attribute early.
      builderContext.append(HtmlStringUtil.html(versionName));
      builderContext.append("\" data-version=\"");
      builderContext.append(HtmlStringUtil.html(versionName));
      builderContext.append("\">");
      // For left true and versionName "2.1", the output is an a element with the classes
      // sb-goto-sprint and sb-goto-sprint-left, title and data-version "2.1", and the text &larr;.
      builderContext.append((left ?
        "&larr;" :
        "&rarr;"
      ));
      builderContext.append("</a>");
    }
    // One newline follows either branch, so both give exactly one output line.
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        GoToSprintTemplate.this.doRenderGoToSprint(builderContext, callback);
      }
    });
  }

  public static GoToSprintTemplate build(BaseTemplate.Builder builder) {
    GoToSprintTemplate template = (GoToSprintTemplate) builder.template;
    template.init((GoToSprintTemplate.GoToSprintBuilder) builder);
    return template;
  }

  public static class GoToSprintBuilder extends BaseTemplate.Builder {
    protected GoToSprintBuilder(GoToSprintTemplate template) {
      super(template);
    }

    public GoToSprintTemplate.GoToSprintBuilder versionName(String value) {
      ((GoToSprintTemplate) template).versionName = value;
      return this;
    }

    public GoToSprintTemplate.GoToSprintBuilder left(boolean value) {
      ((GoToSprintTemplate) template).left = value;
      return this;
    }

    public static GoToSprintTemplate.GoToSprintBuilder create() {
      return new GoToSprintTemplate.GoToSprintBuilder(new GoToSprintTemplate());
    }
  }
}
