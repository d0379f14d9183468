/*
 * Renders one row of a custom field prototype list as an HTML table, with edit, attach and delete
 * controls that are enabled or greyed out by two flags computed before each render. The
 * before-render hook sets occupied (the shared job container has an unfinished job for the
 * prototype) and modifiable (the prototype exists and the user may edit it). onEnter registers a
 * release listener with that container so the row can re-render when a job ends, and onDestroy
 * unregisters the same listener. Deleting a field that no project uses runs in the current
 * request; deleting one that projects use is queued as a background job. The nested "cf"
 * project-usages child is created or reused both when the component tree is built and when the row
 * is rendered.
 */
package jetbrains.charisma.customfields.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldDefaultsImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.charisma.smartadmin.common.ProjectUsages_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.checker.CheckerExtensions;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * Every value shown or acted on comes from the "prototype" entity in the template parameters, so
 * each constructor's parameter map is expected to carry that key.
 */
public class CustomField_HtmlTemplateComponent extends TemplateComponent {
  /**
   * True while the job container reports an unfinished job for the prototype. The before-render
   * hook sets it, and onEnter and the release listener clear it. It disables the edit, attach and
   * delete links.
   */
  private boolean occupied;
  /**
   * Recomputed before every render. It is false when the prototype is null or edit access is
   * denied. Besides gating links, it picks the tooltip text of greyed-out controls.
   */
  private boolean modifiable;
  /**
   * Kept in a field so that onDestroy can unregister the same instance that onEnter registered.
   */
  private Runnable prototypeReleaseListener;
  /**
   * Set to true on enter. removeFieldAsync sets it to false after queuing its own refresh, so the
   * release listener does not queue a second refresh for that row.
   */
  private boolean shouldRefresh;

