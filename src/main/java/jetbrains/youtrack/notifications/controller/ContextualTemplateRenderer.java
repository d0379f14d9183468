package jetbrains.youtrack.notifications.controller;

/**
 * Renderer of a template shown inside a page; the page keeps one but renders through its own
 * template loader.
 */
public class ContextualTemplateRenderer {
  public ContextualTemplateRenderer() {
  }
}
