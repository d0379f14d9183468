/*
 * Renders a one-line navigation bar: a link whose href is the URL SpecialFolders builds from the
 * folder and query, and whose text is the folder's display name, plus ": query" when a query is
 * set. The values are set with NavigationBuilder's chained setters, which write straight into the
 * template the builder holds. build() then casts and initialises that template. Both setters are
 * optional, and an unset one leaves its field null when rendering.
 */
package jetbrains.youtrack.common.ui;

import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

/**
 * Where the user is: the folder (all issues without one) and the query, linked to their issues.
 */
public class NavigationTemplate extends BaseTemplate {
  private Entity folder;
  private String query;

  protected NavigationTemplate() {
  }

  protected void init(NavigationTemplate.NavigationBuilder builder) {
    super.init(builder);
  }

  private void doRenderNavigation(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-navigation\"><a href=\"");
    // The URL is escaped as well as the text, because it is written inside a double-quoted
    // attribute.
    builderContext.append(HtmlStringUtil.html(SpecialFolders.getUrl(folder, query)));
    builderContext.append("\">");
    builderContext.append(HtmlStringUtil.html(SpecialFolders.getDisplayName(folder, "All issues")));
    // A null query and an empty query both skip the suffix. For example, the query "#Unresolved"
    // appends ": #Unresolved" after the folder name, escaped.
    if (query != null && query.length() > 0) {
      builderContext.append(": ");
      builderContext.append(HtmlStringUtil.html(query));
    }
    builderContext.append("</a></div>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        NavigationTemplate.this.doRenderNavigation(builderContext, callback);
      }
    });
  }

  public static NavigationTemplate build(BaseTemplate.Builder builder) {
    // Like the other builders, this works only with a builder from NavigationBuilder.create(); any
    // other builder's template fails the cast.
    NavigationTemplate template = (NavigationTemplate) builder.template;
    template.init((NavigationTemplate.NavigationBuilder) builder);
    return template;
  }

  public static class NavigationBuilder extends BaseTemplate.Builder {
    protected NavigationBuilder(NavigationTemplate template) {
      super(template);
    }

    /**
     * Each setter returns the builder so the calls can chain before build(), and each later call
     * overwrites the value.
     */
    public NavigationTemplate.NavigationBuilder folder(Entity value) {
      ((NavigationTemplate) template).folder = value;
      return this;
    }

    public NavigationTemplate.NavigationBuilder query(String value) {
      ((NavigationTemplate) template).query = value;
      return this;
    }

    public static NavigationTemplate.NavigationBuilder create() {
      return new NavigationTemplate.NavigationBuilder(new NavigationTemplate());
    }
  }
}
