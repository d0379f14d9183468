// Stand-in for the web framework's stateful UI component (the maker's page runtime is not published).
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import webr.framework.controller.BaseApplication;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.StreamBuilderContext;
import webr.framework.textBuilder.TBuilderContext;

public class TemplateComponent {
  private static final Log log = LogFactory.getLog(TemplateComponent.class);
  protected ITransactionExecutor executor;
  protected TemplateActionController templateActionController;
  protected _FunctionTypes._void_P1_E0<TBuilderContext> beforeRenderHandler;
  private TemplateComponent parent;
  private final String templateName;
  private String refName;
  private Map<String, Object> templateParameters;
  private final Map<String, TemplateComponent> children = new LinkedHashMap<String, TemplateComponent>();
  private Set<String> builtChildren;
  private final Map<String, TemplateEventHandler> eventHandlers = new LinkedHashMap<String, TemplateEventHandler>();
  private final Map<String, BoundValue> inputValues = new LinkedHashMap<String, BoundValue>();
  private final Map<String, Widget> widgets = new HashMap<String, Widget>();
  private String refreshElementId;
  private Object callParam;
  private boolean entered;
  AbstractWrapper wrapper;

  public TemplateComponent(TemplateActionController templateActionController, TemplateComponent parent, String templateName, Map<String, Object> templateParameters) {
    this.parent = parent;
    this.templateName = templateName;
    this.templateParameters = templateParameters;
    this.templateActionController = templateActionController != null ? templateActionController : (parent == null ? null : parent.templateActionController);
    createExecutor();
    if (executor == null) {
      executor = new InheritTransactionExecutor();
    }
    initEventHandlers();
  }

  public TemplateComponent(TemplateActionController templateActionController, TemplateComponent parent, String templateName) {
    this(templateActionController, parent, templateName, null);
  }

  public static TemplateComponent create(String templateName, TemplateComponent parent, String name, Map<String, Object> templateParameters) {
    TemplateComponent component = BaseApplication.createTemplateComponent(templateName, parent, name, templateParameters);
    if (parent != null) {
      parent.addChildTemplateComponent(name, component);
    }
    return component;
  }

  public static TemplateComponent create(String templateName) {
    return BaseApplication.createTemplateComponent(templateName, null, templateName, null);
  }

  public void destroy(int timeout) {
    for (TemplateComponent child : new ArrayList<TemplateComponent>(children.values())) {
      child.destroy(timeout);
    }
    children.clear();
    if (entered) {
      entered = false;
      onDestroy();
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
  }

  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
  }

  protected void initEventHandlers() {
  }

  protected void createExecutor() {
  }

  protected void onEnter() {
  }

  protected void onDestroy() {
  }

  protected void initTemplateProperties() {
  }

  // Without parameters of its own a page component takes its action's query parameters: one naming an
  // entity by id ("3-12") as that entity, "true" and "false" as booleans, the others as strings.
  protected Map<String, Object> initTemplateParameters() {
    Map<String, Object> result = new HashMap<String, Object>();
    if (templateActionController != null && (parent == null || parent instanceof LayoutComponent)) {
      TypeConvertManager converter = (TypeConvertManager) ServiceLocator.getBean("typeConvertManager");
      for (Map.Entry<String, Object> parameter : templateActionController.getActionParameters().entrySet()) {
        Object entity = converter.fromString((String) parameter.getValue(), Entity.class.getName());
        boolean isBoolean = "true".equals(parameter.getValue()) || "false".equals(parameter.getValue());
        result.put(parameter.getKey(), entity != null ? entity : (isBoolean ? Boolean.valueOf((String) parameter.getValue()) : parameter.getValue()));
      }
    }
    return result;
  }

  public Map<String, Object> getTemplateParameters() {
    if (templateParameters == null) {
      templateParameters = initTemplateParameters();
    }
    return templateParameters;
  }

  // A child reused by its parent's new rendering gets the parent's fresh parameters; the ones it set
  // itself (defaults put by onEnter, "hidden") stay.
  public void setTemplateParameters(Map<String, Object> templateParameters) {
    if (this.templateParameters != null && templateParameters != null) {
      for (Map.Entry<String, Object> own : this.templateParameters.entrySet()) {
        if (!(templateParameters.containsKey(own.getKey()))) {
          templateParameters.put(own.getKey(), own.getValue());
        }
      }
    }
    this.templateParameters = templateParameters;
  }

  // Adds this component's parameters to the shared map (the layout sees them) and makes that map its own.
  public void fillTemplateParameters(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    Map<String, Object> own = getTemplateParameters();
    if (own != templateParameters) {
      templateParameters.putAll(own);
    }
    this.templateParameters = templateParameters;
  }

  public boolean hasAccess(TBuilderContext builderContext) {
    return doHasAccess(builderContext);
  }

