package jetbrains.youtrack.notifications.controller;

import freemarker.cache.StringTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateModel;

import java.io.IOException;
import java.io.StringReader;

import jetbrains.youtrack.notifications.model.EntityFreemarkerWrapper;

/**
 * The FreeMarker configuration of the notification templates: their texts by template id (the
 * file name), entities exposed by the wrapper, errors inside a template written into its output
 * by NotificationExceptionHandler.
 */
public class NotificationFreemarkerConfiguration {
  private final StringTemplateLoader loader = new StringTemplateLoader();
  private final Configuration configuration = new Configuration(Configuration.VERSION_2_3_34);

  public NotificationFreemarkerConfiguration(EntityFreemarkerWrapper wrapper) {
    configuration.setTemplateLoader(loader);
    configuration.setObjectWrapper(wrapper);
    configuration.setDefaultEncoding("UTF-8");
    configuration.setTemplateExceptionHandler(new NotificationExceptionHandler());
    configuration.setLogTemplateExceptions(false);
  }

  public void load(String templateId, String content) {
    loader.putTemplate(templateId, content);
    try {
      configuration.removeTemplateFromCache(templateId);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * A variable every template sees, e.g. a method other parts of the program offer to templates.
   */
  public void setSharedVariable(String name, TemplateModel value) {
    configuration.setSharedVariable(name, value);
  }

  public Template getTemplate(String templateId) throws IOException {
    return configuration.getTemplate(templateId);
  }

  /**
   * A syntax error throws freemarker.core.ParseException, an IOException.
   */
  public Template parse(String templateId, String content) throws IOException {
    return new Template(templateId, new StringReader(content), configuration);
  }
}
