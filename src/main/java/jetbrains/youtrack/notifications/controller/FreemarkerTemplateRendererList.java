/*
 * Holds the list given to its constructor and returns that same list object from getValues,
 * without any copy.
 */
package jetbrains.youtrack.notifications.controller;

import java.util.List;

/**
 * Bean "notificationRenderers": the kinds of notification.
 */
public class FreemarkerTemplateRendererList {
  private final List<FreemarkerTemplateRenderer> values;

  public FreemarkerTemplateRendererList(List<FreemarkerTemplateRenderer> values) {
    this.values = values;
  }

  public List<FreemarkerTemplateRenderer> getValues() {
    return values;
  }
}