  // Components restricting access override this.
  public boolean doHasAccess(TBuilderContext builderContext) {
    return true;
  }

  public String getTemplateName() {
    return templateName;
  }

  public void setRefName(String refName) {
    this.refName = refName;
  }

  // Path of child names from the root; unique within a window.
  public String getPath() {
    return parent == null ? templateName : parent.getPath() + "." + templateName;
  }

  public String getRefPath(String name) {
    return getPath() + "." + name;
  }

  public String getFullLabeledInputName(String label) {
    return getPath() + "-" + label;
  }

  public String getEventPath(String name) {
    return getPath() + ":" + name;
  }

  public void setRefreshElementId(String refreshElementId) {
    this.refreshElementId = refreshElementId;
  }

  public void setCallParam(Object callParam) {
    this.callParam = callParam;
  }

  public TemplateComponent getParentTemplateComponent() {
    return parent;
  }

  public static Widget getWidget(TemplateComponent component, String name) {
    return component == null ? null : component.getWidget(name);
  }

  public Widget getWidget(String name) {
    Widget widget = widgets.get(name);
    if (widget == null) {
      widgets.put(name, widget = new Widget(this, name));
    }
    return widget;
  }

  public void addEventHandler(TemplateEventHandler handler) {
    eventHandlers.put(handler.getEventName(), handler);
  }

  public void addChildTemplateComponent(String name, TemplateComponent child) {
    TemplateComponent old = children.put(name, child);
    if (old != null && old != child) {
      old.destroy(0);
    }
    if (child.parent == null) {
      child.parent = this;
    }
    if (child.templateActionController == null) {
      child.templateActionController = templateActionController;
    }
    if (builtChildren != null) {
      builtChildren.add(name);
    }
  }

  public void addCommandResponse(Object command) {
    if (command != null) {
      BaseApplication.getCompositeCommand().add(command);
    }
  }

  // Without a bound value (null) the input is read by its event handler itself.
  public <T> T registerInputValue(BoundValue<T> value, String inputName, boolean multiple) {
    if (value == null) {
      return null;
    }
    value.bind(inputName);
    inputValues.put(inputName, value);
    return value.getValue();
  }

  // A component unloaded by HtmlTemplate.unload (template parameter hidden=true) writes only an empty placeholder.
  protected boolean tryRenderHidden(Map<String, Object> rootMap, TBuilderContext builderContext, String id) {
    if (!Boolean.TRUE.equals(getTemplateParameters().get("hidden"))) {
      return false;
    }
    builderContext.appendIndent();
    builderContext.append("<div id=\"" + webr.framework.function.HtmlStringUtil.html(id) + "\" style=\"display: none\"></div>");
    builderContext.appendNewLine();
    return true;
  }

  // Writes the posted values into the bound inputs of the whole tree, then runs the handler named by the event,
  // each inside the store session of the owning component's executor.
  public ResponseAction newHandleEvent(String eventName, PopulateParameters parameters) {
    populateInputs(this, parameters);
    TemplateComponent owner = findHandlerOwner(this, eventName);
    final TemplateEventHandler handler = owner == null ? null : owner.eventHandlers.get(eventName);
    if (handler != null && handler.isEnabled()) {
      runInExecutor(owner, new Runnable() {
        public void run() {
          handler.handle();
        }
      });
    }
    return null;
  }

  // A failure is reported to the user and aborts the session the executor opened for the call.
  private static void runInExecutor(TemplateComponent owner, Runnable work) {
    ITransactionExecutor executor = owner.executor;
    TransientStoreSession session = executor.getThreadSession();
    boolean sessionStarted = session == null || session != executor.getSession();
    if (sessionStarted) {
      session = executor.prolog();
    }
    try {
      if (sessionStarted) {
        executor.start();
      }
      work.run();
    } catch (Throwable t) {
      if (sessionStarted) {
        executor.handleException(t);
      } else {
        reportHandlerException(t);
      }
    } finally {
      if (sessionStarted) {
        executor.epilog(session);
      }
    }
  }

  private static void populateInputs(final TemplateComponent component, PopulateParameters parameters) {
    for (final BoundValue value : new ArrayList<BoundValue>(component.inputValues.values())) {
      if (parameters.contains(value.getInputName())) {
        runInExecutor(component, new Runnable() {
          public void run() {
            value.populate(component);
          }
        });
      }
    }
    for (TemplateComponent child : new ArrayList<TemplateComponent>(component.children.values())) {
      populateInputs(child, parameters);
    }
  }

  private static TemplateComponent findHandlerOwner(TemplateComponent component, String eventName) {
    if (component.eventHandlers.containsKey(eventName)) {
      return component;
    }
    for (TemplateComponent child : component.children.values()) {
      TemplateComponent owner = findHandlerOwner(child, eventName);
      if (owner != null) {
        return owner;
      }
    }
    return null;
  }

