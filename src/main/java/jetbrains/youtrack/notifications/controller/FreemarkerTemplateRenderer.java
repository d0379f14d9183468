/*
 * Keeps, for one kind of notification, a parsed template for each notification part, in a map that
 * setTemplate fills or clears. The instance render looks the part up and returns null both when
 * the part has none and when rendering throws, logging the latter. The static render does the
 * rendering: it wraps the data's root map with the entity wrapper bean and writes the output to a
 * string. getIntegrity checks that every part is filled, and getDefaultTemplateFileName gives the
 * template id to load for each part.
 */
package jetbrains.youtrack.notifications.controller;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.notifications.model.EntityFreemarkerWrapper;
import jetbrains.youtrack.notifications.model.NotificationTemplateData;
import jetbrains.youtrack.notifications.model.NullSafeRootSimpleHash;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One kind of notification, rendered by FreeMarker: a template per part, whose default is the
 * resource named by getDefaultTemplateFileName (e.g. "issue_change_email_body.ftl").
 */
public class FreemarkerTemplateRenderer implements NotificationTemplateRenderer {
  protected static Log log = LogFactory.getLog(FreemarkerTemplateRenderer.class);
  private final String name;
  private final String description;
  private final String fileNamePrefix;
  /**
   * A concurrent map lets setTemplate replace parts while other threads render; it also rejects
   * null values, which is why setTemplate removes instead of storing null.
   */
  private final Map<NotificationComponentType, Template> templates = new ConcurrentHashMap<NotificationComponentType, Template>();

  public FreemarkerTemplateRenderer(String name, String description, String fileNamePrefix) {
    this.name = name;
    this.description = description;
    this.fileNamePrefix = fileNamePrefix;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public String render(NotificationTemplateData data, NotificationComponentType type) {
    Template template = templates.get(type);
    if (template == null) {
      return null;
    }
    try {
      return render(template, data);
    } catch (Exception e) {
      // The message uses toString of the data and of this renderer, which is its name.
      log.error("Failed to render " + type + " of " + name + " for " + data, e);
      return null;
    }
  }

  /**
   * Errors inside the template are written into the text by its exception handler.
   */
  public static String render(Template template, NotificationTemplateData data) throws TemplateException, IOException {
    StringWriter writer = new StringWriter();
    // The wrapper bean is looked up on every call, and the output is buffered whole in memory
    // before being returned.
    template.process(new NullSafeRootSimpleHash(data.getRootMap(), (EntityFreemarkerWrapper) ServiceLocator.getBean("entityFreemarkerWrapper")), writer);
    return writer.toString();
  }

  /**
   * Whether every part has a template.
   */
  public boolean getIntegrity() {
    // Walks all three parts; one missing part gives false, and true needs every one present.
    for (NotificationComponentType type : NotificationComponentType.values()) {
      if (!(templates.containsKey(type))) {
        return false;
      }
    }
    return true;
  }

  public String getDefaultTemplateFileName(NotificationComponentType type) {
    // E.g. prefix "issue_change" with EMAIL_BODY gives "issue_change_email_body.ftl"; Locale.ROOT
    // keeps the lower-casing the same under any default locale.
    return fileNamePrefix + "_" + type.name().toLowerCase(Locale.ROOT) + ".ftl";
  }

  /**
   * A null template leaves the part without one.
   */
  public void setTemplate(NotificationComponentType type, Template template) {
    // A null value would make the concurrent map throw, so null means removal.
    if (template == null) {
      templates.remove(type);
    } else {
      templates.put(type, template);
    }
  }

  public String toString() {
    return name;
  }
}
