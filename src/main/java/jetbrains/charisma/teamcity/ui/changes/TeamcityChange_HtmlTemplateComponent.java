/*
 * Renders one TeamCity change as a single HTML table row and registers the click handlers behind
 * its Detach, Move and Attach links. renderTemplate writes the row markup straight into the
 * TBuilderContext and embeds the UserInfo and HintContent child components. doBuildComponentTree
 * creates the same children under the same conditions but writes no output, so both passes produce
 * the same component tree. The private checks detachable, attachable and getDisplayVersion read
 * the "change" entity from the template parameters, each inside a transaction that is opened only
 * when the thread has no matching session. The actual detach, attach and move work is delegated to
 * callbacks supplied as template parameters.
 */
package jetbrains.charisma.teamcity.ui.changes;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.teamcity.persistence.TeamcityChangeImpl;
import jetbrains.charisma.teamcity.persistence.TeamcityServerImpl;
import jetbrains.charisma.user.UserInfo_HtmlTemplateComponent;
import jetbrains.charisma.wiki.IssueLinkProcessor;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.mps.webr.wiki.processor.runtime.WebrWiki;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Expects these template parameters: "change" (an Entity that is also cast to TransientEntity),
 * the booleans "isEmailNotification" and "odd", and the "detachHandler", "attachHandler" and
 * "moveHandler" callbacks, each of which takes the change entity.
 */
