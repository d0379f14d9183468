/*
 * Renders, into the page being built, a single "New Issue" header link, and only when the current
 * user holds the create-issue permission in the project that the board's agile entity points to. A
 * caller gets an instance through HeaderNewItemMenuBuilder.create(), sets agile, then calls
 * build(). render() reads that agile field later, so it must be set before rendering.
 */
package jetbrains.youtrack.agile.common.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The header's "New Issue" item, for a user who may create issues in the board's project; the
 * sprint page's script opens the new-issue form with it.
 */
public class HeaderNewItemMenuTemplate extends BaseTemplate {
  /**
   * The board entity; its "project" link is the scope of the permission check, so rendering
   * depends on it being set through the builder.
   */
  private Entity agile;

  protected HeaderNewItemMenuTemplate() {
  }

  protected void init(HeaderNewItemMenuTemplate.HeaderNewItemMenuBuilder builder) {
    super.init(builder);
  }

  private void doRenderHeaderNewItemMenu(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    // The permission is checked for the resident user of the current request; without the
    // permission, nothing at all is appended.
    Entity user = CurrentUserResidence.getResident();
    if (((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(PermissionImpl.CREATE_ISSUE.get(), AssociationSemantics.getToOne(agile, "project"), user)) {
      builderContext.appendIndent();
      // The href does no navigation by itself, so a click relies on whatever handles the id
      // newIssue.
      builderContext.append("<a class=\"sb-header-link\" id=\"newIssue\" href=\"javascript:void(0)\">New Issue</a>");
      builderContext.appendNewLine();
    }
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    // The base render receives a wrapper that forwards to doRenderHeaderNewItemMenu with the
    // caller's callback.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        HeaderNewItemMenuTemplate.this.doRenderHeaderNewItemMenu(builderContext, callback);
      }
    });
  }

  public static HeaderNewItemMenuTemplate build(BaseTemplate.Builder builder) {
    HeaderNewItemMenuTemplate template = (HeaderNewItemMenuTemplate) builder.template;
    template.init((HeaderNewItemMenuTemplate.HeaderNewItemMenuBuilder) builder);
    return template;
  }

  public static class HeaderNewItemMenuBuilder extends BaseTemplate.Builder {
    protected HeaderNewItemMenuBuilder(HeaderNewItemMenuTemplate template) {
      super(template);
    }

    public HeaderNewItemMenuTemplate.HeaderNewItemMenuBuilder agile(Entity value) {
      ((HeaderNewItemMenuTemplate) template).agile = value;
      return this;
    }

    public static HeaderNewItemMenuTemplate.HeaderNewItemMenuBuilder create() {
      return new HeaderNewItemMenuTemplate.HeaderNewItemMenuBuilder(new HeaderNewItemMenuTemplate());
    }
  }
}
