/*
 * Adds a print header with the application logo, then places the subclass's content beneath it.
 * render wraps doRenderReportPrint and passes it to PrintLayoutTemplate.render, so this header and
 * everything under it end up inside the layout's body tag.
 */
package jetbrains.youtrack.timetracking.report.print;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class ReportPrintTemplate extends PrintLayoutTemplate {
  protected ReportPrintTemplate() {
  }

  protected void init(ReportPrintTemplate.ReportPrintBuilder builder) {
    super.init(builder);
  }

  /**
   * The header div raises the indent for the image and lowers it again, so the inheritor renders
   * at the header div's level; the two empty appends only add indented blank lines before and
   * after the included content.
   */
  private final void doRenderReportPrint(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"print-header\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<img class=\"logo\" width=\"125\" height=\"25\" src=\"");
    // The applicationMetaData bean is fetched twice, once to resolve its persistent class instance
    // and once as the entity passed to getLogoUrl; the URL goes through HtmlStringUtil.html
    // because it sits inside a quoted src attribute.
    builderContext.append(HtmlStringUtil.html((((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("applicationMetaData"), "ApplicationMetaData")).getLogoUrl((Entity) ServiceLocator.getBean("applicationMetaData")))));
    // Literal text is appended unchanged, so the ampersand has to stay written as &amp; here.
    builderContext.append("\" alt=\"Acme Issue &amp; Bug Tracker\" title=\"Acme Issue &amp; Bug Tracker\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    include(inheritor, builderContext);
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
  }


  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      @Override
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderReportPrint(builderContext, callback);
      }
    });
  }


  /**
   * init(ReportPrintBuilder) is an overload rather than an override, and it only passes the
   * builder up the init chain to BaseTemplate.
   */
  public static ReportPrintTemplate build(BaseTemplate.Builder builder) {
    ReportPrintTemplate template = (ReportPrintTemplate) builder.template;
    template.init((ReportPrintBuilder) builder);
    return template;
  }

  public static class ReportPrintBuilder extends PrintLayoutBuilder {
    protected ReportPrintBuilder(ReportPrintTemplate template) {
      super(template);
    }


    /**
     * Each call makes a new template, so every builder owns exactly one template instance.
     */
    public static ReportPrintTemplate.ReportPrintBuilder create() {
      return new ReportPrintTemplate.ReportPrintBuilder(new ReportPrintTemplate());
    }
  }
}
