/*
 * Renders the hidden upload dialog for a file on the sprint page through the template runtime. The
 * builder sets the sprint, build passes the builder to init, and render defers the dialog markup
 * to the base template's callback. The shared renderDialog writes a button that opens the dialog,
 * but only for users who may update issues in the board's project. It then writes the hidden div
 * tagged with the sprint's version name and a multipart form wrapped around the caller's inputs.
 */
package jetbrains.youtrack.agile.sprint.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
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
 * The hidden dialog of the sprint page attaching a file to an issue.
 */
public class AttachFileDialogTemplate extends BaseTemplate {
  /**
   * Set only through AttachFileDialogBuilder.sprint; it must be a sprint linked to a board,
   * because renderDialog follows its agile link.
   */
  private Entity sprint;

  protected AttachFileDialogTemplate() {
  }

  protected void init(AttachFileDialogTemplate.AttachFileDialogBuilder builder) {
    super.init(builder);
  }

  private void doRenderAttachFileDialog(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    // The form posts the file input under the name file.
    renderDialog(builderContext, "attachFileDialog", "Attach file", sprint, "<label>Attach a file to the selected issue</label><input type=\"file\" name=\"file\"/>");
  }

  /**
   * A hidden dialog of the sprint page with a form uploading what its inputs hold, after the
   * button opening it for a user who may update the project's issues.
   */
  static void renderDialog(TemplateBuilderContext builderContext, String id, String title, Entity sprint, String inputs) {
    Entity user = CurrentUserResidence.getResident();
    // Checks the current user against the project of the sprint's board; without the permission
    // only the button is left out, and the hidden dialog is still written.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(PermissionImpl.UPDATE_ISSUE.get(), AssociationSemantics.getToOne(AssociationSemantics.getToOne(sprint, "agile"), "project"), user)) {
      builderContext.appendIndent();
      // id and title are appended as given, not escaped, so they must already be valid HTML text;
      // data-dialog ties the button to the div with the same id.
      builderContext.append("<a class=\"sb-btn sb-border3\" href=\"javascript:void(0)\" data-dialog=\"" + id + "\">" + title + "</a>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<div id=\"" + id + "\" class=\"sb-dialog\" style=\"display: none\" data-version=\"");
    // The version name is escaped; for a sprint without a version it is the version field's
    // null-value text.
    builderContext.append(HtmlStringUtil.html(((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).getVersionName(sprint)));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // inputs are inserted as raw markup, followed by the Attach link inside the same form.
    builderContext.append("<form method=\"post\" enctype=\"multipart/form-data\">" + inputs + "<a class=\"sb-btn sb-border3 sb-attach\" href=\"javascript:void(0)\">Attach</a></form>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    // The base template calls this renderable back to write the dialog; the outer callback is
    // passed along as inheritor, which the dialog code does not use.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        AttachFileDialogTemplate.this.doRenderAttachFileDialog(builderContext, callback);
      }
    });
  }

  public static AttachFileDialogTemplate build(BaseTemplate.Builder builder) {
    // The cast holds when the builder came from AttachFileDialogBuilder.create, which puts a
    // template of this class in it.
    AttachFileDialogTemplate template = (AttachFileDialogTemplate) builder.template;
    template.init((AttachFileDialogTemplate.AttachFileDialogBuilder) builder);
    return template;
  }

  public static class AttachFileDialogBuilder extends BaseTemplate.Builder {
    protected AttachFileDialogBuilder(AttachFileDialogTemplate template) {
      super(template);
    }

    public AttachFileDialogTemplate.AttachFileDialogBuilder sprint(Entity value) {
      ((AttachFileDialogTemplate) template).sprint = value;
      return this;
    }

    public static AttachFileDialogTemplate.AttachFileDialogBuilder create() {
      // Each builder owns a new template, so sprint values set on separate builders don't mix.
      return new AttachFileDialogTemplate.AttachFileDialogBuilder(new AttachFileDialogTemplate());
    }
  }
}
