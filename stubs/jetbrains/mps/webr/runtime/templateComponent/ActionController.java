// Stand-in for the web framework's per-window page action (the maker's page runtime is not published).
package jetbrains.mps.webr.runtime.templateComponent;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import webr.framework.runtime.response.ResponseAction;

public abstract class ActionController {
  private final String actionName;
  private final String windowId;
  private final ActionFactory actionFactory;
  private final Map<String, Object> actionParameters = new HashMap<String, Object>();
  private IdParameter idParameter;
  private volatile long lastTouch = System.currentTimeMillis();

  public ActionController(String actionName, String windowId, ActionFactory actionFactory) {
    this.actionName = actionName;
    this.windowId = windowId;
    this.actionFactory = actionFactory;
  }

  public void destroy() {
    exitActionSafe();
  }

  public String getActionName() {
    return actionName;
  }

  public void setIdParameter(IdParameter idParameter) {
    this.idParameter = idParameter;
  }

  public Map<String, Object> getActionParameters() {
    return actionParameters;
  }

  // Names of the query parameters the page takes; an empty array takes them all.
  protected String[] getActionParameterNames() {
    return new String[0];
  }

  protected abstract ResponseAction doEnterAction();

  protected abstract ResponseAction doRefreshAction();

  // Entry point of the servlet: keeps the page's query parameters (first values) and enters the action.
  public ResponseAction enterAction(Map<String, String[]> queryParameters) {
    String[] names = getActionParameterNames();
    for (Map.Entry<String, String[]> e : queryParameters.entrySet()) {
      if ((names.length == 0 || Arrays.asList(names).contains(e.getKey())) && e.getValue().length > 0) {
        actionParameters.put(e.getKey(), e.getValue()[0]);
      }
    }
    touch();
    return doEnterAction();
  }

  public void exitActionSafe() {
  }

  public String getWindowId() {
    return windowId;
  }

  public void touch() {
    lastTouch = System.currentTimeMillis();
  }

  public long getLastTouch() {
    return lastTouch;
  }

  public boolean isStreamedOutput() {
    return false;
  }

  public ResponseAction getForbiddenResponse() {
    return new ResponseAction() {
      public void respond(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.sendError(HttpServletResponse.SC_FORBIDDEN, "Access to " + actionName + " is denied");
      }
    };
  }
}
