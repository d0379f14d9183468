/*
 * Renders a div that wraps one "SelectBundleStep" child component. The child gets the master info
 * and call container taken from this component's own parameters, every StatesBundle entity, and a
 * function that creates a states bundle from a name. renderTemplate writes the markup and builds
 * the child inline, while doBuildComponentTree builds the same child without writing HTML. Both
 * reuse the builder context's old child of that name when it has one, so the two parameter maps
 * must be kept in step. The bundle creator is produced under the executor chosen in
 * createExecutor.
 */
package jetbrains.charisma.customfields.complex.state;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.SelectBundleStep_HtmlTemplateComponent;
import jetbrains.charisma.customfields.ui.commonMaster.MasterCallContainer;
import jetbrains.charisma.customfields.ui.master.ProjectCustomFieldMasterInfo;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SelectStateBundleStepContainer_HtmlTemplateComponent extends TemplateComponent {
  
  public SelectStateBundleStepContainer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  
  public SelectStateBundleStepContainer_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  
  public SelectStateBundleStepContainer_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  
  public SelectStateBundleStepContainer_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  
  /**
   * With no parent and no action controller, the template name defaults to
   * "SelectStateBundleStepContainer".
   */
  public SelectStateBundleStepContainer_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectStateBundleStepContainer", templateParameters);
  }
  
  public SelectStateBundleStepContainer_HtmlTemplateComponent() {
    super(null, null, "SelectStateBundleStepContainer");
  }
  
  @Override
  protected void createExecutor() {
    // getBundleCreator reads this executor's sessions to decide whether it must open a transaction
    // of its own.
    this.executor = new InheritTransactionExecutor();
  }
  
  @Override
  protected void renderTemplate(Map<String, Object> _theRootMap_, final TBuilderContext builderContext) {
    // The id comes from the "id" parameter and falls back to this component's full labeled input
    // name for "ssbsc". It is registered as the refresh element before the hidden check, and the
    // same fallback is computed again for the id attribute below.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ssbsc"));
    setRefreshElementId(id);
    // When tryRenderHidden reports true, no div and no child are written for this render.
    if (tryRenderHidden(_theRootMap_, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute carries this component's ref path for "ssbsc".
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ssbsc"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id is passed through checkId and HTML-escaped before it is written into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ssbsc"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
      {
        Map<String, Object> _rootMap_ = new StringHashMap();
        // A missing "info" parameter passes null through; a value of another type fails the cast
        // with ClassCastException.
        _rootMap_.put("info", ((ProjectCustomFieldMasterInfo)((SelectStateBundleStepContainer_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info")));
        // The child receives every StatesBundle entity, not only those tied to the current
        // project.
        _rootMap_.put("bundles", QueryOperations.queryGetAll("StatesBundle"));
        // The current template component is cast to this class, so this body only works while this
        // component is the one being built.
        _rootMap_.put("createBundle", ((SelectStateBundleStepContainer_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getBundleCreator());
        _rootMap_.put("callContainer", ((MasterCallContainer)((SelectStateBundleStepContainer_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("callContainer")));
      Map<String, Object> childTemplateParameters = _rootMap_;
      TemplateComponent childTemplateComponent = null;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "SelectBundleStep";
        // An existing child named "SelectBundleStep" keeps its state and only gets the fresh
        // parameters; otherwise a new one is made under the current component.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new SelectBundleStep_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // With no current component, the child has no parent, and its parameters are set after
        // construction.
        childTemplateComponent = new SelectBundleStep_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("SelectBundleStep");
      TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent_1 != null) {
        // The child is registered under its template name so a later build can find it again as
        // the old child.
        currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // The child renders into the same builder context, so its markup lands inside this div.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
  
  @Override
  protected void doBuildComponentTree(Map<String, Object> _theRootMap_, final TBuilderContext builderContext) {
    Map<String, Object> _rootMap_ = new StringHashMap();
    _rootMap_.put("info", ((ProjectCustomFieldMasterInfo)((SelectStateBundleStepContainer_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("info")));
    _rootMap_.put("bundles", QueryOperations.queryGetAll("StatesBundle"));
    _rootMap_.put("createBundle", ((SelectStateBundleStepContainer_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getBundleCreator());
    _rootMap_.put("callContainer", ((MasterCallContainer)((SelectStateBundleStepContainer_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("callContainer")));
    Map<String, Object> childTemplateParameters = _rootMap_;
    TemplateComponent childTemplateComponent = null;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "SelectBundleStep";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new SelectBundleStep_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new SelectBundleStep_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }
  
  /**
   * The transaction covers only building the function object. The StatesBundle entity is created
   * each time the caller invokes the function with a name, in whatever session is active at that
   * point.
   */
  private _FunctionTypes._return_P1_E0<? extends Entity, ? super String> getBundleCreator() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // If the thread already runs in this executor's session, the work runs inline and no prolog,
    // start or epilog happens.
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      // prolog returns the session that must later be handed back to epilog.
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return new _FunctionTypes._return_P1_E0<Entity, String>() {
        @Override
        public Entity invoke(final String name) {
          return StatesBundleImpl.constructor(name);
        }
      };
    } catch (Throwable ex) {
      // A failure inside a transaction we opened is given to the executor, then swallowed as
      // DoNothingException. In the inline case, runtime exceptions propagate unchanged and checked
      // ones are wrapped.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      // epilog runs only when prolog ran here, so an outer transaction is never closed by this
      // method.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
}
