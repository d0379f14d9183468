/*
 * Renders an issue's TeamCity changes panel as HTML. The panel is a wrapper div that loads a
 * stylesheet, an optional "Attach changes manually" link with a search-criteria child, a
 * date-sorted table of change rows and a target-issue dialog. Unless the panel is for an e-mail
 * notification, onEnter registers an entity listener and builds the move, detach, attach, search
 * and cancel closures that child components call back through; onDestroy removes that listener.
 * The "changes" template parameter is the shared state: searches union results into it,
 * replaceChange rebuilds it, and each action then refreshes the panel. doBuildComponentTree
 * repeats renderTemplate's child setup so both phases agree on the children and their control
 * names.
 */
package jetbrains.charisma.teamcity.ui.changes;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.teamcity.persistence.TCIntegrationMethods;
import jetbrains.charisma.teamcity.persistence.TeamcityChangeImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Template component that reads the template parameters "issue", "changes" (an iterable of
 * TeamcityChange entities) and "isEmailNotification", which onEnter sets to false when absent.
 */
public class TeamcityChanges_HtmlTemplateComponent extends TemplateComponent {


  /**
   * The constructors differ only in which of action controller, parent, control name and
   * parameters reach the superclass; the last two use the fixed control name "TeamcityChanges".
   */
  public TeamcityChanges_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String controlName, Map<String, Object> refParameters) {
    super(null, parentTemplateComponent, controlName, refParameters);
  }

  public TeamcityChanges_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String controlName) {
    super(null, parentTemplateComponent, controlName);
  }

  public TeamcityChanges_HtmlTemplateComponent(TemplateActionController tac, String controlName, Map<String, Object> refParameters) {
    super(tac, null, controlName, refParameters);
  }

  public TeamcityChanges_HtmlTemplateComponent(TemplateActionController tac, TemplateComponent parentTemplateComponent, String controlName, Map<String, Object> refParameters) {
    super(tac, parentTemplateComponent, controlName, refParameters);
  }

  public TeamcityChanges_HtmlTemplateComponent(Map<String, Object> refParameters) {
    super(null, null, "TeamcityChanges", refParameters);
  }

  public TeamcityChanges_HtmlTemplateComponent() {
    super(null, null, "TeamcityChanges");
  }

  /**
   * Installs a before-render hook that sets odd to true on every render. It also installs a click
   * handler on the attachChanges widget, paired with a condition on the current user's
   * PRIVATE_UPDATE_ISSUE permission.
   */
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {

      public void invoke(final TBuilderContext builderContext) {
        TeamcityChanges_HtmlTemplateComponent.this.odd = true;
      }
    };
    addEventHandler(new TemplateEventHandler(this.getWidget("attachChanges").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {

        // Queues, as a command response of the sc child, what HtmlTemplate.load produces for that
        // same child, before the toggle script is added.
        Widget.addCommandResponseSafe(((SearchCriteria_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(TeamcityChanges_HtmlTemplateComponent.this).get("sc")), HtmlTemplate.load(((SearchCriteria_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(TeamcityChanges_HtmlTemplateComponent.this).get("sc"))));

        // The eval response runs jQuery slideToggle(200) on the sc child's searchCriteria widget,
        // so successive clicks alternately reveal and hide the search form.
        TeamcityChanges_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse((ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(final TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            // The widget id is escaped with JsStringUtil.stringLiteral because it is placed inside
            // a double-quoted JavaScript string.
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "sc"), "searchCriteria"))));
            builderContext.append("\", [])).slideToggle(200);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, TeamcityChanges_HtmlTemplateComponent.this))));

      }

    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      @Override
      public Boolean invoke() {
        // Condition supplied with the click handler; it is the same permission check that
        // renderTemplate uses to decide whether the link is written at all.
        return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission((PermissionImpl.PRIVATE_UPDATE_ISSUE.get()), CurrentUserResidence.getResident());
      }
    }));
  }

  /**
   * Inherits the surrounding transaction; the get*Handler methods and replaceChange all run
   * through this executor.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void onEnter() {

    // Defaulting the flag to false keeps the Boolean unboxing here, in onDestroy and in both
    // render phases from meeting a null.
    if (getTemplateParameters().get("isEmailNotification") == null) {
      getTemplateParameters().put("isEmailNotification", false);
    }
    // For e-mail notifications nothing below is set up, so the listener and every closure field
    // stay null.
    if (!((Boolean) getTemplateParameters().get("isEmailNotification"))) {
      // Captured at entry so the listener can compare it with whoever is the resident when an
      // event arrives.
      final Entity watcher = CurrentUserResidence.getResident();
      final Entity issue = (Entity) getTemplateParameters().get("issue");
      // Listener registered for "TeamcityChange" entities on the eventsMultiplexerProxy bean right
      // after this block, and removed again in onDestroy.
      entityListener = new EntityAdapter<Entity>() {

        public void addedAsync(final Entity added) {
          // The notice appears only when the resident at event time differs from the user who
          // opened the panel and the added change's issue equals this panel's issue. It carries a
          // "Refresh?" link that reloads the page, and 3000 is passed as the last argument of
          // showInfoMessage.
          if (isNotEqual(CurrentUserResidence.getResident(), watcher) && isEqual(AssociationSemantics.getToOne(added, "issue"), issue)) {
            Widget.addCommandResponseSafe(TeamcityChanges_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(TeamcityChanges_HtmlTemplateComponent.this, "Changes list has been updated. " + (ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

              public void invoke(final TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.append("<a");
                builderContext.append(" href=\"");
                builderContext.append(HtmlStringUtil.html("javascript:window.location.reload();"));
                builderContext.append("\">Refresh?</a>");
                builderContext.appendNewLine();
              }

            }, false)), 3000));
          }
        }

      };
      ((EventsMultiplexerProxy) (ServiceLocator.getBean("eventsMultiplexerProxy"))).addListener("TeamcityChange", entityListener);
      // The three closures are built once per entry and then handed to every change row, and the
      // detach one also to the dialog, as template parameters.
      moveHandler = getMoveHandler();
      detachHandler = getDetachHandler();
      attachHandler = getAttachHandler();

      // Called by the sc child with a TeamCity key and from/to bounds; getChanges also receives
      // the current "changes". When nothing is found, only a message is shown. Otherwise, for 3
      // results the message is "Found 3 changes" (for 1, "Found 1 change"), the results are merged
      // into "changes", and the panel is refreshed.
      onSearch = new _FunctionTypes._void_P3_E0<String, Long, Long>() {

        public void invoke(final String tcKey, final Long from, final Long to) {
          Iterable<Entity> foundChanges = TCIntegrationMethods.getChanges(issue, (Iterable<Entity>) TeamcityChanges_HtmlTemplateComponent.this.getTemplateParameters().get("changes"), from, to, tcKey);
          if (QueryOperations.isEmpty(foundChanges)) {
            Widget.addCommandResponseSafe(TeamcityChanges_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(TeamcityChanges_HtmlTemplateComponent.this, "No changes found"));

          } else {
            int size = QueryOperations.getSize(foundChanges);
            Widget.addCommandResponseSafe(TeamcityChanges_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(TeamcityChanges_HtmlTemplateComponent.this, "Found " + size + " change" + (size == 1 ? "" : "s")));
            // The union keeps every change already listed and adds the found ones, so a search
            // grows the list rather than replacing it.
            TeamcityChanges_HtmlTemplateComponent.this.getTemplateParameters().put("changes", QueryOperations.union((Iterable<Entity>) TeamcityChanges_HtmlTemplateComponent.this.getTemplateParameters().get("changes"), foundChanges));
            Widget.addCommandResponseSafe(TeamcityChanges_HtmlTemplateComponent.this, HtmlTemplate.refresh(TeamcityChanges_HtmlTemplateComponent.this));

          }
        }

      };
      // Cancel only refreshes the panel, redrawing it from the current parameters.
      onCancel = new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          Widget.addCommandResponseSafe(TeamcityChanges_HtmlTemplateComponent.this, HtmlTemplate.refresh(TeamcityChanges_HtmlTemplateComponent.this));
        }
      };
    }
  }

  /**
   * Removal mirrors the registration in onEnter and happens only outside e-mail notifications; the
   * finally block makes super.onDestroy run even if removal throws.
   */
  protected void onDestroy() {
    try {
      if (!((Boolean) getTemplateParameters().get("isEmailNotification"))) {
        ((EventsMultiplexerProxy) (ServiceLocator.getBean("eventsMultiplexerProxy"))).removeListener("TeamcityChange", entityListener);
      }
    } finally {
      super.onDestroy();
    }
  }

  /**
   * Writes the panel. The id comes from ParameterUtil using the full labeled input name of "tc",
   * and it is registered as the refresh element so HtmlTemplate.refresh redraws this div; when
   * tryRenderHidden returns true, nothing further is written.
   */
  protected void renderTemplate(final Map<String, Object> params, final TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tc"));
    setRefreshElementId(id);
    if (tryRenderHidden(params, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("tc"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId yields the element id, which HtmlStringUtil.html escapes for use inside the
    // attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tc"))));
    builderContext.append("\"");
    builderContext.append(" class=\"tc-changes-wrp\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // A deferred inline script appends a stylesheet link for tc.css to the page head; the resource
    // URI is escaped as a JavaScript string literal.
    builderContext.append("<script type=\"text/javascript\"");
    builderContext.append(LinkUtil.DEFER_STRING);
    builderContext.append(">");
    builderContext.appendIndent();
    builderContext.appendIndent();
    builderContext.append("var url = \"");
    builderContext.append(JsStringUtil.stringLiteral(UrlUtil.getResourceUri("jetbrains/charisma/teamcity/ui/css/tc.css")));
    builderContext.append("\";");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("$(\"head\").append(\"<link type='text/css' rel='stylesheet' href='\" + url + \"'/>\");");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.append("</script>");
    builderContext.appendNewLine();
    // The link and search child are written only outside e-mail notifications, for issues that can
    // have TeamCity changes and users holding PRIVATE_UPDATE_ISSUE. doBuildComponentTree tests the
    // same three conditions, so the sc child exists in both phases or in neither.
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isEmailNotification")) && TCIntegrationMethods.canHaveTCChanges(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) && ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission((PermissionImpl.PRIVATE_UPDATE_ISSUE.get()), CurrentUserResidence.getResident())) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("attachChanges"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("attachChanges"))));
      builderContext.append("\"");
      builderContext.append(" class=\"tc-attach-changes ");
      // Users holding ADMIN_APP get the extra tc-admin-mod CSS class on the link.
      if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission((PermissionImpl.ADMIN_APP.get()), CurrentUserResidence.getResident())) {
        builderContext.append("tc-admin-mod");
      }
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">Attach changes manually</a>");
      builderContext.appendNewLine();
      // The sc child receives onSearch and onCancel, the two closures through which it reports
      // back to this panel.
      Map<String, Object> childParams = new StringHashMap<Object>();
      childParams.put("onSearch", onSearch);
      childParams.put("onCancel", onCancel);
      TemplateComponent childTc;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String controlName = "sc";
        // A child left under the same control name from the previous render is reused and given
        // fresh parameters; only when none exists is a new one created.
        childTc = builderContext.getOldChildTemplateComponent(controlName);
        if (childTc == null) {
          childTc = new SearchCriteria_HtmlTemplateComponent(currentTemplateComponent, controlName, childParams);
        } else {
          childTc.setTemplateParameters(childParams);
        }
      } else {
        // Without a current component, the child is created unattached and receives its parameters
        // through the setter.
        childTc = new SearchCriteria_HtmlTemplateComponent();
        childTc.setTemplateParameters(childParams);
      }
      childTc.setRefName("sc");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(childTc.getTemplateName(), childTc);
      }
      AbstractWrapper wrapper = new AbstractWrapper(childTc) {

        public boolean shouldRenderUnWrapped(final TBuilderContext builderContext) {
          return false;
        }

      };
      // Renders the child into the same builder, so its markup lands inside the wrapper div after
      // the link.
      TemplateComponent.buildTemplateComponent(childTc, builderContext);
    }
    // An empty change list yields a plain sentence, with the apostrophe written as an HTML entity,
    // instead of the table and dialog.
    if (QueryOperations.isEmpty(((Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("changes")))) {
      builderContext.appendIndent();
      builderContext.append("There&#39;re no related changes reported by TeamCity.");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<table class=\"tc-changes\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Rows are sorted on the "date" property, with false passed to SortByProperty as its
      // direction flag; doBuildComponentTree uses the same query so rows line up between phases.
      for (Entity c : QueryOperations.query(((Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("changes")), "TeamcityChange", new SortByProperty(null, "date", false))) {
        builderContext.appendIndent();
        Map<String, Object> childParams = new StringHashMap<Object>();
        // Each row gets the panel's flag and issue, its own change, and the three closures, so row
        // actions call back into this component.
        childParams.put("isEmailNotification", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isEmailNotification")));
        childParams.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        childParams.put("change", c);
        childParams.put("moveHandler", moveHandler);
        childParams.put("detachHandler", detachHandler);
        childParams.put("attachHandler", attachHandler);
        TemplateComponent childTc;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          // The control name comes from ParameterUtil using "tc" and the change, so each row can
          // be matched to the child built for that change on the previous render.
          String controlName = ParameterUtil.getParameterString("tc", c);
          childTc = builderContext.getOldChildTemplateComponent(controlName);
          if (childTc == null) {
            childTc = new TeamcityChange_HtmlTemplateComponent(currentTemplateComponent, controlName, childParams);
          } else {
            childTc.setTemplateParameters(childParams);
          }
        } else {
          childTc = new TeamcityChange_HtmlTemplateComponent();
          childTc.setTemplateParameters(childParams);
        }
        childTc.setRefName("tc");
        childTc.setCallParam(c);
        TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (parentTemplateComponent != null) {
          parentTemplateComponent.addChildTemplateComponent(childTc.getTemplateName(), childTc);
        }
        TemplateComponent.buildTemplateComponent(childTc, builderContext);
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
      // The mDlg child is a SelectTargetIssueDialog that receives the issue as "currentIssue"
      // together with the detach closure; the move closure opens it through showDlg.
      Map<String, Object> childParams = new StringHashMap<Object>();
      childParams.put("currentIssue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childParams.put("detachHandler", detachHandler);
      TemplateComponent childTc;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String controlName = "mDlg";
        childTc = builderContext.getOldChildTemplateComponent(controlName);
        if (childTc == null) {
          childTc = new SelectTargetIssueDialog_HtmlTemplateComponent(currentTemplateComponent, controlName, childParams);
        } else {
          childTc.setTemplateParameters(childParams);
        }
      } else {
        childTc = new SelectTargetIssueDialog_HtmlTemplateComponent();
        childTc.setTemplateParameters(childParams);
      }
      childTc.setRefName("mDlg");
      TemplateComponent parentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (parentTemplateComponent != null) {
        parentTemplateComponent.addChildTemplateComponent(childTc.getTemplateName(), childTc);
      }
      AbstractWrapper wrapper = new AbstractWrapper(childTc) {

        public boolean shouldRenderUnWrapped(final TBuilderContext builderContext) {
          return false;
        }

      };
      TemplateComponent.buildTemplateComponent(childTc, builderContext);
    }
    // Undoes the increaseIndent done after the opening div before the div is closed.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the child tree without writing HTML. It repeats renderTemplate's conditions, control
   * names, sort and parameters for sc, each change row and mDlg so the same children exist in both
   * phases. Unlike rendering, it sets no ref names or call parameters and recurses with
   * buildComponentTree.
   */
  protected void doBuildComponentTree(final Map<String, Object> params, final TBuilderContext builderContext) {
    if (!((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isEmailNotification")) && TCIntegrationMethods.canHaveTCChanges(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) && ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission((PermissionImpl.PRIVATE_UPDATE_ISSUE.get()), CurrentUserResidence.getResident())) {
      Map<String, Object> childParams = new StringHashMap<Object>();
      childParams.put("onSearch", onSearch);
      childParams.put("onCancel", onCancel);
      TemplateComponent childTc;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String controlName = "sc";
        childTc = builderContext.getOldChildTemplateComponent(controlName);
        if (childTc != null) {
          childTc.setTemplateParameters(childParams);
        } else {
          childTc = new SearchCriteria_HtmlTemplateComponent(currentTemplateComponent, controlName, childParams);
        }
        currentTemplateComponent.addChildTemplateComponent(childTc.getTemplateName(), childTc);
      } else {
        // With no current component, the constructor that takes the parameter map is used, and the
        // child is not attached to any parent.
        childTc = new SearchCriteria_HtmlTemplateComponent(childParams);
      }
      TemplateComponent.buildComponentTree(childTc, builderContext);
    }
    if (!(QueryOperations.isEmpty(((Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("changes"))))) {
      // Same query and sort as in renderTemplate, so each change yields the same row control name
      // in both phases.
      for (Entity c : QueryOperations.query(((Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("changes")), "TeamcityChange", new SortByProperty(null, "date", false))) {
        Map<String, Object> childParams = new StringHashMap<Object>();
        childParams.put("isEmailNotification", ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("isEmailNotification")));
        childParams.put("issue", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")));
        childParams.put("change", c);
        childParams.put("moveHandler", moveHandler);
        childParams.put("detachHandler", detachHandler);
        childParams.put("attachHandler", attachHandler);
        TemplateComponent childTc;
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String controlName = ParameterUtil.getParameterString("tc", c);
          childTc = builderContext.getOldChildTemplateComponent(controlName);
          if (childTc != null) {
            childTc.setTemplateParameters(childParams);
          } else {
            childTc = new TeamcityChange_HtmlTemplateComponent(currentTemplateComponent, controlName, childParams);
          }
          currentTemplateComponent.addChildTemplateComponent(childTc.getTemplateName(), childTc);
        } else {
          childTc = new TeamcityChange_HtmlTemplateComponent(childParams);
        }
        TemplateComponent.buildComponentTree(childTc, builderContext);
      }
      Map<String, Object> childParams = new StringHashMap<Object>();
      childParams.put("currentIssue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childParams.put("detachHandler", detachHandler);
      TemplateComponent childTc;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String controlName = "mDlg";
        childTc = builderContext.getOldChildTemplateComponent(controlName);
        if (childTc != null) {
          childTc.setTemplateParameters(childParams);
        } else {
          childTc = new SelectTargetIssueDialog_HtmlTemplateComponent(currentTemplateComponent, controlName, childParams);
        }
        currentTemplateComponent.addChildTemplateComponent(childTc.getTemplateName(), childTc);
      } else {
        childTc = new SelectTargetIssueDialog_HtmlTemplateComponent(childParams);
      }
      TemplateComponent.buildComponentTree(childTc, builderContext);
    }
  }
  private Boolean odd;
  /**
   * Set in onEnter and removed in onDestroy; null for e-mail notifications.
   */
  private IEntityListener entityListener;
  /**
   * Opens the mDlg dialog for a given change.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> moveHandler;
  /**
   * Shared by the rows and the mDlg dialog.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> detachHandler;
  private _FunctionTypes._void_P1_E0<? super Entity> attachHandler;
  /**
   * Receives the TeamCity key and the from/to bounds from the sc child.
   */
  private _FunctionTypes._void_P3_E0<? super String, ? super Long, ? super Long> onSearch;
  private _FunctionTypes._void_P0_E0 onCancel;

  /**
   * Builds the move closure. This method, the other get*Handler methods and replaceChange share
   * one wrapper: if the thread already holds the executor's session, the body runs in it;
   * otherwise prolog and start open a session, and epilog closes it in finally.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> getMoveHandler() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // Reusing the active session avoids wrapping the body in a second, nested transaction.
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }

      return new _FunctionTypes._void_P1_E0<Entity>() {

        // The mDlg child is looked up when the closure is called rather than when it is built, so
        // the lookup finds the child registered during rendering.
        public void invoke(final Entity change) {
          ((SelectTargetIssueDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(TeamcityChanges_HtmlTemplateComponent.this).get("mDlg")).showDlg(change);
        }

      };
    } catch (Throwable th) {
      // When this method opened the session, failures go to the executor's handler and surface as
      // DoNothingException; otherwise runtime exceptions are rethrown unchanged and checked ones
      // are wrapped.
      if (useExec) {
        exec.handleException(th);
        throw new DoNothingException();
      }
      if (th instanceof RuntimeException) {
        throw (RuntimeException) th;
      }
      throw new RuntimeException(th);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Builds the detach closure. A manually attached change is deleted and replaced in the list by a
   * temporary copy in DEFAULT state, so it stays visible and can be attached again; any other
   * change is just marked DETACHED. The panel refreshes in both cases.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> getDetachHandler() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }

      return new _FunctionTypes._void_P1_E0<Entity>() {

        public void invoke(final Entity c) {

          // The state is read as a Byte and compared with MANUALLY_ATTACHED to decide between
          // deletion and a state change.
          if (PrimitiveAssociationSemantics.get(c, "state", Byte.class, null).byteValue() == TeamcityChangeImpl.MANUALLY_ATTACHED) {
            Entity placeholder = new _FunctionTypes._return_P0_E0<Entity>() {
              @Override
              public Entity invoke() {
                // The placeholder is built from the change's issue and the change itself, then
                // marked temporary; the attach closure recognises it by isTemporary.
                Entity __entity__ = TeamcityChangeImpl.constructor(AssociationSemantics.getToOne(c, "issue"), c);
                __entity__.markAsTemporary();
                return __entity__;
              }
            }.invoke();
            PrimitiveAssociationSemantics.set(placeholder, "state", TeamcityChangeImpl.DEFAULT, Byte.class);

            // The original is removed before replaceChange runs, and that method's filter drops
            // removed entities as well as any entry sharing the placeholder's id.
            EntityOperations.remove(c);
            replaceChange(placeholder);

          } else {
            // The change keeps its place in the list; only its state flag changes before the
            // refresh.
            PrimitiveAssociationSemantics.set(c, "state", TeamcityChangeImpl.DETACHED, Byte.class);
          }
          Widget.addCommandResponseSafe(TeamcityChanges_HtmlTemplateComponent.this, HtmlTemplate.refresh(TeamcityChanges_HtmlTemplateComponent.this));
        }

      };
    } catch (Throwable th) {
      if (useExec) {
        exec.handleException(th);
        throw new DoNothingException();
      }
      if (th instanceof RuntimeException) {
        throw (RuntimeException) th;
      }
      throw new RuntimeException(th);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Builds the attach closure. A temporary placeholder, such as the one detach creates, becomes a
   * persistent change for the panel's issue and is swapped into the list; a persistent change is
   * set back to DEFAULT state. The panel refreshes in both cases.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> getAttachHandler() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }

      return new _FunctionTypes._void_P1_E0<Entity>() {

        public void invoke(final Entity c) {
          Entity change = c;
          if (((TransientEntity) c).isTemporary()) {
            // The new entity is built from the panel's current issue and the placeholder, in the
            // same way detach built the placeholder from the original change.
            change = TeamcityChangeImpl.constructor(((Entity) TeamcityChanges_HtmlTemplateComponent.this.getTemplateParameters().get("issue")), c);
            replaceChange(change);
          } else {
            PrimitiveAssociationSemantics.set(change, "state", TeamcityChangeImpl.DEFAULT, Byte.class);
          }

          Widget.addCommandResponseSafe(TeamcityChanges_HtmlTemplateComponent.this, HtmlTemplate.refresh(TeamcityChanges_HtmlTemplateComponent.this));
        }

      };
    } catch (Throwable th) {
      if (useExec) {
        exec.handleException(th);
        throw new DoNothingException();
      }
      if (th instanceof RuntimeException) {
        throw (RuntimeException) th;
      }
      throw new RuntimeException(th);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Rebuilds "changes" as a new list: it keeps the entries that are not removed and whose id
   * differs from c's id, then appends c. Example: with A (id 1), B (id 2) and c holding id 2, the
   * result is [A, c]. If c's id is null, entries with a null id are dropped as well.
   */
  private void replaceChange(final Entity c) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }


      List<Entity> teamcityChanges = Sequence.fromIterable((Iterable<Entity>) TeamcityChanges_HtmlTemplateComponent.this.getTemplateParameters().get("changes")).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return !(EntityOperations.isRemoved(it)) && isNotSameId(PrimitiveAssociationSemantics.get(it, "id", Long.class, null), PrimitiveAssociationSemantics.get(c, "id", Long.class, null));
        }
      }).toListSequence();
      // c is appended last, but the order on screen comes from the date sort used in both render
      // phases.
      ListSequence.fromList(teamcityChanges).addElement(c);
      // Storing the new list as the parameter means later renders, unions and replacements all
      // work on it.
      TeamcityChanges_HtmlTemplateComponent.this.getTemplateParameters().put("changes", teamcityChanges);

    } catch (Throwable th) {
      if (useExec) {
        exec.handleException(th);
        throw new DoNothingException();
      }
      if (th instanceof RuntimeException) {
        throw (RuntimeException) th;
      }
      throw new RuntimeException(th);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Null-safe inequality: two nulls count as equal, null against non-null counts as different, and
   * otherwise equals decides.
   */
  private static boolean isNotEqual(Object o1, Object o2) {
    return (o1 != null ? !o1.equals(o2) : o1 != o2);
  }

  /**
   * Null-safe equality with the same null rules; the listener uses it to compare the added
   * change's issue with this panel's issue.
   */
  private static boolean isEqual(Object o1, Object o2) {
    return (o1 != null ? o1.equals(o2) : o1 == o2);
  }

  /**
   * Same logic as isNotEqual, applied in replaceChange to the "id" values of two changes.
   */
  private static boolean isNotSameId(Object o1, Object o2) {
    return (o1 != null ? !o1.equals(o2) : o1 != o2);
  }
}
