/*
 * Emits one link per card detail level, from the minimal to the detailed constant of
 * AgileUserProfileImpl, and marks the level equal to the builder's detailLevel as pressed. Each
 * link carries its level number in data-level and its label from LEVELS. What a click does is left
 * to the page's script.
 */
package jetbrains.youtrack.agile.sprint.ui;

import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.youtrack.agile.common.persistence.AgileUserProfileImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The switch between the detail levels of the cards (minimal, compact, detailed), the current one
 * pressed; the page's script stores the chosen one.
 */
public class DetailLevelToolbarTemplate extends BaseTemplate {
  /**
   * Labels indexed by the level number itself, so the level constants must fall within 0 to 2 for
   * LEVELS[level] to stay in bounds.
   */
  private static final String[] LEVELS = {"Minimal", "Compact", "Detailed"};
  /**
   * Level shown as pressed; a value outside the looped range leaves every link unpressed.
   */
  private int detailLevel;

  protected DetailLevelToolbarTemplate() {
  }

  protected void init(DetailLevelToolbarTemplate.DetailLevelToolbarBuilder builder) {
    super.init(builder);
  }

  private void doRenderDetailLevelToolbar(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    // Both loop bounds are inclusive, so each end constant gets its own link.
    for (int level = AgileUserProfileImpl.DETAIL_LEVEL_MINIMAL; level <= AgileUserProfileImpl.DETAIL_LEVEL_DETAILED; level++) {
      builderContext.appendIndent();
      builderContext.append("<a class=\"");
      // Each link gets exactly one of the two classes. If the constants are 0 to 2 and detailLevel
      // is 1, the links get sb-btn, sb-btn-pressed and sb-btn in turn, each followed by
      // sb-detail-level.
      builderContext.append((level == detailLevel ?
        "sb-btn-pressed" :
        "sb-btn"
      ));
      builderContext.append(" sb-detail-level\" href=\"javascript:void(0)\" data-level=\"");
      builderContext.append(String.valueOf(level));
      builderContext.append("\">");
      builderContext.append(LEVELS[level]);
      builderContext.append("</a>");
      builderContext.appendNewLine();
    }
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        DetailLevelToolbarTemplate.this.doRenderDetailLevelToolbar(builderContext, callback);
      }
    });
  }

  public static DetailLevelToolbarTemplate build(BaseTemplate.Builder builder) {
    DetailLevelToolbarTemplate template = (DetailLevelToolbarTemplate) builder.template;
    template.init((DetailLevelToolbarTemplate.DetailLevelToolbarBuilder) builder);
    return template;
  }

  public static class DetailLevelToolbarBuilder extends BaseTemplate.Builder {
    protected DetailLevelToolbarBuilder(DetailLevelToolbarTemplate template) {
      super(template);
    }

    public DetailLevelToolbarTemplate.DetailLevelToolbarBuilder detailLevel(int value) {
      ((DetailLevelToolbarTemplate) template).detailLevel = value;
      return this;
    }

    public static DetailLevelToolbarTemplate.DetailLevelToolbarBuilder create() {
      return new DetailLevelToolbarTemplate.DetailLevelToolbarBuilder(new DetailLevelToolbarTemplate());
    }
  }
}
