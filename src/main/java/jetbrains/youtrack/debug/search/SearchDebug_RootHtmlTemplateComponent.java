/*
 * Serves an admin-only search debugging page, keeping all of its state in the template parameter
 * map. The form picks a user to run as, a context folder, a query or an entity-iterable handle, a
 * page size and four flags. onEnter fills defaults, and renderTemplate emits the form, binds each
 * input back to its parameter and builds a child named result. Clicking Go runs the search as the
 * chosen user, stores the iterable, a fromQuery flag and timings on that child, then refreshes it.
 * The two comboboxes load their options as JavaScript from getrunAsData and getfilterFolderData.
 */
package jetbrains.youtrack.debug.search;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.UserFilterService;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.charisma.smartui.watchFolder.ProjectsSidebarSettings;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.charisma.smartui.watchFolder.SavedQuerySidebarSettings;
import jetbrains.charisma.smartui.watchFolder.TagsSidebarSettings;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.PersistentEntityStore;
import jetbrains.exodus.database.PersistentEntityStoreImpl;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.explain.Explainer;
import jetbrains.exodus.database.impl.iterate.EntityIterableBase;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.bl.FilterUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The template parameter map is the one state shared by the form bindings, the onEnter defaults
 * and the go handler. Its keys are impersonated, context, query, handle, pageSize, sorted,
 * clearCaches, secured and securedByGroups, and every part of the class reads and writes them by
 * these literal names.
 */
public class SearchDebug_RootHtmlTemplateComponent extends TemplateComponent {