  public CustomField_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CustomField_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CustomField_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CustomField_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The constructors that take no template name bind to the "CustomField" template, with no action
   * controller and no parent component.
   */
  public CustomField_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CustomField", templateParameters);
  }

  public CustomField_HtmlTemplateComponent() {
    super(null, null, "CustomField");
  }

  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // The job container is a shared bean, so a job started by another request or component for
        // the same prototype also marks this row as occupied.
        CustomField_HtmlTemplateComponent.this.occupied = ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).hasNotFinishedJobForEntity((Entity) getTemplateParameters().get("prototype"));
        // The short-circuit && keeps isEditAccessible from being called with a null prototype; a
        // null prototype simply yields modifiable = false.
        CustomField_HtmlTemplateComponent.this.modifiable = !EntityOperations.equals((Entity) getTemplateParameters().get("prototype"), null) && ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("prototype"), "CustomFieldPrototype")).isEditAccessible((Entity) getTemplateParameters().get("prototype"));
      }
    };
    // The click only builds a message and picks a delete closure; nothing is removed until the
    // user accepts the confirm dialog, which then runs the chosen closure.
    this.addEventHandler(new TemplateEventHandler(getWidget("deleteField").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        StringBuilder messageBuilder = new StringBuilder();
        // Walks the fields of every project and keeps the ProjectCustomField entities whose
        // "prototype" link equals this prototype, that is, the per-project instances of this
        // field.
        Iterable<Entity> affectedProjectFields = QueryOperations.query(QueryOperations.selectManyDistinct(QueryOperations.queryGetAll("Project"), "fields"), "ProjectCustomField", new LinkEqual("prototype", (Entity) getTemplateParameters().get("prototype")));
        _FunctionTypes._void_P0_E0 deleteAction;
        // Any instance means the field is in use. In that case the dialog carries a stronger
        // warning and deletion goes through a background job instead of running inline.
        if (!(QueryOperations.isEmpty(affectedProjectFields))) {

          // Passes the projects that own the affected instances, plus a closure removing the
          // prototype, to CheckerExtensions.emulateMetaDataChange. Each entity it returns is
          // printed through WorkflowRuleImpl, and the resulting strings are fed into the usages
          // message.
          Iterable<String> brokenRuleNames = Sequence.fromIterable(CheckerExtensions.<Entity>emulateMetaDataChange(Sequence.fromIterable(affectedProjectFields).select(new ISelector<Entity, Entity>() {
            public Entity select(Entity it) {
              return AssociationSemantics.getToOne(it, "project");
            }
          }).toListSequence(), new _FunctionTypes._void_P0_E0() {
            public void invoke() {
              EntityOperations.remove((Entity) getTemplateParameters().get("prototype"));
            }
          })).select(new ISelector<Entity, String>() {
            public String select(Entity it) {
              return ((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(it, "WorkflowRule")).print(it);
            }
          });

          // The message is HTML (it contains hr and b tags), so the field name is escaped with
          // HtmlStringUtil.html before it is inserted.
          messageBuilder.append("You are ready to delete the custom field \"").append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get((Entity) getTemplateParameters().get("prototype"), "name", String.class, null))).append("\" that has usages.<hr/>All field instances will be removed and <b>you won't be able undo this operation</b>.");

          // The usages section is appended only when at least one rule string came back; with
          // none, the dialog shows just the warning and the question.
          if (Sequence.fromIterable(brokenRuleNames).isNotEmpty()) {
            messageBuilder.append("<hr/>").append(WorkflowDeleteHelper.getUsagesMessage(brokenRuleNames, "field"));
          }

          messageBuilder.append("Delete this field?");

          // For a field in use, confirming runs removeFieldAsync, which queues the work and
          // refreshes the row instead of deleting in the request.
          deleteAction = new _FunctionTypes._void_P0_E0() {
            public void invoke() {
              CustomField_HtmlTemplateComponent.this.removeFieldAsync((Entity) getTemplateParameters().get("prototype"));
            }
          };
        } else {
          // For a field with no project instances, a short prompt is shown and confirmation calls
          // removeField, which deletes synchronously.
          messageBuilder.append("Delete custom field '").append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get((Entity) getTemplateParameters().get("prototype"), "name", String.class, null))).append("'?");

          deleteAction = new _FunctionTypes._void_P0_E0() {
            public void invoke() {
              CustomField_HtmlTemplateComponent.this.removeField((Entity) getTemplateParameters().get("prototype"));
            }
          };
        }

        // The confirm dialog is looked up as the child named "cd" of the parent. So this component
        // must sit inside a CustomFieldsList_HtmlTemplateComponent that has registered a
        // ConfirmDialog_HtmlTemplateComponent under that name.
        ConfirmDialog_HtmlTemplateComponent confirmComponent = (ConfirmDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((CustomFieldsList_HtmlTemplateComponent) getParentTemplateComponent()).get("cd");
        confirmComponent.confirm("Delete custom field", messageBuilder.toString(), deleteAction);
      }
    }));
  }


  protected void createExecutor() {
    // This is the executor that removeFieldAsync, removeField and
    // isAlreadyAttachedToAvailableProjects use to wrap their work when the thread is not already
    // in its session.
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * Resets the flags on entry and registers the listener against the prototype entity in the
   * shared job container.
   */
  protected void onEnter() {
    occupied = false;
    shouldRefresh = true;
    prototypeReleaseListener = new Runnable() {
      public void run() {
        // Clears the flag as soon as the job releases the entity. The refresh is queued only while
        // shouldRefresh is still true, so a row whose deletion already queued a refresh is not
        // refreshed twice.
        occupied = false;
        if (shouldRefresh) {
          Widget.addCommandResponseSafe(CustomField_HtmlTemplateComponent.this, HtmlTemplate.refresh(CustomField_HtmlTemplateComponent.this));
        }
      }
    };
    ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).
        registerEntityReleaseHandler((Entity) getTemplateParameters().get("prototype"), prototypeReleaseListener);
  }

  @Override
  protected void onDestroy() {
    // The try/finally ensures super.onDestroy still runs if unregistering the listener throws.
    try {
      ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).
          unregisterEntityReleaseHandler(prototypeReleaseListener);
    } finally {
      super.onDestroy();
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Uses the "id" parameter when one is supplied; otherwise it falls back to the labeled input
    // name derived from "row".
    final String id = ParameterUtil.getParameterString("id",
        builderContext.getCurrentTemplateComponent().getFullLabeledInputName("row")
    );

    // The refresh element id is set before the hidden check, so later refreshes target the same
    // element whether the row was rendered hidden or in full.
    setRefreshElementId(id);
    // When tryRenderHidden has already emitted the hidden form of the row, nothing more is
    // written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<table");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("row"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId(
        "id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("row")
    )));
    builderContext.append("\"");
    builderContext.append(" class=\"sortable-row\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // One col spanning 8 plus one col at 12% gives nine columns. These match the nine cells below:
    // drag handle, name, type, defaults, private/public, visibility, auto-attach, project usages
    // and actions.
    builderContext.append("<col");
    builderContext.append(" span=\"8\"");
    builderContext.append("></col>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<col");
    builderContext.append(" width=\"12%\"");
    builderContext.append("></col>");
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
    // The name is a link to the prototype editor only when no job holds the field and the user may
    // edit it; otherwise a greyed span with a tooltip is shown.
    if (!(((CustomField_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).occupied) && ((CustomField_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).modifiable) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editField"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId(
          "id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editField")
      )));
      builderContext.append("\"");
      {
        builderContext.append(" href=\"");
        // The href points to the CustomFieldPrototypeMaster template, with the prototype converted
        // to a query parameter by the typeConvertManager bean, and is escaped for the attribute.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("CustomFieldPrototypeMaster", "", new QueryParameter("prototype", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
        builderContext.append("\"");
      }
      builderContext.append(">");
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"), "name", String.class, null)));
      builderContext.append("</a>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" title=\"");
      // The tooltip is chosen from modifiable alone. If occupied=true and modifiable=true, it
      // shows "Applying field changes". If modifiable=false, it shows the projects message whether
      // or not occupied is set.
      builderContext.append(HtmlStringUtil.html((modifiable ? "Applying field changes" : "Field is attached to projects you can not modify")));
      builderContext.append("\"");
      builderContext.append(" class=\"lightText\"");
      builderContext.append(">");
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"), "name", String.class, null)));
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
    // The type cell shows the name of the type object that
    // AbstractCustomFieldPrototypeImpl.getType returns for the prototype.
    builderContext.append(HtmlStringUtil.html(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"), "AbstractCustomFieldPrototype")).getType((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype")).getName()));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td");
    builderContext.append(" class=\"");
    // The cell is greyed when the prototype has no "defaults" entity, and in that case the text is
    // "no defaults".
    if (EntityOperations.equals(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"), "defaults"), null)) {
      builderContext.append("lightText");
    }
    builderContext.append("\"");
    builderContext.append(">");
    // When defaults exist, the text is the presentation that CustomFieldDefaultsImpl builds from
    // that defaults entity.
    builderContext.append(!(EntityOperations.equals(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"), "defaults"), null)) ? ((CustomFieldDefaultsImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"), "defaults"), "CustomFieldDefaults")).getPresentation(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"), "defaults")) : "no defaults");
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td");
    builderContext.append(">");
    // Shows "private" or "public" based on CustomFieldPrototypeImpl.isPrivate for the prototype.
    builderContext.append(HtmlStringUtil.html((((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"), "CustomFieldPrototype")).isPrivate((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype")) ? "private" : "public")));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td");
    builderContext.append(" class=\"");
    // The visibility cell is greyed on the same condition as the defaults cell (no defaults
    // entity), not on its own value.
    if (EntityOperations.equals(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"), "defaults"), null)) {
      builderContext.append("lightText");
    }
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.append(HtmlStringUtil.html((PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"), "defaultVisibility", Boolean.class, null) ? "visible" : "hidden")));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td");
    builderContext.append(" class=\"");
    // The auto-attach cell is also greyed on the absence of defaults, so all three default-related
    // cells share one look.
    if (EntityOperations.equals(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"), "defaults"), null)) {
      builderContext.append("lightText");
    }
    builderContext.append("\"");
    builderContext.append(">");
    // The default of false makes an unset autoAttached property render as "no".
    builderContext.append(HtmlStringUtil.html((PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"), "autoAttached", Boolean.class, false) ? "yes" : "no")));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td");
    builderContext.append(">");
    {
      // The child "cf" gets the prototype's projects and the tab name "Fields". A child kept from
      // the previous render is reused with fresh parameters; otherwise a new one is created under
      // this component.
      final String childTemplateName = "cf";
      final Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("projects", ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"), "CustomFieldPrototype")).getProjects((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype")));
      childTemplateParameters.put("defaultTab", "Fields");
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        childTemplateComponent = builderContext.<TemplateComponent>getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new ProjectUsages_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component, the child is built stand-alone and is not registered
        // anywhere, so the next render cannot reuse it.
        childTemplateComponent = new ProjectUsages_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("cf");
      TemplateComponent currentComponent = builderContext.getCurrentTemplateComponent();
      if (currentComponent != null) {
        // Registering the child under its template name lets the next render find it through
        // getOldChildTemplateComponent.
        currentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td");
    builderContext.append(" class=\"align-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The Attach cell has three states: greyed while occupied; a link to ProjectCustomFieldMaster
    // while some accessible project still lacks the field; greyed with a tooltip otherwise. The
    // project check runs only when the row is not occupied.
    if (((CustomField_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).occupied) {
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html("Applying field changes"));
      builderContext.append("\"");
      builderContext.append(" class=\"lightText\"");
      builderContext.append(">Attach</span>");
      builderContext.appendNewLine();
    } else if (!(((CustomField_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isAlreadyAttachedToAvailableProjects())) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("attachField"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId(
          "id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("attachField")
      )));
      builderContext.append("\"");
      {
        builderContext.append(" href=\"");
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("ProjectCustomFieldMaster", "", new QueryParameter("prototype", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))));
        builderContext.append("\"");
      }
      builderContext.append(">Attach</a>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html("Field is already attached to all accessible projects."));
      builderContext.append("\"");
      builderContext.append(" class=\"lightText\"");
      builderContext.append(">Attach</span>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" class=\"lightText\"");
    // A greyed separator sits between Attach and Delete in every state.
    builderContext.append("> | </span>");
    builderContext.appendNewLine();
    // Uses the same condition as the name link. The javascript:void(0) href keeps the browser from
    // navigating, so the click reaches only the deleteField handler registered in
    // initEventHandlers.
    if (!(((CustomField_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).occupied) && ((CustomField_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).modifiable) {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("deleteField"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId(
          "id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("deleteField")
      )));
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">Delete</a>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html((modifiable ? "Applying field changes" : "Field is attached to projects you can not modify")));
      builderContext.append("\"");
      builderContext.append(" class=\"lightText\"");
      builderContext.append(">Delete</span>");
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
  }


  /**
   * Builds the same "cf" child with the same parameters as renderTemplate, so the component tree
   * and the rendered markup refer to one ProjectUsages component. Without a current component, a
   * parameter-only instance is built and not registered.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      TemplateComponent childTemplateComponent;
      final Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("projects", ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype"), "CustomFieldPrototype")).getProjects((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("prototype")));
      childTemplateParameters.put("defaultTab", "Fields");
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        final String childTemplateName = "cf";
        childTemplateComponent = builderContext.<TemplateComponent>getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new ProjectUsages_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new ProjectUsages_HtmlTemplateComponent(childTemplateParameters);
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }

  /**
   * Queues deletion of the field as a background job in the shared job container, keyed by the
   * field, which is what hasNotFinishedJobForEntity checks before render. The job body runs
   * clearValuesAndDelete inside its own _Txn, because it runs apart from this request's
   * transaction.
   */
  public void removeFieldAsync(final Entity field) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    // When the thread has no session, or one that differs from the executor's, this method opens
    // and closes its own transaction through prolog/start/epilog. When the thread's session equals
    // the executor's, the outer transaction is reused and no prolog or epilog happens here.
    boolean useExec = (tran == null ? true : tran != exec.getSession());
    if (useExec) {
      tran = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
      }
      ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).
          getOrCreateJob(
              new Runnable() {
                public void run() {
                  _Txn.run(new _FunctionTypes._void_P0_E0() {
                    public void invoke() {
                      CustomFieldPrototypeImpl.clearValuesAndDelete(field);
                    }
                  });
                }
              }, "Delete prorotype " + PrimitiveAssociationSemantics.get(field, "name", String.class, null), field
          );
      // A refresh is queued right away so the row re-renders in its occupied state. shouldRefresh
      // is then turned off so the release listener does not queue another refresh.
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      shouldRefresh = false;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Deletes the field and clears its values inside the current request, using the same
   * transaction-ownership and exception rules as removeFieldAsync.
   */
  public void removeField(final Entity field) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = (tran == null ? true : tran != exec.getSession());
    if (useExec) {
      tran = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
      }
      CustomFieldPrototypeImpl.clearValuesAndDelete(field);
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns true when every project the current user may update already holds an instance of this
   * field. Example: updatable projects A, B and C with instances in A and C leaves B, so it
   * returns false and Attach is a link. With no updatable projects, the set is empty and it
   * returns true.
   */
  private boolean isAlreadyAttachedToAvailableProjects() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec = (tran == null ? true : tran != exec.getSession());
    if (useExec) {
      tran = exec.prolog();
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Lists the projects where the current resident user holds the UPDATE_PROJECT permission.
      List<Entity> accessibleProjects = ListSequence.fromListWithValues(new ArrayList<Entity>(), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(PermissionImpl.UPDATE_PROJECT.get(), CurrentUserResidence.getResident()));
      // Removes from that list the project of each of the prototype's "instances"; whatever
      // remains is where the field could still be attached.
      return QueryOperations.isEmpty(QueryOperations.exclude(accessibleProjects, Sequence.fromIterable(AssociationSemantics.getToMany((Entity) getTemplateParameters().get("prototype"), "instances")).select(new ISelector<Entity, Entity>() {
        public Entity select(Entity it) {
          return AssociationSemantics.getToOne(it, "project");
        }
      })));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
}
