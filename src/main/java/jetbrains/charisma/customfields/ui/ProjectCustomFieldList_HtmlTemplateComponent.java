/*
 * Shows the fields attached to one project, taken from the "project" template parameter, as an
 * HTML panel, and handles the actions the panel offers. Before each render, beforeRenderHandler
 * loads the sorted fields into projectFields and fills notAccessibleFields. renderTemplate and
 * doBuildComponentTree then create the same child components: a per-field default-values renderer,
 * a null-value editor for fields that can be empty, a replace dialog ("rpfd") and a confirm dialog
 * ("cd"). Event handlers route clicks, checkbox changes and drag reordering to public methods,
 * each run through the same executor transaction wrapper. Detaching goes detach, then an optional
 * confirmation, then removeCustomField, which queues a background job. A listener registered in
 * onEnter and removed in onDestroy refreshes the panel when fields of this project change.
 */
package jetbrains.charisma.customfields.ui;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.exodus.database.exceptions.EntityRemovedInDatabaseException;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;
import jetbrains.youtrack.workflow.checker.CheckerExtensions;
import jetbrains.youtrack.workflow.model.SimpleState;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Every render and event path reads the project entity from the "project" template parameter and
 * casts it to Entity, so that parameter has to be supplied by whoever creates the component.
 */