  /**
   * Used under a parent component with an explicit parameter map; with no action controller,
   * initTemplateParameters falls back to the superclass.
   */
  public SearchDebug_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Same as the constructor above but without a parameter map, so the superclass decides the
   * starting parameters.
   */
  public SearchDebug_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Used at top level under an action controller; a non-null controller makes
   * initTemplateParameters convert the action's string parameters into typed values.
   */
  public SearchDebug_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  /**
   * Takes both controller and parent; each other constructor passes the same arguments to the
   * superclass with some fixed to null or to the template name SearchDebug.
   */
  public SearchDebug_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone use with neither controller nor parent, under the fixed template name SearchDebug.
   */
  public SearchDebug_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SearchDebug", templateParameters);
  }

  public SearchDebug_RootHtmlTemplateComponent() {
    super(null, null, "SearchDebug");
  }

  /**
   * Binds three widget events. The Go button click runs the search, and the Load events of the
   * runAs and filterFolder comboboxes answer with a script that refills their option lists.
   * Widgets are looked up by the same names renderTemplate passes to getRefPath.
   */
  protected void initEventHandlers() {
    this.addEventHandler(new TemplateEventHandler(getWidget("go").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Up to the finally, the impersonated entity is set as temporary server principal, so the
        // search runs with that user's identity rather than the admin's. The finally unsets it
        // even when the search throws.
        try {
          ((PrincipalManager)ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(((Entity)getTemplateParameters().get("impersonated")));
          // Unboxing needs a non-null flag, which onEnter supplies by defaulting clearCaches to
          // true. When set, the store's entity iterable cache is emptied before the run, so
          // results cached by earlier runs are not reused.
          if (((Boolean)getTemplateParameters().get("clearCaches"))) {
            ((PersistentEntityStore)ServiceLocator.getBean("persistentEntityStore")).getEntityIterableCache().clear();
          }
          // Timings collects labelled checkpoints in call order and reaches the child whichever
          // branch runs. The handle branch adds only handle decode; the query branch adds request,
          // filter data, get issues and iterate.
          Timings t = new Timings();
          // A non-empty handle takes precedence over the query. Null and the empty string both
          // fall through to the query branch, while a handle of a single space still takes this
          // branch.
          if (isNotEmpty(((String)getTemplateParameters().get("handle")))) {
            ((SearchDebugResult_HtmlTemplateComponent)getChildrenTemplateComponents(SearchDebug_RootHtmlTemplateComponent.this).get("result")).getTemplateParameters().put("iterable", EntityIterableBase.instantiate((PersistentEntityStoreImpl)(PersistentEntityStore)ServiceLocator.getBean("persistentEntityStore"), EntityIterableBase.getHumanReadablePresentation(((String)getTemplateParameters().get("handle")))));
            // This checkpoint times both turning the handle text into its readable form and
            // instantiating the iterable against the persistent store. fromQuery is then stored as
            // false to mark that the iterable came from a handle.
            t.checkpoint("handle decode");
            ((SearchDebugResult_HtmlTemplateComponent)getChildrenTemplateComponents(SearchDebug_RootHtmlTemplateComponent.this).get("result")).getTemplateParameters().put("fromQuery", false);
          } else {
            // Null clears any forced explain, as the finally comment notes; clearing it here keeps
            // the request lookup and the query parse outside the explained part.
            Explainer.forceExplain(null);
            // The search request entity is fetched for the impersonated user, not for the
            // logged-in admin.
            Entity request = SearchRequestImpl.getSearchRequest(((Entity)getTemplateParameters().get("impersonated")));
            t.checkpoint("request");
            // The query string and the context entity come straight from the bound form
            // parameters. The search is run on the request's persistent class instance, with the
            // request entity also passed along.
            FilterData filterData = ((SearchRequestImpl)DnqUtils.getPersistentClassInstance(request, "SearchRequest")).search(((String)getTemplateParameters().get("query")), ((Entity)getTemplateParameters().get("context")), request);
            t.checkpoint("filter data");
            // Explain is forced for this thread only from here on, so the explained steps are
            // getting the issues and taking the page.
            Explainer.forceExplain(Thread.currentThread());
            // The argument order is secured, sorted, securedByGroups, which differs from the order
            // the checkboxes appear on the page. Each flag is unboxed, relying on onEnter's
            // default of true.
            Iterable<Entity> issues = filterData.getIssues(((Boolean)getTemplateParameters().get("secured")), ((Boolean)getTemplateParameters().get("sorted")), ((Boolean)getTemplateParameters().get("securedByGroups")));
            t.checkpoint("get issues");
            // Keeps at most pageSize issues. With the default of 100, a match set of 250 is cut to
            // its first 100, and a set of 40 passes whole.
            issues = QueryOperations.take(issues, ((Integer)getTemplateParameters().get("pageSize")));
            t.checkpoint("iterate");
            ((SearchDebugResult_HtmlTemplateComponent)getChildrenTemplateComponents(SearchDebug_RootHtmlTemplateComponent.this).get("result")).getTemplateParameters().put("iterable", issues);
            ((SearchDebugResult_HtmlTemplateComponent)getChildrenTemplateComponents(SearchDebug_RootHtmlTemplateComponent.this).get("result")).getTemplateParameters().put("fromQuery", true);
          }
          ((SearchDebugResult_HtmlTemplateComponent)getChildrenTemplateComponents(SearchDebug_RootHtmlTemplateComponent.this).get("result")).getTemplateParameters().put("timings", t);
        } finally {
          // The forced explain is cleared however the search ends, so later work on this thread
          // is not explained.
          Explainer.forceExplain(null);
          ((PrincipalManager)ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
        }
        // The refresh response is queued only after the finally has restored the principal, and
        // only when the search did not throw. The refresh targets the result child that now holds
        // iterable, fromQuery and timings.
        Widget.addCommandResponseSafe(((SearchDebugResult_HtmlTemplateComponent)getChildrenTemplateComponents(SearchDebug_RootHtmlTemplateComponent.this).get("result")), HtmlTemplate.refresh(((SearchDebugResult_HtmlTemplateComponent)getChildrenTemplateComponents(SearchDebug_RootHtmlTemplateComponent.this).get("result"))));
      }
    }));
    // prefix and skip are read from the event. The script getrunAsData returns is sent back as an
    // eval response that refills the runAs list.
    this.addEventHandler(new TemplateEventHandler(getWidget("runAs").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = getrunAsData(ControllerOperations.getEventParameter("prefix", String.class), ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // Same protocol as runAs, with the folder list built by getfilterFolderData for the
    // impersonated user.
    this.addEventHandler(new TemplateEventHandler(getWidget("filterFolder").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = getfilterFolderData(ControllerOperations.getEventParameter("prefix", String.class), ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  /**
   * Supplies the executor whose session and transaction calls getFilterFolders, renderWatchFolder
   * and both combobox data methods share.
   */
  protected void createExecutor() {
    executor = new PerRequestTransactionExecutor();
  }

  /**
   * Only a current user holding the application admin permission may open the page; that same user
   * is also passed as the second argument of the check.
   */
  public boolean doHasAccess(TBuilderContext builderContext) {
    return ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP.get(), CurrentUserResidence.getResident());
  }

  /**
   * Fills defaults only where a parameter is still null, so values from the action or the form
   * survive. The four flags become true, the run-as user becomes the current user, and the page
   * size becomes 100. The go handler unboxes these values and depends on them being set.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("sorted") == null) {
      getTemplateParameters().put("sorted", true);
    }
    if (getTemplateParameters().get("clearCaches") == null) {
      getTemplateParameters().put("clearCaches", true);
    }
    if (getTemplateParameters().get("secured") == null) {
      getTemplateParameters().put("secured", true);
    }
    if (getTemplateParameters().get("securedByGroups") == null) {
      getTemplateParameters().put("securedByGroups", true);
    }
    // The entity null check goes through EntityOperations.equals, as every entity comparison on
    // this page does.
    if (EntityOperations.equals(((Entity)getTemplateParameters().get("impersonated")), null)) {
      getTemplateParameters().put("impersonated", CurrentUserResidence.getResident());
    }
    if (((Integer)getTemplateParameters().get("pageSize")) == null) {
      getTemplateParameters().put("pageSize", 100);
    }
  }

  /**
   * Writes the page as nested panels: a north panel holding the field pairs, a south strip with
   * the Go button, and a centre area hosting the result child. Indentation is raised after each
   * opening div and lowered before its closing div, so output nesting follows the markup.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-north\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Each field pair is a label whose for attribute names the id of its input, followed by that
    // input. Only the run-as and context pairs carry jt-fieldset-required.
    builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    // cn carries the reference path of the named widget; the same names go to getWidget in
    // initEventHandlers and to getWidget in the data scripts.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("runAsLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("runAsLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The for value is built from the full input name of runAs, the same name that gives the
    // combobox below its id, so the label points at it.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("runAs")));
    builderContext.append("\">Run as</label>");
    builderContext.appendNewLine();

    // Registers the run-as user as a bound input. The returned value is what the combobox shows
    // now, and on post the populator writes the submitted entity back into impersonated, which the
    // go handler reads.
    final Entity value = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((Entity)((SearchDebug_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("impersonated"), new ValuePopulator() {
      @SuppressWarnings("unchecked")
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        final BoundValue<Entity> __bv = (BoundValue<Entity>)_bv;
        ((SearchDebug_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().put("impersonated", __bv.getParameterValue(Entity.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("runAs"), true), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("runAs"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("runAs"))));
    builderContext.append("\"");
    // _valueId and the input's valueId both hold the string form of the selected user, produced by
    // the same converter call.
    builderContext.append(" class=\"combobox\" _valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("runAs"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    // With no user chosen, the input gets the empty class and the text select user, matching the
    // empty entry that getrunAsData puts first in the option list.
    if (EntityOperations.equals(value, null)) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    // A chosen user is shown as visible name, login and email, the same rendering getrunAsData
    // uses for list entries, so a picked option and the shown value read alike.
    builderContext.append(HtmlStringUtil.html((EntityOperations.equals(value, null) ? "select user" : new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity u) {
        return UserFilterService.RenderStyle.VISIBLE_NAME_LOGIN_EMAIL.render(u);
      }
    }.invoke(value))));
    builderContext.append("\" valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a class=\"arrow\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Context picker, built the same way as the run-as picker but bound to the context parameter
    // and filled by the filterFolder load event.
    builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("filterFolderLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filterFolderLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filterFolder")));
    builderContext.append("\">Context</label>");
    builderContext.appendNewLine();

    // On post the populator stores the chosen folder entity in context, which the go handler
    // passes to the search.
    final Entity value_ = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((Entity)((SearchDebug_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("context"), new ValuePopulator() {
      @SuppressWarnings("unchecked")
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        final BoundValue<Entity> __bv = (BoundValue<Entity>)_bv;
        ((SearchDebug_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().put("context", __bv.getParameterValue(Entity.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filterFolder"), true), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("filterFolder"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filterFolder"))));
    builderContext.append("\"");
    builderContext.append(" class=\"combobox\" _valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value_)));
    builderContext.append("\" nocircle=\"true\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filterFolder"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    if (EntityOperations.equals(value_, null)) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    // With no folder the field reads Everything, matching the empty entry of getfilterFolderData.
    // Otherwise renderWatchFolder gives the folder name, plus a project suffix for saved queries.
    builderContext.append(HtmlStringUtil.html((EntityOperations.equals(value_, null) ? "Everything" : new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity wF) {
        return ((SearchDebug_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).renderWatchFolder(wF);
      }
    }.invoke(value_))));
    builderContext.append("\" valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value_)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a class=\"arrow\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Query text field. Its value is registered, HTML-escaped into the attribute, and written back
    // into query on post.
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("queryLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("queryLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("query")));
    builderContext.append("\">Query</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("query"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("query"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("query"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((String)((SearchDebug_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("query"), new ValuePopulator() {
      @SuppressWarnings("unchecked")
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        final BoundValue<String> __bv = (BoundValue<String>)_bv;
        ((SearchDebug_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().put("query", __bv.getParameterValue(String.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("query"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Handle field. Any non-empty text here makes the go handler decode the handle and ignore the
    // query, context and flags that only the query branch reads.
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("handleLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("handleLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("handle")));
    builderContext.append("\">Handle</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("handle"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("handle"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("handle"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((String)((SearchDebug_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("handle"), new ValuePopulator() {
      @SuppressWarnings("unchecked")
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        final BoundValue<String> __bv = (BoundValue<String>)_bv;
        ((SearchDebug_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().put("handle", __bv.getParameterValue(String.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("handle"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Page size field, bound through Integer conversion to pageSize, which caps how many issues
    // the query branch hands to the child.
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("pageSizeLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pageSizeLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pageSize")));
    builderContext.append("\">Page size</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pageSize"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("pageSize"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pageSize"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // On post the text is converted to Integer and stored in pageSize, becoming the take limit in
    // the go handler.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((Integer)((SearchDebug_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("pageSize"), new ValuePopulator() {
      @SuppressWarnings("unchecked")
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        final BoundValue<Integer> __bv = (BoundValue<Integer>)_bv;
        ((SearchDebug_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().put("pageSize", __bv.getParameterValue(Integer.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("pageSize"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Four checkbox pairs follow, one per flag. Each is rendered checked when InputUtil.toBoolean
    // of its bound value is true, and posts back through boolean conversion into its parameter.
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sortedLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sortedLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sorted")));
    // Apply sorts maps to sorted, the second argument the go handler passes to getIssues.
    builderContext.append("\">Apply sorts</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sorted"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sorted"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sorted"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // registerInputValue runs inside the condition, so the binding is registered whether or not
    // the box ends up checked.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((Boolean)((SearchDebug_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("sorted"), new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        final BoundValue<Boolean> __bv = (BoundValue<Boolean>)(BoundValue<?>)_bv;
        ((SearchDebug_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().put("sorted", __bv.getParameterValue(boolean.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sorted"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("clearCachesLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("clearCachesLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("clearCaches")));
    // Clear caches maps to clearCaches, which the go handler reads before any search step to
    // decide whether to empty the iterable cache.
    builderContext.append("\">Clear caches</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("clearCaches"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("clearCaches"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("clearCaches"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((Boolean)((SearchDebug_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("clearCaches"), new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        final BoundValue<Boolean> __bv = (BoundValue<Boolean>)(BoundValue<?>)_bv;
        ((SearchDebug_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().put("clearCaches", __bv.getParameterValue(boolean.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("clearCaches"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("securedLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("securedLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("secured")));
    // Apply permissions maps to secured, the first argument the go handler passes to getIssues.
    builderContext.append("\">Apply permissions</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("secured"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("secured"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("secured"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((Boolean)((SearchDebug_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("secured"), new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        final BoundValue<Boolean> __bv = (BoundValue<Boolean>)(BoundValue<?>)_bv;
        ((SearchDebug_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().put("secured", __bv.getParameterValue(boolean.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("secured"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("securedByGroupsLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("securedByGroupsLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("securedByGroups")));
    // Apply permitted groups maps to securedByGroups, the third argument the go handler passes to
    // getIssues.
    builderContext.append("\">Apply permitted groups</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("securedByGroups"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("securedByGroups"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("securedByGroups"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((Boolean)((SearchDebug_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("securedByGroups"), new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        final BoundValue<Boolean> __bv = (BoundValue<Boolean>)(BoundValue<?>)_bv;
        ((SearchDebug_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().put("securedByGroups", __bv.getParameterValue(boolean.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("securedByGroups"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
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
    builderContext.append("</div>");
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
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // South strip holding only the Go button, whose click event is the one bound in
    // initEventHandlers.
    builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("go"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("go"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Go</button>");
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
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Centre wrapper that hosts the result child below the form.
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    {
      // Each render hands the child a fresh empty parameter map, even when an old child is reused.
      // A full render of this page therefore drops any iterable or timings the go handler stored
      // on it.
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      TemplateComponent childTemplateComponent_ = null;
      TemplateComponent currentTemplateComponent_ = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent_ != null) {
        String childTemplateName = "result";
        // An existing child named result from the previous tree is reused rather than replaced.
        childTemplateComponent_ = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent_ == null) {
          childTemplateComponent_ = new SearchDebugResult_HtmlTemplateComponent(currentTemplateComponent_, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent_.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component, the child is created standalone and is never registered as
        // a child here.
        childTemplateComponent_ = new SearchDebugResult_HtmlTemplateComponent();
        childTemplateComponent_.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent_.setRefName("result");
      currentTemplateComponent_ = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent_ != null) {
        // Registered under its template name, result, which is the key the go handler uses with
        // getChildrenTemplateComponents.
        currentTemplateComponent_.addChildTemplateComponent(childTemplateComponent_.getTemplateName(), childTemplateComponent_);
      }
      // Renders the child in place, inside the centre wrapper.
      TemplateComponent.buildTemplateComponent(childTemplateComponent_, builderContext);
    }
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
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Sets up the result child as renderTemplate does, then recurses into the child's tree without
   * writing any HTML.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      TemplateComponent childTemplateComponent_ = null;
      TemplateComponent currentTemplateComponent_ = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent_ != null) {
        String childTemplateName = "result";
        childTemplateComponent_ = builderContext.getOldChildTemplateComponent(childTemplateName);
        // Reuse or create, as in renderTemplate. Either way the child holds a new empty parameter
        // map and is registered under its template name.
        if (childTemplateComponent_ != null) {
          childTemplateComponent_.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent_ = new SearchDebugResult_HtmlTemplateComponent(currentTemplateComponent_, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent_.addChildTemplateComponent(childTemplateComponent_.getTemplateName(), childTemplateComponent_);
      } else {
        // Without a current component, the child gets the empty map through its constructor and is
        // not registered.
        childTemplateComponent_ = new SearchDebugResult_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent_, builderContext);
    }
  }

  /**
   * Returns the union of the project, tag and saved-query folders of the impersonated user, so the
   * context list follows the run-as choice rather than the admin.
   */
  private Iterable<Entity> getFilterFolders() {
    final ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    // The method owns a transaction only when the thread has no session or one other than this
    // executor's. Otherwise it joins the running one and leaves start and epilog to that owner.
    final boolean ownsTransaction = (transientSession == null || transientSession != transactionExecutor.getSession());
    if (ownsTransaction) {
      // prolog returns the session that the finally later hands to epilog.
      transientSession = transactionExecutor.prolog();
    }
    try {
      if (ownsTransaction) {
        transactionExecutor.start();
      }
      return QueryOperations.union(QueryOperations.union(new ProjectsSidebarSettings(((Entity)getTemplateParameters().get("impersonated"))).getFolders(true), new TagsSidebarSettings(((Entity)getTemplateParameters().get("impersonated"))).getFolders(true)), new SavedQuerySidebarSettings(((Entity)getTemplateParameters().get("impersonated")), true).getFolders(true));
    } catch (Throwable ex) {
      // An owner hands the failure to the executor and throws DoNothingException. A joiner
      // rethrows runtime exceptions as they are and wraps checked ones, leaving handling to the
      // owner.
      if (ownsTransaction) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      // epilog runs for owners on success and on failure alike.
      if (ownsTransaction) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }

  /**
   * Renders a folder as its name, or <noname> when it has none, plus the project short name in
   * parentheses for saved queries. A saved query named Open in project DEMO shows as Open (DEMO).
   */
  private String renderWatchFolder(Entity watchFolder) {
    final ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    // Same ownership check as getFilterFolders, against the same executor.
    final boolean ownsTransaction = (transientSession == null || transientSession != transactionExecutor.getSession());
    if (ownsTransaction) {
      transientSession = transactionExecutor.prolog();
    }
    try {
      if (ownsTransaction) {
        transactionExecutor.start();
      }
      String value = PrimitiveAssociationSemantics.get(watchFolder, "name", String.class, "<noname>");
      // When the SavedQuery cast gives null, getSavedQueryProjectShortName returns null. A null
      // short name likewise leaves the bare name.
      String suffix = getSavedQueryProjectShortName(DnqUtils.as(watchFolder, "SavedQuery"));
      if (suffix != null) {
        value = value + " (" + suffix + ")";
      }
      return value;
    } catch (Throwable ex) {
      if (ownsTransaction) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (ownsTransaction) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }

  /**
   * Builds a script that fills the runAs combobox with one window of users matching prefix, after
   * a leading select user entry. It passes the total and the window bounds to the widget's update
   * call.
   */
  public String getrunAsData(final String prefix, final Integer skip) {
    final ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    final boolean ownsTransaction = (transientSession == null || transientSession != transactionExecutor.getSession());
    if (ownsTransaction) {
      transientSession = transactionExecutor.prolog();
    }
    try {
      if (ownsTransaction) {
        transactionExecutor.start();
      }
      // A null prefix is searched as the empty string; the user filter service supplies the
      // matching users.
      final Iterable<Entity> records = new _FunctionTypes._return_P1_E0<Iterable<Entity>, String>() {
        public Iterable<Entity> invoke(final String prefix) {
          return ((UserFilterService)ServiceLocator.getBean("userFilterService")).all(prefix);
        }
      }.invoke((prefix == null ? "" : prefix));
      final boolean remote = true;

      // The list window is fixed at 20 entries, independent of the pageSize form field.
      final int step = 20;

      // size counts every match before paging and is sent to the widget as the total.
      final int size = QueryOperations.getSize(records);
      final Wrappers._int to = new Wrappers._int(size);
      final Wrappers._int from = new Wrappers._int(0);
      // FilterUtil turns the requested skip into the end of the window, and from is derived from
      // that end and the step of 20. The loop then emits records from index from up to to,
      // exclusive; for example, from 20 and to 40 emit the 21st to 40th users.
      to.value = FilterUtil.skip(skip, size, step);
      from.value = FilterUtil.substract(to.value, step);
      final String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var a = [");
          boolean first = true;
          {
            String emptyValue = "select user";
            // The placeholder is a non-empty constant, so the empty entry is always written first
            // and first is cleared. Every user entry therefore starts with a comma.
            if (emptyValue != null && emptyValue.length() > 0) {
              builderContext.append("{text: \"");
              builderContext.append(JsStringUtil.stringLiteral(emptyValue));
              builderContext.append("\", id: \"");
              // The empty entry carries an empty id, standing for no user.
              builderContext.append("");
              builderContext.append("\", empty: true, styleClass: \"empty\"}");
              first = false;
            }
          }
          final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity u) {
              return UserFilterService.RenderStyle.VISIBLE_NAME_LOGIN_EMAIL.render(u);
            }
          };
          // skip then take picks the window, with take given the count to minus from.
          for (Entity r : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, from.value), to.value - from.value))) {
            if (!first) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{text: \"");
            // Texts and ids are escaped as JavaScript string contents before going between the
            // double quotes.
            builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));

            builderContext.append("\", id: \"");
            // The id is the type convert manager's string form of the entity;
            // initTemplateParameters uses the same manager's fromString for impersonated and
            // context.
            builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\", empty: false}");
          }
          builderContext.append("];");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          // The script targets the widget by the id of runAs, the combobox whose Load event asked
          // for it.
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "runAs"))));
          builderContext.append("\", []).update(a, ");
          builderContext.append(String.valueOf(size));
          builderContext.append(", ");
          builderContext.append(String.valueOf(from.value));
          builderContext.append(", ");
          builderContext.append(String.valueOf(to.value));
          builderContext.append(", ");
          // The last argument is true when all matches fit in one window: 7 users give true, while
          // 20 or more give false.
          builderContext.append(Boolean.toString(size < step));
          builderContext.append(")");
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this);
      return data;
    } catch (Throwable ex) {
      if (ownsTransaction) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (ownsTransaction) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }

  /**
   * Builds the same kind of script for the context combobox, listing the folders of the
   * impersonated user after an Everything entry.
   */
  public String getfilterFolderData(final String prefix, final Integer skip) {
    final ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    final boolean ownsTransaction = (transientSession == null || transientSession != transactionExecutor.getSession());
    if (ownsTransaction) {
      transientSession = transactionExecutor.prolog();
    }
    try {
      if (ownsTransaction) {
        transactionExecutor.start();
      }
      // getFilterFolders runs its own ownership check against the same executor.
      final Iterable<Entity> records = getFilterFolders();
      final boolean remote = false;

      final int step = 20;

      final int size = QueryOperations.getSize(records);
      // The window is the whole list, from 0 to size, so take returns every folder after skipping
      // none.
      final Wrappers._int to = new Wrappers._int(size);
      final Wrappers._int from = new Wrappers._int(0);
      final String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var a = [");
          boolean first = true;
          {
            // Everything is the empty entry, with an empty id, matching the text renderTemplate
            // shows when context is null.
            String emptyValue = "Everything";
            if (emptyValue != null && emptyValue.length() > 0) {
              builderContext.append("{text: \"");
              builderContext.append(JsStringUtil.stringLiteral(emptyValue));
              builderContext.append("\", id: \"");
              builderContext.append("");
              builderContext.append("\", empty: true, styleClass: \"empty\"}");
              first = false;
            }
          }
          final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity wF) {
              // Names come from renderWatchFolder, which runs its ownership check again for each
              // folder.
              return SearchDebug_RootHtmlTemplateComponent.this.renderWatchFolder(wF);
            }
          };
          for (Entity r : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, from.value), to.value - from.value))) {
            if (!first) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{text: \"");
            builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));

            builderContext.append("\", id: \"");
            builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\", empty: false}");
          }
          builderContext.append("];");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "filterFolder"))));
          // update gets only the array here, with no total or window bounds.
          builderContext.append("\", []).update(a)");
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this);
      return data;
    } catch (Throwable ex) {
      if (ownsTransaction) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (ownsTransaction) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }

  /**
   * With an action controller, every parameter is read as a string from the action and converted
   * to its type by the type convert manager. onEnter later fills the ones that are still null.
   * Without a controller, the superclass supplies the map.
   */
  protected Map<String, Object> initTemplateParameters() {
    TemplateActionController action = templateActionController;
    if (action != null) {
      Map<String, Object> rootMap = new StringHashMap<Object>();
      // impersonated and context are decoded with the same manager whose toString gives the
      // combobox option ids.
      MapSequence.fromMap(rootMap).put("impersonated", ((Entity)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(((String)action.getActionParameters().get("impersonated")), Entity.class.getName())));
      MapSequence.fromMap(rootMap).put("context", ((Entity)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(((String)action.getActionParameters().get("context")), Entity.class.getName())));
      MapSequence.fromMap(rootMap).put("query", ((String)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(((String)action.getActionParameters().get("query")), String.class.getName())));
      MapSequence.fromMap(rootMap).put("handle", ((String)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(((String)action.getActionParameters().get("handle")), String.class.getName())));
      // pageSize is converted as Integer; when the result is null, onEnter replaces it with 100.
      MapSequence.fromMap(rootMap).put("pageSize", ((Integer)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(((String)action.getActionParameters().get("pageSize")), Integer.class.getName())));
      // The flags are converted as Boolean, so that one the action leaves out stays null and onEnter
      // defaults it.
      MapSequence.fromMap(rootMap).put("sorted", ((Boolean)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(((String)action.getActionParameters().get("sorted")), Boolean.class.getName())));
      MapSequence.fromMap(rootMap).put("clearCaches", ((Boolean)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(((String)action.getActionParameters().get("clearCaches")), Boolean.class.getName())));
      MapSequence.fromMap(rootMap).put("secured", ((Boolean)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(((String)action.getActionParameters().get("secured")), Boolean.class.getName())));
      MapSequence.fromMap(rootMap).put("securedByGroups", ((Boolean)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString(((String)action.getActionParameters().get("securedByGroups")), Boolean.class.getName())));
      return rootMap;
    } else {
      return super.initTemplateParameters();
    }
  }

  /**
   * Returns null for a null entity, otherwise the project short name given by its SavedQuery
   * persistent class.
   */
  private static String getSavedQueryProjectShortName(Entity savedQuery) {
    return (EntityOperations.equals(null, savedQuery) ? null : ((SavedQueryImpl)DnqUtils.getPersistentClassInstance(savedQuery, "SavedQuery")).getProjectShortName(savedQuery));
  }

  /**
   * True only for a non-null string with at least one character: null and the empty string give
   * false, and a single space gives true.
   */
  public static boolean isNotEmpty(String str) {
    return (str != null) && (str.length() > 0);
  }
}
