/*
 * Renders and handles an editing panel for the values of one enum bundle, which comes from the
 * "bundle" template parameter together with a "project". renderTemplate and doBuildComponentTree
 * both create or reuse four children: the value list "ev", the value editor "editDialog", the
 * bundle chooser "selectBundle" and the problems dialog "fdpd". Clicks on the list's widgets reach
 * editValue, copyFrom and merge, and only when the list reports itself editable. Every action
 * method runs inside the same transaction pattern: it opens a session through the executor only if
 * the thread has none from that executor, and closes it in finally. canCopy and canMerge compute
 * flags passed to the list and rely on the two bundle-candidate queries.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.JobUtil;
import jetbrains.charisma.customfields.ui.SelectBundle_HtmlTemplateComponent;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.smartui.problem.ProblemsDialog_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.AbstractWrapper;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * A web template component whose children are addressed by name through
 * getChildrenTemplateComponents, so the names "ev", "editDialog", "selectBundle" and "fdpd" must
 * match those used in rendering and tree building.
 */
public class EnumContent_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Constructors that take no controller or no parent pass null for it; the ones without a
   * template name use "EnumContent".
   */
  public EnumContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EnumContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EnumContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EnumContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone form with parameters only; "bundle" and "project" are read from this map later, so
   * a caller must supply them for rendering to pass real entities to the list.
   */
  public EnumContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EnumContent", templateParameters);
  }

  public EnumContent_HtmlTemplateComponent() {
    super(null, null, "EnumContent");
  }

  /**
   * Binds events to widgets on the "ev" child and to named method-call paths of this component.
   * Each widget handler carries a guard that asks ev.isEditable(), so a read-only list ignores
   * add, edit, copy and merge clicks.
   */
  @Override
  protected void initEventHandlers() {
    // The "addValue" and "addValue2" buttons both open the editor with null; the "editValue"
    // button passes the clicked entity taken from event parameter 0.
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(EnumContent_HtmlTemplateComponent.this, "ev").getWidget("addValue").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EnumContent_HtmlTemplateComponent.this.editValue(null);
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((EnumValues_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EnumContent_HtmlTemplateComponent.this).get("ev")).isEditable();
      }
    }));
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(EnumContent_HtmlTemplateComponent.this, "ev").getWidget("addValue2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EnumContent_HtmlTemplateComponent.this.editValue(null);
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((EnumValues_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EnumContent_HtmlTemplateComponent.this).get("ev")).isEditable();
      }
    }));
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(EnumContent_HtmlTemplateComponent.this, "ev").getWidget("editValue").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EnumContent_HtmlTemplateComponent.this.editValue(HtmlComponentUtil.<Entity>getParameter(0, Entity.class));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((EnumValues_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EnumContent_HtmlTemplateComponent.this).get("ev")).isEditable();
      }
    }));
    // The copy and merge actions each have two widgets, "...2" being a second button for the same
    // action; all four share the editable guard.
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(EnumContent_HtmlTemplateComponent.this, "ev").getWidget("copyValuesFromBundle").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EnumContent_HtmlTemplateComponent.this.copyFrom();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((EnumValues_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EnumContent_HtmlTemplateComponent.this).get("ev")).isEditable();
      }
    }));
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(EnumContent_HtmlTemplateComponent.this, "ev").getWidget("copyValuesFromBundle2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EnumContent_HtmlTemplateComponent.this.copyFrom();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((EnumValues_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EnumContent_HtmlTemplateComponent.this).get("ev")).isEditable();
      }
    }));
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(EnumContent_HtmlTemplateComponent.this, "ev").getWidget("merge").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EnumContent_HtmlTemplateComponent.this.merge();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((EnumValues_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EnumContent_HtmlTemplateComponent.this).get("ev")).isEditable();
      }
    }));
    this.addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(EnumContent_HtmlTemplateComponent.this, "ev").getWidget("merge2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EnumContent_HtmlTemplateComponent.this.merge();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((EnumValues_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EnumContent_HtmlTemplateComponent.this).get("ev")).isEditable();
      }
    }));
    // Method-call events let the client invoke these methods by path; delete takes its entity from
    // the event parameter "__param__v", the others take no arguments and their results are
    // discarded here.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_delete")) {
      public void handle() {
        EnumContent_HtmlTemplateComponent.this.delete(ControllerOperations.<Entity>getEventParameter("__param__v", Entity.class));
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_getBundlesToMergeTo")) {
      public void handle() {
        EnumContent_HtmlTemplateComponent.this.getBundlesToMergeTo();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_getBundlesToCopyFrom")) {
      public void handle() {
        EnumContent_HtmlTemplateComponent.this.getBundlesToCopyFrom();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_canCopy")) {
      public void handle() {
        EnumContent_HtmlTemplateComponent.this.canCopy();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_canMerge")) {
      public void handle() {
        EnumContent_HtmlTemplateComponent.this.canMerge();
      }
    });
  }

  /**
   * Uses an executor that inherits a transaction, which is what the session check in each action
   * method compares against.
   */
  protected void createExecutor() {
    executor = new jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor();
  }

  /**
   * Emits an outer div with class jt-panel and an inner jt-panel-content div, then builds the four
   * children inside it in a fixed order: list, edit dialog, bundle chooser, problems dialog.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id defaults to the full labeled input name for "enumValues" when no "id"
    // parameter is given; the same id becomes the refresh target, so HtmlTemplate.refresh replaces
    // this element.
    String id = ParameterUtil.<String>getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enumValues"));
    setRefreshElementId(id);
    // When tryRenderHidden reports it rendered the hidden form, nothing else is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    {
      builderContext.appendIndent();
      builderContext.append("<div");
      {
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("enumValues"));
        builderContext.append("\"");
      }
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      {
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("enumValues"))));
        builderContext.append("\"");
      }
      {
        builderContext.append(" class=\"jt-panel\"");
      }
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-panel-content\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          // Parameters for the list are rebuilt on each render, so canCopy and canMerge run their
          // queries every time the panel is drawn.
          Map<String, Object> evParameters = new StringHashMap();
          evParameters.put("bundle", ((Entity) ((EnumContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bundle")));
          evParameters.put("project", ((Entity) ((EnumContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("project")));
          // These flags are evaluated once at render time; a bundle added or made accessible
          // afterwards is not reflected until the next render.
          evParameters.put("canCopy", ((EnumContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canCopy());
          evParameters.put("canMerge", ((EnumContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canMerge());
          TemplateComponent evOwner = builderContext.getCurrentTemplateComponent();
          jetbrains.mps.webr.runtime.templateComponent.TemplateComponent evComponent;
          if (evOwner != null) {
            String childTemplateName = "ev";
            // Reusing the child from the previous tree keeps its state across re-renders; only its
            // parameters are replaced. Without an owner a fresh list is created with the
            // no-argument constructor and parameters set afterwards.
            evComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (evComponent == null) {
              evComponent = new EnumValues_HtmlTemplateComponent(evOwner, childTemplateName, evParameters);
            } else {
              evComponent.setTemplateParameters(evParameters);
            }
          } else {
            evComponent = new EnumValues_HtmlTemplateComponent();
            evComponent.setTemplateParameters(evParameters);
          }
          // The ref name "ev" must match the key used by every
          // getChildrenTemplateComponents(...).get("ev") lookup in the handlers and actions.
          evComponent.setRefName("ev");
          {
            TemplateComponent evParent = builderContext.getCurrentTemplateComponent();
            if (evParent != null) {
              // Registering under getTemplateName() is what lets the handlers find the child later
              // by name.
              evParent.addChildTemplateComponent(evComponent.getTemplateName(), evComponent);
            }
          }
          jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildTemplateComponent(evComponent, builderContext);
        }
        {
          // The edit dialog receives an empty parameter map; it gets its value and bundle later
          // through showDlg in editValue.
          Map<String, Object> editDialogParameters = new StringHashMap();
          TemplateComponent editDialogOwner = builderContext.getCurrentTemplateComponent();
          jetbrains.mps.webr.runtime.templateComponent.TemplateComponent editDialogComponent;
          if (editDialogOwner != null) {
            String childTemplateName = "editDialog";
            editDialogComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (editDialogComponent == null) {
              editDialogComponent = new EditEnumValueDialog_HtmlTemplateComponent(editDialogOwner, childTemplateName, editDialogParameters);
            } else {
              editDialogComponent.setTemplateParameters(editDialogParameters);
            }
          } else {
            editDialogComponent = new EditEnumValueDialog_HtmlTemplateComponent();
            editDialogComponent.setTemplateParameters(editDialogParameters);
          }
          editDialogComponent.setRefName("editDialog");
          {
            TemplateComponent editDialogParent = builderContext.getCurrentTemplateComponent();
            if (editDialogParent != null) {
              editDialogParent.addChildTemplateComponent(editDialogComponent.getTemplateName(), editDialogComponent);
            }
          }
          // The wrapper is built around the dialog with shouldRenderUnWrapped answering false for
          // every context; the instance itself is not kept.
          new AbstractWrapper(editDialogComponent) {
            public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
              return false;
            }
          };
          jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildTemplateComponent(editDialogComponent, builderContext);
        }
        {
          // The bundle chooser is shared by copyFrom and merge, which pass their own candidate
          // lists and callbacks when they open it.
          Map<String, Object> selectBundleParameters = new StringHashMap();
          TemplateComponent selectBundleOwner = builderContext.getCurrentTemplateComponent();
          jetbrains.mps.webr.runtime.templateComponent.TemplateComponent selectBundleComponent;
          if (selectBundleOwner != null) {
            String childTemplateName = "selectBundle";
            selectBundleComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (selectBundleComponent == null) {
              selectBundleComponent = new SelectBundle_HtmlTemplateComponent(selectBundleOwner, childTemplateName, selectBundleParameters);
            } else {
              selectBundleComponent.setTemplateParameters(selectBundleParameters);
            }
          } else {
            selectBundleComponent = new SelectBundle_HtmlTemplateComponent();
            selectBundleComponent.setTemplateParameters(selectBundleParameters);
          }
          selectBundleComponent.setRefName("selectBundle");
          {
            TemplateComponent selectBundleParent = builderContext.getCurrentTemplateComponent();
            if (selectBundleParent != null) {
              selectBundleParent.addChildTemplateComponent(selectBundleComponent.getTemplateName(), selectBundleComponent);
            }
          }
          new AbstractWrapper(selectBundleComponent) {
            public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
              return false;
            }
          };
          jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildTemplateComponent(selectBundleComponent, builderContext);
        }
        {
          // The problems dialog is handed to JobUtil.deleteField by delete, so it must exist in
          // the tree before any delete event arrives.
          Map<String, Object> fdpdParameters = new StringHashMap();
          TemplateComponent fdpdOwner = builderContext.getCurrentTemplateComponent();
          jetbrains.mps.webr.runtime.templateComponent.TemplateComponent fdpdComponent;
          if (fdpdOwner != null) {
            String childTemplateName = "fdpd";
            fdpdComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (fdpdComponent == null) {
              fdpdComponent = new ProblemsDialog_HtmlTemplateComponent(fdpdOwner, childTemplateName, fdpdParameters);
            } else {
              fdpdComponent.setTemplateParameters(fdpdParameters);
            }
          } else {
            fdpdComponent = new ProblemsDialog_HtmlTemplateComponent();
            fdpdComponent.setTemplateParameters(fdpdParameters);
          }
          fdpdComponent.setRefName("fdpd");
          {
            TemplateComponent fdpdParent = builderContext.getCurrentTemplateComponent();
            if (fdpdParent != null) {
              fdpdParent.addChildTemplateComponent(fdpdComponent.getTemplateName(), fdpdComponent);
            }
          }
          new AbstractWrapper(fdpdComponent) {
            public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
              return false;
            }
          };
          jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildTemplateComponent(fdpdComponent, builderContext);
        }
        // Closes the inner content div, then the outer panel div, undoing the two increaseIndent
        // calls in reverse order.
        builderContext.appendIndent();
        builderContext.append("");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
  }

  /**
   * Builds the same four children as renderTemplate without emitting markup, with the same names
   * and the same list parameters, including fresh canCopy and canMerge results.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    {
      Map<String, Object> evParameters = new StringHashMap();
      evParameters.put("bundle", ((Entity) ((EnumContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bundle")));
      evParameters.put("project", ((Entity) ((EnumContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("project")));
      evParameters.put("canCopy", ((EnumContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canCopy());
      evParameters.put("canMerge", ((EnumContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canMerge());
      TemplateComponent evOwner = builderContext.getCurrentTemplateComponent();
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent evComponent;
      if (evOwner != null) {
        String childTemplateName = "ev";
        evComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        // Reuses the previous child when one exists, replacing its parameters, otherwise creates
        // one attached to this owner; either way it is then registered on the owner.
        if (evComponent != null) {
          evComponent.setTemplateParameters(evParameters);
        } else {
          evComponent = new EnumValues_HtmlTemplateComponent(evOwner, childTemplateName, evParameters);
        }
        evOwner.addChildTemplateComponent(evComponent.getTemplateName(), evComponent);
      } else {
        // With no current component the child is built from the parameter map alone and is not
        // registered anywhere.
        evComponent = new EnumValues_HtmlTemplateComponent(evParameters);
      }
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildComponentTree(evComponent, builderContext);
    }
    {
      Map<String, Object> editDialogParameters = new StringHashMap();
      TemplateComponent editDialogOwner = builderContext.getCurrentTemplateComponent();
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent editDialogComponent;
      if (editDialogOwner != null) {
        String childTemplateName = "editDialog";
        editDialogComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (editDialogComponent != null) {
          editDialogComponent.setTemplateParameters(editDialogParameters);
        } else {
          editDialogComponent = new EditEnumValueDialog_HtmlTemplateComponent(editDialogOwner, childTemplateName, editDialogParameters);
        }
        editDialogOwner.addChildTemplateComponent(editDialogComponent.getTemplateName(), editDialogComponent);
      } else {
        editDialogComponent = new EditEnumValueDialog_HtmlTemplateComponent(editDialogParameters);
      }
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildComponentTree(editDialogComponent, builderContext);
    }
    {
      Map<String, Object> selectBundleParameters = new StringHashMap();
      TemplateComponent selectBundleOwner = builderContext.getCurrentTemplateComponent();
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent selectBundleComponent;
      if (selectBundleOwner != null) {
        String childTemplateName = "selectBundle";
        selectBundleComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (selectBundleComponent != null) {
          selectBundleComponent.setTemplateParameters(selectBundleParameters);
        } else {
          selectBundleComponent = new SelectBundle_HtmlTemplateComponent(selectBundleOwner, childTemplateName, selectBundleParameters);
        }
        selectBundleOwner.addChildTemplateComponent(selectBundleComponent.getTemplateName(), selectBundleComponent);
      } else {
        selectBundleComponent = new SelectBundle_HtmlTemplateComponent(selectBundleParameters);
      }
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildComponentTree(selectBundleComponent, builderContext);
    }
    {
      Map<String, Object> fdpdParameters = new StringHashMap();
      TemplateComponent fdpdOwner = builderContext.getCurrentTemplateComponent();
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent fdpdComponent;
      if (fdpdOwner != null) {
        String childTemplateName = "fdpd";
        fdpdComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (fdpdComponent != null) {
          fdpdComponent.setTemplateParameters(fdpdParameters);
        } else {
          fdpdComponent = new ProblemsDialog_HtmlTemplateComponent(fdpdOwner, childTemplateName, fdpdParameters);
        }
        fdpdOwner.addChildTemplateComponent(fdpdComponent.getTemplateName(), fdpdComponent);
      } else {
        fdpdComponent = new ProblemsDialog_HtmlTemplateComponent(fdpdParameters);
      }
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildComponentTree(fdpdComponent, builderContext);
    }
  }

  /**
   * Deletes a value through JobUtil.deleteField, passing the problems dialog, whether the list is
   * editable, and a callback that re-renders the list.
   */
  public void delete(final Entity v) {
    // Session check: if the thread has no session, or one that differs from this executor's,
    // prolog opens one and start begins work; otherwise the call joins the existing session and
    // leaves closing it to the caller. The same pattern is used in every method below.
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (transientSession == null || transientSession != transactionExecutor.getSession()) {
      transientSession = transactionExecutor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      // The editable flag is read from the list at call time, not from the render-time state.
      JobUtil.deleteField(v, (ProblemsDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("fdpd"), ((EnumValues_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("ev")).isEditable(), new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          // The refresh is queued as a command response on the list, so after a successful delete
          // only the list element is redrawn, not the whole panel.
          Widget.addCommandResponseSafe(((EnumValues_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EnumContent_HtmlTemplateComponent.this).get("ev")), HtmlTemplate.refresh(((EnumValues_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EnumContent_HtmlTemplateComponent.this).get("ev"))));
        }
      });
    } catch (Throwable ex) {
      // When this call opened the session, the executor handles the failure and DoNothingException
      // ends the request quietly. When it joined an outer session, the error is rethrown so the
      // outer owner can handle it, with checked throwables wrapped in RuntimeException.
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new jetbrains.mps.webr.runtime.templateComponent.DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      // epilog runs only for a session this call opened, so an inner call never closes its
      // caller's session.
      if (useExecutor) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }

  /**
   * Opens the value editor for v within the current bundle; the add buttons pass null and the edit
   * button passes the clicked entity.
   */
  private void editValue(final Entity v) {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (transientSession == null || transientSession != transactionExecutor.getSession()) {
      transientSession = transactionExecutor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      ((EditEnumValueDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("editDialog")).showDlg(v, ((Entity) getTemplateParameters().get("bundle")), new _FunctionTypes._void_P1_E0<Entity>() {
        public void invoke(Entity v) {
          Widget.addCommandResponseSafe(((EnumValues_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EnumContent_HtmlTemplateComponent.this).get("ev")), HtmlTemplate.refresh(((EnumValues_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EnumContent_HtmlTemplateComponent.this).get("ev"))));
        }
      });
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new jetbrains.mps.webr.runtime.templateComponent.DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }

  /**
   * Opens the bundle chooser so values of the current bundle can be merged into another bundle.
   */
  private void merge() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (transientSession == null || transientSession != transactionExecutor.getSession()) {
      transientSession = transactionExecutor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      ((SelectBundle_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("selectBundle")).showDlg(((Entity) getTemplateParameters().get("bundle")), getBundlesToMergeTo(), new _FunctionTypes._void_P1_E0<Entity>() {
        public void invoke(Entity b) {
          Widget.addCommandResponseSafe(EnumContent_HtmlTemplateComponent.this, BaseHtmlTemplate.redirectBack(EnumContent_HtmlTemplateComponent.this));
        }
      }, new _FunctionTypes._void_P2_E0<Entity, Entity>() {
        public void invoke(Entity base, Entity selected) {
          DnqUtils.<BundleImpl>getPersistentClassInstance(base, "Bundle").merge(selected, base);
        }
      });
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new jetbrains.mps.webr.runtime.templateComponent.DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }

  /**
   * Opens the same chooser to copy values from another bundle into the current one.
   */
  private void copyFrom() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (transientSession == null || transientSession != transactionExecutor.getSession()) {
      transientSession = transactionExecutor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      ((SelectBundle_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("selectBundle")).showDlg(((Entity) getTemplateParameters().get("bundle")), getBundlesToCopyFrom(), new _FunctionTypes._void_P2_E0<Entity, Entity>() {
        public void invoke(Entity base, Entity selected) {
          DnqUtils.<BundleImpl>getPersistentClassInstance(base, "Bundle").copyValuesFrom(selected, base);
        }
      });
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new jetbrains.mps.webr.runtime.templateComponent.DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }

  /**
   * Merge targets are every EnumFieldsBundle except the current one on which UPDATE is accessible.
   */
  private Iterable<Entity> getBundlesToMergeTo() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (transientSession == null || transientSession != transactionExecutor.getSession()) {
      transientSession = transactionExecutor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      return Sequence.fromIterable(QueryOperations.<Entity>queryGetAll("EnumFieldsBundle")).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          // Bundles are compared with EntityOperations.equals instead of ==. Example: with current
          // bundle A and bundles A, B and C, where B lacks UPDATE access, the result holds only C.
          return !(EntityOperations.equals(it, ((Entity) EnumContent_HtmlTemplateComponent.this.getTemplateParameters().get("bundle")))) && DnqUtils.<BundleImpl>getPersistentClassInstance(it, "Bundle").isAccessible(OperationImpl.UPDATE.get(), it);
        }
      });
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new jetbrains.mps.webr.runtime.templateComponent.DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }

  /**
   * Copy sources are every EnumFieldsBundle except the current one, with no access check. With
   * bundles A (current), B and C the result holds B and C.
   */
  private Iterable<Entity> getBundlesToCopyFrom() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (transientSession == null || transientSession != transactionExecutor.getSession()) {
      transientSession = transactionExecutor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      return Sequence.fromIterable(QueryOperations.<Entity>queryGetAll("EnumFieldsBundle")).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          // With a null "bundle" parameter nothing compares equal, so no bundle is excluded.
          return !(EntityOperations.equals(it, ((Entity) EnumContent_HtmlTemplateComponent.this.getTemplateParameters().get("bundle"))));
        }
      });
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new jetbrains.mps.webr.runtime.templateComponent.DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }

  /**
   * True when at least one bundle other than the current one exists. The list receives this result
   * as "canCopy".
   */
  private boolean canCopy() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (transientSession == null || transientSession != transactionExecutor.getSession()) {
      transientSession = transactionExecutor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      // getBundlesToCopyFrom is called inside this method's session, and its own session check
      // decides whether it joins that session or opens another.
      return !(QueryOperations.isEmpty(getBundlesToCopyFrom()));
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new jetbrains.mps.webr.runtime.templateComponent.DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }

  /**
   * True when at least one other bundle is updatable by the current user. The list receives this
   * result as "canMerge".
   */
  private boolean canMerge() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession transientSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (transientSession == null || transientSession != transactionExecutor.getSession()) {
      transientSession = transactionExecutor.prolog();
      useExecutor = true;
    } else {
      useExecutor = false;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      // Example: if every other bundle lacks UPDATE access, the merge candidates are empty and
      // this returns false, while canCopy can still return true.
      return !(QueryOperations.isEmpty(getBundlesToMergeTo()));
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new jetbrains.mps.webr.runtime.templateComponent.DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(transientSession);
      }
    }
  }
}
