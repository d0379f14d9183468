/*
 * Renders the result panel of the search debug page as a div. Its id is resolved once and also
 * registered as the element to refresh. When a Timings object is supplied, the entities are first
 * materialised into a list while timing that pass. The panel then shows a table with each
 * checkpoint, the total and that render time, a heading with the count, and an ordered list naming
 * each entity. Without timings, the div is written empty. tryRenderHidden can end rendering before
 * any markup is written.
 */
package jetbrains.youtrack.debug.search;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The result panel of the search debug page: parameters timings (none until a run), iterable (the
 * entities found) and fromQuery (whether they are issues a query found, else what a handle
 * decodes to).
 */
public class SearchDebugResult_HtmlTemplateComponent extends TemplateComponent {
  public SearchDebugResult_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SearchDebugResult_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SearchDebugResult_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SearchDebugResult", templateParameters);
  }

  public SearchDebugResult_HtmlTemplateComponent() {
    super(null, null, "SearchDebugResult");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The same id serves as the refresh element and as the div's id attribute, so it is resolved
    // before anything else.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("result"));
    setRefreshElementId(id);
    // When this returns true, nothing at all is written, not even the wrapper div.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    builderContext.append(HtmlStringUtil.html(id));
    builderContext.append("\" class=\"search-debug-result\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    Timings timings = (Timings) getTemplateParameters().get("timings");
    if (timings != null) {
      // iterating is what runs the query, so it is timed too
      long start = System.nanoTime();
      // Copying into a list means the later count and the later loop walk the stored entities
      // instead of iterating the source again. The nanoseconds around this copy become the
      // "render" row.
      Iterable<Entity> found = Sequence.fromIterable((Iterable<Entity>) getTemplateParameters().get("iterable")).toListSequence();
      long iterated = System.nanoTime() - start;
      builderContext.appendIndent();
      builderContext.append("<table class=\"timings\">");
      // Each checkpoint row shows the time since the previous checkpoint. "total" runs from the
      // creation of Timings to the last checkpoint, so the render time measured here is not part
      // of it.
      for (Tuples._2<String, Long> checkpoint : timings.getCheckpoints()) {
        appendRow(builderContext, checkpoint._0(), timings.formatNanos(checkpoint._1()));
      }
      appendRow(builderContext, "total", timings.formatNanos(timings.getTotal()));
      // formatNanos divides by one million and keeps three decimals. For example, 12,345,678 ns
      // prints as "12.346 ms".
      appendRow(builderContext, "render", timings.formatNanos(iterated));
      builderContext.append("</table>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<h5>");
      // Only Boolean.TRUE selects "issues"; null or any other value gives "entities". For example,
      // three entities found by a query render as "3 issues".
      builderContext.append(HtmlStringUtil.html(Sequence.fromIterable(found).count() + (Boolean.TRUE.equals(getTemplateParameters().get("fromQuery")) ?
        " issues" :
        " entities"
      )));
      builderContext.append("</h5>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<ol class=\"found\">");
      for (Entity entity : found) {
        builderContext.append("<li>");
        // With fromQuery set, every entity is treated as an Issue and shown as its issue id and
        // summary, with the summary defaulting to "". Otherwise the entity's type and id are
        // shown.
        builderContext.append(HtmlStringUtil.html((Boolean.TRUE.equals(getTemplateParameters().get("fromQuery")) ?
          ((IssueImpl) DnqUtils.getPersistentClassInstance(entity, "Issue")).getId(entity) + " " + PrimitiveAssociationSemantics.get(entity, "summary", String.class, "") :
          entity.getType() + " " + entity.getId()
        )));
        builderContext.append("</li>");
      }
      builderContext.append("</ol>");
      builderContext.appendNewLine();
    }
    // This closes the indent opened after the div start, on both the timed path and the empty
    // path.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Writes one escaped label/time row. It appends no indent or newline, so the rows stay on the
   * table's line.
   */
  private static void appendRow(TBuilderContext builderContext, String label, String time) {
    builderContext.append("<tr><td>");
    builderContext.append(HtmlStringUtil.html(label));
    builderContext.append("</td><td>");
    builderContext.append(HtmlStringUtil.html(time));
    builderContext.append("</td></tr>");
  }
}