public class TeamcityChange_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Shared by all instances; it is used only to warn when a click arrives for an action the change
   * no longer allows.
   */
  protected static Log log = LogFactory.getLog(TeamcityChange_HtmlTemplateComponent.class);

  /**
   * Each constructor passes null for whichever of the action controller and parent component it
   * does not receive.
   */
  public TeamcityChange_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public TeamcityChange_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public TeamcityChange_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public TeamcityChange_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors without a template name fall back to "TeamcityChange".
   */
  public TeamcityChange_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "TeamcityChange", templateParameters);
  }

  public TeamcityChange_HtmlTemplateComponent() {
    super(null, null, "TeamcityChange");
  }

  @Override
  protected void initEventHandlers() {
    // Each TemplateEventHandler pairs an action closure with a Boolean closure. For all three
    // links, the Boolean closure reports whether the current user holds PRIVATE_UPDATE_ISSUE,
    // which is the same permission renderTemplate checks before showing the links.
    addEventHandler(new TemplateEventHandler(getWidget("detach").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The state is checked again at click time rather than relying on what was rendered. If
        // the change has been detached since the row was drawn, the click is logged and ignored
        // instead of reaching detachHandler.
        if (!(detachable())) {
          if (log.isWarnEnabled()) {
            log.warn("Tried to detach undetachable TeamCity change");
          }
          return;
        }
        ((_FunctionTypes._void_P1_E0) getTemplateParameters().get("detachHandler")).invoke((Entity) getTemplateParameters().get("change"));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        // The current resident is converted to its UserImpl class instance, and that same resident
        // entity is passed again as the receiver argument of hasPermission.
        return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.PRIVATE_UPDATE_ISSUE.get(), CurrentUserResidence.getResident());
      }
    }));
    // Attach is guarded by attachable(), which is the logical complement of detachable(). A click
    // is therefore accepted only on the rows where detach would be refused.
    addEventHandler(new TemplateEventHandler(getWidget("attach").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (!(attachable())) {
          if (log.isWarnEnabled()) {
            log.warn("Tried to attach unattachable TeamCity change");
          }
          return;
        }
        ((_FunctionTypes._void_P1_E0) getTemplateParameters().get("attachHandler")).invoke((Entity) getTemplateParameters().get("change"));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.PRIVATE_UPDATE_ISSUE.get(), CurrentUserResidence.getResident());
      }
    }));
    // Move has no separate rule of its own; it reuses detachable(), so the Move link and the Move
    // handler accept exactly the same changes as Detach.
    addEventHandler(new TemplateEventHandler(getWidget("move").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (!(detachable())) {
          if (log.isWarnEnabled()) {
            log.warn("Tried to move undetachable TeamCity change");
          }
          return;
        }
        ((_FunctionTypes._void_P1_E0) getTemplateParameters().get("moveHandler")).invoke((Entity) getTemplateParameters().get("change"));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.PRIVATE_UPDATE_ISSUE.get(), CurrentUserResidence.getResident());
      }
    }));
    // These two handlers answer the "methodCall_" event paths by calling the check methods. Their
    // boolean results are discarded.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_detachable")) {
      public void handle() {
        detachable();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_attachable")) {
      public void handle() {
        attachable();
      }
    });
  }

  @Override
  protected void createExecutor() {
    // This executor is the one the three private methods consult. They compare its session with
    // the thread's session to decide whether to open their own transaction.
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void onEnter() {
    // Defaults are written into the parameter map because renderTemplate unboxes
    // "isEmailNotification" and "odd" as Boolean. A missing value would make that unboxing throw.
    if (getTemplateParameters().get("isEmailNotification") == null) {
      getTemplateParameters().put("isEmailNotification", false);
    }
    // With "odd" left as false, the row's class attribute stays "tc-change " with a trailing space
    // and nothing after it.
    if (getTemplateParameters().get("odd") == null) {
      getTemplateParameters().put("odd", false);
    }
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The row id is derived from the "id" parameter, the labeled input name "c" and the change
    // entity. checkId below is given the same three inputs.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("c"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change"));
    // The row id is registered as the element to refresh. tryRenderHidden may then emit the row in
    // its hidden form under that id; when it returns true, no visible markup is written.
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    // "cn" holds the ref path of "c". "p0" carries the change converted to text by the
    // typeConvertManager bean, HTML-escaped so the converted text can sit inside the attribute.
    builderContext.append("<tr");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("c"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change"))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("c"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change"))));
    builderContext.append("\"");
    builderContext.append(" class=\"tc-change ");
    // The space inside "tc-change " keeps "odd" as a separate CSS class when it is appended.
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("odd")) {
      builderContext.append("odd");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // A removed change produces an empty <tr></tr>. doBuildComponentTree makes the same check, so
    // no child components exist for such a row.
    if (!(EntityOperations.isRemoved(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change"))))) {
      builderContext.appendIndent();
      builderContext.append("<td class=\"tc-change-avatar ");
      // attachable() is called again for each cell. Every call starts its own transaction when the
      // thread has no matching session, and otherwise runs inside the current one.
      if (((TeamcityChange_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).attachable()) {
        builderContext.append("tc-attachable");
      }
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<img class=\"avatar\" src=\"");
      // The avatar is requested at 50 pixels for the user linked to the change, which matches the
      // width and height written just after.
      builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")), "user"), "User")).getAvatarUrl(50, AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")), "user"))));
      builderContext.append("\" width=\"50\" height=\"50\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td class=\"tc-user ");
      if (((TeamcityChange_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).attachable()) {
        builderContext.append("tc-attachable");
      }
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // The "userNotFoundReason" byte selects the layout. A value of -1 renders the linked user
      // through UserInfo. Any other value, including the default 0 used when the property is
      // unset, renders the TeamCity name with an explanatory hint.
      if (PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")), "userNotFoundReason", Byte.class, (byte) 0).byteValue() == -1) {
        // UserInfo receives the change's issue and user; doBuildComponentTree builds exactly the
        // same parameter map.
        Map<String, Object> UserInfoChildTemplateParameters = new StringHashMap();
        UserInfoChildTemplateParameters.put("issue", AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")), "issue"));
        UserInfoChildTemplateParameters.put("user", AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")), "user"));
        TemplateComponent UserInfoCurrentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent UserInfoTemplateComponent = null;
        if (UserInfoCurrentTemplateComponent != null) {
          String UserInfoChildTemplateName = "UserInfo";
          // The child from the previous render under the name "UserInfo" is reused with fresh
          // parameters. A new child is created only when no previous one exists.
          UserInfoTemplateComponent = builderContext.getOldChildTemplateComponent(UserInfoChildTemplateName);
          if (UserInfoTemplateComponent != null) {
            UserInfoTemplateComponent.setTemplateParameters(UserInfoChildTemplateParameters);
          } else {
            UserInfoTemplateComponent = new UserInfo_HtmlTemplateComponent(UserInfoCurrentTemplateComponent, UserInfoChildTemplateName, UserInfoChildTemplateParameters);
          }
        } else {
          // Without a current component, a standalone UserInfo is created and given its parameters
          // afterwards. It is never attached to a parent.
          UserInfoTemplateComponent = new UserInfo_HtmlTemplateComponent();
          UserInfoTemplateComponent.setTemplateParameters(UserInfoChildTemplateParameters);
        }
        UserInfoTemplateComponent.setRefName("UserInfo");
        TemplateComponent UserInfoParentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (UserInfoParentTemplateComponent != null) {
          // The child is registered under its template name, so the next render finds it through
          // getOldChildTemplateComponent.
          UserInfoParentTemplateComponent.addChildTemplateComponent(UserInfoTemplateComponent.getTemplateName(), UserInfoTemplateComponent);
        }
        // The child writes its own markup into the same builder, at the current indentation.
        TemplateComponent.buildTemplateComponent(UserInfoTemplateComponent, builderContext);
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" class=\"light\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("(");
        // The raw TeamCity user name follows in parentheses and is HTML-escaped. For example, a
        // name of "jdoe" is written as "(jdoe)".
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change"), "teamcityUserName", String.class, null)));
        builderContext.append(")");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</span>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        // The hint text is built in two parts. For a LEGACY_CHANGE reason the prefix is empty; for
        // any other reason it is "YouTrack user could not be found. Reason: ". The reason
        // description is appended in both cases. The wiki processor's output is appended as
        // markup, without HtmlStringUtil escaping.
        builderContext.append(WebrWiki.getInstance().createProcessor(ChangeFormater.addHint(true, PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change"), "teamcityUserName", String.class, null), (PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")), "userNotFoundReason", Byte.class, (byte) 0).byteValue() == TeamcityChangeImpl.LEGACY_CHANGE ? "" : "YouTrack user could not be found. Reason: ") + ChangeFormater.getNoUserReasonDescription(PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")), "userNotFoundReason", Byte.class, (byte) 0).byteValue()))).processSafe(builderContext));
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</span>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"tc-change-grey\">");
      // The stored "date" long is converted into the current user's time zone, formatted with the
      // "humanDateTime" formatter, and then HTML-escaped.
      builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change"), "date", null), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDateTime"), null)));
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td class=\"");
      if (((TeamcityChange_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).attachable()) {
        builderContext.append("tc-attachable");
      }
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The comment text from ChangeFormater.formatCommentFor is passed through IssueLinkProcessor
      // and appended as produced, without further escaping.
      builderContext.append(IssueLinkProcessor.getInstance().createProcessor(ChangeFormater.formatCommentFor(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")))).processSafe(builderContext));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td class=\"tc-change-ver\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"tc-change-actions\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Action links are shown only in the web view (not in an email notification) and only to
      // users holding PRIVATE_UPDATE_ISSUE. The "== false" comparison unboxes the Boolean that
      // onEnter guarantees is present.
      if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isEmailNotification")) == false && ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.PRIVATE_UPDATE_ISSUE.get(), CurrentUserResidence.getResident())) {
        // detachable() and attachable() are exact negations of each other. A row therefore shows
        // either Detach and Move, or Attach alone, and never all three.
        if (((TeamcityChange_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).detachable()) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("detach"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          // Each link's id comes from checkId with its own labeled name ("detach", "move",
          // "attach", "help"), so the ids differ within one component.
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("detach"))));
          builderContext.append("\"");
          builderContext.append(" title=\"");
          builderContext.append(HtmlStringUtil.html("Detach from this issue"));
          builderContext.append("\"");
          builderContext.append(" class=\"tc-detach\"");
          builderContext.append(" href=\"javascript:void(0)\">Detach</a>");
          builderContext.appendNewLine();
        }
        // Move is gated by the same detachable() call as Detach, which keeps these links
        // consistent with the move event handler.
        if (((TeamcityChange_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).detachable()) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("move"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("move"))));
          builderContext.append("\"");
          builderContext.append(" title=\"");
          builderContext.append(HtmlStringUtil.html("Move to another issue"));
          builderContext.append("\"");
          builderContext.append(" class=\"tc-move\"");
          builderContext.append(" href=\"javascript:void(0)\">Move</a>");
          builderContext.appendNewLine();
        }
        // The attach link's cn ref path "attach" matches the widget name the attach click handler
        // was registered on.
        if (((TeamcityChange_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).attachable()) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("attach"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("attach"))));
          builderContext.append("\"");
          builderContext.append(" title=\"");
          builderContext.append(HtmlStringUtil.html("Attach"));
          builderContext.append("\"");
          builderContext.append(" class=\"tc-attach\"");
          builderContext.append(" href=\"javascript:void(0)\">Attach</a>");
          builderContext.appendNewLine();
        }
      }
      // The help link and its popup are written for every non-removed change, including email
      // notifications and users without update permission.
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("help"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("help"))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html("Show details"));
      builderContext.append("\"");
      builderContext.append(" class=\"tc-help\"");
      builderContext.append(" href=\"javascript:void(0)\">?</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The "helpPopup" div is the container whose content is the HintContent child rendered
      // below.
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("helpPopup"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("helpPopup"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-panel popupComponent\"");
      builderContext.append(" style=\"text-align: left\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-panel-content\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // HintContent receives only the change entity.
      Map<String, Object> HintContentChildTemplateParameters = new StringHashMap();
      HintContentChildTemplateParameters.put("change", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")));
      TemplateComponent HintContentCurrentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent HintContentTemplateComponent = null;
      if (HintContentCurrentTemplateComponent != null) {
        String HintContentChildTemplateName = "HintContent";
        // Reuse works the same way as for UserInfo: the previous "HintContent" child is kept and
        // given new parameters, or a new child is created.
        HintContentTemplateComponent = builderContext.getOldChildTemplateComponent(HintContentChildTemplateName);
        if (HintContentTemplateComponent != null) {
          HintContentTemplateComponent.setTemplateParameters(HintContentChildTemplateParameters);
        } else {
          HintContentTemplateComponent = new HintContent_HtmlTemplateComponent(HintContentCurrentTemplateComponent, HintContentChildTemplateName, HintContentChildTemplateParameters);
        }
      } else {
        HintContentTemplateComponent = new HintContent_HtmlTemplateComponent();
        HintContentTemplateComponent.setTemplateParameters(HintContentChildTemplateParameters);
      }
      HintContentTemplateComponent.setRefName("HintContent");
      TemplateComponent HintContentParentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (HintContentParentTemplateComponent != null) {
        // Registration under the template name lets the next render reuse this child.
        HintContentParentTemplateComponent.addChildTemplateComponent(HintContentTemplateComponent.getTemplateName(), HintContentTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(HintContentTemplateComponent, builderContext);
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      // This closes the "tc-change-actions" div; the two closing divs before it belong to the
      // popup and its content.
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" class=\"");
      // The version link also gets "tc-attachable" when the change can be attached, in the same
      // way as the avatar, user and comment cells.
      if (((TeamcityChange_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).attachable()) {
        builderContext.append("tc-attachable");
      }
      builderContext.append("\"");
      builderContext.append(" target=\"_blank\" href=\"");
      // The link target comes from the change's TeamCity server, built from the change's numeric
      // "id" and the server entity itself.
      builderContext.append(HtmlStringUtil.html(((TeamcityServerImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")), "server"), "TeamcityServer")).getChangeHref(PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change"), "id", Long.class, null).longValue(), AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")), "server"))));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The displayed version is getDisplayVersion's shortened form, HTML-escaped.
      builderContext.append(HtmlStringUtil.html(((TeamcityChange_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getDisplayVersion()));
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("(");
      // The file count is followed by a word that is plural only when the count is above one. A
      // count of 1 gives "(1 file)" and a count of 3 gives "(3 files)".
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change"), "files", Integer.class, null)));
      builderContext.append(" file");
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change"), "files", Integer.class, null).intValue() > 1 ? "s)" : ")"));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
    }
    // This closing runs for removed changes too, so every row emitted here ends in a matching
    // </tr>.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // This method mirrors renderTemplate's branching without writing output. It creates the
    // UserInfo child only when the reason is -1, and creates the HintContent child for every
    // non-removed change.
    if (!(EntityOperations.isRemoved(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change"))))) {
      if (PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")), "userNotFoundReason", Byte.class, (byte) 0).byteValue() == -1) {
        Map<String, Object> UserInfoChildTemplateParameters = new StringHashMap();
        UserInfoChildTemplateParameters.put("issue", AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")), "issue"));
        UserInfoChildTemplateParameters.put("user", AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")), "user"));
        // Unlike renderTemplate, this pass sets no ref name. When there is no current component,
        // it builds the child through the parameters constructor instead of setting the parameters
        // afterwards.
        TemplateComponent UserInfoCurrentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent UserInfoTemplateComponent = null;
        if (UserInfoCurrentTemplateComponent != null) {
          String UserInfoChildTemplateName = "UserInfo";
          UserInfoTemplateComponent = builderContext.getOldChildTemplateComponent(UserInfoChildTemplateName);
          if (UserInfoTemplateComponent != null) {
            UserInfoTemplateComponent.setTemplateParameters(UserInfoChildTemplateParameters);
          } else {
            UserInfoTemplateComponent = new UserInfo_HtmlTemplateComponent(UserInfoCurrentTemplateComponent, UserInfoChildTemplateName, UserInfoChildTemplateParameters);
          }
          // Registration here lets renderTemplate later pick up this same instance through
          // getOldChildTemplateComponent.
          UserInfoCurrentTemplateComponent.addChildTemplateComponent(UserInfoTemplateComponent.getTemplateName(), UserInfoTemplateComponent);
        } else {
          UserInfoTemplateComponent = new UserInfo_HtmlTemplateComponent(UserInfoChildTemplateParameters);
        }
        // The child's own subtree is built recursively before HintContent is handled.
        TemplateComponent.buildComponentTree(UserInfoTemplateComponent, builderContext);
      }
      Map<String, Object> HintContentChildTemplateParameters = new StringHashMap();
      HintContentChildTemplateParameters.put("change", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")));
      TemplateComponent HintContentCurrentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent HintContentTemplateComponent = null;
      if (HintContentCurrentTemplateComponent != null) {
        String HintContentChildTemplateName = "HintContent";
        HintContentTemplateComponent = builderContext.getOldChildTemplateComponent(HintContentChildTemplateName);
        if (HintContentTemplateComponent != null) {
          HintContentTemplateComponent.setTemplateParameters(HintContentChildTemplateParameters);
        } else {
          HintContentTemplateComponent = new HintContent_HtmlTemplateComponent(HintContentCurrentTemplateComponent, HintContentChildTemplateName, HintContentChildTemplateParameters);
        }
        HintContentCurrentTemplateComponent.addChildTemplateComponent(HintContentTemplateComponent.getTemplateName(), HintContentTemplateComponent);
      } else {
        HintContentTemplateComponent = new HintContent_HtmlTemplateComponent(HintContentChildTemplateParameters);
      }
      // HintContent's subtree is built last, matching the order in which renderTemplate writes it.
      TemplateComponent.buildComponentTree(HintContentTemplateComponent, builderContext);
    }
  }

  /**
   * Returns true when the change is a persisted entity (not temporary) and its "state" byte
   * differs from DETACHED. detachable(), attachable() and getDisplayVersion() all use the same
   * transaction wrapper around their work.
   */
  private boolean detachable() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    // A new transaction is used when the thread has no session, or has one that is not this
    // executor's session. Otherwise the check runs inside the session already in progress.
    boolean useExecutor = transactionSession == null || transactionSession != transactionExecutor.getSession();
    if (useExecutor)
      transactionSession = transactionExecutor.prolog();
    try {
      if (useExecutor)
        transactionExecutor.start();
      // The && short-circuits, so "state" is read only for entities that are not temporary.
      return !(((TransientEntity) getTemplateParameters().get("change")).isTemporary()) && PrimitiveAssociationSemantics.get(((Entity) getTemplateParameters().get("change")), "state", Byte.class, null).byteValue() != TeamcityChangeImpl.DETACHED;
    } catch (Throwable ex) {
      // When this method opened the transaction, the executor handles the failure and a
      // DoNothingException replaces the original. Otherwise the error propagates, with checked
      // exceptions wrapped in RuntimeException.
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      // epilog runs on success and on failure alike, and receives the session returned by prolog.
      if (useExecutor)
        transactionExecutor.epilog(transactionSession);
    }
  }

  /**
   * Returns true when the change is temporary or its state is DETACHED. This is exactly the
   * negation of detachable(), and it uses the same transaction wrapper.
   */
  private boolean attachable() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    boolean useExecutor = transactionSession == null || transactionSession != transactionExecutor.getSession();
    if (useExecutor)
      transactionSession = transactionExecutor.prolog();
    try {
      if (useExecutor)
        transactionExecutor.start();
      // The || short-circuits, so a temporary change counts as attachable without its "state"
      // being read.
      return ((TransientEntity) getTemplateParameters().get("change")).isTemporary() || PrimitiveAssociationSemantics.get(((Entity) getTemplateParameters().get("change")), "state", Byte.class, null).byteValue() == TeamcityChangeImpl.DETACHED;
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExecutor)
        transactionExecutor.epilog(transactionSession);
    }
  }

  /**
   * Shortens the change's "version" string to at most eight trailing characters, marked with a
   * ".." prefix. The result is computed under the same transaction wrapper as the two checks
   * above.
   */
  private String getDisplayVersion() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transactionSession = transactionExecutor.getThreadSession();
    boolean useExecutor = transactionSession == null || transactionSession != transactionExecutor.getSession();
    if (useExecutor)
      transactionSession = transactionExecutor.prolog();
    try {
      if (useExecutor)
        transactionExecutor.start();
      String version = PrimitiveAssociationSemantics.get(((Entity) getTemplateParameters().get("change")), "version", String.class, null);
      int length = version.length();
      // For a 12-character version "1234567890ab", the length is 12, the substring runs from 4 to
      // 12 and the result is "..567890ab". Any version of 8 characters or fewer is returned
      // unchanged.
      return length > 8 ? ".." + StringUtils.substring(version, length - 8, length) : version;
    } catch (Throwable ex) {
      if (useExecutor) {
        // The executor handles the failure here as in the other two methods, and a
        // DoNothingException is thrown in place of the original.
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      // The session opened by prolog is always closed here, whether the version was read or an
      // exception was thrown.
      if (useExecutor)
        transactionExecutor.epilog(transactionSession);
    }
  }
}
