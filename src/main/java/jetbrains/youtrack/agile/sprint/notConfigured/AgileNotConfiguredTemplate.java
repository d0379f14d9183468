/*
 * Renders the page shown when an agile board is not configured. A builder writes the project and
 * query into this template's fields, and `build` then calls `init`, which reads those fields, so
 * every setter must run before `build`. `render` hands the body to the layout template as a
 * callback. The body shows a navigation bar, then one message chosen by license state, by whether
 * a project is set, and by the current user's permissions. It ends with a script that creates the
 * client-side object with the project's short name.
 */
package jetbrains.youtrack.agile.sprint.notConfigured;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.ui.AgileLayoutTemplate;
import jetbrains.youtrack.common.ui.NavigationTemplate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AgileNotConfiguredTemplate extends AgileLayoutTemplate {
  /**
   * Both fields stay null until the builder sets them. A null project selects the create-project
   * branch of the body.
   */
  private Entity project = null;
  private String query = null;

  protected AgileNotConfiguredTemplate() {
  }

  /**
   * Runs from `build` after the builder setters, so `project` and `query` already hold their final
   * values. They are pushed into the layout builder as folder and query before `super.init`, so
   * the layout sees them.
   */
  protected void init(AgileNotConfiguredBuilder builder) {
    builder.title("Agile is not configured").folder(project).query(query);
    super.init(builder);
  }

  /**
   * Called by the layout through the callback made in `render`, at the place where the layout puts
   * its body.
   */
  private final void doRenderAgileNotConfigured(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable _selfTemplate) {
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    // The navigation gets the same project and query as the layout, so both show the same folder.
    include(NavigationTemplate.build(NavigationTemplate.NavigationBuilder.create().folder(project).query(query)), builderContext);
    builderContext.appendIndent();
    builderContext.append("<div class=\"sb-noagile\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Without an agile license, only a plain sentence is written and no permission is checked.
    if (CharismaLicenseChecker.isAgileEnabled()) {
      if (EntityOperations.equals(project, null)) {
        // With no project, the choice depends on the current user's CREATE_PROJECT permission.
        if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_PROJECT.get(), CurrentUserResidence.getResident())) {
          builderContext.appendIndent();
          include(CanCreateProjectTemplate.build(CanCreateProjectTemplate.CanCreateProjectBuilder.create()), builderContext);
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          include(CannotCreateProjectTemplate.build(CannotCreateProjectTemplate.CannotCreateProjectBuilder.create()), builderContext);
          builderContext.appendNewLine();
        }
      } else {
        // With a project, the choice depends on whether that project is accessible for UPDATE.
        // Both add-agile templates receive the project itself.
        if (((ProjectImpl) DnqUtils.getPersistentClassInstance(project, "Project")).isAccessible(OperationImpl.UPDATE.get(), project)) {
          builderContext.appendIndent();
          include(CanAddAgileTemplate.build(CanAddAgileTemplate.CanAddAgileBuilder.create().project(project)), builderContext);
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          include(CannotAddAgileTemplate.build(CannotAddAgileTemplate.CannotAddAgileBuilder.create().project(project)), builderContext);
          builderContext.appendNewLine();
        }
      }
    } else {
      builderContext.appendIndent();
      builderContext.append("Agile is not available for your license.");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The script tag and the `$(function` opener are written on the same line because no newline
    // is appended between them.
    builderContext.append("<script type=\"text/javascript\">");
    builderContext.appendIndent();
    builderContext.append("$(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("new agile.AgileNotConfigured(\"");
    // The short name goes through `JsStringUtil.stringLiteral` before it is placed between the
    // literal double quotes of the constructor argument.
    builderContext.append(JsStringUtil.stringLiteral(PrimitiveAssociationSemantics.get(project, "shortName", String.class, null)));
    builderContext.append("\");");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.append("</script>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable _selfTemplate) {
    super.render(builderContext, new IRenderable() {
      @Override
      public void render(TemplateBuilderContext builderContext, IRenderable ignored) {
        doRenderAgileNotConfigured(builderContext, _selfTemplate);
      }
    });
  }

  /**
   * The cast needs a builder made by `AgileNotConfiguredBuilder.create`, whose template is an
   * `AgileNotConfiguredTemplate`. Any other builder fails with a ClassCastException.
   */
  public static AgileNotConfiguredTemplate build(Builder builder) {
    AgileNotConfiguredTemplate template = ((AgileNotConfiguredTemplate) builder.template);
    template.init(((AgileNotConfiguredBuilder) builder));
    return template;
  }

  public static class AgileNotConfiguredBuilder extends AgileLayoutBuilder {
    protected AgileNotConfiguredBuilder(AgileNotConfiguredTemplate template) {
      super(template);
    }

    /**
     * The layout has no counterpart for this setter. `init` later passes the value to the layout
     * as the folder.
     */
    public AgileNotConfiguredBuilder project(Entity value) {
      ((AgileNotConfiguredTemplate) this.template).project = value;
      return this;
    }

    /**
     * This overrides the layout builder's query so the value lands in this template's field as
     * well as in the layout's.
     */
    @Override
    public AgileNotConfiguredBuilder query(String value) {
      ((AgileNotConfiguredTemplate) this.template).query = value;
      super.query(value);
      return this;
    }

    /**
     * Each call makes a fresh template, so one builder yields one template instance.
     */
    public static AgileNotConfiguredBuilder create() {
      return new AgileNotConfiguredBuilder(new AgileNotConfiguredTemplate());
    }
  }
}
