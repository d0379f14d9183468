/*
 * Keeps one FreeMarker configuration that loads release-note templates by name from the classpath
 * and rethrows load failures unchecked.
 */
package jetbrains.charisma.smartui.releaseNotes;

import freemarker.cache.ClassTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Bean "templateConfiguration": the FreeMarker templates of release notes, read from the classpath
 * folder templates/releaseNotes.
 */
public class TemplateConfiguration {
  private final Configuration configuration = new Configuration(Configuration.VERSION_2_3_34);

  public TemplateConfiguration() {
    configuration.setTemplateLoader(new ClassTemplateLoader(TemplateConfiguration.class, "/templates/releaseNotes"));
    // Templates are read as UTF-8.
    configuration.setDefaultEncoding("UTF-8");
  }

  public Template getTemplate(String name) {
    try {
      return configuration.getTemplate(name);
    } catch (IOException e) {
      // Wrapped unchecked, so callers need no throws clause.
      throw new UncheckedIOException(e);
    }
  }
}
