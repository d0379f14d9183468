/*
 * Renders one paragraph that names the project and points the user to its settings. The paragraph
 * is split over three appended lines so the name sits alone between the bold tags. The project
 * must be set through the builder before rendering, because the name is read from it at render
 * time.
 */
package jetbrains.youtrack.agile.sprint.notConfigured;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

/**
 * Not-configured page text for a user who may set up the board of the project.
 */
public class CanAddAgileTemplate extends BaseTemplate {
  /**
   * The project whose name is shown; it is read only at render time.
   */
  private Entity project;

  protected CanAddAgileTemplate() {
  }

  protected void init(CanAddAgileTemplate.CanAddAgileBuilder builder) {
    super.init(builder);
  }

  private void doRenderCanAddAgile(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    builderContext.appendIndent();
    builderContext.append("<p>The project <b>");
    // The line breaks around the name render as spaces in HTML, so the name stays separated from
    // the words beside it.
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Only the name passes through HtmlStringUtil.html, since the markup around it is fixed;
    // "<noname>" is the fallback argument for a missing name and goes through the same call.
    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(project, "name", String.class, "<noname>")));
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("</b> has no agile board yet. Set one up in the settings of the project.</p>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        CanAddAgileTemplate.this.doRenderCanAddAgile(builderContext, callback);
      }
    });
  }

  public static CanAddAgileTemplate build(BaseTemplate.Builder builder) {
    CanAddAgileTemplate template = (CanAddAgileTemplate) builder.template;
    template.init((CanAddAgileTemplate.CanAddAgileBuilder) builder);
    return template;
  }

  public static class CanAddAgileBuilder extends BaseTemplate.Builder {
    protected CanAddAgileBuilder(CanAddAgileTemplate template) {
      super(template);
    }

    public CanAddAgileTemplate.CanAddAgileBuilder project(Entity value) {
      ((CanAddAgileTemplate) template).project = value;
      return this;
    }

    /**
     * Each builder gets a fresh template, so each render has its own project field.
     */
    public static CanAddAgileTemplate.CanAddAgileBuilder create() {
      return new CanAddAgileTemplate.CanAddAgileBuilder(new CanAddAgileTemplate());
    }
  }
}
