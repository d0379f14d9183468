/*
 * Renders one fixed paragraph telling the user that no visible project exists and to ask an
 * administrator for access. It reads no data and its builder has no setters, so create() followed
 * by build() is the whole setup.
 */
package jetbrains.youtrack.agile.sprint.notConfigured;

import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Not-configured page text for a user who sees no project and may not create one.
 */
public class CannotCreateProjectTemplate extends BaseTemplate {
  protected CannotCreateProjectTemplate() {
  }

  protected void init(CannotCreateProjectTemplate.CannotCreateProjectBuilder builder) {
    super.init(builder);
  }

  private void doRenderCannotCreateProject(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    builderContext.appendIndent();
    // A literal with no escaping needed, the same for every user and request.
    builderContext.append("<p>There is no project you may see. Ask an administrator for access to a project with an agile board.</p>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    // The wrapper passed to the base render forwards to doRenderCannotCreateProject with the
    // caller's callback.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        CannotCreateProjectTemplate.this.doRenderCannotCreateProject(builderContext, callback);
      }
    });
  }

  /**
   * Both casts need the builder and its template to come from CannotCreateProjectBuilder.create();
   * otherwise a ClassCastException is thrown.
   */
  public static CannotCreateProjectTemplate build(BaseTemplate.Builder builder) {
    CannotCreateProjectTemplate template = (CannotCreateProjectTemplate) builder.template;
    template.init((CannotCreateProjectTemplate.CannotCreateProjectBuilder) builder);
    return template;
  }

  public static class CannotCreateProjectBuilder extends BaseTemplate.Builder {
    protected CannotCreateProjectBuilder(CannotCreateProjectTemplate template) {
      super(template);
    }

    public static CannotCreateProjectTemplate.CannotCreateProjectBuilder create() {
      // Each call makes a new template for build() to return.
      return new CannotCreateProjectTemplate.CannotCreateProjectBuilder(new CannotCreateProjectTemplate());
    }
  }
}
