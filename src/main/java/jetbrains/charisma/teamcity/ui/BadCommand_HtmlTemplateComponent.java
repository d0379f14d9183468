/*
 * Renders the failed-command notice for a CI change, as HTML for a mail or as plain text for
 * Jabber. Callers set both parameters through the chained append$ setters and then call asString,
 * which runs renderTemplate into a fresh builder. renderTemplate writes a heading paragraph and
 * then the failed parts. The static helpers have package visibility, so
 * BadUser_HtmlTemplateComponent builds its notice from the same pieces. Each failed part is cut
 * out of the change's comment using the start and end offsets of its CommandExecutionInfo.
 */
package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.teamcity.persistence.CommandExecutionInfo;
import jetbrains.charisma.teamcity.persistence.TeamcityChangeImpl;
import jetbrains.charisma.teamcity.ui.changes.ChangeFormater;
import jetbrains.charisma.wiki.IssueLinkProcessor;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang3.StringUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The notice to the author of a CI change (template parameter "change") that a command in its
 * comment failed: the failed parts with their errors and, in a mail, the comment with the parts
 * marked; plain text for Jabber (parameter "isForJabber").
 */
public class BadCommand_HtmlTemplateComponent extends TemplateComponent {
  public BadCommand_HtmlTemplateComponent(Map templateParameters) {
    super(null, null, "BadCommand", templateParameters);
  }

  /**
   * Each setter returns this so that the calls can be chained.
   */
  public BadCommand_HtmlTemplateComponent append$Change(Entity change) {
    getTemplateParameters().put("change", change);
    return this;
  }

  public BadCommand_HtmlTemplateComponent append$IsForJabber(boolean isForJabber) {
    getTemplateParameters().put("isForJabber", isForJabber);
    return this;
  }

  public String asString() {
    return asString(this);
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Entity change = (Entity) getTemplateParameters().get("change");
    // "isForJabber" must be put before rendering, because unboxing a missing value throws.
    boolean isForJabber = (Boolean) getTemplateParameters().get("isForJabber");
    appendParagraph(builderContext, "A command in the comment of your change " + PrimitiveAssociationSemantics.get(change, "version", String.class, null) + " could not be applied to issue " + issueId(change) + ":", isForJabber);
    appendFailedCommands(builderContext, change, isForJabber);
  }

  /**
   * Renders any template component into a new builder context and returns the text; both notice
   * templates use it.
   */
  static String asString(final TemplateComponent component) {
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        TemplateComponent.buildTemplateComponent(component, builderContext);
      }
    }, false);
  }

  static String issueId(Entity change) {
    Entity issue = AssociationSemantics.getToOne(change, "issue");
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue);
  }

  /**
   * In Jabber mode the text goes out as it is. Otherwise it is HTML-escaped inside a paragraph, so
   * a "<" in a version or a name shows as text.
   */
  static void appendParagraph(TBuilderContext builderContext, String text, boolean isForJabber) {
    builderContext.append((isForJabber ?
      text :
      "<p>" + HtmlStringUtil.html(text) + "</p>"
    ));
    builderContext.appendNewLine();
  }

  /**
   * Each failed part of the comment with its error, then, in a mail, the whole comment.
   */
  static void appendFailedCommands(TBuilderContext builderContext, Entity change, boolean isForJabber) {
    // The offsets of every CommandExecutionInfo index into this comment text.
    String comment = PrimitiveAssociationSemantics.getBlobAsString(change, "comment");
    builderContext.append((isForJabber ?
      "" :
      "<ul>"
    ));
    // Only entries with the error flag produce a line, so a change with no failed command gives an
    // empty list.
    for (CommandExecutionInfo info : Sequence.fromIterable(((TeamcityChangeImpl) DnqUtils.getPersistentClassInstance(change, "TeamcityChange")).getCommandExecutionInfos(change))) {
      if (info.getIsError()) {
        // StringUtils.substring clamps an end that lies past the comment's length instead of
        // throwing. For example, comment "fix: state Bogus" with start 5, end 16 and error
        // "Unknown state" gives "state Bogus: Unknown state".
        String part = StringUtils.substring(comment, info.getStart(), info.getEnd()).trim() + ": " + info.getErrorText();
        builderContext.append((isForJabber ?
          part + "\n" :
          "<li>" + HtmlStringUtil.html(part) + "</li>"
        ));
      }
    }
    // Only a mail closes the list and appends the whole comment, formatted by ChangeFormater and
    // passed through IssueLinkProcessor so that issue ids become links; Jabber gets the failed
    // parts only.
    if (!(isForJabber)) {
      builderContext.append("</ul>");
      builderContext.appendNewLine();
      builderContext.append("<div class=\"tc-comment\">");
      builderContext.append(IssueLinkProcessor.getInstance().createProcessor(ChangeFormater.formatCommentFor(change)).processSafe(builderContext));
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
  }
}
