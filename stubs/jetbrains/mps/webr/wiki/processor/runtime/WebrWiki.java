// Stand-in for the wiki markup renderer of the maker's web framework (not published): a small subset of the markup.
package jetbrains.mps.webr.wiki.processor.runtime;

import org.apache.commons.lang.StringEscapeUtils;

import webr.framework.textBuilder.TBuilderContext;

/**
 * Renders ~~text|hint~~ (text with a hover hint), {color:c}text{color}, +underline+, *bold*,
 * '''bold''' and line breaks; everything else is HTML-escaped text.
 */
public class WebrWiki {
  private static final WebrWiki INSTANCE = new WebrWiki();

  public static WebrWiki getInstance() {
    return INSTANCE;
  }

  public WebrWiki.Processor createProcessor(final String text) {
    return new WebrWiki.Processor() {
      public String processSafe(TBuilderContext builderContext) {
        String html = StringEscapeUtils.escapeHtml(text == null ? "" : text);
        try {
          return toHtml(html);
        } catch (RuntimeException e) {
          return html;
        }
      }
    };
  }

  private static String toHtml(String html) {
    html = html.replaceAll("~~(.*?)\\|(.*?)~~", "<span title=\"$2\">$1</span>");
    html = html.replaceAll("\\{color:([#\\w]+)\\}(.*?)\\{color\\}", "<span style=\"color:$1\">$2</span>");
    html = html.replaceAll("(?<![\\w+])\\+(\\S(?:.*?\\S)?)\\+(?![\\w+])", "<u>$1</u>");
    html = html.replaceAll("'''(.+?)'''", "<b>$1</b>");
    html = html.replaceAll("(?<![\\w*])\\*(\\S(?:.*?\\S)?)\\*(?![\\w*])", "<b>$1</b>");
    return html.replace("\r\n", "\n").replace("\n", "<br/>\n");
  }

  public interface Processor {
    String processSafe(TBuilderContext builderContext);
  }
}
