package jetbrains.youtrack.notifications.controller;

/**
 * A template component: a template the notification templates include by its file name.
 */
public class AuxiliaryTemplateDescriptor {
  private final String fileName;
  private final String description;

  public AuxiliaryTemplateDescriptor(String fileName, String description) {
    this.fileName = fileName;
    this.description = description;
  }

  public String getFileName() {
    return fileName;
  }

  public String getDescription() {
    return description;
  }
}
