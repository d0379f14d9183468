/*
 * Renders the states-bundle tab as a div wrapping one "BundlesTab" child component. The child
 * receives the parameter name "stateBundle", every StatesBundle entity, and a zero-argument
 * function that creates a bundle named "States". renderTemplate writes the markup and builds the
 * child inline; doBuildComponentTree builds the same child without markup. The creator function is
 * produced under a per-request transaction executor. When the component has an action controller,
 * its initial parameters start from an empty map.
 */
package jetbrains.charisma.customfields.complex.state;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.BundlesTab_HtmlTemplateComponent;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class StatesBundles_RootHtmlTemplateComponent extends TemplateComponent {
  
  public StatesBundles_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  
  public StatesBundles_RootHtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  
  public StatesBundles_RootHtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  
  public StatesBundles_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  
  /**
   * With no parent and no action controller, the template name defaults to "StatesBundles".
   */
  public StatesBundles_RootHtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "StatesBundles", templateParameters);
  }
  
  public StatesBundles_RootHtmlTemplateComponent() {
    super(null, null, "StatesBundles");
  }
  
  @Override
  protected void createExecutor() {
    // createStatesBundle checks this executor's sessions to decide whether to open its own
    // transaction.
    this.executor = new PerRequestTransactionExecutor();
  }
  
  @Override
  protected void renderTemplate(Map<String, Object> _theRootMap_, final TBuilderContext builderContext) {
    // The id comes from the "id" parameter and falls back to the full labeled input name for
    // "stateBundles". It is registered as the refresh element before the hidden check.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("stateBundles"));
    setRefreshElementId(id);
    // When tryRenderHidden reports true, nothing more is written for this component.
    if (tryRenderHidden(_theRootMap_, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The cn attribute carries the ref path for "stateBundles".
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("stateBundles"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id is passed through checkId and HTML-escaped before it is written into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("stateBundles"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
      {
        Map<String, Object> _rootMap_ = new StringHashMap();
        // The child is told to use "stateBundle" as the name of its bundle parameter.
        _rootMap_.put("bundleParameterName", ("stateBundle"));
        // Every StatesBundle entity is offered to the tab.
        _rootMap_.put("bundles", QueryOperations.queryGetAll("StatesBundle"));
        // The current template component is cast to this class to reach the private creator.
        _rootMap_.put("createNew", ((StatesBundles_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).createStatesBundle());
      Map<String, Object> childTemplateParameters = _rootMap_;
      TemplateComponent childTemplateComponent = null;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "BundlesTab";
        // An existing "BundlesTab" child is reused with fresh parameters; otherwise a new one is
        // made under the current component.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new BundlesTab_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component, the child has no parent, and its parameters are set after
        // construction.
        childTemplateComponent = new BundlesTab_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      childTemplateComponent.setRefName("BundlesTab");
      TemplateComponent currentTemplateComponent_1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent_1 != null) {
        // The child is registered under its template name so later builds find it as the old
        // child.
        currentTemplateComponent_1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // The child renders into the same builder context, inside this div.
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
    _rootMap_.put("bundleParameterName", ("stateBundle"));
    _rootMap_.put("bundles", QueryOperations.queryGetAll("StatesBundle"));
    _rootMap_.put("createNew", ((StatesBundles_RootHtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).createStatesBundle());
    Map<String, Object> childTemplateParameters = _rootMap_;
    TemplateComponent childTemplateComponent = null;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      String childTemplateName = "BundlesTab";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new BundlesTab_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new BundlesTab_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }
  
  /**
   * The transaction covers only building the function. Each invocation creates a new bundle named
   * "States" in the session active at that time.
   */
  private _FunctionTypes._return_P0_E0<? extends Entity> createStatesBundle() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // An already active session belonging to this executor lets the body run inline, without
    // prolog or epilog.
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      // The session returned by prolog is the one passed to epilog in the finally block.
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return new _FunctionTypes._return_P0_E0<Entity>() {
        @Override
        public Entity invoke() {
          return StatesBundleImpl.constructor("States");
        }
      };
    } catch (Throwable ex) {
      // Our own transaction hands the failure to the executor and throws DoNothingException. The
      // inline case rethrows runtime exceptions unchanged and wraps checked ones.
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
      // epilog is skipped when no prolog ran here, so an enclosing transaction stays open.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }
  
  @Override
  protected Map<String, Object> initTemplateParameters() {
    // A component created with an action controller starts with an empty parameter map instead of
    // the parameters the superclass would supply.
    if (templateActionController != null) {
      return new StringHashMap();
    }
    return super.initTemplateParameters();
  }
}
