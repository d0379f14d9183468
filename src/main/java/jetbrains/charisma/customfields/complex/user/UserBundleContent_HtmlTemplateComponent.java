/*
 * Builds the panel for editing one user bundle's contents and handles the clicks made inside it.
 * The panel holds four child components: "ubv" shows the bundle values, "selectBundle" picks
 * another bundle, and "autbd" and "agtbd" add users and groups. Click handlers are bound to
 * widgets that live inside "ubv". They open the add dialogs, remove entries from the bundle's
 * "individuals" or "groups" associations, or open the bundle picker to copy or merge. Handlers
 * find the children by name in this component's child map, so renderTemplate or
 * doBuildComponentTree must have registered those children first. Every private helper either
 * joins the executor's current session or opens and closes a transaction of its own.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.customfields.ui.SelectBundle_HtmlTemplateComponent;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.security.OperationImpl;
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
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class UserBundleContent_HtmlTemplateComponent extends jetbrains.mps.webr.runtime.templateComponent.TemplateComponent {
  /**
   * Takes a parent but no action controller, so the superclass gets null for the controller.
   */
  public UserBundleContent_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public UserBundleContent_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Takes an action controller but no parent, so the superclass gets null for the parent.
   */
  public UserBundleContent_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public UserBundleContent_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateActionController templateActionController, jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name "UserBundleContent" and has neither controller nor parent; this
   * is the form used when the component stands alone.
   */
  public UserBundleContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UserBundleContent", templateParameters);
  }

  /**
   * Same as the map constructor but without parameters, so "bundle" and "project" must be supplied
   * through setTemplateParameters before rendering.
   */
  public UserBundleContent_HtmlTemplateComponent() {
    super(null, null, "UserBundleContent");
  }


  /**
   * Registers ten click handlers, and each widget name is resolved through the "ubv" child, since
   * the links are rendered inside it. Every handler's second closure returns ubv's isEditable(),
   * so editability is decided by the child, not by this component. The handlers come in pairs: the
   * "WhenEmpty", "2" and plain variants of a link run the same action.
   */
  protected void initEventHandlers() {
    // Request parameter 0 is the bundle entity. reload() is evaluated before showDlg, so the
    // dialog gets a callback that will later refresh "ubv", not an immediate refresh.
    this.addEventHandler(new jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler(FakeTemplateComponent.getChild(this, "ubv").getWidget("addIndividualWhenEmptyLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((AddUserToBundleDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(UserBundleContent_HtmlTemplateComponent.this).get("autbd")).showDlg(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), reload());
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        // The cast assumes "ubv" is registered as a UserBundleValues component; if no render or
        // tree build has run yet, get returns null and this throws.
        return ((UserBundleValues_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(UserBundleContent_HtmlTemplateComponent.this).get("ubv")).isEditable();
      }
    }));
    this.addEventHandler(new jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler(FakeTemplateComponent.getChild(this, "ubv").getWidget("addIndividualLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((AddUserToBundleDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(UserBundleContent_HtmlTemplateComponent.this).get("autbd")).showDlg(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), reload());
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((UserBundleValues_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(UserBundleContent_HtmlTemplateComponent.this).get("ubv")).isEditable();
      }
    }));
    this.addEventHandler(new jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler(FakeTemplateComponent.getChild(this, "ubv").getWidget("removeIndividualLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Removes the entity in request parameter 1 from the "individuals" to-many link of the
        // bundle in parameter 0. No refresh response is added here, unlike the add paths that pass
        // reload().
        DirectedAssociationSemantics.removeToMany(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), "individuals", HtmlComponentUtil.<Entity>getParameter(1, Entity.class));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((UserBundleValues_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(UserBundleContent_HtmlTemplateComponent.this).get("ubv")).isEditable();
      }
    }));
    this.addEventHandler(new jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler(FakeTemplateComponent.getChild(this, "ubv").getWidget("addGroupWhenEmptyLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((AddGroupToBundleDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(UserBundleContent_HtmlTemplateComponent.this).get("agtbd")).showDlg(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), reload());
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((UserBundleValues_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(UserBundleContent_HtmlTemplateComponent.this).get("ubv")).isEditable();
      }
    }));
    this.addEventHandler(new jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler(FakeTemplateComponent.getChild(this, "ubv").getWidget("addGroupLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((AddGroupToBundleDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(UserBundleContent_HtmlTemplateComponent.this).get("agtbd")).showDlg(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), reload());
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((UserBundleValues_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(UserBundleContent_HtmlTemplateComponent.this).get("ubv")).isEditable();
      }
    }));
    this.addEventHandler(new jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler(FakeTemplateComponent.getChild(this, "ubv").getWidget("removeGroupLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Same removal as for individuals, but on the "groups" association, with parameter 0 as
        // the bundle and parameter 1 as the group.
        DirectedAssociationSemantics.removeToMany(HtmlComponentUtil.<Entity>getParameter(0, Entity.class), "groups", HtmlComponentUtil.<Entity>getParameter(1, Entity.class));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((UserBundleValues_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(UserBundleContent_HtmlTemplateComponent.this).get("ubv")).isEditable();
      }
    }));
    this.addEventHandler(new jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler(FakeTemplateComponent.getChild(this, "ubv").getWidget("copyValuesFromBundle").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Both copy widgets route here; copyFrom only opens the bundle picker, and the copying
        // happens in its callback.
        UserBundleContent_HtmlTemplateComponent.this.copyFrom();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((UserBundleValues_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(UserBundleContent_HtmlTemplateComponent.this).get("ubv")).isEditable();
      }
    }));
    this.addEventHandler(new jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler(FakeTemplateComponent.getChild(this, "ubv").getWidget("copyValuesFromBundle2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        UserBundleContent_HtmlTemplateComponent.this.copyFrom();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((UserBundleValues_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(UserBundleContent_HtmlTemplateComponent.this).get("ubv")).isEditable();
      }
    }));
    this.addEventHandler(new jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler(FakeTemplateComponent.getChild(this, "ubv").getWidget("merge").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Both merge widgets route here; as with copy, the work runs inside the picker's callback.
        UserBundleContent_HtmlTemplateComponent.this.merge();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((UserBundleValues_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(UserBundleContent_HtmlTemplateComponent.this).get("ubv")).isEditable();
      }
    }));
    this.addEventHandler(new jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler(FakeTemplateComponent.getChild(this, "ubv").getWidget("merge2").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        UserBundleContent_HtmlTemplateComponent.this.merge();
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((UserBundleValues_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(UserBundleContent_HtmlTemplateComponent.this).get("ubv")).isEditable();
      }
    }));
  }


  /**
   * Every private helper reads this.executor to decide whether to join the thread's session or
   * open a transaction, so it must be set before any of them runs.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }


  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id is the "id" template parameter when given; otherwise it is the full labeled
    // input name for "ubc". The same id is registered as the refresh target and written on the
    // outer div.
    String id = ParameterUtil.<String>getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ubc"));
    setRefreshElementId(id);
    // When tryRenderHidden reports that it handled the output, no markup is written at all, and
    // none of the four children is created or registered on this pass.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The "cn" attribute carries the reference path of "ubc", which links the DOM element back to
    // this component.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ubc"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ubc"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    {
      builderContext.increaseIndent();
      {
        Map<String, Object> ubvParameters = new StringHashMap<Object>();
        // "bundle" and "project" are passed through from this component's own parameters. canCopy
        // and canMerge are computed fresh on each render, and each runs a query over every
        // UsersBundle entity.
        ubvParameters.put("bundle", (Entity) ((UserBundleContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bundle"));
        ubvParameters.put("project", (Entity) ((UserBundleContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("project"));
        ubvParameters.put("canCopy", ((UserBundleContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canCopy());
        ubvParameters.put("canMerge", ((UserBundleContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canMerge());
        {
          jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
          jetbrains.mps.webr.runtime.templateComponent.TemplateComponent ubvComponent;
          if (parentComponent != null) {
            String childTemplateName = "ubv";
            // A child kept from the previous build is reused, and only its parameters are
            // replaced. Otherwise a new child is created under this parent with the name "ubv".
            ubvComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (ubvComponent == null) {
              ubvComponent = new UserBundleValues_HtmlTemplateComponent(parentComponent, childTemplateName, ubvParameters);
            } else {
              ubvComponent.setTemplateParameters(ubvParameters);
            }
          } else {
            // With no current component there is no parent to attach to, so the child is built on
            // its own with the class's default template name and is never registered.
            ubvComponent = new UserBundleValues_HtmlTemplateComponent();
            ubvComponent.setTemplateParameters(ubvParameters);
          }
          // The ref name "ubv" must match the key that the event handlers and reload() use in
          // getChildrenTemplateComponents.
          ubvComponent.setRefName("ubv");
          {
            jetbrains.mps.webr.runtime.templateComponent.TemplateComponent ubvParent = builderContext.getCurrentTemplateComponent();
            if (ubvParent != null) {
              // Registering under the template name is what lets the handlers' lookup by "ubv"
              // succeed; without it, every handler's editability check would hit a null.
              ubvParent.addChildTemplateComponent(ubvComponent.getTemplateName(), ubvComponent);
            }
          }
          jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildTemplateComponent(ubvComponent, builderContext);
        }
        {
          // The picker gets an empty parameter map; its bundle, its candidates and its callbacks
          // arrive later through showDlg in copyFrom and merge.
          Map<String, Object> selectBundleParameters = new StringHashMap<Object>();
          jetbrains.mps.webr.runtime.templateComponent.TemplateComponent selectBundleComponent;
          {
            jetbrains.mps.webr.runtime.templateComponent.TemplateComponent selectBundleParent = builderContext.getCurrentTemplateComponent();
            if (selectBundleParent != null) {
              String childTemplateName = "selectBundle";
              selectBundleComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (selectBundleComponent == null) {
                selectBundleComponent = new SelectBundle_HtmlTemplateComponent(selectBundleParent, childTemplateName, selectBundleParameters);
              } else {
                selectBundleComponent.setTemplateParameters(selectBundleParameters);
              }
            } else {
              selectBundleComponent = new SelectBundle_HtmlTemplateComponent();
              selectBundleComponent.setTemplateParameters(selectBundleParameters);
            }
            selectBundleComponent.setRefName("selectBundle");
            {
              jetbrains.mps.webr.runtime.templateComponent.TemplateComponent selectBundleParent1 = builderContext.getCurrentTemplateComponent();
              if (selectBundleParent1 != null) {
                selectBundleParent1.addChildTemplateComponent(selectBundleComponent.getTemplateName(), selectBundleComponent);
              }
            }
          }
          {
            {
              // The wrapper is created only for what its constructor does with the component, and
              // the reference is not kept. Its shouldRenderUnWrapped always answers false.
              new AbstractWrapper(selectBundleComponent) {
                public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
                  return false;
                }
              };
            }

            // The picker is built here, in place, so its markup sits inside the "jt-panel-content"
            // div.
            jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildTemplateComponent(selectBundleComponent, builderContext);
          }
        }
        {
          // The add-user dialog also starts with empty parameters; the bundle and the reload
          // callback are passed to showDlg when a handler fires.
          Map<String, Object> autbdParameters = new StringHashMap<Object>();
          jetbrains.mps.webr.runtime.templateComponent.TemplateComponent autbdComponent;
          {
            jetbrains.mps.webr.runtime.templateComponent.TemplateComponent autbdParent = builderContext.getCurrentTemplateComponent();
            if (autbdParent != null) {
              String childTemplateName = "autbd";
              autbdComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (autbdComponent == null) {
                autbdComponent = new AddUserToBundleDialog_HtmlTemplateComponent(autbdParent, childTemplateName, autbdParameters);
              } else {
                autbdComponent.setTemplateParameters(autbdParameters);
              }
            } else {
              autbdComponent = new AddUserToBundleDialog_HtmlTemplateComponent();
              autbdComponent.setTemplateParameters(autbdParameters);
            }
            autbdComponent.setRefName("autbd");
            {
              jetbrains.mps.webr.runtime.templateComponent.TemplateComponent autbdParent1 = builderContext.getCurrentTemplateComponent();
              if (autbdParent1 != null) {
                autbdParent1.addChildTemplateComponent(autbdComponent.getTemplateName(), autbdComponent);
              }
            }
          }
          {
            {
              new AbstractWrapper(autbdComponent) {
                public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
                  return false;
                }
              };
            }

            jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildTemplateComponent(autbdComponent, builderContext);
          }
        }
        {
          // The add-group dialog follows the same pattern as "autbd" and is registered as "agtbd"
          // for the group handlers.
          Map<String, Object> agtbdParameters = new StringHashMap<Object>();
          jetbrains.mps.webr.runtime.templateComponent.TemplateComponent agtbdComponent;
          {
            jetbrains.mps.webr.runtime.templateComponent.TemplateComponent agtbdParent = builderContext.getCurrentTemplateComponent();
            if (agtbdParent != null) {
              String childTemplateName = "agtbd";
              agtbdComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
              if (agtbdComponent == null) {
                agtbdComponent = new AddGroupToBundleDialog_HtmlTemplateComponent(agtbdParent, childTemplateName, agtbdParameters);
              } else {
                agtbdComponent.setTemplateParameters(agtbdParameters);
              }
            } else {
              agtbdComponent = new AddGroupToBundleDialog_HtmlTemplateComponent();
              agtbdComponent.setTemplateParameters(agtbdParameters);
            }
            agtbdComponent.setRefName("agtbd");
            {
              jetbrains.mps.webr.runtime.templateComponent.TemplateComponent agtbdParent1 = builderContext.getCurrentTemplateComponent();
              if (agtbdParent1 != null) {
                agtbdParent1.addChildTemplateComponent(agtbdComponent.getTemplateName(), agtbdComponent);
              }
            }
          }
          {
            {
              new AbstractWrapper(agtbdComponent) {
                public boolean shouldRenderUnWrapped(TBuilderContext builderContext) {
                  return false;
                }
              };
            }

            jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildTemplateComponent(agtbdComponent, builderContext);
          }
        }
      }
      // This indent decrease pairs with the increase at the start of the content block, so the
      // closing tags line up with their openings.
      builderContext.decreaseIndent();
    }
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    // Closes the outer "jt-panel" div opened with the refresh id.
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Creates and registers the same four children as renderTemplate, in the same order and with the
   * same parameters, but writes no markup. Unlike renderTemplate, it registers each child directly
   * on the parent it checked, and it calls no setRefName.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    {
      Map<String, Object> ubvParameters = new StringHashMap<Object>();
      ubvParameters.put("bundle", (Entity) ((UserBundleContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("bundle"));
      ubvParameters.put("project", (Entity) ((UserBundleContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("project"));
      // As in rendering, building the tree evaluates canCopy and canMerge, so both bundle queries
      // also run on this path.
      ubvParameters.put("canCopy", ((UserBundleContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canCopy());
      ubvParameters.put("canMerge", ((UserBundleContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).canMerge());
      {
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent ubvComponent;
        if (parentComponent != null) {
          String childTemplateName = "ubv";
          ubvComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (ubvComponent != null) {
            ubvComponent.setTemplateParameters(ubvParameters);
          } else {
            ubvComponent = new UserBundleValues_HtmlTemplateComponent(parentComponent, childTemplateName, ubvParameters);
          }
          // Registration happens even when an old child is reused, so the child map holds the
          // instance that was current on this pass.
          parentComponent.addChildTemplateComponent(ubvComponent.getTemplateName(), ubvComponent);
        } else {
          // With no parent, the child gets its parameter map through the constructor and is left
          // unregistered.
          ubvComponent = new UserBundleValues_HtmlTemplateComponent(ubvParameters);
        }
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildComponentTree(ubvComponent, builderContext);
      }
    }
    {
      Map<String, Object> selectBundleParameters = new StringHashMap<Object>();
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent selectBundleComponent;
      {
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent selectBundleParent = builderContext.getCurrentTemplateComponent();
        if (selectBundleParent != null) {
          String childTemplateName = "selectBundle";
          selectBundleComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (selectBundleComponent != null) {
            selectBundleComponent.setTemplateParameters(selectBundleParameters);
          } else {
            selectBundleComponent = new SelectBundle_HtmlTemplateComponent(selectBundleParent, childTemplateName, selectBundleParameters);
          }
          selectBundleParent.addChildTemplateComponent(selectBundleComponent.getTemplateName(), selectBundleComponent);
        } else {
          selectBundleComponent = new SelectBundle_HtmlTemplateComponent(selectBundleParameters);
        }
      }
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildComponentTree(selectBundleComponent, builderContext);
    }
    {
      Map<String, Object> autbdParameters = new StringHashMap<Object>();
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent autbdComponent;
      {
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent autbdParent = builderContext.getCurrentTemplateComponent();
        if (autbdParent != null) {
          String childTemplateName = "autbd";
          autbdComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (autbdComponent != null) {
            autbdComponent.setTemplateParameters(autbdParameters);
          } else {
            autbdComponent = new AddUserToBundleDialog_HtmlTemplateComponent(autbdParent, childTemplateName, autbdParameters);
          }
          autbdParent.addChildTemplateComponent(autbdComponent.getTemplateName(), autbdComponent);
        } else {
          autbdComponent = new AddUserToBundleDialog_HtmlTemplateComponent(autbdParameters);
        }
      }
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildComponentTree(autbdComponent, builderContext);
    }
    {
      Map<String, Object> agtbdParameters = new StringHashMap<Object>();
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent agtbdComponent;
      {
        jetbrains.mps.webr.runtime.templateComponent.TemplateComponent agtbdParent = builderContext.getCurrentTemplateComponent();
        if (agtbdParent != null) {
          String childTemplateName = "agtbd";
          agtbdComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (agtbdComponent != null) {
            agtbdComponent.setTemplateParameters(agtbdParameters);
          } else {
            agtbdComponent = new AddGroupToBundleDialog_HtmlTemplateComponent(agtbdParent, childTemplateName, agtbdParameters);
          }
          agtbdParent.addChildTemplateComponent(agtbdComponent.getTemplateName(), agtbdComponent);
        } else {
          agtbdComponent = new AddGroupToBundleDialog_HtmlTemplateComponent(agtbdParameters);
        }
      }
      jetbrains.mps.webr.runtime.templateComponent.TemplateComponent.buildComponentTree(agtbdComponent, builderContext);
    }
  }

  /**
   * Returns a callback rather than doing the refresh now. The transaction logic here covers only
   * the creation of the closure, and the refresh itself runs whenever the caller invokes it.
   */
  private _FunctionTypes._void_P0_E0 reload() {
    ITransactionExecutor txExecutor = this.executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    // The method joins the existing work when the thread already holds the executor's own session.
    // Otherwise prolog opens a session, this method owns it, and it must start and later end it.
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownsTransaction = false;
    } else {
      txSession = txExecutor.prolog();
      ownsTransaction = true;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      {
        return new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            // "ubv" is looked up when the callback runs, not when it was created, so it refreshes
            // whichever instance is registered at that moment. The refresh is queued as a command
            // response for that child.
            Widget.addCommandResponseSafe((UserBundleValues_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(UserBundleContent_HtmlTemplateComponent.this).get("ubv"), HtmlTemplate.refresh((UserBundleValues_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(UserBundleContent_HtmlTemplateComponent.this).get("ubv")));
          }
        };
      }
    } catch (Throwable ex) {
      // An owner passes the failure to the executor and throws DoNothingException. A non-owner
      // rethrows RuntimeExceptions as they are and wraps checked throwables in a RuntimeException.
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      // The finally block ends only a session that this method opened; a joined session is left
      // for its real owner to close.
      if (ownsTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Opens the picker for the current "bundle", listing every other UsersBundle. When the user
   * picks one, the callback receives (base, selected) and calls copyValuesFrom(selected, base) on
   * base's persistent "Bundle" class.
   */
  private void copyFrom() {
    ITransactionExecutor txExecutor = this.executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownsTransaction = false;
    } else {
      txSession = txExecutor.prolog();
      ownsTransaction = true;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      {
        ((SelectBundle_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("selectBundle")).showDlg((Entity) getTemplateParameters().get("bundle"), getBundlesToCopyFrom(), new _FunctionTypes._void_P2_E0<Entity, Entity>() {
          public void invoke(Entity base, Entity selected) {
            ((BundleImpl) DnqUtils.getPersistentClassInstance(base, "Bundle")).copyValuesFrom(selected, base);
          }
        });
      }
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Works like copyFrom but offers only bundles the user may update. It also passes a one-argument
   * callback that queues a redirect back from this component.
   */
  private void merge() {
    ITransactionExecutor txExecutor = this.executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownsTransaction = false;
    } else {
      txSession = txExecutor.prolog();
      ownsTransaction = true;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      {
        ((SelectBundle_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("selectBundle")).showDlg((Entity) getTemplateParameters().get("bundle"), getBundlesToMergeTo(), new _FunctionTypes._void_P1_E0<Entity>() {
          public void invoke(Entity b) {
            // The redirect response is added on behalf of this component, not "ubv", so after a
            // merge the page is left rather than refreshed in place.
            Widget.addCommandResponseSafe(UserBundleContent_HtmlTemplateComponent.this, BaseHtmlTemplate.redirectBack(UserBundleContent_HtmlTemplateComponent.this));
          }
        }, new _FunctionTypes._void_P2_E0<Entity, Entity>() {
          public void invoke(Entity base, Entity selected) {
            ((BundleImpl) DnqUtils.getPersistentClassInstance(base, "Bundle")).merge(selected, base);
          }
        });
      }
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Lists every "UsersBundle" entity except the one in this component's "bundle" parameter. For
   * example, with bundles A, B and C and B as current, the result is A and C; with only B present,
   * it is empty.
   */
  private Iterable<Entity> getBundlesToCopyFrom() {
    ITransactionExecutor txExecutor = this.executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownsTransaction = false;
    } else {
      txSession = txExecutor.prolog();
      ownsTransaction = true;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      {
        return Sequence.fromIterable(QueryOperations.queryGetAll("UsersBundle")).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            // The "bundle" parameter is read again for each candidate, so the filter always
            // compares against the parameter's current value.
            return !(EntityOperations.equals(it, (Entity) UserBundleContent_HtmlTemplateComponent.this.getTemplateParameters().get("bundle")));
          }
        });
      }
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * Narrows the copy list to bundles for which isAccessible(UPDATE, bundle) holds. For example,
   * with A, B and C, B current and only C updatable, the result is C alone.
   */
  private Iterable<Entity> getBundlesToMergeTo() {
    ITransactionExecutor txExecutor = this.executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownsTransaction = false;
    } else {
      txSession = txExecutor.prolog();
      ownsTransaction = true;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      {
        return Sequence.fromIterable(QueryOperations.queryGetAll("UsersBundle")).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            // Thanks to short-circuit &&, the access check is skipped for the current bundle,
            // which is already excluded by the equality test.
            return !(EntityOperations.equals(it, (Entity) UserBundleContent_HtmlTemplateComponent.this.getTemplateParameters().get("bundle"))) && ((BundleImpl) DnqUtils.getPersistentClassInstance(it, "Bundle")).isAccessible(OperationImpl.UPDATE.get(), it);
          }
        });
      }
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * True when at least one UsersBundle other than the current one exists. For example, with A and
   * B and A current, the list holds B, so the result is true; with only A, it is false.
   */
  private boolean canCopy() {
    ITransactionExecutor txExecutor = this.executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownsTransaction = false;
    } else {
      txSession = txExecutor.prolog();
      ownsTransaction = true;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      {
        // The nested helper makes its own session check, so whether it joins the transaction
        // started here depends on the thread session that prolog set up.
        return !(QueryOperations.isEmpty(getBundlesToCopyFrom()));
      }
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }

  /**
   * True when some other bundle is updatable by the user. The "ubv" child receives this value as
   * "canMerge" through the template parameters.
   */
  private boolean canMerge() {
    ITransactionExecutor txExecutor = this.executor;
    TransientStoreSession txSession = txExecutor.getThreadSession();
    boolean ownsTransaction;
    if (txSession != null && txSession == txExecutor.getSession()) {
      ownsTransaction = false;
    } else {
      txSession = txExecutor.prolog();
      ownsTransaction = true;
    }
    try {
      if (ownsTransaction) {
        txExecutor.start();
      }
      {
        // The same list that the merge dialog will show is evaluated here, so both places use the
        // same filter, but each call runs it separately.
        return !(QueryOperations.isEmpty(getBundlesToMergeTo()));
      }
    } catch (Throwable ex) {
      if (ownsTransaction) {
        txExecutor.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownsTransaction) {
        txExecutor.epilog(txSession);
      }
    }
  }
}
