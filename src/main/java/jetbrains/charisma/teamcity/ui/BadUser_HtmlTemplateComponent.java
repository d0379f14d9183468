package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.teamcity.persistence.TeamcityChangeImpl;
import jetbrains.charisma.teamcity.ui.changes.ChangeFormater;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

/**
 * The notice to the assignee or project leader of the issue of a CI change (template parameter
 * "change") whose author matches no user, so the commands in its comment were not applied: why,
 * and the commands with their errors; plain text for Jabber (parameter "isForJabber").
 */
public class BadUser_HtmlTemplateComponent extends TemplateComponent {
  public BadUser_HtmlTemplateComponent(Map templateParameters) {
    super(null, null, "BadUser", templateParameters);
  }

  public BadUser_HtmlTemplateComponent append$Change(Entity change) {
    getTemplateParameters().put("change", change);
    return this;
  }

  public BadUser_HtmlTemplateComponent append$IsForJabber(boolean isForJabber) {
    getTemplateParameters().put("isForJabber", isForJabber);
    return this;
  }

  public String asString() {
    return BadCommand_HtmlTemplateComponent.asString(this);
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Entity change = (Entity) getTemplateParameters().get("change");
    boolean isForJabber = (Boolean) getTemplateParameters().get("isForJabber");
    BadCommand_HtmlTemplateComponent.appendParagraph(builderContext, "The commands in the comment of change " + PrimitiveAssociationSemantics.get(change, "version", String.class, null) + " by " + PrimitiveAssociationSemantics.get(change, "teamcityUserName", String.class, null) + " were not applied to issue " + BadCommand_HtmlTemplateComponent.issueId(change) + ": " + ChangeFormater.getNoUserReasonDescription(PrimitiveAssociationSemantics.get(change, "userNotFoundReason", Byte.class, TeamcityChangeImpl.LEGACY_CHANGE).byteValue()) + ".", isForJabber);
    BadCommand_HtmlTemplateComponent.appendFailedCommands(builderContext, change, isForJabber);
  }
}
