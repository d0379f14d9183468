/*
 * Renders the sprint page's toolbar as HTML: a board link, a charts link, an optional settings
 * button and a fullscreen link. A caller fills a template through SprintCommonToolbarBuilder
 * (create, then tab, sprint and query) and passes the builder to build. Calling render then runs
 * doRenderSprintCommonToolbar through the base template's callback. The tab field picks which of
 * the two links is drawn pressed. The sprint supplies the project short name and version name
 * that, together with query, make up both link URLs. The settings button appears only when the
 * project grants the update operation.
 */
package jetbrains.youtrack.agile.sprint.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class SprintCommonToolbarTemplate extends BaseTemplate {
  /**
   * The tab being shown, compared by identity with BOARD and CHART, so any other value, null
   * included, leaves both links unpressed.
   */
  private SprintTab tab;
  private Entity sprint;
  /**
   * Passed unchanged to SprintTab.getUrl for both links, so the board and charts links carry the
   * same query.
   */
  private String query;

  protected SprintCommonToolbarTemplate() {
  }

  protected void init(SprintCommonToolbarTemplate.SprintCommonToolbarBuilder builder) {
    super.init(builder);
  }

  /**
   * Emits markup straight into builderContext in a fixed order: the board link, then the charts
   * link, then the optional settings button, then the fullscreen link.
   */
  private final void doRenderSprintCommonToolbar(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    builderContext.appendIndent();
    builderContext.append("<a");
    if (tab == SprintTab.BOARD) {
      builderContext.append(" class=\"sb-btn-pressed sb-toolbar-btn-gr-first sb-border-left3\"");
    } else {
      builderContext.append(" class=\"sb-btn sb-toolbar-btn-gr-first sb-border-left3\"");
    }
    builderContext.append(" href=\"");
    // The URL is built from the short name of the sprint's agile's project, the sprint's version
    // name and query, and is HTML-escaped because it lands inside a double-quoted href attribute.
    builderContext.append(HtmlStringUtil.html(SprintTab.BOARD.getUrl(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(AssociationSemantics.getToOne(sprint, "agile"), "project"), "shortName", String.class, null), ((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).getVersionName(sprint), query)));
    builderContext.append("\"><span title=\"Agile board\" class=\"sb-toolbar-ico sb-board-ico\"></span></a><a");
    if (tab == SprintTab.CHART) {
      builderContext.append(" class=\"sb-btn-pressed sb-border-right3\"");
    } else {
      // Only the unpressed charts link carries sb-toolbar-btn-last; the pressed variant lacks it.
      builderContext.append(" class=\"sb-btn sb-border-right3 sb-toolbar-btn-last\"");
    }
    builderContext.append(" title=\"Charts\" href=\"");
    builderContext.append(HtmlStringUtil.html(SprintTab.CHART.getUrl(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(AssociationSemantics.getToOne(sprint, "agile"), "project"), "shortName", String.class, null), ((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).getVersionName(sprint), query)));
    builderContext.append("\"><span class=\"sb-toolbar-ico sb-burndown-ico\"></span></a>");
    // The project is reached by the same sprint-to-agile-to-project path used for the URLs and is
    // asked whether the update operation is allowed on it; without that permission the settings
    // button is left out entirely.
    if (((ProjectImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(AssociationSemantics.getToOne(sprint, "agile"), "project"), "Project")).isAccessible(OperationImpl.UPDATE.get(), AssociationSemantics.getToOne(AssociationSemantics.getToOne(sprint, "agile"), "project"))) {
      builderContext.appendIndent();
      builderContext.append("<a class=\"sb-btn sb-btn-wide sb-border3 sb-toolbar-btn-gr-first\" id=\"showAgilesSettings\" title=\"Agile settings\" href=\"javascript:void(0)\"><span class=\"sb-toolbar-ico sb-settings-ico\"></span></a>");
      builderContext.appendNewLine();
    }
    builderContext.append("<a class=\"sb-toolbar-ico sb-fullscr-ico\" id=\"fullscreenOn\" href=\"javascript:void(0)\" title=\"");
    builderContext.append(HtmlStringUtil.html("Enter fullscreen mode"));
    builderContext.append("\"></a>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      @Override
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        SprintCommonToolbarTemplate.this.doRenderSprintCommonToolbar(builderContext, callback);
      }
    });
  }

  /**
   * Casts both builder.template and the builder to this class's types, so it expects a builder
   * made by SprintCommonToolbarBuilder.create; any other builder fails with ClassCastException.
   */
  public static SprintCommonToolbarTemplate build(BaseTemplate.Builder builder) {
    SprintCommonToolbarTemplate template = (SprintCommonToolbarTemplate) builder.template;
    template.init((SprintCommonToolbarTemplate.SprintCommonToolbarBuilder) builder);
    return template;
  }

  /**
   * Each setter writes straight into the template it wraps and returns the builder, so calls can
   * be chained before build.
   */
  public static class SprintCommonToolbarBuilder extends BaseTemplate.Builder {
    protected SprintCommonToolbarBuilder(SprintCommonToolbarTemplate template) {
      super(template);
    }

    public SprintCommonToolbarTemplate.SprintCommonToolbarBuilder tab(SprintTab value) {
      ((SprintCommonToolbarTemplate) template).tab = value;
      return this;
    }

    public SprintCommonToolbarTemplate.SprintCommonToolbarBuilder sprint(Entity value) {
      ((SprintCommonToolbarTemplate) template).sprint = value;
      return this;
    }

    public SprintCommonToolbarTemplate.SprintCommonToolbarBuilder query(String value) {
      ((SprintCommonToolbarTemplate) template).query = value;
      return this;
    }

    /**
     * Every call starts from a fresh template, so values set for one toolbar do not carry into
     * another.
     */
    public static SprintCommonToolbarTemplate.SprintCommonToolbarBuilder create() {
      return new SprintCommonToolbarTemplate.SprintCommonToolbarBuilder(new SprintCommonToolbarTemplate());
    }
  }
}
