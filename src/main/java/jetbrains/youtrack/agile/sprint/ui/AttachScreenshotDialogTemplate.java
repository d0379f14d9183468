package jetbrains.youtrack.agile.sprint.ui;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

/**
 * The dialog of the sprint page that attaches a screenshot to the selected card's issue; hidden until the
 * page's script opens it.
 */
public class AttachScreenshotDialogTemplate extends BaseTemplate {
  private Entity sprint;

  protected AttachScreenshotDialogTemplate() {
  }

  protected void init(AttachScreenshotDialogTemplate.AttachScreenshotDialogBuilder builder) {
    super.init(builder);
  }

  private void doRenderAttachScreenshotDialog(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    builderContext.appendIndent();
    builderContext.append("<div id=\"attachScreenshotDialog\" class=\"sb-dialog\" style=\"display: none\" data-version=\"");
    builderContext.append(HtmlStringUtil.html(((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).getVersionName(sprint)));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<form method=\"post\" enctype=\"multipart/form-data\"><label>Attach a screenshot to the selected issue</label><input type=\"file\" name=\"screenshot\" accept=\"image/*\"/><a class=\"sb-btn sb-border3 sb-attach\" href=\"javascript:void(0)\">Attach</a></form>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        AttachScreenshotDialogTemplate.this.doRenderAttachScreenshotDialog(builderContext, callback);
      }
    });
  }

  public static AttachScreenshotDialogTemplate build(BaseTemplate.Builder builder) {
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
