// Stand-in for the web framework's servlet: pages, widget events, REST and the client script (the maker's page runtime is not published).
package webr.framework.controller;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.rpc.rest.runtime.RestResourceContainer;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateDependencyManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.map.ObjectMapper;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class BaseApplication extends HttpServlet {
  public static final String SCRIPT_PATH = "/_webr.js";
  public static final String EVENT_PATH = "/_event";
  public static final String RESOURCE_PATH = "/_res/";
  public static final String FILE_PATH = "/_file/";
  private static final long WINDOW_IDLE_MILLIS = 30 * 60 * 1000L;
  private static final String WINDOWS = BaseApplication.class.getName() + ".windows";
  private static final String FIELD = BaseApplication.class.getName() + ".field.";
  private static final ObjectMapper JSON = new ObjectMapper();
  private static final Map<String, RootTemplateController> CONTROLLERS = new ConcurrentHashMap<String, RootTemplateController>();
  private static final Map<String, Class<? extends TemplateComponent>> COMPONENTS = new ConcurrentHashMap<String, Class<? extends TemplateComponent>>();
  private static final Map<String, Map<String, Object>> WINDOW_FIELDS = new ConcurrentHashMap<String, Map<String, Object>>();
  private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<HttpServletRequest>();
  private static final ThreadLocal<String> WINDOW = new ThreadLocal<String>();
  private static final ThreadLocal<List<Object>> COMMANDS = ThreadLocal.withInitial(ArrayList::new);
  private static volatile HttpServlet servlet;
  private static volatile TemplateDependencyManager templateDependencyManager;

  // The page /<templateName> is served by this controller.
  public static void registerController(String templateName, RootTemplateController controller) {
    CONTROLLERS.put(templateName, controller);
  }

  // Component class of a template name, for TemplateComponent.create and for mounting the template as a page.
  public static void registerTemplateComponent(String templateName, Class<? extends TemplateComponent> componentClass) {
    COMPONENTS.put(templateName, componentClass);
  }

  public static TemplateComponent createTemplateComponent(String templateName, TemplateComponent parent, String name, Map<String, Object> templateParameters) {
    Class<? extends TemplateComponent> type = COMPONENTS.get(templateName);
    if (type == null) {
      throw new IllegalArgumentException("No component registered for template " + templateName);
    }
    try {
      return type.getConstructor(TemplateComponent.class, String.class, Map.class).newInstance(parent, name, templateParameters);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create component of template " + templateName, e);
    }
  }

  public static void setTemplateDependencyManager(TemplateDependencyManager manager) {
    templateDependencyManager = manager;
  }

  public static TemplateDependencyManager getTemplateDependencyManager() {
    return templateDependencyManager;
  }

  public void init() throws ServletException {
    super.init();
    servlet = this;
  }

  public static HttpServletRequest getRequest() {
    return REQUEST.get();
  }

  public static HttpServlet getServlet() {
    return servlet;
  }

  public static <T> T getSessionField(String name, boolean perWindow) {
    if (perWindow && WINDOW.get() != null) {
      Map<String, Object> windowFields = WINDOW_FIELDS.get(WINDOW.get());
      return windowFields == null ? null : (T) windowFields.get(name);
    }
    HttpSession session = REQUEST.get() == null ? null : REQUEST.get().getSession(false);
    return session == null ? null : (T) session.getAttribute(FIELD + name);
  }

  public static void setSessionField(String name, Object value, boolean perWindow) {
    if (perWindow && WINDOW.get() != null) {
      WINDOW_FIELDS.computeIfAbsent(WINDOW.get(), w -> new ConcurrentHashMap<String, Object>());
      if (value == null) {
        WINDOW_FIELDS.get(WINDOW.get()).remove(name);
      } else {
        WINDOW_FIELDS.get(WINDOW.get()).put(name, value);
      }
    } else if (REQUEST.get() != null) {
      REQUEST.get().getSession(true).setAttribute(FIELD + name, value);
    }
  }

  public static void clearSessionFieldsForWindowId(String windowId) {
    if (windowId != null) {
      WINDOW_FIELDS.remove(windowId);
    }
  }

  // Client commands queued while the current request is handled.
  public static List<Object> getCompositeCommand() {
    return COMMANDS.get();
  }

  protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    String path = request.getRequestURI().substring(request.getContextPath().length());
    REQUEST.set(request);
    COMMANDS.remove();
    try {
      if (path.equals("/rest") || path.startsWith("/rest/")) {
        String query = request.getQueryString();
        URI base = URI.create(request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath() + "/rest/");
        URI requestUri = URI.create(request.getRequestURL() + (query == null ? "" : "?" + query));
        ((RestResourceContainer) ServiceLocator.getBean("restResourceContainer")).getWebComponent().service(base, requestUri, request, response);
      } else if (path.equals(SCRIPT_PATH)) {
        response.setContentType("application/javascript; charset=UTF-8");
        response.getWriter().write(ClientScript.TEXT);
      } else if (path.startsWith(RESOURCE_PATH)) {
        serveResource(path.substring(RESOURCE_PATH.length()), response);
      } else if (path.startsWith(FILE_PATH)) {
        serveFile(path.substring(FILE_PATH.length()), "true".equals(request.getParameter("download")), response);
      } else if (path.equals(EVENT_PATH) && "POST".equals(request.getMethod())) {
        handleEvent(request, response);
      } else {
        showPage(path.substring(1), request, response);
      }
    } finally {
      REQUEST.remove();
      WINDOW.remove();
      COMMANDS.remove();
    }
  }

  private void serveResource(String name, HttpServletResponse response) throws IOException {
    InputStream in = name.contains("..") || name.endsWith(".class") ? null : BaseApplication.class.getClassLoader().getResourceAsStream(name);
    if (in == null) {
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    try {
      String type = getServletContext().getMimeType(name);
      response.setContentType(type == null ? "application/octet-stream" : type);
      IOUtils.copy(in, response.getOutputStream());
    } finally {
      in.close();
    }
  }

  // A persistent file: its blob "content", named by its property "name".
  private void serveFile(final String id, final boolean download, final HttpServletResponse response) throws IOException {
    inSession(new Work() {
      public void run() throws IOException {
        Entity file = DnqUtils.fromPersistentId(id);
        InputStream in = file == null ? null : PrimitiveAssociationSemantics.getBlob(file, "content");
        if (in == null) {
          response.sendError(HttpServletResponse.SC_NOT_FOUND);
          return;
        }
        String name = PrimitiveAssociationSemantics.get(file, "name", String.class, null);
        String type = name == null ? null : getServletContext().getMimeType(name);
        response.setContentType(type == null ? "application/octet-stream" : type);
        if (download && name != null) {
          response.setHeader("Content-Disposition", "attachment; filename=\"" + name.replace("\"", "") + "\"");
        }
        try {
          IOUtils.copy(in, response.getOutputStream());
        } finally {
          in.close();
        }
      }
    });
  }

  private void showPage(final String templateName, final HttpServletRequest request, final HttpServletResponse response) throws IOException {
    RootTemplateController controller = CONTROLLERS.get(templateName);
    if (controller == null && COMPONENTS.containsKey(templateName)) {
      controller = new MountedTemplateController(templateName);
    }
    if (controller == null) {
      response.sendError(HttpServletResponse.SC_NOT_FOUND, "No page " + templateName);
      return;
    }
    String windowId = UUID.randomUUID().toString();
    WINDOW.set(windowId);
    final ActionController action = controller.createAction(request.getParameter("id"), windowId);
    getWindows(request.getSession(true)).put(windowId, action);
    inSession(new Work() {
      public void run() throws IOException {
        action.enterAction(request.getParameterMap()).respond(request, response);
      }
    });
    // only a page with a root component has a window to send events to
    if (!(action instanceof TemplateActionController) || ((TemplateActionController) action).getRootTemplateComponent(false) == null) {
      getWindows(request.getSession(true)).remove(windowId);
    }
  }

  private void handleEvent(HttpServletRequest request, HttpServletResponse response) throws IOException {
    PopulateParameters parameters = new PopulateParameters(request);
    String windowId = (String) parameters.get("windowId");
    HttpSession session = request.getSession(false);
    ActionController action = session == null || windowId == null ? null : getWindows(session).get(windowId);
    if (!(action instanceof TemplateActionController) || ((TemplateActionController) action).getRootTemplateComponent(false) == null) {
      writeCommands(response, Collections.<Object>singletonList(Collections.singletonMap("cmd", "reload")), null);
      return;
    }
    WINDOW.set(windowId);
    TemplateActionController controller = (TemplateActionController) action;
    controller.touch();
    ResponseAction result = controller.handleEvent((String) parameters.get("eventSource"), (String) parameters.get("eventName"));
    if (result != null && !(result instanceof ResponseFactory.JsResponse)) {
      result.respond(request, response);
      return;
    }
    List<Object> commands = new ArrayList<Object>(getCompositeCommand());
    if (result != null) {
      commands.add(result);
    }
    Set<String> events = new TreeSet<String>();
    TemplateComponent root = controller.getRootTemplateComponent(false);
    if (root != null) {
      TemplateComponent.collectEventNames(root, events);
    }
    writeCommands(response, commands, events);
  }

  // Writes {commands: [...], events: [...]}: refreshed HTML, scripts to run, redirects and messages for the client script.
  public static void writeCommands(HttpServletResponse response, List<Object> commands, Set<String> events) throws IOException {
    List<Object> out = new ArrayList<Object>();
    for (Object command : commands) {
      if (command instanceof ResponseFactory.JsResponse) {
        if (((ResponseFactory.JsResponse) command).getScript() != null) {
          out.add(command("eval", "js", ((ResponseFactory.JsResponse) command).getScript()));
        }
      } else if (command instanceof Map) {
        out.add(command);
      } else if (command instanceof String) {
        out.add(command("eval", "js", command));
      }
    }
    Map<String, Object> answer = new LinkedHashMap<String, Object>();
    answer.put("commands", out);
    if (events != null) {
      answer.put("events", events);
    }
    response.setContentType("application/json; charset=UTF-8");
    response.getWriter().write(toJson(answer));
  }

  // A client command: {cmd: name, key: value, ...}.
  public static Map<String, Object> command(String name, Object... keysAndValues) {
    Map<String, Object> command = new LinkedHashMap<String, Object>();
    command.put("cmd", name);
    for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
      command.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return command;
  }

  public static String toJson(Object value) {
    try {
      return JSON.writeValueAsString(value);
    } catch (IOException e) {
      throw new IllegalArgumentException(e);
    }
  }

  private interface Work {
    void run() throws IOException;
  }

  // Runs the work in the thread's store session, or in a new one committed afterwards.
  private static void inSession(final Work work) throws IOException {
    try {
      _Txn.run(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          try {
            work.run();
          } catch (IOException e) {
            throw new IllegalStateException(e);
          }
        }
      });
    } catch (IllegalStateException e) {
      if (e.getCause() instanceof IOException) {
        throw (IOException) e.getCause();
      }
      throw e;
    }
  }

  // The windows of one HTTP session; windows idle too long, and all of them when the session ends, are destroyed.
  private static Map<String, ActionController> getWindows(HttpSession session) {
    synchronized (session) {
      Windows windows = (Windows) session.getAttribute(WINDOWS);
      if (windows == null) {
        session.setAttribute(WINDOWS, windows = new Windows());
      }
      windows.expire();
      return windows.actions;
    }
  }

  private static class Windows implements HttpSessionBindingListener {
    private final Map<String, ActionController> actions = new ConcurrentHashMap<String, ActionController>();

    private void expire() {
      long now = System.currentTimeMillis();
      for (Map.Entry<String, ActionController> e : new HashMap<String, ActionController>(actions).entrySet()) {
        if (now - e.getValue().getLastTouch() > WINDOW_IDLE_MILLIS && actions.remove(e.getKey()) != null) {
          e.getValue().destroy();
        }
      }
    }

    public void valueBound(HttpSessionBindingEvent event) {
    }

    public void valueUnbound(HttpSessionBindingEvent event) {
      for (ActionController action : actions.values()) {
        action.destroy();
      }
      actions.clear();
    }
  }

  // Serves a registered component under its template name when no page controller is registered for it.
  private static class MountedTemplateController extends RootTemplateController {
    private MountedTemplateController(String templateName) {
      super(templateName);
    }

    public ActionController createAction(String idParameterValue, String windowId) {
      return new TemplateActionController(getTemplateName(), windowId, this) {
        public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
          TemplateComponent component;
          try {
            component = COMPONENTS.get(getActionName()).getConstructor(TemplateActionController.class, String.class, Map.class).newInstance(this, getActionName(), null);
          } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot mount template " + getActionName(), e);
          }
          component.setRefName(getActionName());
          builderContext.pushCurrentTemplateComponent(component);
          try {
            component.fillTemplateParameters(new HashMap<String, Object>(), builderContext);
            return component.hasAccess(builderContext) ? component : null;
          } finally {
            builderContext.popCurrentTemplateComponent();
          }
        }
      };
    }
  }
}