  // Every event name the client may send for the tree under component.
  public static void collectEventNames(TemplateComponent component, Set<String> names) {
    names.addAll(component.eventHandlers.keySet());
    for (TemplateComponent child : component.children.values()) {
      collectEventNames(child, names);
    }
  }

  static void reportHandlerException(Throwable t) {
    if (t instanceof LogicException) {
      BaseApplication.getCompositeCommand().add(BaseHtmlTemplate.showErrorMessage(null, t.getMessage()));
    } else if (!(t instanceof DoNothingException)) {
      log.error("Event handler failed", t);
      BaseApplication.getCompositeCommand().add(BaseHtmlTemplate.showErrorMessage(null, "Internal error: " + t));
    }
  }

  public void onAfterEventHandle() {
    for (TemplateComponent child : new ArrayList<TemplateComponent>(children.values())) {
      child.onAfterEventHandle();
    }
  }

  // Renders the components that commands asked to refresh (each once) inside a store session.
  public void prebuildCompositeCommandsContent(final TemplateActionController controller) {
    final List<Object> commands = BaseApplication.getCompositeCommand();
    if (commands.isEmpty()) {
      return;
    }
    jetbrains.teamsys.dnq.runtime.txn._Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Set<TemplateComponent> done = new HashSet<TemplateComponent>();
        for (Object command : commands) {
          if (command instanceof Map && ((Map) command).containsKey("component")) {
            Map<String, Object> refresh = (Map<String, Object>) command;
            TemplateComponent component = (TemplateComponent) refresh.remove("component");
            if (done.add(component)) {
              StreamBuilderContext builderContext = (StreamBuilderContext) StreamBuilderContext.create(false);
              builderContext.setWindowId(controller == null ? null : controller.getWindowId());
              buildTemplateComponent(component, builderContext);
              refresh.put("id", component.refreshElementId);
              refresh.put("html", builderContext.getText());
              refresh.put("js", builderContext.getContentBlock(ResponseFactory.JAVASCRIPT_CONTENT));
            } else {
              refresh.put("cmd", "none");
            }
          }
        }
      }
    });
  }

  public void rebuildRootComponent() {
    buildComponentTree(this, StreamBuilderContext.create(false));
  }

  public void onFinishRequest() {
    for (TemplateComponent child : new ArrayList<TemplateComponent>(children.values())) {
      child.onFinishRequest();
    }
  }

  public static Map<String, TemplateComponent> getChildrenTemplateComponents(TemplateComponent component) {
    return component.children;
  }

  public static TemplateComponent getChildTemplateComponent(TemplateComponent component, String name) {
    return component == null ? null : component.children.get(name);
  }

  public static void buildTemplateComponent(TemplateComponent component, TBuilderContext builderContext) {
    build(component, builderContext, true);
  }

  public static void buildComponentTree(TemplateComponent component, TBuilderContext builderContext) {
    build(component, builderContext, false);
  }

  // Children not added again while rendering are destroyed; the reused ones keep their state.
  private static void build(TemplateComponent component, TBuilderContext builderContext, boolean render) {
    if (!component.entered) {
      component.entered = true;
      component.initTemplateProperties();
      component.onEnter();
    }
    // A component keeping a store session of its own across requests (a dialog's entities not
    // committed yet) is built in that session.
    TransientStoreSession own = component.executor.getSession();
    boolean ownSession = own != null && own != component.executor.getThreadSession();
    if (ownSession) {
      component.executor.prolog();
    }
    builderContext.pushCurrentTemplateComponent(component);
    Set<String> outer = component.builtChildren;
    component.builtChildren = new HashSet<String>();
    try {
      if (render) {
        if (component.beforeRenderHandler != null) {
          component.beforeRenderHandler.invoke(builderContext);
        }
        boolean wrapped = component.wrapper != null && !component.wrapper.shouldRenderUnWrapped(builderContext);
        if (wrapped) {
          builderContext.append("<span tc=\"" + webr.framework.function.HtmlStringUtil.html(component.getPath()) + "\">");
        }
        component.renderTemplate(component.getTemplateParameters(), builderContext);
        if (wrapped) {
          builderContext.append("</span>");
        }
      } else {
        component.doBuildComponentTree(component.getTemplateParameters(), builderContext);
      }
      if (component instanceof LayoutComponent && ((LayoutComponent) component).getNestedTemplateComponent() != null) {
        component.builtChildren.add(((LayoutComponent) component).getNestedTemplateComponent().getTemplateName());
      }
      for (String name : new ArrayList<String>(component.children.keySet())) {
        if (render && !component.builtChildren.contains(name)) {
          component.children.remove(name).destroy(0);
        }
      }
    } finally {
      component.builtChildren = outer;
      builderContext.popCurrentTemplateComponent();
      if (ownSession) {
        component.executor.epilog(own);
      }
    }
  }
}
