/*
 * Renders the sprint page toolbar for one sprint and the current tab. It has a right-hand group
 * with the detail-level control and the common toolbar, a sprint selector with the previous and
 * next sprints, and a settings section. On the board tab it adds the commands toolbar and the
 * screenshot and file attachment dialogs. The builder setters write straight into the template's
 * fields before build(); init adds nothing beyond the base init. Rendering reads the sprint
 * without a null check, so the sprint must be set.
 */
package jetbrains.youtrack.agile.sprint.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SprintToolbarTemplate extends BaseTemplate {
  /**
   * The sprint entity the toolbar works on; it supplies the project, the neighbouring sprints and
   * the dialog context.
   */
  private Entity sprint;
  /**
   * Detail level passed to the detail-level control; it is only read on the board tab.
   */
  private int detailLevel;
  private String query;
  /**
   * Selects which optional parts appear; any tab other than BOARD, including null, leaves out the
   * detail-level, commands and attachment parts.
   */
  private SprintTab tab;

  protected void init(SprintToolbarTemplate.SprintToolbarBuilder builder) {
    super.init(builder);
  }

  private void doRenderSprintToolbar(final @NotNull TemplateBuilderContext builderContext, final @Nullable IRenderable inheritor) {
    builderContext.appendIndent();
    builderContext.append("<div>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div id=\"sprintToolbar\" class=\"sb-toolbar\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // This group's opening tag is not followed by a newline or an indent increase, and its closing
    // tag comes right after the common toolbar, so only the detail-level control and the common
    // toolbar sit inside it.
    builderContext.append("<div class=\"sb-toolbar-r\">");
    {
      if (tab == SprintTab.BOARD) {
        builderContext.appendIndent();
        // The detail-level control is shown only on the board tab, where cards are drawn at a
        // chosen level.
        BaseTemplate.include(DetailLevelToolbarTemplate.build(DetailLevelToolbarTemplate.DetailLevelToolbarBuilder.create().detailLevel(detailLevel)), builderContext);
        builderContext.appendNewLine();
      }
    }
    // The common toolbar is shown on every tab and gets the tab, the sprint and the query.
    BaseTemplate.include(SprintCommonToolbarTemplate.build(SprintCommonToolbarTemplate.SprintCommonToolbarBuilder.create().tab(tab).sprint(sprint).query(query)), builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The selector gets the previous and next sprints from the persistent Sprint class, for moving
    // between sprints.
    BaseTemplate.include(SprintSelectTemplate.build(SprintSelectTemplate.SprintSelectBuilder.create().sprint(sprint).prevNext(((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).getPrevNextSprints(sprint))), builderContext);
    {
      if (tab == SprintTab.BOARD) {
        // On the board tab the commands toolbar is bound to the project of the sprint's agile
        // board, and both attachment dialogs are bound to the sprint.
        BaseTemplate.include(CommandsToolbarTemplate.build(CommandsToolbarTemplate.CommandsToolbarBuilder.create().project(AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(sprint, "agile"), "project"))), builderContext);
        BaseTemplate.include(AttachScreenshotDialogTemplate.build(AttachScreenshotDialogTemplate.AttachScreenshotDialogBuilder.create().sprint(sprint)), builderContext);
        BaseTemplate.include(AttachFileDialogTemplate.build(AttachFileDialogTemplate.AttachFileDialogBuilder.create().sprint(sprint)), builderContext);
      }
    }
    // Sprint settings are shown on every tab, after the tab-specific parts and inside the outer
    // wrappers.
    BaseTemplate.include(SprintSettingsTemplate.build(SprintSettingsTemplate.SprintSettingsBuilder.create().sprint(sprint)), builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable ignore) {
        doRenderSprintToolbar(builderContext, callback);
      }
    });
  }

  protected SprintToolbarTemplate() {
  }

  /**
   * The builder must be a SprintToolbarBuilder from create(), or the casts fail with a
   * ClassCastException.
   */
  public static SprintToolbarTemplate build(BaseTemplate.Builder builder) {
    SprintToolbarTemplate template = (SprintToolbarTemplate) builder.template;
    template.init((SprintToolbarTemplate.SprintToolbarBuilder) builder);
    return template;
  }

  public static class SprintToolbarBuilder extends BaseTemplate.Builder {
    protected SprintToolbarBuilder(SprintToolbarTemplate template) {
      super(template);
    }

    public SprintToolbarTemplate.SprintToolbarBuilder sprint(Entity value) {
      ((SprintToolbarTemplate) template).sprint = value;
      return this;
    }

    public SprintToolbarTemplate.SprintToolbarBuilder detailLevel(int value) {
      ((SprintToolbarTemplate) template).detailLevel = value;
      return this;
    }

    public SprintToolbarTemplate.SprintToolbarBuilder query(String value) {
      ((SprintToolbarTemplate) template).query = value;
      return this;
    }

    public SprintToolbarTemplate.SprintToolbarBuilder tab(SprintTab value) {
      ((SprintToolbarTemplate) template).tab = value;
      return this;
    }

    /**
     * Makes a new template and builder pair; the setters change only that template.
     */
    public static SprintToolbarTemplate.SprintToolbarBuilder create() {
      return new SprintToolbarTemplate.SprintToolbarBuilder(new SprintToolbarTemplate());
    }
  }
}
