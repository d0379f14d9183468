// Stand-in for the web framework's text input commands (the maker's page runtime is not published).
package jetbrains.mps.webr.htmlComponent.bl;

import java.util.ArrayList;
import java.util.List;
import webr.framework.controller.BaseApplication;

public class HtmlTextComponent {
  public static Object focus(String widgetId) {
    return BaseApplication.command("focus", "id", widgetId);
  }

  // suggestions: an Iterable (or a single value) whose items are offered as they print.
  public static Object suggest(String widgetId, String query, int caret, Object suggestions) {
    List<String> items = new ArrayList<String>();
    if (suggestions instanceof Iterable) {
      for (Object item : (Iterable<?>) suggestions) {
        items.add(String.valueOf(item));
      }
    } else if (suggestions != null) {
      items.add(String.valueOf(suggestions));
    }
    return BaseApplication.command("suggest", "id", widgetId, "query", query, "caret", caret, "items", items);
  }

  public static Object highlight(String widgetId, String message) {
    return BaseApplication.command("highlight", "id", widgetId, "text", message);
  }
}
