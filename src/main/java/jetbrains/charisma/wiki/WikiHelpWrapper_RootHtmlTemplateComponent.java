/*
 * Renders a help panel that lists wiki markup samples in an HTML table, with one row per entry of
 * EXAMPLES: its label, the raw markup in a pre block, and the wiki processor's output for that
 * markup. renderTemplate writes every tag through the TBuilderContext it is given. It raises the
 * indent level for each nested element and lowers it in reverse order as each one closes.
 */
package jetbrains.charisma.wiki;

import java.util.Map;

import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.wiki.processor.runtime.WebrWiki;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Page "WikiHelpWrapper": the wiki markup of issues and comments, each example shown as typed and
 * as the wiki renderer shows it.
 */
public class WikiHelpWrapper_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Each entry is {label, markup}, and the render loop reads index 0 and index 1, so every entry
   * needs both. Adding an entry adds a table row with no other change. The line-break sample holds
   * a real newline, which the pre cell shows as typed.
   */
  private static final String[][] EXAMPLES = {
    {"Bold", "*bold text*"},
    {"Underlined", "+underlined text+"},
    {"Colored", "{color:red}red text{color}"},
    {"Text with a hint shown on hover", "~~text|hint~~"},
    {"Line break", "first line\nsecond line"}
  };

  public WikiHelpWrapper_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute takes the reference path of the "wikiHelp" label from the template
    // component currently being rendered.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("wikiHelp"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id is passed through checkId and then HTML-escaped before it is written into the
    // attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("wikiHelp"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Wiki markup</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<table class=\"table\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<thead><tr><th></th><th>You type</th><th>You get</th></tr></thead>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<tbody>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Label and markup are escaped, so the markup shows literally. The third cell takes the
    // processor's output without escaping, so it appears as rendered HTML.
    for (String[] example : EXAMPLES) {
      builderContext.appendIndent();
      builderContext.append("<tr><td>");
      builderContext.append(HtmlStringUtil.html(example[0]));
      builderContext.append("</td><td><pre>");
      builderContext.append(HtmlStringUtil.html(example[1]));
      builderContext.append("</pre></td><td>");
      builderContext.append(WebrWiki.getInstance().createProcessor(example[1]).processSafe(builderContext));
      builderContext.append("</td></tr>");
      builderContext.appendNewLine();
    }
    // These three decreaseIndent calls match the three increaseIndent calls above and close tbody,
    // table and the outer div in that order.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tbody>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
