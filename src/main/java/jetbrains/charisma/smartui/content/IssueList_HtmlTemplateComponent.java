package jetbrains.charisma.smartui.content;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.PerformanceLog;
import jetbrains.charisma.main.ProcessingTookToLongException;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueLinkTypeAux;
import jetbrains.charisma.smartui.executor.CustomIssueExecutor;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.issueCommon.IssueHierarchyNode;
import jetbrains.charisma.smartui.pager.PagerInfo;
import jetbrains.charisma.smartui.parser.search.SortPropertiesUtil;
import jetbrains.charisma.smartui.persistent.DetailLevelImpl;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.IKeyContainer;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryEngine;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.debug.search.Timings;
import jetbrains.youtrack.links.persistent.DirectedLink;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeUtil;
import jetbrains.youtrack.links.persistent.LinkDirection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class IssueList_HtmlTemplateComponent extends TemplateComponent {


  protected static Log log = LogFactory.getLog(IssueList_HtmlTemplateComponent.class);
  /**
   * Current page in flat mode, excluding created issues; null until the first init.
   */
  private List<Entity> issues;   // Iterable<Issue>
  /**
   * Tree for hierarchy mode; built by init and refilled by rebuildHierarchy.
   */
  private IssueHierarchyNode hierarchy;
  /**
   * Issue that last reported a refresh; it is closed when a different one reports.
   */
  private Entity lastRefreshedIssue;   // Issue
  private CustomIssueExecutor currentIssueExecutor;   // CustomIssueExecutor
  /**
   * Row just before the current page; sent to the client as lastIssueOnPrevPage.
   */
  private Entity lastIssueOnPrevPage;   // Issue
  /**
   * First row number of the page, set by getIssues.
   */
  private int offset;
  /**
   * Running row number read and advanced by markIssue.
   */
  private int currentIssueNum;
  /**
   * Set once refreshHierarchy queues a full refresh; cleared in onEnter and before each render.
   */
  private boolean refreshScheduled;
  /**
   * When set, flat mode re-queries on every render instead of reusing issues.
   */
  private boolean lazyRefreshImpossible;
  /**
   * Ordered-issue counts for each view, taken from the filter data in getIssues.
   */
  private int orderedIssuesFlatView;
  private int orderedIssuesHierarchyView;

  /*Main constructor with template params map and parent component*/
  public IssueList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, java.lang.String templateName, java.util.Map<java.lang.String, java.lang.Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  /*Main constructor with parent component*/
  public IssueList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, java.lang.String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /*Main constructor with template params map and action controller*/
  public IssueList_HtmlTemplateComponent(TemplateActionController templateActionController, java.lang.String templateName, java.util.Map<java.lang.String, java.lang.Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  /*Main constructor with template params map, action controller and parent component*/
  public IssueList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, java.lang.String templateName, java.util.Map<java.lang.String, java.lang.Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }


  public IssueList_HtmlTemplateComponent(java.util.Map<java.lang.String, java.lang.Object> templateParameters) {
    super(null, null, "IssueList", templateParameters);
  }


  public IssueList_HtmlTemplateComponent() {
    super(null, null, "IssueList");
  }

  protected void initEventHandlers() {

    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Hierarchy mode rebuilds the tree before every render. Flat mode re-queries only when no
        // page has been loaded yet or lazyRefreshImpossible is set; otherwise the cached issues
        // are reused.
        if (isHierarchyMode()) {
          if (log.isDebugEnabled()) {
            log.debug("Before render");
          }
          init();
        } else if (issues == null || lazyRefreshImpossible) {
          init();
        }
        // Restart row numbering for markIssue at the page's first row, and let refreshHierarchy
        // queue one new full refresh.
        currentIssueNum = offset;
        refreshScheduled = false;
      }
    };


    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_resetOrder")) {
      public void handle() {
        resetOrder();
      }
    });

    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_reload")) {
      public void handle() {
        reload();
      }
    });

    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_toggleIssueEditMode")) {
      public void handle() {
        // The issue comes from the __param__i value sent by the script's toggleEditMode.
        toggleIssueEditMode(ControllerOperations.<Entity>getEventParameter("__param__i", Entity.class));
      }
    });


  }


  protected void createExecutor() {

    executor = new InheritTransactionExecutor();

  }

  protected void onEnter() {
    // issueListFocused is unboxed when the script is rendered, so it must not stay null.
    if (getTemplateParameters().get("issueListFocused") == null) {
      getTemplateParameters().put("issueListFocused", false);
    }
    refreshScheduled = false;
    lazyRefreshImpossible = false;
    init();

  }

  protected void renderTemplate(final java.util.Map<java.lang.String, java.lang.Object> rootMap, final TBuilderContext builderContext) {
    String id = ParameterUtil.<String>getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueList"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    // Child [div]
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath(("issueList")));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueList"))));
    builderContext.append("\"");
    {
      builderContext.append(" class=\"issues-wrapper ");
      builderContext.append(((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getIssueContentStyleClass());
      builderContext.append("\"");
    }
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Child [a]
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath(("sbToggler")));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sbToggler"))));
    builderContext.append("\"");
    {
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html("Expand/collapse sidebar (" + ((IKeyContainer) ServiceLocator.getBean("keyContainer")).getKeyStroke("CollapseExpandSidebar").getPresentation() + ")"));
      builderContext.append("\"");
    }
    {
      builderContext.append(" class=\"sb-toggler-wrapper ");
      // The session field defaults to true, so the toggler is marked hidden until the session says
      // otherwise.
      if (BaseApplication.<Boolean>getSessionField("sidebarHidden", true)) {
        builderContext.append("sb-hidden");
      }
      builderContext.append("\"");
    }
    builderContext.append(" href=\"javascript:void(0)\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Child [div]
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"sb-toggler\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Child [div]
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath(("sbToggler-inner")));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sbToggler-inner"))));
    builderContext.append("\"");
    builderContext.append(" class=\"sb-toggler-ico\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("&nbsp;");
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
    builderContext.append("</a>");
    builderContext.appendNewLine();
    // Child [a]
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath(("resetCustomOrder")));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("resetCustomOrder"))));
    builderContext.append("\"");
    {
      builderContext.append(" class=\"reset-order ");
      // The reset-order link is hidden when the active view has no ordered issues, or when a
      // folder is selected and the current user lacks UPDATE access to it.
      if ((((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isHierarchyMode() ? ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).orderedIssuesHierarchyView : orderedIssuesFlatView) == 0 || !(EntityOperations.equals(((jetbrains.charisma.smartui.filter.FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getFolder(), null)) && !(((jetbrains.charisma.persistent.IssueFolderImpl) DnqUtils.getPersistentClassInstance(((jetbrains.charisma.smartui.filter.FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getFolder(), "IssueFolder")).isFolderAccessible(OperationImpl.UPDATE.get(), ((jetbrains.charisma.smartui.filter.FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getFolder()))) {
        builderContext.append("hidden");
      }
      builderContext.append("\"");
    }
    builderContext.append(" href=\"javascript:void(0)\">&times;</a>");
    builderContext.appendNewLine();
    // Child [span]
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath(("resetCustomOrderTip")));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("resetCustomOrderTip"))));
    builderContext.append("\"");
    builderContext.append(" class=\"sort-action-icon reset-order-tooltip\"");
    builderContext.append(" style=\"display: none\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Reset custom order");
    builderContext.appendNewLine();
    // Child [span]
    builderContext.appendIndent();
    builderContext.append("<span class=\"sort-action-arrow\"></span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
    // Child component:[SelectAllIssues]
    java.util.Map<java.lang.String, java.lang.Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("searchRequest", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
    childTemplateParameters.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
    childTemplateParameters.put("pagerInfo", (PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "sai";
      // Existing children are reused by name across renders so their state survives; only their
      // parameters are replaced.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new SelectAllIssues_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new SelectAllIssues_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    childTemplateComponent.setRefName("sai");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    new AbstractWrapper(childTemplateComponent) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    // Child template call [if ((currentTemplateComponent.isHierarchyMode()))]
    if (((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isHierarchyMode()) {
      // Child collection iteration [var:issue]
      if ((Iterable) ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("createdIssues") != null) {
        for (Entity issue : (Iterable<Entity>) (Iterable) ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("createdIssues")) {
          builderContext.appendIndent();
          // Child component:[IssueItem]
          java.util.Map<java.lang.String, java.lang.Object> childTemplateParameters1 = new StringHashMap<Object>();
          childTemplateParameters1.put("issue", issue);
          childTemplateParameters1.put("searchRequest", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
          childTemplateParameters1.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
          childTemplateParameters1.put("issueRefreshed", ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issueRefreshed(issue));
          childTemplateParameters1.put("addFileAction", (_FunctionTypes._void_P3_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction"));
          // Created issues are not draggable in hierarchy mode. In flat mode they are draggable
          // only if they match the filter, and regular page issues always are.
          childTemplateParameters1.put("draggable", false);
          TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent1;
          if (currentTemplateComponent2 != null) {
            // Item names are built from the issue with prefix "i"; getIssueItemTemplate looks
            // items up by the same name.
            String childTemplateName = ParameterUtil.<String>getParameterString("i", issue);
            childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent1 == null) {
              childTemplateComponent1 = new IssueItem_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
            } else {
              childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
            }
          } else {
            childTemplateComponent1 = new IssueItem_HtmlTemplateComponent();
            childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
          }
          childTemplateComponent1.setRefName("i");
          childTemplateComponent1.setCallParam(issue);
          TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent3 != null) {
            currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
          builderContext.appendNewLine();
        }
      }
      // Child collection iteration [var:hierarchy]
      for (IssueHierarchyNode hierarchy : ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hierarchy.getChildren()) {
        // Child component:[IssueItemHierarchy]
        java.util.Map<java.lang.String, java.lang.Object> childTemplateParameters1 = new StringHashMap<Object>();
        childTemplateParameters1.put("hierarchy", hierarchy);
        childTemplateParameters1.put("addFileAction", (_FunctionTypes._void_P3_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction"));
        childTemplateParameters1.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
        childTemplateParameters1.put("issueRefreshed", ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issueRefreshed(hierarchy.getIssue()));
        childTemplateParameters1.put("searchRequest", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
        childTemplateParameters1.put("refreshHierarchy", ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshHierarchy());
        childTemplateParameters1.put("originalIssueIds", ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hierarchy.getOriginalIssueIds());
        childTemplateParameters1.put("mark", ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).markIssue());
        TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent1;
        if (currentTemplateComponent2 != null) {
          // Hierarchy items are named from their root issue with prefix "ih"; getIssueItemTemplate
          // relies on this name.
          String childTemplateName = ParameterUtil.<String>getParameterString("ih", hierarchy.getIssue());
          childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent1 == null) {
            childTemplateComponent1 = new IssueItemHierarchy_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
          } else {
            childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
          }
        } else {
          childTemplateComponent1 = new IssueItemHierarchy_HtmlTemplateComponent();
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        }
        childTemplateComponent1.setRefName("ih");
        childTemplateComponent1.setCallParam(hierarchy.getIssue());
        TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent3 != null) {
          currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
        builderContext.flush();
      }
    } else {
      // Child collection iteration [var:issue]
      if ((Iterable) ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("createdIssues") != null) {
        for (Entity issue : (Iterable<Entity>) (Iterable) ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("createdIssues")) {
          builderContext.appendIndent();
          // Child component:[IssueItem]
          java.util.Map<java.lang.String, java.lang.Object> childTemplateParameters1 = new StringHashMap<Object>();
          childTemplateParameters1.put("issue", issue);
          childTemplateParameters1.put("searchRequest", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
          childTemplateParameters1.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
          childTemplateParameters1.put("issueRefreshed", ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issueRefreshed(issue));
          childTemplateParameters1.put("addFileAction", (_FunctionTypes._void_P3_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction"));
          childTemplateParameters1.put("draggable", ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isDraggable(issue));
          TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent1;
          if (currentTemplateComponent2 != null) {
            String childTemplateName = ParameterUtil.<String>getParameterString("i", issue);
            childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent1 == null) {
              childTemplateComponent1 = new IssueItem_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
            } else {
              childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
            }
          } else {
            childTemplateComponent1 = new IssueItem_HtmlTemplateComponent();
            childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
          }
          childTemplateComponent1.setRefName("i");
          childTemplateComponent1.setCallParam(issue);
          TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent3 != null) {
            currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
          builderContext.appendNewLine();
        }
      }
      // issues is non-null here because beforeRender runs init whenever it is null.
      for (Entity issue : ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issues) {
        // Child component:[IssueItem]
        java.util.Map<java.lang.String, java.lang.Object> childTemplateParameters1 = new StringHashMap<Object>();
        childTemplateParameters1.put("issue", issue);
        childTemplateParameters1.put("searchRequest", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
        childTemplateParameters1.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
        childTemplateParameters1.put("issueRefreshed", ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issueRefreshed(issue));
        childTemplateParameters1.put("addFileAction", (_FunctionTypes._void_P3_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction"));
        childTemplateParameters1.put("mark", ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).markIssue());
        childTemplateParameters1.put("draggable", true);
        TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent1;
        if (currentTemplateComponent2 != null) {
          String childTemplateName = ParameterUtil.<String>getParameterString("i", issue);
          childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent1 == null) {
            childTemplateComponent1 = new IssueItem_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
          } else {
            childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
          }
        } else {
          childTemplateComponent1 = new IssueItem_HtmlTemplateComponent();
          childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
        }
        childTemplateComponent1.setRefName("i");
        childTemplateComponent1.setCallParam(issue);
        TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent3 != null) {
          currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
        builderContext.flush();
      }
    }
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Child [script]
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    // The script block passes the client its settings; every string value goes through
    // JsStringUtil.stringLiteral, inside the quotes appended around it.
    builderContext.append("issues.updateIssueList({content: cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "issueList"))));
    builderContext.append("\", []), focusOnLoad: ");
    builderContext.append(Boolean.toString(((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueListFocused")).booleanValue()));
    builderContext.append(", outlineIssueId: \"");
    // outlineIssueId is the first created issue's id, or empty when there are none.
    builderContext.append(JsStringUtil.stringLiteral(QueryOperations.isEmpty((Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("createdIssues")) ? "" : ((IssueImpl) DnqUtils.getPersistentClassInstance(QueryOperations.getFirst((Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("createdIssues")), "Issue")).getId(QueryOperations.getFirst((Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("createdIssues")))));
    builderContext.append("\", toggleEditMode: function (issueId) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    // The client's toggleEditMode calls back with __param__i, which the toggleIssueEditMode
    // handler reads as an Entity.
    builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_toggleIssueEditMode")));
    builderContext.append("\", {__param__i: issueId});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}, sortData: {maxLevel: ");
    builderContext.append(String.valueOf(HierarchyUtil.MAX_LEVEL));
    builderContext.append(", lastIssueOnPrevPage: \"");
    builderContext.append(JsStringUtil.stringLiteral(EntityOperations.equals(((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).lastIssueOnPrevPage, null) ? null : ((IssueImpl) DnqUtils.getPersistentClassInstance(((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).lastIssueOnPrevPage, "Issue")).getId(((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).lastIssueOnPrevPage)));
    builderContext.append("\", wfId: \"");
    builderContext.append(JsStringUtil.stringLiteral(SpecialFolders.getFqFolderId(((jetbrains.charisma.smartui.filter.FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getFolder())));
    builderContext.append("\", orderExpected: ");
    builderContext.append(SpecialFolders.hasCustomOrder(((jetbrains.charisma.smartui.filter.FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getFolder()) ? "true" : "false");
    builderContext.append(", queryString: \"");
    builderContext.append(JsStringUtil.stringLiteral(((jetbrains.charisma.smartui.filter.FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")).getFilter().getInputQuery()));
    builderContext.append("\", subtaskTypeName: \"");
    builderContext.append(JsStringUtil.stringLiteral(((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance((((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getSubtask()), "IssueLinkPrototype")).getRoleName(false, ((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getSubtask())));
    builderContext.append("\", brandNewIssues: \"");
    builderContext.append(JsStringUtil.stringLiteral(((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getNewIssueIdsString()));
    builderContext.append("\", refreshList: function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Webr.Event.callMethod(\"");
    // refreshList calls reload on the server.
    builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_reload")));
    builderContext.append("\", {});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}}});");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

  }

  /**
   * Builds the same children under the same names and in the same order as renderTemplate, without
   * producing output; the two must change together. It also calls markIssue once per item.
   */
  protected void doBuildComponentTree(java.util.Map<java.lang.String, java.lang.Object> rootMap, TBuilderContext builderContext) {
    // Child component:[SelectAllIssues]
    java.util.Map<java.lang.String, java.lang.Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("searchRequest", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
    childTemplateParameters.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
    childTemplateParameters.put("pagerInfo", (PagerInfo) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("pagerInfo"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "sai";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new SelectAllIssues_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new SelectAllIssues_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    // Child template call [if ((currentTemplateComponent.isHierarchyMode()))]
    if (((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isHierarchyMode()) {
      // Child collection iteration [var:issue]
      if ((Iterable) ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("createdIssues") != null) {
        for (Entity issue : (Iterable<Entity>) (Iterable) ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("createdIssues")) {
          // Child component:IssueItem
          java.util.Map<java.lang.String, java.lang.Object> childTemplateParameters1 = new StringHashMap<Object>();
          childTemplateParameters1.put("issue", issue);
          childTemplateParameters1.put("searchRequest", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
          childTemplateParameters1.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
          childTemplateParameters1.put("issueRefreshed", ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issueRefreshed(issue));
          childTemplateParameters1.put("addFileAction", (_FunctionTypes._void_P3_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction"));
          childTemplateParameters1.put("draggable", false);
          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent1;
          if (currentTemplateComponent1 != null) {
            String childTemplateName = ParameterUtil.<String>getParameterString("i", issue);
            childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent1 != null) {
              childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
            } else {
              childTemplateComponent1 = new IssueItem_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
            }
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
          } else {
            childTemplateComponent1 = new IssueItem_HtmlTemplateComponent(childTemplateParameters1);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
        }
      }
      // Child collection iteration [var:hierarchy]
      for (IssueHierarchyNode hierarchy : ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hierarchy.getChildren()) {
        // Child component:IssueItemHierarchy
        java.util.Map<java.lang.String, java.lang.Object> childTemplateParameters1 = new StringHashMap<Object>();
        childTemplateParameters1.put("hierarchy", hierarchy);
        childTemplateParameters1.put("addFileAction", (_FunctionTypes._void_P3_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction"));
        childTemplateParameters1.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
        childTemplateParameters1.put("issueRefreshed", ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issueRefreshed(hierarchy.getIssue()));
        childTemplateParameters1.put("searchRequest", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
        childTemplateParameters1.put("refreshHierarchy", ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).refreshHierarchy());
        childTemplateParameters1.put("originalIssueIds", ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).hierarchy.getOriginalIssueIds());
        childTemplateParameters1.put("mark", ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).markIssue());
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent1;
        if (currentTemplateComponent1 != null) {
          String childTemplateName = ParameterUtil.<String>getParameterString("ih", hierarchy.getIssue());
          childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent1 != null) {
            childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
          } else {
            childTemplateComponent1 = new IssueItemHierarchy_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
          }
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
        } else {
          childTemplateComponent1 = new IssueItemHierarchy_HtmlTemplateComponent(childTemplateParameters1);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
      }
    } else {
      // Child collection iteration [var:issue]
      if ((Iterable) ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("createdIssues") != null) {
        for (Entity issue : (Iterable<Entity>) (Iterable) ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("createdIssues")) {
          // Child component:IssueItem
          java.util.Map<java.lang.String, java.lang.Object> childTemplateParameters1 = new StringHashMap<Object>();
          childTemplateParameters1.put("issue", issue);
          childTemplateParameters1.put("searchRequest", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
          childTemplateParameters1.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
          childTemplateParameters1.put("issueRefreshed", ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issueRefreshed(issue));
          childTemplateParameters1.put("addFileAction", (_FunctionTypes._void_P3_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction"));
          childTemplateParameters1.put("draggable", ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isDraggable(issue));
          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent1;
          if (currentTemplateComponent1 != null) {
            String childTemplateName = ParameterUtil.<String>getParameterString("i", issue);
            childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent1 != null) {
              childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
            } else {
              childTemplateComponent1 = new IssueItem_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
            }
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
          } else {
            childTemplateComponent1 = new IssueItem_HtmlTemplateComponent(childTemplateParameters1);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
        }
      }
      for (Entity issue : ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issues) {
        // Child component:IssueItem
        java.util.Map<java.lang.String, java.lang.Object> childTemplateParameters1 = new StringHashMap<Object>();
        childTemplateParameters1.put("issue", issue);
        childTemplateParameters1.put("searchRequest", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
        childTemplateParameters1.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
        childTemplateParameters1.put("issueRefreshed", ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issueRefreshed(issue));
        childTemplateParameters1.put("addFileAction", (_FunctionTypes._void_P3_E0) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("addFileAction"));
        childTemplateParameters1.put("mark", ((IssueList_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).markIssue());
        childTemplateParameters1.put("draggable", true);
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent1;
        if (currentTemplateComponent1 != null) {
          String childTemplateName = ParameterUtil.<String>getParameterString("i", issue);
          childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent1 != null) {
            childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
          } else {
            childTemplateComponent1 = new IssueItem_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
          }
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
        } else {
          childTemplateComponent1 = new IssueItem_HtmlTemplateComponent(childTemplateParameters1);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
      }
    }

  }

  private void resetOrder() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // Joins the thread's transaction when it belongs to this component's executor; otherwise opens
    // one with prolog and closes it with epilog in finally. Every method below repeats this
    // pattern.
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      ((FilterData) getTemplateParameters().get("filterData")).resetOrder();
      // Commit the reset before reload so the re-query and the ordered-issue counts see it.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      reload();
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }


  public void init() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      if (log.isDebugEnabled()) {
        log.debug("Init issue list. Hierarchy mode: " + isHierarchyMode());
      }
      Timings t = new Timings();
      try {
        if (isHierarchyMode()) {
          // The tree receives the created issues along with the page.
          hierarchy = IssueHierarchyNode.buildHierarchy(getIssues(), (Iterable<Entity>) getTemplateParameters().get("createdIssues"));
        } else {
          // Created issues are drawn first by their own loop, so they are excluded here to keep
          // them from showing twice.
          issues = Sequence.fromIterable(QueryOperations.exclude(getIssues(), (Iterable<Entity>) getTemplateParameters().get("createdIssues"))).toListSequence();
        }
      } catch (ProcessingTookToLongException pttle) {
        // Records the time up to the failure before it is logged.
        t.checkpoint("fail");
        logPerformance(t, " failed in ");
        throw pttle;
      }
      // Checkpoint taken after the page has been materialised.
      t.checkpoint("toList");
      logPerformance(t, " took ");
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }


  private void logPerformance(Timings t, String action) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      long nanos = t.getTotal();
      Entity watchFolder = ((FilterData) getTemplateParameters().get("filterData")).getFolder();
      // Context is empty when no folder is selected; otherwise it is the folder's query.
      String context = (EntityOperations.equals(watchFolder, null) ? "" : ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(watchFolder, "IssueFolder")).getQuery(watchFolder));
      String message = (isHierarchyMode() ? "Hierarchy mode. " : "") + "Getting page for query [" + ((FilterData) getTemplateParameters().get("filterData")).getFilter().getInputQuery() + "] in context [" + context + ']' + action + t.formatNanos(nanos);
      if (log.isInfoEnabled()) {
        log.info(message);
      }
      PerformanceLog.info(message, nanos);
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }


  private Iterable<Entity> getIssues() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      Iterable<Entity> initialSeq = ((FilterData) getTemplateParameters().get("filterData")).getIssues(true, false);
      Iterable<Entity> source = initialSeq;
      DirectedLink linkType = ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance((((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getSubtask()), "IssueLinkPrototype")).getDirectedLink(LinkDirection.INWARD, ((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getSubtask());
      if (isHierarchyMode()) {
        // Hierarchy mode pages only issues without an inward subtask link; linked ones are added
        // further down to fill the page.
        source = IssueLinkPrototypeUtil.whereHasNoLinks(source, linkType);
      }
      // Only a warning; the in-memory sequence is still sorted and paged.
      if (!(((QueryEngine) ServiceLocator.getBean("queryEngine")).isPersistentIterable(source))) {
        if (log.isWarnEnabled()) {
          log.warn("In-memory sequence detected for query: " + ((FilterData) getTemplateParameters().get("filterData")).getFilter().getInputQuery());
        }
      }
      int from = ((PagerInfo) getTemplateParameters().get("pagerInfo")).getCurrentFirstRow();
      int pageSize = ((PagerInfo) getTemplateParameters().get("pagerInfo")).getPageSize();
      // Sorting comes before skip and take so page boundaries follow the query's sort order.
      source = SortPropertiesUtil.sort(source, ((FilterData) getTemplateParameters().get("filterData")).getFilter().getAST(), ((FilterData) getTemplateParameters().get("filterData")).getContext());
      // Paging window. When from > 0, one extra row before the page is read so the row just above
      // the page is known: skip from - 1, take pageSize + 1. Example: from 20 with page size 10
      // skips 19 rows and takes 11 (rows 19 to 29). When from is 0 it skips nothing and takes
      // pageSize rows.
      Iterable<Entity> pageData = Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(source, ((from > 0 ? from - 1 : from))), (from + pageSize - ((from > 0 ? from - 1 : from))))).toListSequence();
      // to fill sort data structure
      if (from > 0) {
        // The extra leading row becomes lastIssueOnPrevPage and is dropped from the page, leaving
        // at most pageSize issues. On the first page this field is cleared, as no row precedes
        // the page.
        lastIssueOnPrevPage = QueryOperations.getFirst(pageData);
        pageData = QueryOperations.skip(pageData, 1);
      } else {
        lastIssueOnPrevPage = null;
      }
      // First row number of the page; beforeRender copies it into currentIssueNum so markIssue
      // counts from here.
      offset = from;
      if (isHierarchyMode()) {
        // The ordered-issue count is stored per view; markIssue and the reset-order link read the
        // one for the active mode.
        orderedIssuesHierarchyView = (int) ((FilterData) getTemplateParameters().get("filterData")).getNumberOfOrderedIssues();
        // In hierarchy mode the page holds only issues without an inward subtask link, and any
        // shortfall below pageSize is filled with issues that do have one. Example: page size 10
        // with 7 such issues on the page gives toBeAdded = 3.
        int toBeAdded = pageSize - QueryOperations.getSize(pageData);
        if (toBeAdded > 0) {
          int anotherFrom = 0;
          // When no unlinked issue reached this page and from is below 300, linked issues are read
          // from the position past the end of the unlinked ones. Example: from 50 with 45 unlinked
          // issues starts at 5. In every other case, including any from of 300 or more, they are
          // read from the start.
          if (QueryOperations.isEmpty(pageData) && from < 300) {
            anotherFrom = from - QueryOperations.getSize(source);
          }
          // Linked issues come from the unpaged initial sequence and get the same query sort as
          // the unlinked ones.
          Iterable<Entity> children = IssueLinkPrototypeUtil.whereHasLinks(initialSeq, linkType);
          children = SortPropertiesUtil.sort(children, ((FilterData) getTemplateParameters().get("filterData")).getFilter().getAST(), ((FilterData) getTemplateParameters().get("filterData")).getContext());
          children = QueryOperations.take(QueryOperations.skip(children, anotherFrom), toBeAdded);
          pageData = QueryOperations.concat(pageData, children);
        }
      } else {
        orderedIssuesFlatView = (int) ((FilterData) getTemplateParameters().get("filterData")).getNumberOfOrderedIssues();
      }
      return pageData;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }


  public void reload() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      init();
      // Re-query first, then queue a refresh of this component in the response.
      Widget.addCommandResponseSafe(this, jetbrains.mps.webr.runtime.component.HtmlTemplate.refresh(this));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }


  private _FunctionTypes._void_P2_E0<? super Entity, ? super Entity> refreshHierarchy() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Callback handed to each hierarchy item; it runs later with the updated issue and its
      // previous version.
      return new _FunctionTypes._void_P2_E0<Entity, Entity>() {
        public void invoke(Entity updatedIssue, Entity oldIssue) {
          if (log.isDebugEnabled()) {
            log.debug("Refresh hierarchy [" + ((IssueImpl) DnqUtils.getPersistentClassInstance(updatedIssue, "Issue")).getId(updatedIssue) + "]");
          }
          if (hierarchy.getChildren() != null) {
            for (IssueHierarchyNode root : hierarchy.getChildren()) {
              Entity parentIssue = root.getParent(updatedIssue);
              // Matches the root whose subtree contains the updated issue, or the root that is the
              // updated issue itself.
              if (!(EntityOperations.equals(parentIssue, null)) || EntityOperations.equals(updatedIssue, root.getIssue())) {
                // The issue is redrawn in place only when its parent in the shown tree equals its
                // current parent issue, the old version has no added or removed links, and no full
                // refresh is already queued. Any other change under a matched root leaves the loop
                // and falls through to a full refresh.
                if (EntityOperations.equals(parentIssue, ((IssueImpl) DnqUtils.getPersistentClassInstance(updatedIssue, "Issue")).getParentIssue(updatedIssue)) && (QueryOperations.isEmpty(IssueLinkPrototypeUtil.getAllAddedLinkedIssues(oldIssue))) && (QueryOperations.isEmpty(IssueLinkPrototypeUtil.getAllRemovedLinkedIssues(oldIssue))) && !(refreshScheduled)) {
                  redrawIssueIfPresent(getIssueItemTemplate(updatedIssue));
                  return;
                }
                break;
              }
            }
          }
          // The full refresh is queued at most once until the next render or onEnter clears
          // refreshScheduled. Issues found under no shown root also end up here.
          if (!(refreshScheduled)) {
            if (log.isDebugEnabled()) {
              log.debug("Rebuild hierarchy");
            }
            Widget.addCommandResponseSafe(IssueList_HtmlTemplateComponent.this, jetbrains.mps.webr.runtime.component.HtmlTemplate.refresh(IssueList_HtmlTemplateComponent.this));
            refreshScheduled = true;
          }
        }
      };
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }


  public void rebuildHierarchy() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Needs a tree already built by init; refills it with a fresh page while keeping the
      // existing order of children.
      hierarchy = hierarchy.setChildrenPreserveOrder(getIssues());
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }


  public void toggleIssueEditMode(Entity i) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      IssueItem_HtmlTemplateComponent tpl = getIssueItemTemplate(i);
      // Nothing happens when the issue has no item on this page.
      if (tpl != null) {
        tpl.toggleEditMode();
      }
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }


  public IssueItem_HtmlTemplateComponent getIssueItemTemplate(Entity i) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Lookup uses the same child names as rendering. In hierarchy mode it takes the "ih" child
      // for the issue's root issue, then that child's "i" child; in flat mode it takes the "i"
      // child directly. Flat mode gives null when the issue is not on this page.
      return isHierarchyMode() ? (IssueItem_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((IssueItemHierarchy_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.<String>getParameterString("ih", ((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).getRootIssue(i)))).get(ParameterUtil.<String>getParameterString("i", i)) : (IssueItem_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get(ParameterUtil.<String>getParameterString("i", i));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }


  public _FunctionTypes._void_P1_E0<? super Entity> issueRefreshed(Entity root) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return new _FunctionTypes._void_P1_E0<Entity>() {
        public void invoke(Entity issue) {
          // Only one issue stays open at a time: when a different issue reports a refresh, the
          // previously refreshed one is closed if its description or comments are expanded or it
          // is in edit mode.
          if (!(EntityOperations.equals(lastRefreshedIssue, null)) && !(EntityOperations.equals(lastRefreshedIssue, issue))) {
            IssueItem_HtmlTemplateComponent rootItem = getIssueItemTemplate(lastRefreshedIssue);
            // The three flags are unboxed, so the item must have all of them set.
            if (rootItem != null && (((Boolean) rootItem.getTemplateParameters().get("descriptionExpanded") || (Boolean) rootItem.getTemplateParameters().get("edit") || (Boolean) rootItem.getTemplateParameters().get("commentsExpanded")))) {
              rootItem.closeIssue();
            }
          }
          lastRefreshedIssue = issue;
        }
      };
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }


  public void setCurrentExecutorInLongTransactionState(CustomIssueExecutor executor) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // A previous, different executor still in a long transaction is reverted before it is
      // replaced. Passing the same executor again keeps it; passing null reverts such an executor
      // and clears the field.
      if (currentIssueExecutor != null && currentIssueExecutor != executor && currentIssueExecutor.isLongTransaction()) {
        currentIssueExecutor.revert();
      }
      currentIssueExecutor = executor;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }


  public CustomIssueExecutor getCurrentExecutorInLongTransactionState() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return currentIssueExecutor;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }


  public String getIssueContentStyleClass() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      String styleClass = "";
      // Summary level gives "oneLine", plus "hierarchyMode" when showHierarchy is set; properties
      // gives "twoLine"; description gives "threeLine"; any other level gives an empty string.
      if (EntityOperations.equals(((SearchRequestImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("searchRequest")), "SearchRequest")).getDetailLevel((Entity) getTemplateParameters().get("searchRequest")), DetailLevelImpl.SUMMARY.get())) {
        if (PrimitiveAssociationSemantics.<Boolean>get(((Entity) getTemplateParameters().get("searchRequest")), "showHierarchy", Boolean .class, null).booleanValue()) {
          styleClass = "oneLine hierarchyMode";
        } else {
          styleClass = "oneLine";
        }
      } else if (EntityOperations.equals(((SearchRequestImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("searchRequest")), "SearchRequest")).getDetailLevel((Entity) getTemplateParameters().get("searchRequest")), DetailLevelImpl.PROPERTIES.get())) {
        styleClass = "twoLine";
      } else if (EntityOperations.equals(((SearchRequestImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("searchRequest")), "SearchRequest")).getDetailLevel((Entity) getTemplateParameters().get("searchRequest")), DetailLevelImpl.DESCRIPTION.get())) {
        styleClass = "threeLine";
      }
      return styleClass;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }


  private boolean isHierarchyMode() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // showHierarchy is unboxed, so the search request must have it set.
      return PrimitiveAssociationSemantics.<Boolean>get(((Entity) getTemplateParameters().get("searchRequest")), "showHierarchy", Boolean .class, null).booleanValue();
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }


  private boolean markIssue() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Each call consumes one row position: it compares the current row number with the number of
      // ordered issues, then advances. Example: offset 20 and 23 ordered issues give true for rows
      // 20, 21 and 22 and false from row 23 on. The counter goes back to offset only in
      // beforeRender, and doBuildComponentTree calls this as well.
      return currentIssueNum++ < (isHierarchyMode() ? orderedIssuesHierarchyView : orderedIssuesFlatView);
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }


  private boolean isDraggable(Entity issue) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // A created issue is draggable only when it still matches the current filter for the current
      // user.
      return ((FilterData) getTemplateParameters().get("filterData")).getFilter().matchesIssue(issue, ((FilterData) getTemplateParameters().get("filterData")).getContext(), CurrentUserResidence.getResident());
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }


  private String getNewIssueIdsString() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Ids are joined with spaces and wrapped in commas. Example: created issues give
      // ",A-1 A-2,"; an empty list gives ",,".
      return "," + IterableUtils.join(Sequence.fromIterable((Iterable<Entity>) getTemplateParameters().get("createdIssues")).select(new ISelector<Entity, String>() {
        public String select(Entity it) {
          return ((IssueImpl) DnqUtils.getPersistentClassInstance(it, "Issue")).getId(it);
        }
      }), " ") + ",";
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }


  /**
   * A null instance reads as false.
   */
  public static boolean get$LazyRefreshImpossible(IssueList_HtmlTemplateComponent instance) {
    if (instance != null) {
      return instance.lazyRefreshImpossible;
    }
    return false;
  }


  public static boolean set$LazyRefreshImpossible(IssueList_HtmlTemplateComponent instance, boolean value) {
    // A null instance is ignored, and false is returned in place of the value.
    if (instance != null) {
      instance.lazyRefreshImpossible = value;
      return value;
    }
    return false;
  }


  private static void redrawIssueIfPresent(IssueItem_HtmlTemplateComponent issueItem) {
    // Does nothing when the issue has no item among the current children.
    if (null != issueItem) {
      issueItem.redrawIssue(true);
    }


  }

}
