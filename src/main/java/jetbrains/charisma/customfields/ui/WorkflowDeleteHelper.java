package jetbrains.charisma.customfields.ui;

import webr.framework.function.HtmlStringUtil;

/**
 * The warning shown before deleting something that workflow rules use.
 */
public class WorkflowDeleteHelper {
  public WorkflowDeleteHelper() {
  }

  /**
   * HTML naming the rules (names as text) that use the thing ("field") and would break without it.
   */
  public static String getUsagesMessage(Iterable<String> ruleNames, String what) {
    StringBuilder message = new StringBuilder("<div>These workflow rules use the ").append(HtmlStringUtil.html(what)).append(" and will not work without it:</div><ul>");
    for (String name : ruleNames) {
      message.append("<li>").append(HtmlStringUtil.html(name)).append("</li>");
    }
    return message.append("</ul>").toString();
  }
}
