/*
 * Server-side template for the sprint chart page. ChartBuilder collects the chart type, sprint and
 * query, and build casts the builder's template and runs init. render wraps the inherited sprint
 * layout around doRenderChart. That method writes the toolbar with refresh and chart-type links,
 * an empty chart container, and inline script that creates a client controller and the chart for
 * the chosen type.
 */
package jetbrains.youtrack.agile.chart;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.rest.UrlUtilExt;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.UserAgentUtil;
import jetbrains.mps.webr.runtime.util.UserBrowser;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl;
import jetbrains.youtrack.agile.sprint.ui.SprintLayoutTemplate;
import jetbrains.youtrack.agile.sprint.ui.SprintTab;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;
import webr.framework.url.UrlUtil;

public class ChartTemplate extends SprintLayoutTemplate {
  /**
   * Written only by ChartBuilder.type; rendering calls toString on it, so it must be set before
   * render.
   */
  private ChartType type;

  protected ChartTemplate() {
  }

  protected void init(ChartBuilder builder) {
    // The tab and title are set on the builder and only then passed to super.init.
    builder.tab(SprintTab.CHART).title(DnqUtils.<SprintImpl>getPersistentClassInstance(sprint, "Sprint").getVersionName(sprint) + " | Sprint Burndown");
    super.init(builder);
  }

