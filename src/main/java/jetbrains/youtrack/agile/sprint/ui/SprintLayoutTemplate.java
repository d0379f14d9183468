/*
 * Lays out a sprint page: the sprint toolbar first, then whatever the inheriting template renders.
 * The agile layout it extends is given the project of the sprint's board as its folder, so the
 * folder follows from the sprint and is not set separately.
 */
package jetbrains.youtrack.agile.sprint.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.youtrack.agile.common.ui.AgileLayoutTemplate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The page of a sprint: the sprint's toolbar for the tab, then the inheriting template's content.
 * Its issues are those of the board's project.
 */
public class SprintLayoutTemplate extends AgileLayoutTemplate {
  /**
   * Sprint shown on the page; protected so inheriting templates can read it.
   */
  protected Entity sprint;
  protected int detailLevel;
  protected SprintTab tab;

  protected SprintLayoutTemplate() {
  }

  protected void init(SprintLayoutTemplate.SprintLayoutBuilder builder) {
    // init reads sprint, so the builder's sprint setter must run before init. The folder is put on
    // the builder before super.init so that the base init sees it.
    builder.folder(AssociationSemantics.getToOne(AssociationSemantics.getToOne(sprint, "agile"), "project"));
    super.init(builder);
  }

  private void doRenderSprintLayout(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    // detailLevel, the inherited query and tab pass straight through to the toolbar. Only the
    // inheritor's output follows it.
    include(SprintToolbarTemplate.build(SprintToolbarTemplate.SprintToolbarBuilder.create().sprint(sprint).detailLevel(detailLevel).query(query).tab(tab)), builderContext);
    include(inheritor, builderContext);
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        SprintLayoutTemplate.this.doRenderSprintLayout(builderContext, callback);
      }
    });
  }

  public static class SprintLayoutBuilder extends AgileLayoutTemplate.AgileLayoutBuilder {
    protected SprintLayoutBuilder(SprintLayoutTemplate template) {
      super(template);
    }

    public SprintLayoutTemplate.SprintLayoutBuilder sprint(Entity value) {
      ((SprintLayoutTemplate) template).sprint = value;
      return this;
    }

    public SprintLayoutTemplate.SprintLayoutBuilder detailLevel(int value) {
      ((SprintLayoutTemplate) template).detailLevel = value;
      return this;
    }

    public SprintLayoutTemplate.SprintLayoutBuilder tab(SprintTab value) {
      ((SprintLayoutTemplate) template).tab = value;
      return this;
    }
  }
}
