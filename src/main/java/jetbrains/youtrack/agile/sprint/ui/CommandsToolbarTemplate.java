/*
 * Emits the toolbar link that opens the command dialog, and only for a user allowed to apply
 * commands in the project. The current user comes from CurrentUserResidence at render time, and
 * the project comes from the builder's project setter. The persistent User class answers
 * hasAccessToCommands for that pair. When the check fails the template writes nothing, not even a
 * newline.
 */
package jetbrains.youtrack.agile.sprint.ui;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The toolbar button opening the command dialog, for a user who may apply commands in the
 * project.
 */
public class CommandsToolbarTemplate extends BaseTemplate {
  /**
   * Project the access check is made against; it must be set through the builder before render.
   */
  private Entity project;

  protected CommandsToolbarTemplate() {
  }

  protected void init(CommandsToolbarTemplate.CommandsToolbarBuilder builder) {
    super.init(builder);
  }

  private void doRenderCommandsToolbar(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    Entity user = CurrentUserResidence.getResident();
    // The user entity is looked up as a User persistent class, so that its hasAccessToCommands can
    // be called with the project and that same user.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasAccessToCommands(project, user)) {
      builderContext.appendIndent();
      // The id openCommandDialog and the javascript:void(0) href leave the click to the page's
      // script; the link itself navigates nowhere.
      builderContext.append("<a class=\"sb-btn sb-border3 sb-toolbar-commands\" id=\"openCommandDialog\" href=\"javascript:void(0)\" title=\"Apply a command to the selected issues\">Command</a>");
      builderContext.appendNewLine();
    }
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        CommandsToolbarTemplate.this.doRenderCommandsToolbar(builderContext, callback);
      }
    });
  }

  public static CommandsToolbarTemplate build(BaseTemplate.Builder builder) {
    CommandsToolbarTemplate template = (CommandsToolbarTemplate) builder.template;
    template.init((CommandsToolbarTemplate.CommandsToolbarBuilder) builder);
    return template;
  }

  public static class CommandsToolbarBuilder extends BaseTemplate.Builder {
    protected CommandsToolbarBuilder(CommandsToolbarTemplate template) {
      super(template);
    }

    public CommandsToolbarTemplate.CommandsToolbarBuilder project(Entity value) {
      ((CommandsToolbarTemplate) template).project = value;
      return this;
    }

    public static CommandsToolbarTemplate.CommandsToolbarBuilder create() {
      return new CommandsToolbarTemplate.CommandsToolbarBuilder(new CommandsToolbarTemplate());
    }
  }
}
