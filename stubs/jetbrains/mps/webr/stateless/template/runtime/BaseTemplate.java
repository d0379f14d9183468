// Stand-in for the web framework's stateless template base (the maker's page runtime is not published).
package jetbrains.mps.webr.stateless.template.runtime;

import javax.ws.rs.core.Response;
import webr.framework.textBuilder.StreamBuilderContext;

public abstract class BaseTemplate implements IRenderable {
  protected BaseTemplate() {
  }

  protected void init(BaseTemplate.Builder builder) {
  }

  // The whole page as an HTML response.
  public Response render() {
    StreamBuilderContext builderContext = (StreamBuilderContext) StreamBuilderContext.create(false);
    render(builderContext, null);
    return Response.ok(builderContext.getText(), "text/html; charset=UTF-8").build();
  }

  // Subclasses wrap their own body in a renderable and pass it up; the base renders what reaches it.
  public void render(TemplateBuilderContext builderContext, IRenderable inheritor) {
    if (inheritor != null) {
      inheritor.render(builderContext, null);
    }
  }

  public static void include(IRenderable template, TemplateBuilderContext builderContext) {
    if (template != null) {
      template.render(builderContext, null);
    }
  }

  public static class Builder {
    public BaseTemplate template;

    protected Builder(BaseTemplate template) {
      this.template = template;
    }
  }
}
