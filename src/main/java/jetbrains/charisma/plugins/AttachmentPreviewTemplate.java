/*
 * Base for attachment preview templates: a subclass supplies the thumbnail for a file entity, the
 * template name and MIME type are plain settable properties, and previews stay off unless a
 * subclass overrides hasPreview.
 */
package jetbrains.charisma.plugins;

import eu.medsea.mimeutil.MimeType;

import jetbrains.exodus.database.Entity;

import webr.framework.url.UrlUtil;

public abstract class AttachmentPreviewTemplate {
  private String myTemplateName;
  private MimeType myType;

  protected AttachmentPreviewTemplate() {
  }

  public boolean hasPreview() {
    return false;
  }

  public abstract String getThumbnail(Entity file);

  public String getAttachmentUrl(Entity file) {
    return UrlUtil.getPersistentFileUrl(file, null, null, true);
  }

  public String getTemplateName() {
    return myTemplateName;
  }

  public void setTemplateName(String value) {
    myTemplateName = value;
  }

  public MimeType getType() {
    return myType;
  }

  public void setType(MimeType value) {
    myType = value;
  }
}
