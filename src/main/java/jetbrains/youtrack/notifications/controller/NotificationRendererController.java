package jetbrains.youtrack.notifications.controller;

import freemarker.template.Template;

import java.io.IOException;

import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Bean "notificationRendererController": puts the templates stored in the database into the
 * FreeMarker configuration and the renderers.
 */
public class NotificationRendererController {
  protected static Log log = LogFactory.getLog(NotificationRendererController.class);
  private final NotificationFreemarkerConfiguration configuration;
  private final FreemarkerTemplateRendererList renderers;

  public NotificationRendererController(NotificationFreemarkerConfiguration configuration, FreemarkerTemplateRendererList renderers) {
    this.configuration = configuration;
    this.renderers = renderers;
  }

  public NotificationFreemarkerConfiguration getConfiguration() {
    return configuration;
  }

  public Template parse(String id, String content) throws IOException {
    return configuration.parse(id, content);
  }

  /**
   * Parses the text and, when it parses, makes it the template of the id (for the templates that
   * include it too).
   */
  public Template loadSafely(String id, String content) throws IOException {
    Template template = parse(id, content);
    configuration.load(id, content);
    return template;
  }

  /**
   * A stored template that doesn't parse leaves its renderer without that part.
   */
  public void uploadTemplates() {
    ((DatabaseTemplateController) ServiceLocator.getBean("dbTemplateController")).loadTemplatesFromDbTo(configuration);
    for (FreemarkerTemplateRenderer renderer : renderers.getValues()) {
      for (NotificationComponentType type : NotificationComponentType.values()) {
        try {
          renderer.setTemplate(type, configuration.getTemplate(renderer.getDefaultTemplateFileName(type)));
        } catch (IOException e) {
          log.error("Template " + renderer.getDefaultTemplateFileName(type) + " is not valid", e);
          renderer.setTemplate(type, null);
        }
      }
    }
  }
}
