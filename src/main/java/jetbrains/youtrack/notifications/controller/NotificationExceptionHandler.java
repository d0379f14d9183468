/*
 * Writes a short placeholder into the template output instead of failing when a FreeMarker
 * template raises an error: "[removed]" when the cause is a removed database entity, "[error]" for
 * every other cause.
 */
package jetbrains.youtrack.notifications.controller;

import freemarker.core.Environment;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;

import java.io.IOException;
import java.io.Writer;

import jetbrains.exodus.database.exceptions.EntityRemovedInDatabaseException;

public class NotificationExceptionHandler implements TemplateExceptionHandler {
  @Override
  public void handleTemplateException(TemplateException templateException, Environment environment, Writer writer) throws TemplateException {
    try {
      Throwable cause = templateException.getCause();
      boolean removed = cause != null && cause instanceof EntityRemovedInDatabaseException;
      writer.append(removed ? "[removed]" : "[error]");
    } catch (IOException e) {
      // Write failures are rethrown unchecked, because the interface only declares
      // TemplateException.
      throw new RuntimeException(e);
    }
  }
}
