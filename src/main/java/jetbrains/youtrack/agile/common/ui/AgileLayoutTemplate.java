/*
 * Renders the full HTML page around an agile view. The builder writes title, folder, query and
 * additionalMenuItem straight into its template. render passes BaseTemplate.render a callback
 * whose target is doRenderAgileLayout, and the caller's callback becomes the inheritor included
 * inside the content div. Output goes straight into builderContext, with each increaseIndent
 * matched by a decreaseIndent so the markup nesting stays balanced. Every value taken from data or
 * settings is HTML-escaped, except the browser CSS class.
 */
package jetbrains.youtrack.agile.common.ui;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.util.UserAgentUtil;
import jetbrains.mps.webr.stateless.template.dependency.StaticCssDependenciesTemplate;
import jetbrains.mps.webr.stateless.template.dependency.StaticJavascriptDependenciesTemplate;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.common.ui.BrowserCheckTemplate;
import jetbrains.youtrack.common.ui.FooterTemplate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.controller.CentralManager;
import webr.framework.function.HtmlStringUtil;
import webr.framework.url.UrlUtil;

/**
 * The page of the agile boards: the CSS and scripts of the page's template, a header with the
 * issues of the folder and query the page was reached from, the boards, the page's additional menu
 * item and the user, then the inheriting template's content and the footer.
 */
public class AgileLayoutTemplate extends BaseTemplate {
  /**
   * Shown before " | " and the application name: title "Board" with application name "Tracker"
   * gives "Board | Tracker". Because the two are joined with +, a null title appears as "null".
   */
  protected String title;
  /**
   * Together with query, passed to SpecialFolders.getUrl to build the Issues link back to the
   * issue list.
   */
  protected Entity folder;
  protected String query;
  /**
   * Included in the header between the boards link and the user name.
   */
  protected BaseTemplate additionalMenuItem;

  protected AgileLayoutTemplate() {
  }

  protected void init(AgileLayoutTemplate.AgileLayoutBuilder builder) {
    super.init(builder);
  }

  private void doRenderAgileLayout(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    // Read once and used only for the user's visible name in the header.
    Entity user = CurrentUserResidence.getResident();
    // Each line is written the same way: appendIndent, then the text, then appendNewLine.
    builderContext.appendIndent();
    builderContext.append("<!DOCTYPE html>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<html>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<head>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<title>");
    builderContext.append(HtmlStringUtil.html(this.title + " | " + ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
    builderContext.append("</title>");
    builderContext.appendNewLine();
    // getClass() yields the runtime class, so a subclass pulls in its own CSS and script
    // dependencies rather than this class's.
    include(StaticCssDependenciesTemplate.build(StaticCssDependenciesTemplate.StaticCssDependenciesBuilder.create().templateClassName(this.getClass().getName())), builderContext);
    include(StaticJavascriptDependenciesTemplate.build(StaticJavascriptDependenciesTemplate.StaticJavascriptDependenciesBuilder.create().templateClassName(this.getClass().getName())), builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</head>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<body class=\"agile ");
    // Inserted into the class attribute without escaping, after the fixed class "agile".
    builderContext.append(UserAgentUtil.getBrowserSpecificCssClass());
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Placed at the start of the body, before the header.
    include(BrowserCheckTemplate.build(BrowserCheckTemplate.BrowserCheckBuilder.create()), builderContext);
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-header\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span class=\"sb-header-app\">");
    builderContext.append(HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()));
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a class=\"sb-header-link\" id=\"headerIssues\" href=\"");
    // The URL is escaped because it is written inside an href attribute.
    builderContext.append(HtmlStringUtil.html(SpecialFolders.getUrl(this.folder, this.query)));
    builderContext.append("\">Issues</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a class=\"sb-header-link sb-header-link-active\" href=\"");
    // This link is always marked active, since every page using this layout belongs to the boards.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getRestPathUri("agile").toString()));
    builderContext.append("\">Agile Boards</a>");
    builderContext.appendNewLine();
    include(this.additionalMenuItem, builderContext);
    builderContext.appendIndent();
    builderContext.append("<span class=\"sb-header-user\">");
    // The user's visible name is escaped, since it is text from the data store.
    builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getVisibleName(user)));
    builderContext.append("</span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The inheritor is the caller's callback, and its content fills the content div.
    include(inheritor, builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The footer follows the content, still inside the body.
    include(FooterTemplate.build(FooterTemplate.FooterBuilder.create()), builderContext);
    // The two decreases undo the increases made after the opening body and html tags.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</body>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</html>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    // The wrapper ignores its own second argument; the caller's callback reaches
    // doRenderAgileLayout through the closure.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        AgileLayoutTemplate.this.doRenderAgileLayout(builderContext, callback);
      }
    });
  }

  public static class AgileLayoutBuilder extends BaseTemplate.Builder {
    protected AgileLayoutBuilder(AgileLayoutTemplate template) {
      super(template);
    }

    /**
     * Each setter writes into the template at once and returns the builder, so calls chain in any
     * order before rendering.
     */
    public AgileLayoutTemplate.AgileLayoutBuilder title(String value) {
      ((AgileLayoutTemplate) template).title = value;
      return this;
    }

    public AgileLayoutTemplate.AgileLayoutBuilder folder(Entity value) {
      ((AgileLayoutTemplate) template).folder = value;
      return this;
    }

    public AgileLayoutTemplate.AgileLayoutBuilder query(String value) {
      ((AgileLayoutTemplate) template).query = value;
      return this;
    }

    public AgileLayoutTemplate.AgileLayoutBuilder additionalMenuItem(BaseTemplate value) {
      ((AgileLayoutTemplate) template).additionalMenuItem = value;
      return this;
    }
  }
}