  private final void doRenderChart(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    // old Internet Explorer versions need excanvas for the chart
    if(UserAgentUtil.getUserBrowser().equals(UserBrowser.INTERNET_EXPLORER) && (UserAgentUtil.getKnownBrowserVersion() == null || !(UserAgentUtil.getKnownBrowserVersion().contains("9")))) {
      builderContext.appendIndent();
      builderContext.append("<script type=\"text/javascript\" src=\"/_classpath/js/jqplot/excanvas.js\"></script>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
    // The resource URI is HTML-escaped because it is written inside an attribute value.
    builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("js/jqplot/jquery.jqplot.css", true)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-chart-toolbar\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a class=\"sb-btn sb-border3 sb-chart-refresh\" id=\"refreshChartData\" href=\"javascript:void(0)\">Refresh <span class=\"sb-text-light\" id=\"lastUpdate\">(?)</span></a>");
    builderContext.appendNewLine();
    // A direct burndown link is written only for sprints with a version, matching
    // ChartSubresource, which serves only cumulative flow for sprints without one.
    if(!(EntityOperations.equals(AssociationSemantics.getToOne(sprint, "version"), null))) {

      builderContext.appendIndent();
      builderContext.append("<a");
      // The active class marks the link for the chart type currently shown.
      if(ChartType.burndown.is(type)) {
        builderContext.append(" class=\"sb-chart-active\"");
      }

      builderContext.append(" href=\"");

      // The link points to the REST path agile, project short name, sprint, version name, chart,
      // with the type and the current query q. It is made relative to the context path and
      // HTML-escaped for the href attribute.
      builderContext.append(HtmlStringUtil.html(UrlUtilExt.toContextPath(UrlUtil.<Void>getRestPathUri("agile")
          .addPathElements(PrimitiveAssociationSemantics.<String>get(AssociationSemantics.getToOne(AssociationSemantics.getToOne(sprint, "agile"), "project"), "shortName", String.class, null))
          .addPathElements("sprint").addPathElements(DnqUtils.<SprintImpl>getPersistentClassInstance(sprint, "Sprint").getVersionName(sprint))
          .addPathElements("chart").addPathElements().addQueryParameters(
              new QueryParameter("type", ChartType.burndown.toString()),
              new QueryParameter("q", query)))));
      builderContext.append("\">Burndown</a>");
      builderContext.appendNewLine();
    } else {

      builderContext.appendIndent();
      builderContext.append("<a class=\"sb-text-light\" href=\"javascript:void(0);\" onclick=\"window.alert(\'");
      // The message is first made a JavaScript string literal and then HTML-escaped. The onclick
      // attribute is HTML-decoded before the script runs, so both layers are needed.
      builderContext.append(HtmlStringUtil.html(JsStringUtil.stringLiteral("Burndown chart is not available for \'" + DnqUtils.<SprintImpl>getPersistentClassInstance(sprint, "Sprint").getVersionName(sprint) + "\' sprint, because it has not (and can not has) start and finish dates. Select another sprint to see burndown chart.")));
      builderContext.append("\');\">Burndown</a>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<span class=\"sb-text-light\">&nbsp;|&nbsp;</span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    if(ChartType.cumulativeFlow.is(type)) {
      builderContext.append(" class=\"sb-chart-active\"");
    }

    builderContext.append(" href=\"");

    builderContext.append(HtmlStringUtil.html(UrlUtilExt.toContextPath(UrlUtil.<Void>getRestPathUri("agile")
        .addPathElements(PrimitiveAssociationSemantics.<String>get(AssociationSemantics.getToOne(AssociationSemantics.getToOne(sprint, "agile"), "project"), "shortName", String.class, null))
        .addPathElements("sprint").addPathElements(DnqUtils.<SprintImpl>getPersistentClassInstance(sprint, "Sprint").getVersionName(sprint))
        .addPathElements("chart").addPathElements().addQueryParameters(
            new QueryParameter("type", ChartType.cumulativeFlow.toString()),
            new QueryParameter("q", query)))));
    builderContext.append("\">Cumulative Flow</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div id=\"chart\" class=\"sb-chart\"></div>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<script type=\"text/javascript\">");
    builderContext.appendIndent();

    builderContext.append("$(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("var project = \"");
    // Values inside the script element are escaped only as JavaScript string literals. Script
    // content is not entity-decoded, so HTML escaping would leave visible entities.
    builderContext.append(JsStringUtil.stringLiteral(PrimitiveAssociationSemantics.<String>get(AssociationSemantics.getToOne(AssociationSemantics.getToOne(sprint, "agile"), "project"), "shortName", String.class, null)));
    builderContext.append("\";");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("var version = \"");
    builderContext.append(JsStringUtil.stringLiteral(DnqUtils.<SprintImpl>getPersistentClassInstance(sprint, "Sprint").getVersionName(sprint)));
    builderContext.append("\";");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("var chartController = new agile.ChartController(project, version, \"");
    // The version field's nullValueText is passed to the client controller as its third argument.
    builderContext.append(JsStringUtil.stringLiteral(PrimitiveAssociationSemantics.<String>get(AssociationSemantics.getToOne(AssociationSemantics.getToOne(sprint, "agile"), "versionField"), "nullValueText", String.class, null)));
    builderContext.append("\");");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    // Builds the client resource for agile, project, sprint, version, chart. The chart-type
    // subresources below extend this same path.
    builderContext.append("chartController.chartResource = chartController.restClient.resource({p: [\"agile\"]}).subresource({p: [\"agile\", project]}).subresource({p: [\"agile\", null, \"sprint\"]}).subresource({p: [\"agile\", null, \"sprint\", version]}).subresource({p: [\"agile\", null, \"sprint\", null, \"chart\"]});");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("var chart;");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("if (");
    // The condition is written out as a literal true or false. Both branches reach the page, but
    // only the one for the current type runs.
    builderContext.append(Boolean.toString(ChartType.cumulativeFlow.is(type)));
    builderContext.append(") {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    // The cumulativeFlow and burndown sub-paths match the two locators in ChartSubresource.
    builderContext.append("chart = new agile.CumulativeFlowChart($(\"#chart\"), $(\"#lastUpdate\"), chartController.chartResource.subresource({p: [\"agile\", null, \"sprint\", null, \"chart\", \"cumulativeFlow\"]}).method(\"get\", {p: [\"agile\", null, \"sprint\", null, \"chart\", \"cumulativeFlow\"]}));");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("} else {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("chart = new agile.BurndownChart($(\"#chart\"), $(\"#lastUpdate\"), chartController.chartResource.subresource({p: [\"agile\", null, \"sprint\", null, \"chart\", \"burndown\"]}).method(\"get\", {p: [\"agile\", null, \"sprint\", null, \"chart\", \"burndown\"]}));");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("chartController.setChart(chart, $(\"#refreshChartData\"), \"");
    // The chart type name is passed to the controller together with the refresh link.
    builderContext.append(JsStringUtil.stringLiteral(type.toString()));
    builderContext.append("\");");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("});");

    builderContext.appendNewLine();
    builderContext.append("</script>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    // The inherited layout renders the page, and this callback writes the chart markup inside it.
    // The caller's callback is passed on as the inheritor argument.
    super.render(builderContext, new IRenderable() {
      @Override
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        ChartTemplate.this.doRenderChart(builderContext, callback);
      }
    });
  }

  public static ChartTemplate build(BaseTemplate.Builder builder) {
    // The builder must come from ChartBuilder.create, or the casts fail. init runs only here,
    // after every builder setter has been called.
    ChartTemplate template = (ChartTemplate) builder.template;
    template.init((ChartBuilder) builder);
    return template;
  }

  /**
   * The setters write straight into the template they were created with; create pairs each builder
   * with a new template.
   */
  public static class ChartBuilder extends SprintLayoutBuilder {
    protected ChartBuilder(ChartTemplate template) {
      super(template);
    }

    public ChartBuilder type(ChartType value) {
      ((ChartTemplate) this.template).type = value;
      return this;
    }

    public static ChartBuilder create() {
      return new ChartBuilder(new ChartTemplate());
    }
  }
}
