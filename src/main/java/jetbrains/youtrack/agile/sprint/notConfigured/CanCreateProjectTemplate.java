/*
 * Renders one fixed paragraph telling the user to create a project first and then set up its
 * board. It reads no data and its builder has no setters, so create() followed by build() is the
 * whole setup.
 */
package jetbrains.youtrack.agile.sprint.notConfigured;

import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Not-configured page text for a user who sees no project but may create one.
 */
public class CanCreateProjectTemplate extends BaseTemplate {
  protected CanCreateProjectTemplate() {
  }

  protected void init(CanCreateProjectTemplate.CanCreateProjectBuilder builder) {
    super.init(builder);
  }

  private void doRenderCanCreateProject(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    builderContext.appendIndent();
    // The text is a literal, so nothing here depends on the user, the project or the request.
    builderContext.append("<p>There is no project for an agile board yet. Create a project first, then set up its board.</p>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    // The base render gets a wrapper that forwards to doRenderCanCreateProject with the caller's
    // callback.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        CanCreateProjectTemplate.this.doRenderCanCreateProject(builderContext, callback);
      }
    });
  }

  /**
   * Both casts need the builder and its template to come from CanCreateProjectBuilder.create();
   * otherwise a ClassCastException is thrown.
   */
  public static CanCreateProjectTemplate build(BaseTemplate.Builder builder) {
    CanCreateProjectTemplate template = (CanCreateProjectTemplate) builder.template;
    template.init((CanCreateProjectTemplate.CanCreateProjectBuilder) builder);
    return template;
  }

  public static class CanCreateProjectBuilder extends BaseTemplate.Builder {
    protected CanCreateProjectBuilder(CanCreateProjectTemplate template) {
      super(template);
    }

    /**
     * Each call makes a new template instance for build() to return.
     */
    public static CanCreateProjectTemplate.CanCreateProjectBuilder create() {
      return new CanCreateProjectTemplate.CanCreateProjectBuilder(new CanCreateProjectTemplate());
    }
  }
}
