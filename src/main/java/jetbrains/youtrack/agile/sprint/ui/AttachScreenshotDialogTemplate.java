/*
 * Renders the screenshot version of the sprint page's upload dialog. It passes its own id, its
 * title and an image file input to AttachFileDialogTemplate.renderDialog, so the
 * permission-checked button, the hidden div and the form are shared with the file dialog. The
 * builder sets the sprint, and build initialises the template the builder carries.
 */
package jetbrains.youtrack.agile.sprint.ui;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The hidden dialog of the sprint page attaching a screenshot to an issue.
 */
public class AttachScreenshotDialogTemplate extends BaseTemplate {
  /**
   * Set through the builder's sprint method before rendering; renderDialog reads the sprint's
   * board and version.
   */
  private Entity sprint;

  protected AttachScreenshotDialogTemplate() {
  }

  protected void init(AttachScreenshotDialogTemplate.AttachScreenshotDialogBuilder builder) {
    super.init(builder);
  }

  private void doRenderAttachScreenshotDialog(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    AttachFileDialogTemplate.renderDialog(builderContext, "attachScreenshotDialog", "Attach screenshot", sprint, "<label>Attach a screenshot to the selected issue</label><input type=\"file\" name=\"screenshot\" accept=\"image/*\"/>");
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    // The dialog markup is written only when the base template calls this renderable back.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        AttachScreenshotDialogTemplate.this.doRenderAttachScreenshotDialog(builderContext, callback);
      }
    });
  }

  public static AttachScreenshotDialogTemplate build(BaseTemplate.Builder builder) {
    // The cast holds for a builder from AttachScreenshotDialogBuilder.create.
    AttachScreenshotDialogTemplate template = (AttachScreenshotDialogTemplate) builder.template;
    template.init((AttachScreenshotDialogTemplate.AttachScreenshotDialogBuilder) builder);
    return template;
  }

  public static class AttachScreenshotDialogBuilder extends BaseTemplate.Builder {
    protected AttachScreenshotDialogBuilder(AttachScreenshotDialogTemplate template) {
      super(template);
    }

    public AttachScreenshotDialogTemplate.AttachScreenshotDialogBuilder sprint(Entity value) {
      ((AttachScreenshotDialogTemplate) template).sprint = value;
      return this;
    }

    public static AttachScreenshotDialogTemplate.AttachScreenshotDialogBuilder create() {
      return new AttachScreenshotDialogTemplate.AttachScreenshotDialogBuilder(new AttachScreenshotDialogTemplate());
    }
  }
}