public class ProjectCustomFieldList_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Flag flipped by isOdd. beforeRenderHandler resets it to true before every render, so
   * alternation restarts with each render.
   */
  private boolean odd;
  private SimpleState initialState;
  private String detachFieldKey;
  /**
   * Fields shown read-only because a background job on the field or on its prototype has not
   * finished. The set object is created once in initTemplateProperties and is only cleared and
   * refilled afterwards, never replaced.
   */
  private Set<Entity> notAccessibleFields;
  /**
   * Fields in display order, captured by beforeRenderHandler. The row loop in renderTemplate, the
   * child loop in doBuildComponentTree, calculateNotAccessibleFields and resetToDefaultOrder all
   * iterate this value. It therefore holds whatever the last beforeRenderHandler run loaded, not a
   * live query.
   */
  private Iterable<Entity> projectFields;
  /**
   * Created in onEnter and registered under the "ProjectCustomField" entity type. The same
   * reference is passed to removeListener in onDestroy, so it must not be reassigned between the
   * two calls.
   */
  private EntityAdapter projectCFListener;

  /**
   * The constructors differ only in whether a controller, a parent component or both are passed
   * through to TemplateComponent. Parameters may be given now or set later.
   */
  public ProjectCustomFieldList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ProjectCustomFieldList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ProjectCustomFieldList_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ProjectCustomFieldList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The two forms without a template name fall back to the fixed name "ProjectCustomFieldList".
   */
  public ProjectCustomFieldList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ProjectCustomFieldList", templateParameters);
  }

  public ProjectCustomFieldList_HtmlTemplateComponent() {
    super(null, null, "ProjectCustomFieldList");
  }

  @Override
  protected void initEventHandlers() {
    // Runs before each render and fixes the order of setup: projectFields must be loaded before
    // calculateNotAccessibleFields, because that method iterates it when deciding which rows are
    // read-only.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // getSortedFields is called on the project's persistent class instance and receives the
        // project entity again as its argument, which is how these instance methods reach the
        // entity they work on.
        ProjectCustomFieldList_HtmlTemplateComponent.this.projectFields = ((ProjectImpl)DnqUtils.getPersistentClassInstance(((Entity)getTemplateParameters().get("project")), "Project")).getSortedFields((Entity)ProjectCustomFieldList_HtmlTemplateComponent.this.getTemplateParameters().get("project"));
        ProjectCustomFieldList_HtmlTemplateComponent.this.odd = true;
        // Refills notAccessibleFields from the projectFields just loaded. Every later
        // isNotAccessible call during this render reads that result.
        calculateNotAccessibleFields();
      }
    };
    // Fires when a row's "Can be empty" checkbox changes. Parameter 0 is the field entity taken
    // from the checkbox's p0 attribute written during render.
    addEventHandler(new TemplateEventHandler(this.getWidget("canBeEmpty").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // a field that may be empty needs a text for its empty value
        if (PrimitiveAssociationSemantics.get(HtmlComponentUtil.getParameter(0, Entity.class), "canBeEmpty", Boolean.class, null).booleanValue() && ProjectCustomFieldList_HtmlTemplateComponent.isEmpty((PrimitiveAssociationSemantics.get(HtmlComponentUtil.getParameter(0, Entity.class), "nullValueText", String.class, null)))) {
          // Example: a field whose canBeEmpty reads true and whose nullValueText is null or ""
          // gets "Undefined". A field that already has a text such as "None" keeps it, and a field
          // with canBeEmpty false is left untouched.
          PrimitiveAssociationSemantics.set(HtmlComponentUtil.getParameter(0, Entity.class), "nullValueText", "Undefined", String.class);
        }
      }
    }));
    // Opens the child "rpfd" dialog, which renderTemplate and doBuildComponentTree always create.
    // It is given the project, the field's current prototype and the candidate prototypes from
    // getPrototypesToReplaceWith. The callback ignores the chosen prototype and only queues a full
    // refresh of this list.
    addEventHandler(new TemplateEventHandler(this.getWidget("replace").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((ReplaceProjectFieldDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(ProjectCustomFieldList_HtmlTemplateComponent.this).get("rpfd")).showDlg(((Entity)ProjectCustomFieldList_HtmlTemplateComponent.this.getTemplateParameters().get("project")), AssociationSemantics.getToOne(HtmlComponentUtil.getParameter(0, Entity.class), "prototype"), ProjectCustomFieldList_HtmlTemplateComponent.this.getPrototypesToReplaceWith(HtmlComponentUtil.getParameter(0, Entity.class)), new _FunctionTypes._void_P1_E0<Entity>() {
          public void invoke(Entity prototype) {
            Widget.addCommandResponseSafe(ProjectCustomFieldList_HtmlTemplateComponent.this, HtmlTemplate.refresh(ProjectCustomFieldList_HtmlTemplateComponent.this));
          }
        });
      }
    }));
    // Handles a drag-and-drop reorder of the sortable list. The posted value lists the field
    // entities in their new order, and ordinals are assigned from zero in that order.
    addEventHandler(new TemplateEventHandler(this.getWidget("customFieldsOrder").getEventName("neworder"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        int i = 0;
        // Marks the project as having its own field order before any ordinal is written.
        // resetToDefaultOrder does not touch this flag.
        PrimitiveAssociationSemantics.set(((Entity)ProjectCustomFieldList_HtmlTemplateComponent.this.getTemplateParameters().get("project")), "fieldsSorted", Boolean.valueOf(true), Boolean.class);
        // Example: rows dragged into the order C, A, B yield C.ordinal = 0, A.ordinal = 1 and
        // B.ordinal = 2. The values come from the labeled input of the "customFieldsOrder" widget
        // and are converted to entities.
        for (Entity f : ListSequence.fromList(ControllerOperations.getLabeledInputValues(ProjectCustomFieldList_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("customFieldsOrder")).getWidgetId(), Entity.class, true))) {
          PrimitiveAssociationSemantics.set(f, "ordinal", Integer.valueOf(i++), Integer.class);
        }
        // Flushes the new ordinals within the current session without waiting for the request to
        // end. No refresh is queued here, because the browser already shows the dragged order.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
      }
    }));
    // Each "methodCall_…" event maps a named request parameter such as "__param__cf" to the single
    // entity argument of the matching public method. That method then opens its own transaction
    // through the executor.
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_doEdit")) {
      public void handle() {
        ProjectCustomFieldList_HtmlTemplateComponent.this.doEdit(ControllerOperations.getEventParameter("__param__cf", Entity.class));
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_removeCustomField")) {
      public void handle() {
        ProjectCustomFieldList_HtmlTemplateComponent.this.removeCustomField(ControllerOperations.getEventParameter("__param__field", Entity.class));
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_detach")) {
      public void handle() {
        ProjectCustomFieldList_HtmlTemplateComponent.this.detach(ControllerOperations.getEventParameter("__param__cf", Entity.class));
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_resetToDefaultOrder")) {
      public void handle() {
        ProjectCustomFieldList_HtmlTemplateComponent.this.resetToDefaultOrder();
      }
    });
  }

  @Override
  protected void createExecutor() {
    // Every wrapped method below uses this executor. A call that arrives outside the executor's
    // session gets a session opened and closed around it.
    executor = new PerRequestTransactionExecutor();
  }

  @Override
  protected void initTemplateProperties() {
    // Key string set here and not read by any other code in this class.
    this.detachFieldKey = "detach-custom-field";
    // Starts empty. Until the first beforeRenderHandler run, isNotAccessible reports every field
    // as accessible.
    this.notAccessibleFields = SetSequence.fromSet(new HashSet<Entity>());
  }

  @Override
  protected void onEnter() {
    // Reacts to changes of any ProjectCustomField entity, including those of other projects, by
    // queuing a refresh of this component. The three callbacks differ only in how they filter.
    this.projectCFListener = new EntityAdapter<Entity>() {
      @Override
      public void removedAsync(Entity removed) {
        // A removed field refreshes the list, whether or not the project itself is gone.
        Widget.addCommandResponseSafe(ProjectCustomFieldList_HtmlTemplateComponent.this, HtmlTemplate.refresh(ProjectCustomFieldList_HtmlTemplateComponent.this));
      }

      @Override
      public void addedAsync(Entity added) {
        // Only a field added to this component's project triggers a refresh. Example: attaching a
        // field to another project leaves this list as it is.
        if (EntityOperations.equals(AssociationSemantics.<Entity>getToOne(added, "project"), ((Entity)getTemplateParameters().get("project")))) {
          Widget.addCommandResponseSafe(ProjectCustomFieldList_HtmlTemplateComponent.this, HtmlTemplate.refresh(ProjectCustomFieldList_HtmlTemplateComponent.this));
        }
      }

      @Override
      public void updatedAsync(Entity old, Entity current) {
        // Any update of any project's field refreshes this list; the old and current values are
        // not compared.
        Widget.addCommandResponseSafe(ProjectCustomFieldList_HtmlTemplateComponent.this, HtmlTemplate.refresh(ProjectCustomFieldList_HtmlTemplateComponent.this));
      }
    };
    ((EventsMultiplexerProxy)ServiceLocator.getBean("eventsMultiplexerProxy")).addListener("ProjectCustomField", projectCFListener);
  }

  @Override
  protected void onDestroy() {
    // The finally block makes super.onDestroy run even when looking up the multiplexer bean or
    // removing the listener throws.
    try {
      ((EventsMultiplexerProxy)ServiceLocator.getBean("eventsMultiplexerProxy")).removeListener("ProjectCustomField", projectCFListener);
    } finally {
      super.onDestroy();
    }
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is the "id" parameter if given, otherwise the labeled input name of
    // "projectCutomFields". Registering it as the refresh element lets a later refresh replace
    // this whole div.
    String id = ParameterUtil.<String>getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectCutomFields"));
    this.setRefreshElementId(id);
    // When tryRenderHidden reports true, nothing else of this template is written for this pass.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("projectCutomFields"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectCutomFields"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Two layouts. A project with no fields gets only a note and an "Attach Field" link. Otherwise
    // a toolbar, a header table and the sortable list of rows are written.
    if (QueryOperations.isEmpty(AssociationSemantics.<Entity>getToMany(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project")), "fields"))) {
      builderContext.appendIndent();
      builderContext.append("<p class=\"note\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Project has no custom fields. ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addFirstCustomField"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addFirstCustomField"))));
      builderContext.append("\"");
      builderContext.append(" href=\"");
      // The attach link goes to the ProjectCustomFieldMaster template. The project is passed as a
      // query parameter converted to text by the typeConvertManager bean, then HTML-escaped.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("ProjectCustomFieldMaster", "", new QueryParameter("project", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project")), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))));
      builderContext.append("\">Attach Field</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</p>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addCustomField"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addCustomField"))));
      builderContext.append("\"");
      builderContext.append(" href=\"");
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("ProjectCustomFieldMaster", "", new QueryParameter("project", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project")), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))));
      builderContext.append("\">Attach Field</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // A literal separator between the two toolbar links; it appears only in the non-empty
      // layout.
      builderContext.append("|");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("resetToDefaultOrder"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("resetToDefaultOrder"))));
      builderContext.append("\"");
      // This link only carries the "resetToDefaultOrder" widget id and a no-op href; the reorder
      // itself runs server-side in resetToDefaultOrder.
      builderContext.append(" href=\"javascript:void(0)\">Reset to default order</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The header is a separate table from the rows. Its eight column widths,
      // 1+17+11+15+13+13+17+13 = 100 percent, are repeated in every row table so the columns line
      // up.
      builderContext.append("<table");
      builderContext.append(" class=\"sortable-title\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<col width=\"1%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"17%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"11%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"15%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"13%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"13%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"17%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<col width=\"13%\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<thead");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tr");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The first header cell sits above the drag handles and is left empty.
      builderContext.append("<th");
      builderContext.append(" class=\"dragable-title\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Name ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" class=\"light\"");
      builderContext.append(">(drag rows to reorder)</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Field Type");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th");
      builderContext.append(">Value Bundle</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th");
      builderContext.append(">Can be empty</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Default Value(s)");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Empty Value");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The last column holds the Replace/Detach actions and has an empty header.
      builderContext.append("");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</thead>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The list element is the "customFieldsOrder" widget whose "neworder" event rewrites
      // ordinals. Each item carries its field in p0 so the posted order can be turned back into
      // entities.
      builderContext.append("<ul");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("customFieldsOrder"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("customFieldsOrder"))));
      builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // Hidden input named after the widget's labeled input, so the reordered list has a form
      // field to post its value under.
      builderContext.append("<input type=\"hidden\" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.<String>getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("customFieldsOrder"))));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      // Iterates the value captured by beforeRenderHandler for this render, not a fresh query of
      // the project's fields.
      for (final Entity cf : ((ProjectCustomFieldList_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).projectFields
      ) {
        builderContext.appendIndent();
        builderContext.append("<li");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("customFieldsOrder_si"));
        builderContext.append("\"");
        // The field's text form from the typeConvertManager bean, HTML-escaped. The same
        // conversion is used for every p0 that names a row's field, and removeCustomField rebuilds
        // it to find these widgets again.
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(cf)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // Passing cf to checkId gives each row its own id. Example: two fields get two distinct
        // ids under the same "customFieldsOrder_si" name.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("customFieldsOrder_si"), cf)));
        builderContext.append("\"");
        builderContext.append(" class=\"sortable\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<table");
        builderContext.append(" class=\"sortable-row\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<col width=\"1%\"/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<col width=\"17%\"/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<col width=\"11%\"/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<col width=\"15%\"/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<col width=\"13%\"/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<col width=\"13%\"/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<col width=\"17%\"/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<col width=\"13%\"/>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<tr");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td");
        builderContext.append(" class=\"dragable-title\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<span class=\"dragable\"></span>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // The name is a link only when the field has no unfinished job and the current user passes
        // isEditable, that is application admin or UPDATE on the field's project. Otherwise the
        // name is plain grey text.
        if (!(((ProjectCustomFieldList_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isNotAccessible(cf)) && ((ProjectCustomFieldList_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isEditable(cf)) {
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editField"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(cf)));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editField"), cf)));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">");
          // The displayed name is the prototype's name, because project fields are instances of a
          // shared prototype.
          builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(AssociationSemantics.<Entity>getToOne(cf, "prototype"), "name", String.class, null)));
          builderContext.append("</a>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append("<span");
          builderContext.append(" class=\"lightText\"");
          builderContext.append(">");
          builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(AssociationSemantics.<Entity>getToOne(cf, "prototype"), "name", String.class, null)));
          builderContext.append("</span>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Type column: the prototype type's name when getType returns a type, otherwise the
        // prototype's stored jiraId string.
        if (((AbstractCustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(cf, "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.<Entity>getToOne(cf, "prototype")) != null) {
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html(((AbstractCustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(cf, "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.<Entity>getToOne(cf, "prototype")).getName()));
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(AssociationSemantics.<Entity>getToOne(cf, "prototype"), "jiraId", String.class, null)));
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // The bundle cell stays empty for a field without a bundle. A field that is not accessible
        // shows the bundle name as grey text. Otherwise the name is an "editBundle" link carrying
        // the field in p0 and the bundle in p1.
        if (!(EntityOperations.equals(((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(cf, "ProjectCustomField")).<Entity>getBundle(cf), null))) {
          if (((ProjectCustomFieldList_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isNotAccessible(cf)) {
            builderContext.appendIndent();
            builderContext.append("<span");
            builderContext.append(" class=\"lightText\"");
            builderContext.append(">");
            builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(cf, "ProjectCustomField")).<Entity>getBundle(cf), "name", String.class, null)));
            builderContext.append("</span>");
            builderContext.appendNewLine();
          } else {
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editBundle"));
            builderContext.append("\"");
            builderContext.append(" p0=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(cf)));
            builderContext.append("\"");
            builderContext.append(" p1=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(cf, "ProjectCustomField")).<Entity>getBundle(cf))));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            // The id is made unique by both the field and its bundle, matching the two-element
            // lookup that removeCustomField issues when it greys this link out.
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editBundle"), cf, ((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(cf, "ProjectCustomField")).<Entity>getBundle(cf))));
            builderContext.append("\"");
            builderContext.append(" href=\"javascript:void(0)\">");
            builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(cf, "ProjectCustomField")).<Entity>getBundle(cf), "name", String.class, null)));
            builderContext.append("</a>");
            builderContext.appendNewLine();
          }
          builderContext.appendIndent();
          builderContext.append("<span");
          builderContext.append(" title=\"");
          builderContext.append(HtmlStringUtil.html("Number of values"));
          builderContext.append("\"");
          builderContext.append(" class=\"light\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("(");
          // Appends the bundle's element count in parentheses after the name. Example: a bundle
          // with 5 values is shown as "(5)".
          builderContext.append(HtmlStringUtil.html(Long.valueOf(((BundleImpl)DnqUtils.getPersistentClassInstance(((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(cf, "ProjectCustomField")).<Entity>getBundle(cf), "Bundle")).getElementsCount(((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(cf, "ProjectCustomField")).<Entity>getBundle(cf)))));
          builderContext.append(")");
          builderContext.appendNewLine();
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</span>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // "Can be empty" checkbox. Its name, p0 and id are all keyed by cf, so each row posts its
        // own value and the change handler receives its own field.
        builderContext.append("<td");
        builderContext.append(" align=\"center\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<input");
        builderContext.append(" name=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.<String>getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("canBeEmpty"), new Object[]{cf})));
        builderContext.append("\"");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("canBeEmpty"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(cf)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("canBeEmpty"), cf)));
        builderContext.append("\"");
        // Disabled when canBeEmptyDisabled is true for this field; see that method for the three
        // cases.
        if (((ProjectCustomFieldList_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).canBeEmptyDisabled(cf)) {
          builderContext.append(" disabled=\"true\"");
        }
        builderContext.append(" class=\"jt-input\"");
        builderContext.append(" type=\"checkbox\"");
        // The checkbox state is bound to the field's canBeEmpty. The current value decides
        // "checked". When the posted value is applied, the populator writes the boolean back into
        // canBeEmpty and records a binding to that entity field by the entity's id.
        if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(PrimitiveAssociationSemantics.<Boolean>get(cf, "canBeEmpty", Boolean.class, null), new ValuePopulator() {
          public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
            BoundValue<Boolean> typedValue = (BoundValue<Boolean>)boundValue;
            PrimitiveAssociationSemantics.set(cf, "canBeEmpty", typedValue.getParameterValue(boolean.class), Boolean.class);
            typedValue.addFieldBinding(EntityFieldHandler.create(cf.getId(), "canBeEmpty"));
          }
        }), ParameterUtil.<String>getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("canBeEmpty"), true, new Object[]{cf}), false))) {
          builderContext.append(" checked=\"checked\"");
        }
        builderContext.append("/>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Fields driven by a workflow state machine in this project get an icon whose tooltip says
        // the workflow substitutes the default value.
        if (WorkflowRuleImpl.getStateMachine(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project")), AssociationSemantics.<Entity>getToOne(cf, "prototype")) != null) {
          builderContext.appendIndent();
          builderContext.append("<span");
          builderContext.append(" title=\"");
          builderContext.append(HtmlStringUtil.html("Workflow-driven field. Default value will be substituted by the Workflow."));
          builderContext.append("\"");
          builderContext.append(" class=\"sm-rule floatLeft\"");
          builderContext.append("></span>");
          builderContext.appendNewLine();
        }
        // The default-values editor's template is chosen by the prototype type's
        // getDefaultsRenderer. It gets the field as "projectCF" and "editable" set to the opposite
        // of isNotAccessible.
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("projectCF", cf);
        childTemplateParameters.put("editable", !(((ProjectCustomFieldList_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isNotAccessible(cf)));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        String childTemplateName = ((AbstractCustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(cf, "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.<Entity>getToOne(cf, "prototype")).getDefaultsRenderer();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          // The reference name is derived from "def" and the prototype name, so a row keeps its
          // editor across renders. Example: the row for prototype "Priority" reuses the child
          // stored under the name built from "def" and "Priority" and only receives new
          // parameters.
          String childTemplateRefName = ParameterUtil.<String>getParameterString("def", PrimitiveAssociationSemantics.<String>get(AssociationSemantics.<Entity>getToOne(cf, "prototype"), "name", String.class, null));
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateRefName);
          if (childTemplateComponent == null) {
            childTemplateComponent = TemplateComponent.create(childTemplateName, currentTemplateComponent, childTemplateRefName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = TemplateComponent.create(childTemplateName);
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        // Declares the script dependencies of the dynamically chosen template, since its name is
        // known only at render time.
        LinkUtil.addDynamicTemplateScriptDependencies(builderContext, childTemplateName);
        childTemplateComponent.setRefName("def");
        childTemplateComponent.setCallParam(PrimitiveAssociationSemantics.<String>get(AssociationSemantics.<Entity>getToOne(cf, "prototype"), "name", String.class, null));
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        // The defaults editor is marked to render unwrapped (true), while the two dialogs built
        // after the list use false.
        new AbstractWrapper(childTemplateComponent) {
          public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
            return true;
          }
        };
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // The empty-value cell holds a NullValueEditor keyed by "nve" and the field when
        // canBeEmpty is true. Otherwise it holds the fixed text "Can't be empty".
        if (PrimitiveAssociationSemantics.<Boolean>get(cf, "canBeEmpty", Boolean.class, null).booleanValue()) {
          builderContext.appendIndent();
          Map<String, Object> childTemplateParameters1 = new StringHashMap();
          childTemplateParameters1.put("cf", cf);
          childTemplateParameters1.put("editable", !(((ProjectCustomFieldList_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isNotAccessible(cf)));
          TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent1;
          if (currentTemplateComponent2 != null) {
            String childTemplateName1 = ParameterUtil.<String>getParameterString("nve", cf);
            childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName1);
            if (childTemplateComponent1 == null) {
              childTemplateComponent1 = new NullValueEditor_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName1, childTemplateParameters1);
            } else {
              childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
            }
          } else {
            childTemplateComponent1 = new NullValueEditor_HtmlTemplateComponent();
            childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
          }
          childTemplateComponent1.setRefName("nve");
          childTemplateComponent1.setCallParam(cf);
          TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
          if (currentTemplateComponent3 != null) {
            currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append("<span");
          builderContext.append(" class=\"lightText\"");
          builderContext.append(">Can&#39;t be empty</span>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td");
        builderContext.append(" align=\"right\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // The actions cell shows the same items in two forms. Read-only fields get grey "Replace"
        // (only when replaceable) and "Detach" text. Other fields get working links.
        if (((ProjectCustomFieldList_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isNotAccessible(cf)) {
          if (((ProjectCustomFieldList_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).canBeReplacedWithAnotherCustomField(cf)) {
            builderContext.appendIndent();
            builderContext.append("<span");
            builderContext.append(" class=\"lightText\"");
            builderContext.append(">Replace</span>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("|");
            builderContext.appendNewLine();
          }
          builderContext.appendIndent();
          builderContext.append("<span");
          builderContext.append(" class=\"lightText\"");
          builderContext.append(">Detach</span>");
          builderContext.appendNewLine();
        } else {
          // Replace is offered only when canBeReplacedWithAnotherCustomField finds at least one
          // candidate prototype. The "|" separator is written only together with it.
          if (((ProjectCustomFieldList_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).canBeReplacedWithAnotherCustomField(cf)) {
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("replace"));
            builderContext.append("\"");
            builderContext.append(" p0=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(cf)));
            builderContext.append("\"");
            builderContext.append(" p1=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(PrimitiveAssociationSemantics.<String>get(AssociationSemantics.<Entity>getToOne(cf, "prototype"), "name", String.class, null))));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("replace"), cf, PrimitiveAssociationSemantics.<String>get(AssociationSemantics.<Entity>getToOne(cf, "prototype"), "name", String.class, null))));
            builderContext.append("\"");
            builderContext.append(" href=\"javascript:void(0)\">Replace</a>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("|");
            builderContext.appendNewLine();
          }
          // The link labeled "Detach" is the "remove" widget. It carries the field in p0 and the
          // prototype name in p1, the same pair removeCustomField uses to grey it out.
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("remove"));
          builderContext.append("\"");
          builderContext.append(" p0=\"");
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(cf)));
          builderContext.append("\"");
          builderContext.append(" p1=\"");
          builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(PrimitiveAssociationSemantics.<String>get(AssociationSemantics.<Entity>getToOne(cf, "prototype"), "name", String.class, null))));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("remove"), cf, PrimitiveAssociationSemantics.<String>get(AssociationSemantics.<Entity>getToOne(cf, "prototype"), "name", String.class, null))));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">Detach</a>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</table>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</li>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</ul>");
      builderContext.appendNewLine();
    }
    // Both dialogs are built after the if/else, so they exist even for a project without fields.
    // The replace handler and detach look them up by the reference names "rpfd" and "cd".
    Map<String, Object> childTemplateParameters = new StringHashMap();
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "rpfd";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new ReplaceProjectFieldDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new ReplaceProjectFieldDialog_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    childTemplateComponent.setRefName("rpfd");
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
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    // The confirm dialog's buttons are labeled "Yes" and "No"; detach supplies the title, message
    // and callback when it opens it.
    childTemplateParameters1.put("confirmLabel", "Yes");
    childTemplateParameters1.put("dismissLabel", "No");
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent2 != null) {
      String childTemplateName = "cd";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 == null) {
        childTemplateComponent1 = new ConfirmDialog_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      childTemplateComponent1 = new ConfirmDialog_HtmlTemplateComponent();
      childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
    }
    childTemplateComponent1.setRefName("cd");
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent3 != null) {
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    new AbstractWrapper(childTemplateComponent1) {
      public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
        return false;
      }
    };
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    // Closes the panel-content div and then the outer panel div opened at the top.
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
   * Builds the same child components as renderTemplate, under the same reference names ("def" plus
   * prototype name, "nve" plus field, "rpfd", "cd"), without writing HTML. Existing children are
   * reused and given fresh parameters.
   */
  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Uses the same emptiness test as renderTemplate, so both passes agree on whether per-field
    // children exist.
    if (!(QueryOperations.isEmpty(AssociationSemantics.<Entity>getToMany(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("project")), "fields")))) {
      for (final Entity cf : ((ProjectCustomFieldList_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).projectFields
      ) {
        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("projectCF", cf);
        childTemplateParameters.put("editable", !(((ProjectCustomFieldList_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isNotAccessible(cf)));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        String childTemplateName = ((AbstractCustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(cf, "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.<Entity>getToOne(cf, "prototype")).getDefaultsRenderer();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateRefName = ParameterUtil.<String>getParameterString("def", PrimitiveAssociationSemantics.<String>get(AssociationSemantics.<Entity>getToOne(cf, "prototype"), "name", String.class, null));
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateRefName);
          if (childTemplateComponent == null) {
            childTemplateComponent = TemplateComponent.create(childTemplateName, currentTemplateComponent, childTemplateRefName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = TemplateComponent.create(childTemplateName);
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        childTemplateComponent.setRefName("def");
        childTemplateComponent.setCallParam(PrimitiveAssociationSemantics.<String>get(AssociationSemantics.<Entity>getToOne(cf, "prototype"), "name", String.class, null));
        if (currentTemplateComponent != null) {
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
        // Matches the render pass: a NullValueEditor child exists only for fields whose canBeEmpty
        // is true.
        if (PrimitiveAssociationSemantics.<Boolean>get(cf, "canBeEmpty", Boolean.class, null).booleanValue()) {
          Map<String, Object> childTemplateParameters1 = new StringHashMap();
          childTemplateParameters1.put("cf", cf);
          childTemplateParameters1.put("editable", !(((ProjectCustomFieldList_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).isNotAccessible(cf)));
          TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent1;
          if (currentTemplateComponent1 != null) {
            String childTemplateName1 = ParameterUtil.<String>getParameterString("nve", cf);
            childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName1);
            if (childTemplateComponent1 != null) {
              childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
            } else {
              childTemplateComponent1 = new NullValueEditor_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName1, childTemplateParameters1);
            }
            currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
          } else {
            // Without a current component the child is built detached with the parameters passed
            // to its constructor, and it is not added to any parent.
            childTemplateComponent1 = new NullValueEditor_HtmlTemplateComponent(childTemplateParameters1);
          }
          TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
        }
      }
    }
    Map<String, Object> childTemplateParameters = new StringHashMap();
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "rpfd";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new ReplaceProjectFieldDialog_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new ReplaceProjectFieldDialog_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("confirmLabel", "Yes");
    childTemplateParameters1.put("dismissLabel", "No");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent1 != null) {
      String childTemplateName = "cd";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent1 = new ConfirmDialog_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      childTemplateComponent1 = new ConfirmDialog_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
  }

  /**
   * Flips odd and returns the new value. After beforeRenderHandler sets odd to true, successive
   * calls return false, true, false and so on.
   */
  private boolean isOdd() {
    // Transaction wrapper shared by every method below. When the thread already holds the
    // executor's session, the body runs inline and exceptions propagate, with checked ones wrapped
    // in RuntimeException. Otherwise prolog opens a session and start begins work. A failure goes
    // to handleException and is replaced by DoNothingException, and epilog always closes the
    // session in finally.
    ITransactionExecutor exec = executor;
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
      odd = !(odd);
      return odd;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns a function that queues a refresh of this list. The refresh happens only when the
   * caller invokes it, after this wrapper has already returned.
   */
  public _FunctionTypes._void_P0_E0 onSubmit() {
    ITransactionExecutor exec = executor;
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
      return new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          Widget.addCommandResponseSafe(ProjectCustomFieldList_HtmlTemplateComponent.this, HtmlTemplate.refresh(ProjectCustomFieldList_HtmlTemplateComponent.this));
        }
      };
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Editing is redirected to the CustomFieldPrototypeMaster page for the field's prototype.
   * Changes made there apply to the shared prototype, not only to this project's field.
   */
  public void doEdit(Entity cf) {
    ITransactionExecutor exec = executor;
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
      Widget.addCommandResponseSafe(ProjectCustomFieldList_HtmlTemplateComponent.this, BaseHtmlTemplate.redirect(ProjectCustomFieldList_HtmlTemplateComponent.this, UrlUtil.getHtmlTemplateUri("CustomFieldPrototypeMaster", "", new QueryParameter("prototype", AssociationSemantics.<Entity>getToOne(cf, "prototype"), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  public void removeCustomField(final Entity field) {
    ITransactionExecutor exec = executor;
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
      // The field's text form, prototype name and bundle text form are read now, inside this
      // transaction. The greying script needs them, and the background job started below goes on
      // to delete the field.
      final String cf = ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(field);
      final String prototypeName = PrimitiveAssociationSemantics.<String>get(AssociationSemantics.<Entity>getToOne(field, "prototype"), "name", String.class, null);
      final String bundle = ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).<Entity>getBundle(field));
      // the field is detached in a background job; meanwhile its row is greyed out
      ((UserActionJobContainer)ServiceLocator.getBean("userActionJobContainer")).getOrCreateJob(new Runnable() {
        public void run() {
          _Txn.run(new _FunctionTypes._void_P0_E0() {
            public void invoke() {
              ProjectCustomFieldImpl.clearValuesAndDelete(field);
            }
          });
        }
      }, "Detach custom field " + PrimitiveAssociationSemantics.<String>get(AssociationSemantics.<Entity>getToOne(field, "prototype"), "name", String.class, null) + " from project " + PrimitiveAssociationSemantics.<String>get(((Entity)getTemplateParameters().get("project")), "name", String.class, "<noname>"), field);
      // Greys out and disables the row's editField, editBundle and remove widgets in the browser
      // without a re-render. Each is found by widget id plus the same parameter values written at
      // render time: [field], [field, bundle] and [field, prototype name]. The values are escaped
      // as JavaScript string literals.
      this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("$(cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "editField"))));
          builderContext.append("\", [\"");
          builderContext.append(JsStringUtil.stringLiteral(cf));
          builderContext.append("\"])).addClass(\"lightText\").attr(\"disabled\", \"true\");");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("$(cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "editBundle"))));
          builderContext.append("\", [\"");
          builderContext.append(JsStringUtil.stringLiteral(cf));
          builderContext.append("\", \"");
          builderContext.append(JsStringUtil.stringLiteral(bundle));
          builderContext.append("\"])).addClass(\"lightText\").attr(\"disabled\", \"true\");");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("$(cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "remove"))));
          builderContext.append("\", [\"");
          builderContext.append(JsStringUtil.stringLiteral(cf));
          builderContext.append("\", \"");
          builderContext.append(JsStringUtil.stringLiteral(prototypeName));
          builderContext.append("\"])).addClass(\"lightText\").attr(\"disabled\", \"true\");");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Decides whether removing the field needs confirmation and then removes it or asks first. A
   * field with no prototype only triggers a refresh and nothing is removed.
   */
  public void detach(final Entity cf) {
    ITransactionExecutor exec = executor;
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
      if (EntityOperations.equals(AssociationSemantics.<Entity>getToOne(cf, "prototype"), null)) {
        Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
        return;
      }
      StringBuilder messageBuilder = new StringBuilder();
      // Number of issues that hold a value for this field. Any nonzero count requires
      // confirmation.
      int usages = QueryOperations.getSize(((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(cf, "ProjectCustomField")).getIssuesWithValues(cf));
      boolean confirm = usages > 0;
      // workflow rules that would break if the field were removed from the project
      Iterable<String> brokenRuleNames = Sequence.fromIterable(CheckerExtensions.emulateMetaDataChange(QueryOperations.singleton(AssociationSemantics.<Entity>getToOne(cf, "project")), new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          AggregationAssociationSemantics.removeOneToMany(AssociationSemantics.<Entity>getToOne(cf, "project"), "fields", "project", cf);
        }
      })).select(new ISelector<Entity, String>() {
        public String select(Entity it) {
          return PrimitiveAssociationSemantics.<String>get(it, "name", String.class, null) + " (" + PrimitiveAssociationSemantics.<String>get(AssociationSemantics.<Entity>getToOne(it, "workflow"), "name", String.class, null) + ")";
        }
      }).toListSequence();
      Iterable<Entity> agileUsages = AgileImpl.usages(cf);
      // Confirmation is needed if any of the three checks hits. Example: 0 issues with values and
      // no broken rules, but one agile usage, gives confirm = true. All three empty removes the
      // field at once.
      confirm = confirm || Sequence.fromIterable(brokenRuleNames).isNotEmpty() || !(QueryOperations.isEmpty(agileUsages));
      if (!confirm) {
        removeCustomField(cf);
      } else {
        // The message is assembled in a fixed order: issue count, agile warning, broken workflow
        // rules, then the closing question. Example: 12 issues produce a div stating the field is
        // not empty in 12 issues and the values will be lost.
        if (usages > 0) {
          messageBuilder.append(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              builderContext.appendIndent();
              builderContext.append("<div>");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              builderContext.appendIndent();
              builderContext.append("This field is not empty in ");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append(HtmlStringUtil.html(Integer.valueOf(usages)));
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append(" issues. After field deletion these values will be lost.");
              builderContext.appendNewLine();
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</div>");
              builderContext.appendNewLine();
            }
          }, false));
        }
        if (!(QueryOperations.isEmpty(agileUsages))) {
          // Appended as plain text with no enclosing div, unlike the other parts of the message.
          messageBuilder.append("This field is used for agile. If you delete it, agile settings will be lost.");
        }
        if (Sequence.fromIterable(brokenRuleNames).isNotEmpty()) {
          messageBuilder.append(WorkflowDeleteHelper.getUsagesMessage(brokenRuleNames, "field"));
        }
        // The closing question is always appended last. The message is then shown in the "cd"
        // dialog titled "Are you sure?".
        messageBuilder.append(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.append("<div>Do you want to continue?</div>");
            builderContext.appendNewLine();
          }
        }, false));
        ((ConfirmDialog_HtmlTemplateComponent)TemplateComponent.getChildrenTemplateComponents(this).get("cd")).confirm("Are you sure?", messageBuilder.toString(), new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            // Runs only if the user confirms. removeCustomField opens its own transaction when
            // this callback runs outside the executor's session.
            removeCustomField(cf);
          }
        });
      }
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Refills notAccessibleFields with fields that must be rendered read-only. The set is rebuilt
   * here, and read through isNotAccessible.
   */
  private void calculateNotAccessibleFields() {
    ITransactionExecutor exec = executor;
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
      // Cleared before the early return, so with no jobs at all the set ends up empty and every
      // row is editable.
      this.notAccessibleFields.clear();
      // If the job container has no jobs, the per-field checks are skipped.
      if (!(((UserActionJobContainer)ServiceLocator.getBean("userActionJobContainer")).hasJobs())) {
        return;
      }
      // fields or prototypes with an unfinished background job are shown read-only
      for (Entity field : Sequence.fromIterable(this.projectFields)) {
        if (((UserActionJobContainer)ServiceLocator.getBean("userActionJobContainer")).hasNotFinishedJobForEntity(field) || ((UserActionJobContainer)ServiceLocator.getBean("userActionJobContainer")).hasNotFinishedJobForEntity(AssociationSemantics.<Entity>getToOne(field, "prototype"))) {
          SetSequence.fromSet(this.notAccessibleFields).addElement(field);
        }
      }
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * True in three cases: the field is read-only, the field has no default values, or canBeEmpty is
   * set and filterIssues(null, field) minus the project's drafts is non-empty. Because && binds
   * tighter than ||, the third case needs both parts. Example: an accessible field with defaults,
   * canBeEmpty true and 3 matching non-draft issues gives true. The same field with canBeEmpty
   * false gives false.
   */
  private boolean canBeEmptyDisabled(Entity customField) {
    ITransactionExecutor exec = executor;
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
      return this.isNotAccessible(customField) || Sequence.fromIterable(((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(customField, "ProjectCustomField")).getDefaultValues(customField)).isEmpty() || PrimitiveAssociationSemantics.<Boolean>get(customField, "canBeEmpty", Boolean.class, null).booleanValue() && !(QueryOperations.isEmpty(QueryOperations.exclude(((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(customField, "ProjectCustomField")).filterIssues(null, customField), IssueImpl.getDrafts(AssociationSemantics.<Entity>getToOne(customField, "project")))));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Copies each prototype's ordinal onto its project field, iterating the fields from the last
   * render. Unlike the "neworder" handler it leaves the project's fieldsSorted flag as it is.
   */
  public void resetToDefaultOrder() {
    ITransactionExecutor exec = executor;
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
      Sequence.fromIterable(this.projectFields).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          PrimitiveAssociationSemantics.set(it, "ordinal", PrimitiveAssociationSemantics.<Integer>get(AssociationSemantics.<Entity>getToOne(it, "prototype"), "ordinal", Integer.class, null), Integer.class);
        }
      });
      // The new ordinals are flushed before the refresh is queued. The refreshed render reloads
      // projectFields through getSortedFields.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Membership test against the set filled by calculateNotAccessibleFields. It is called many
   * times per row while rendering.
   */
  public boolean isNotAccessible(final Entity cf) {
    ITransactionExecutor exec = executor;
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
      try {
        return QueryOperations.contains(this.notAccessibleFields, cf);
      } catch (EntityRemovedInDatabaseException e) {
        // A field already deleted from the database counts as accessible instead of failing the
        // render.
        return false;
      }
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Editable for application admins (ADMIN_APP permission) or for users the field's project grants
   * UPDATE to. Either condition alone is enough.
   */
  public boolean isEditable(Entity cf) {
    ITransactionExecutor exec = executor;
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
      return ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP.get(), CurrentUserResidence.getResident()) || ((ProjectImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(cf, "project"), "Project")).isAccessible(OperationImpl.UPDATE.get(), AssociationSemantics.<Entity>getToOne(cf, "project"));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * True when getPrototypesToReplaceWith yields at least one prototype. The nested call runs
   * inside this method's session through the inline branch of its wrapper.
   */
  public boolean canBeReplacedWithAnotherCustomField(Entity projectField) {
    ITransactionExecutor exec = executor;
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
      return !(QueryOperations.isEmpty(this.getPrototypesToReplaceWith(projectField)));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Candidate prototypes for the replace dialog and for deciding whether Replace is offered at
   * all.
   */
  public Iterable<Entity> getPrototypesToReplaceWith(final Entity projectField) {
    ITransactionExecutor exec = executor;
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
      // prototypes of the same type not yet attached to the field's project
      return CustomFieldPrototypeImpl.filterByType(Sequence.fromIterable(QueryOperations.queryGetAll("CustomFieldPrototype")).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity prototype) {
          // A prototype is kept only if none of its instances belongs to the field's project. The
          // field's own prototype is attached to that project, so it is never a candidate.
          // Example: prototype X attached to projects P and Q is dropped for a field in P, while Y
          // attached only to Q is kept.
          return !(QueryOperations.contains(Sequence.fromIterable(AssociationSemantics.<Entity>getToMany(prototype, "instances")).<Entity>select(new ISelector<Entity, Entity>() {
            public Entity select(Entity instance) {
              return AssociationSemantics.<Entity>getToOne(instance, "project");
            }
          }), AssociationSemantics.<Entity>getToOne(projectField, "project")));
        }
      }), (((AbstractCustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(projectField, "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.<Entity>getToOne(projectField, "prototype"))));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException)ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Only null or zero-length strings count as empty. A string of spaces such as "  " does not, so
   * an existing blank nullValueText is not replaced by "Undefined".
   */
  public static boolean isEmpty(String str) {
    return str == null || str.length() == 0;
  }
}
