// Stand-in for the web framework's response factories (the maker's page runtime is not published).
package jetbrains.mps.webr.runtime.requestProcessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateDependencyManager;
import webr.framework.controller.BaseApplication;
import webr.framework.function.HtmlStringUtil;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.textBuilder.StreamBuilderContext;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class ResponseFactory {
  public static final String JAVASCRIPT_CONTENT = "__JAVASCRIPT_CONTENT__";
  private static final ResponseFactory INSTANCE = new ResponseFactory();
  private static final ResponseFactory.JsResponseFactory JS_RESPONSE_FACTORY = new ResponseFactory.JsResponseFactory() {
    public ResponseAction getDefaultResponse() {
      return new JsResponse(null);
    }

    public ResponseAction getEvalResponse(String script) {
      return new JsResponse(script);
    }
  };

  public static ResponseFactory getInstance() {
    return INSTANCE;
  }

  public static ResponseFactory.JsResponseFactory getJsResponseFactory() {
    return JS_RESPONSE_FACTORY;
  }

  // Renders the component as a whole page with the client script booted; onDone runs once the page is written or failed.
  public ResponseAction getHtmlRenderResponseAction(final TemplateComponent component, final TBuilderContext builderContext, final _FunctionTypes._void_P0_E0 onDone) {
    return new ResponseAction() {
      public void respond(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
          StreamBuilderContext context = (StreamBuilderContext) builderContext;
          TemplateComponent.buildTemplateComponent(component, context);
          Set<String> events = new TreeSet<String>();
          TemplateComponent.collectEventNames(component, events);
          String dependencies = dependencies(context);
          String boot = "<script type=\"text/javascript\" src=\"" + request.getContextPath() + BaseApplication.SCRIPT_PATH + "\"></script>\n" + "<script type=\"text/javascript\">Webr.init(" + BaseApplication.toJson(context.getWindowId()) + ", " + BaseApplication.toJson(events) + ", " + BaseApplication.toJson(context.getContentBlock(JAVASCRIPT_CONTENT)).replace("</", "<\\/") + ");</script>\n";
          String body = context.getText();
          int end = body.lastIndexOf("</body>");
          // A page without a layout links its dependencies in its head: the inline scripts of its body call them.
          String page = (end >= 0 ? body.substring(0, end) + dependencies + boot + body.substring(end) : "<!DOCTYPE html>\n<html>\n<head><meta charset=\"UTF-8\"><title>" + HtmlStringUtil.html(context.getCurrentTemplateName()) + "</title>\n" + dependencies + "</head>\n<body>\n" + body + boot + "</body>\n</html>\n");
          response.setContentType("text/html; charset=UTF-8");
          response.getWriter().write(page);
        } finally {
          if (onDone != null) {
            onDone.invoke();
          }
        }
      }
    };
  }

  // Links to the CSS and scripts that the page's layout and root template declare, scripts in dependency order.
  private static String dependencies(StreamBuilderContext context) {
    TemplateDependencyManager manager = BaseApplication.getTemplateDependencyManager();
    StringBuilder links = new StringBuilder();
    if (manager != null) {
      String layout = manager.getTemplateClassName(context.getCurrentLayoutName());
      // An undeclared root is still its own cache key, so it doesn't take another page's layout dependencies.
      String root = manager.getTemplateClassName(context.getCurrentTemplateName());
      root = root == null ? context.getCurrentTemplateName() : root;
      for (String css : manager.getCssDependencies(layout, root)) {
        links.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"").append(HtmlStringUtil.html(UrlUtil.getResourceUri(css))).append("\"/>\n");
      }
      for (String script : manager.getSortedDependencies(layout, root)) {
        links.append("<script type=\"text/javascript\" src=\"").append(HtmlStringUtil.html(UrlUtil.getResourceUri(script))).append("\"></script>\n");
      }
    }
    return links.toString();
  }

  public interface JsResponseFactory {
    ResponseAction getDefaultResponse();
    ResponseAction getEvalResponse(String script);
  }

  // Answer to an event: the queued commands, plus this script if any.
  public static class JsResponse implements ResponseAction {
    private final String script;

    public JsResponse(String script) {
      this.script = script;
    }

    public String getScript() {
      return script;
    }

    public void respond(HttpServletRequest request, HttpServletResponse response) throws IOException {
      List<Object> commands = new ArrayList<Object>(BaseApplication.getCompositeCommand());
      commands.add(this);
      BaseApplication.writeCommands(response, commands, null);
    }
  }
}
