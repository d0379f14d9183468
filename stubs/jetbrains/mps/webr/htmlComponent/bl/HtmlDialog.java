// Stand-in for the web framework's dialog commands (the maker's page runtime is not published).
package jetbrains.mps.webr.htmlComponent.bl;

import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import webr.framework.controller.BaseApplication;

public class HtmlDialog {
  public static Object setVisible(String widgetId, boolean visible) {
    return BaseApplication.command("eval", "js", "Webr.setVisible(\"" + JsStringUtil.stringLiteral(widgetId) + "\", " + visible + ");");
  }
}
