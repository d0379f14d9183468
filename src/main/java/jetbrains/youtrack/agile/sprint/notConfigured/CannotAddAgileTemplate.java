/*
 * Renders one paragraph that names the project and tells the user to ask a project administrator
 * to set up the board. The paragraph is split over three appended lines so the name sits alone
 * between the bold tags. The project must be set through the builder before rendering, because its
 * name is read only then.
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
 * Not-configured page text for a user who may not set up the board of the project.
 */
public class CannotAddAgileTemplate extends BaseTemplate {
  /**
   * Set by CannotAddAgileBuilder.project; it stays null when the builder never calls that method.
   */
  private Entity project;

  protected CannotAddAgileTemplate() {
  }

  protected void init(CannotAddAgileTemplate.CannotAddAgileBuilder builder) {
    super.init(builder);
  }

  private void doRenderCannotAddAgile(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    builderContext.appendIndent();
    builderContext.append("<p>The project <b>");
    // The newlines around the name render as spaces, keeping it apart from the surrounding words.
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Only the name passes through HtmlStringUtil.html; "<noname>" is the fallback argument for a
    // missing name and goes through the same call.
    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(project, "name", String.class, "<noname>")));
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("</b> has no agile board yet. Ask an administrator of the project to set one up.</p>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        CannotAddAgileTemplate.this.doRenderCannotAddAgile(builderContext, callback);
      }
    });
  }

  /**
   * Both casts need the builder and its template to come from CannotAddAgileBuilder.create();
   * otherwise a ClassCastException is thrown.
   */
  public static CannotAddAgileTemplate build(BaseTemplate.Builder builder) {
    CannotAddAgileTemplate template = (CannotAddAgileTemplate) builder.template;
    template.init((CannotAddAgileTemplate.CannotAddAgileBuilder) builder);
    return template;
  }

  public static class CannotAddAgileBuilder extends BaseTemplate.Builder {
    protected CannotAddAgileBuilder(CannotAddAgileTemplate template) {
      super(template);
    }

    public CannotAddAgileTemplate.CannotAddAgileBuilder project(Entity value) {
      ((CannotAddAgileTemplate) template).project = value;
      return this;
    }

    public static CannotAddAgileTemplate.CannotAddAgileBuilder create() {
      return new CannotAddAgileTemplate.CannotAddAgileBuilder(new CannotAddAgileTemplate());
    }
  }
}
