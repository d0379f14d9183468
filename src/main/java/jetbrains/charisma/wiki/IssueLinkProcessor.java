package jetbrains.charisma.wiki;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.wiki.processor.runtime.WebrWiki;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Renders wiki markup with the ids of existing issues (e.g. "ABC-12") turned into links to the
 * issues, under the base URL of the notifications config so that the links work in mails too.
 */
public class IssueLinkProcessor {
  private static final IssueLinkProcessor INSTANCE = new IssueLinkProcessor();
  // the text between tags, so that ids inside attributes (e.g. hints) stay as they are
  private static final Pattern TEXT = Pattern.compile("(?<=^|>)[^<]+");
  // an issue id standing alone, e.g. "ABC-12" in "Fixed #ABC-12."
  public static final Pattern ISSUE_ID = Pattern.compile("(?<![\\w-])[a-zA-Z0-9_]+-\\d+(?![\\w-])");

  private IssueLinkProcessor() {
  }

  public static IssueLinkProcessor getInstance() {
    return INSTANCE;
  }

  public IssueLinkProcessor.Processor createProcessor(String text) {
    final WebrWiki.Processor wiki = WebrWiki.getInstance().createProcessor(text);
    return new IssueLinkProcessor.Processor() {
      public String processSafe(TBuilderContext builderContext) {
        String html = wiki.processSafe(builderContext);
        try {
          return linkIssues(html);
        } catch (RuntimeException e) {
          return html;
        }
      }
    };
  }

  private static String linkIssues(String html) {
    StringBuffer result = new StringBuffer();
    Matcher text = TEXT.matcher(html);
    while (text.find()) {
      text.appendReplacement(result, Matcher.quoteReplacement(linkIssueIds(text.group())));
    }
    text.appendTail(result);
    return result.toString();
  }

  private static String linkIssueIds(String text) {
    StringBuffer result = new StringBuffer();
    Matcher id = ISSUE_ID.matcher(text);
    while (id.find()) {
      Entity issue = IssueImpl.fromId(id.group());
      id.appendReplacement(result, Matcher.quoteReplacement((EntityOperations.equals(issue, null) ?
        id.group() :
        "<a href=\"" + HtmlStringUtil.html(PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationsConfig"), "baseUrl", String.class, "") + "/issue/" + id.group()) + "\">" + id.group() + "</a>"
      )));
    }
    id.appendTail(result);
    return result.toString();
  }

  public interface Processor {
    String processSafe(TBuilderContext builderContext);
  }
}
