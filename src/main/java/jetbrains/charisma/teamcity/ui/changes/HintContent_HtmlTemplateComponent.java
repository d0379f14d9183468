/*
 * Renders the HTML hint explaining why a TeamCity change appears on an issue and what happened to
 * its commands. Every check reads the "change" entity again from the current template component's
 * parameters. If the change's state is not DEFAULT, it first says whether the change was detached
 * or manually attached, followed by a rule. Then exactly one branch applies: a legacy change, a
 * comment without commands, a failed command explained by the userNotFoundReason code, or a
 * success message. Each text fragment is written between appendIndent and appendNewLine.
 */
package jetbrains.charisma.teamcity.ui.changes;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.YouTrackInit;
import jetbrains.charisma.teamcity.persistence.CommandExecutionInfo;
import jetbrains.charisma.teamcity.persistence.TeamcityChangeImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class HintContent_HtmlTemplateComponent extends TemplateComponent {
  public HintContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String fileName, Map<String, Object> customTemplateParameters) {
    super(null, parentTemplateComponent, fileName, customTemplateParameters);
  }

  public HintContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String fileName) {
    super(null, parentTemplateComponent, fileName);
  }

  public HintContent_HtmlTemplateComponent(TemplateActionController templateController, String fileName, Map<String, Object> customTemplateParameters) {
    super(templateController, null, fileName, customTemplateParameters);
  }

  public HintContent_HtmlTemplateComponent(TemplateActionController templateController, TemplateComponent parentTemplateComponent, String fileName, Map<String, Object> customTemplateParameters) {
    super(templateController, parentTemplateComponent, fileName, customTemplateParameters);
  }

  /**
   * Both constructors without a file name use the template name "HintContent".
   */
  public HintContent_HtmlTemplateComponent(Map<String, Object> customTemplateParameters) {
    super(null, null, "HintContent", customTemplateParameters);
  }

  public HintContent_HtmlTemplateComponent() {
    super(null, null, "HintContent");
  }

  /**
   * The branches are ordered. Legacy status wins over command details, and missing commands win
   * over error explanations.
   */
  @Override
  protected void renderTemplate(Map<String, Object> context, TBuilderContext builder) {
    builder.appendIndent();
    builder.append("");

    builder.appendNewLine();

    // A null default is given for the state, and any value other than DEFAULT adds the "Why is it
    // here?" section.
    if (PrimitiveAssociationSemantics.get(((Entity) builder.getCurrentTemplateComponent().getTemplateParameters().get("change")), "state", Byte.class, null) != TeamcityChangeImpl.DEFAULT) {
      builder.appendIndent();
      builder.append("Why is it here?");

      builder.appendNewLine();

      builder.appendIndent();
      builder.append("<br/>");

      builder.appendNewLine();

      // Only DETACHED gets the detachment text; every other non-default state is reported as a
      // manual attachment.
      if (PrimitiveAssociationSemantics.get(((Entity) builder.getCurrentTemplateComponent().getTemplateParameters().get("change")), "state", Byte.class, null) == TeamcityChangeImpl.DETACHED) {
        builder.appendIndent();
        // Apostrophes are written as &#39; because these fixed strings are appended to the HTML as
        // they are.
        builder.append("The change has been detached from this issue. It is still displayed here because it&#39;s comment mentiones the issue.");

        builder.appendNewLine();

      } else {
        builder.appendIndent();
        builder.append("The change has been manually attached to this issue.");

        builder.appendNewLine();

      }

      builder.appendIndent();
      // The rule separates the attachment explanation from the command explanation below it.
      builder.append("<hr/>");

      builder.appendNewLine();

    }

    // A missing userNotFoundReason reads as 0. Only LEGACY_CHANGE short-circuits here.
    if (PrimitiveAssociationSemantics.get(((Entity) builder.getCurrentTemplateComponent().getTemplateParameters().get("change")), "userNotFoundReason", Byte.class, (byte) 0) == TeamcityChangeImpl.LEGACY_CHANGE) {
      builder.appendIndent();
      builder.append("This is a legacy change.");

      builder.appendNewLine();

    } else {
      // hasCommands false means the comment had no command, so a documentation link is shown
      // instead of results.
      if (!(((TeamcityChangeImpl) DnqUtils.getPersistentClassInstance(((Entity) builder.getCurrentTemplateComponent().getTemplateParameters().get("change")), "TeamcityChange"))).hasCommands(((Entity) builder.getCurrentTemplateComponent().getTemplateParameters().get("change")))) {
        builder.appendIndent();
        builder.append("This change&#39;s comment does not contain any command. For more info please see the <a href=\"");
        // The help base URL plus the page name passes through HtmlStringUtil.html before being
        // placed in the href attribute.
        builder.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Executing+Commands+from+Comment+to+VCS+Commit"));
        builder.append("\">documentation</a>.");

        builder.appendNewLine();

      } else {
        // If any execution info is an error, the user-resolution reason is explained. If none is,
        // the commands are reported as applied.
        if (Sequence.fromIterable(((TeamcityChangeImpl) DnqUtils.getPersistentClassInstance(((Entity) builder.getCurrentTemplateComponent().getTemplateParameters().get("change")), "TeamcityChange")).getCommandExecutionInfos(((Entity) builder.getCurrentTemplateComponent().getTemplateParameters().get("change")))).any(new IWhereFilter<CommandExecutionInfo>() {
          @Override
          public boolean accept(CommandExecutionInfo it) {
            return it.getIsError();
          }
        })) {
          builder.appendIndent();
          builder.append("<i>What&#39;s wrong with the user name and command?</i>");

          builder.appendNewLine();

          builder.appendIndent();
          builder.append("<br/>");

          builder.appendNewLine();

          // Each branch reads userNotFoundReason again with default 0 and tests one reason
          // constant in turn.
          if (PrimitiveAssociationSemantics.get(((Entity) builder.getCurrentTemplateComponent().getTemplateParameters().get("change")), "userNotFoundReason", Byte.class, (byte) 0) == TeamcityChangeImpl.NO_USER_INFO_PROVIDED_BY_TEAMCITY) {
            builder.appendIndent();
            builder.append("No user information was provided by TeamCity. The most probable reason is that the author hasn&#39;t specified a VCS user name in their TeamCity profile.<br/>You can configure your TeamCity user profile <a href=\"");
            // The link points to "/profile.html" on the URL of the change's linked "server"
            // entity.
            builder.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity) builder.getCurrentTemplateComponent().getTemplateParameters().get("change")), "server"), "url", String.class, null) + "/profile.html"));
            builder.append("\">here</a>.");

            builder.appendNewLine();

          } else if (PrimitiveAssociationSemantics.get(((Entity) builder.getCurrentTemplateComponent().getTemplateParameters().get("change")), "userNotFoundReason", Byte.class, (byte) 0) == TeamcityChangeImpl.NO_USER_IN_TEAMCITY) {
            builder.appendIndent();
            builder.append("No user with name <b>");
            // The TeamCity user name stored on the change is passed through HtmlStringUtil.html
            // before being placed in the bold text.
            builder.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(((Entity) builder.getCurrentTemplateComponent().getTemplateParameters().get("change")), "teamcityUserName", String.class, null)));
            builder.append("</b> found in TeamCity. Please contact your TeamCity server administarator.");

            builder.appendNewLine();

          } else if (PrimitiveAssociationSemantics.get(((Entity) builder.getCurrentTemplateComponent().getTemplateParameters().get("change")), "userNotFoundReason", Byte.class, (byte) 0) == TeamcityChangeImpl.NO_EMAIL_FOR_TEAMCITY_USER) {
            builder.appendIndent();
            builder.append("When integrating TeamCity and YouTrack, the users are matched by their email addresses. TeamCity has not privided any email address of the commiter.<br/>You can configure your TeamCity user profile <a href=\"");
            builder.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(((Entity) builder.getCurrentTemplateComponent().getTemplateParameters().get("change")), "server"), "url", String.class, null) + "/profile.html"));
            builder.append("\">here</a>.");

            builder.appendNewLine();

          } else if (PrimitiveAssociationSemantics.get(((Entity) builder.getCurrentTemplateComponent().getTemplateParameters().get("change")), "userNotFoundReason", Byte.class, (byte) 0) == TeamcityChangeImpl.NO_USER_IN_YOUTRACK_BY_EMAIL) {
            builder.appendIndent();
            builder.append("When integrating TeamCity and YouTrack, the users are matched by their email addresses.<br/>The author of this commit has not been identified because they haven&#39;t specified their email address in their YouTrack profile.You can configure your YouTrack user profile <a href=\"");
            // The profile link uses the "baseUrl" of the "notificationsConfig" bean plus "/user".
            // The next branch builds the same link.
            builder.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationsConfig"), "baseUrl", String.class, null) + "/user"));
            builder.append("\">here</a>.");

            builder.appendNewLine();

          } else if (PrimitiveAssociationSemantics.get(((Entity) builder.getCurrentTemplateComponent().getTemplateParameters().get("change")), "userNotFoundReason", Byte.class, (byte) 0) == TeamcityChangeImpl.USER_IS_NOT_UNIQUE_BY_EMAIL) {
            builder.appendIndent();
            builder.append("When integrating TeamCity and YouTrack, the users are matched by their email addresses.<br/>There&#39;re two or more different YouTrack users that have the same email address as commit&#39;s author has in TeamCity.You can configure your YouTrack user profile <a href=\"");
            builder.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("notificationsConfig"), "baseUrl", String.class, null) + "/user"));
            builder.append("\">here</a>.");

            builder.appendNewLine();

          } else if (PrimitiveAssociationSemantics.get(((Entity) builder.getCurrentTemplateComponent().getTemplateParameters().get("change")), "userNotFoundReason", Byte.class, (byte) 0) == TeamcityChangeImpl.ERROR_RETRIEVING_USER_FROM_TEAMCITY) {
            builder.appendIndent();
            // Points to the TeamCity integration setup page under the help base URL.
            builder.append("There was an error retrieving information about change&#39;s author from TeamCity.<br/>The most probable reason is that TeamCity user that integration runs on behalf of does not have required permissions.<br/>For more details, please refer to the <a href=\"");
            builder.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Configuring+TeamCity+Integration"));
            builder.append("\">documentation</a>.");

            builder.appendNewLine();

          } else {
            // Reached when a command failed but the reason code matches none of the checked
            // constants. The failed span is the red text produced by ChangeFormater's error
            // markup.
            builder.appendIndent();
            builder.append("Could not apply the command you had specified. You can hover on the command&#39;s part in red to get more details.");

            builder.appendNewLine();

          }
        } else {
          // Reached only when commands exist and none of their execution infos is an error.
          builder.appendIndent();
          builder.append("The command you specified was successfully applied.");

          builder.appendNewLine();

        }
      }
    }
  }
}
