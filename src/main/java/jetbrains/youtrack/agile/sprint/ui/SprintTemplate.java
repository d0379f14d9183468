/*
 * Renders the agile board page for one sprint inside the sprint layout. The page holds a backlog
 * area, warnings, the board, the command dialog, the new-issue and edit dialogs, and a script that
 * starts the client-side sprint object. A caller creates a SprintBuilder with create(), sets the
 * board, and passes the builder to build(). build() runs init, which copies sprint, detail level,
 * title, query and a header menu item from the board into the layout builder before the layout's
 * own init. render() hands the page body to the layout as a callback, so the layout decides where
 * that body goes.
 */
package jetbrains.youtrack.agile.sprint.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.PersistentEntityStore;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.ui.HeaderNewItemMenuTemplate;
import jetbrains.youtrack.agile.sprint.dto.Board;
import jetbrains.youtrack.agile.sprint.editIssue.NewIssueTemplate;
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SprintTemplate extends SprintLayoutTemplate {
  /**
   * Board data for the whole page: the sprint, detail level, title, query, warning flags and
   * tasks; it must be set through the builder before build(), because init and rendering read it
   * without null checks.
   */
  private @NotNull Board board;

  /**
   * Fills the inherited layout settings from the board; the header menu item is a new-item menu
   * bound to the sprint's "agile" entity. The tab is always BOARD here, which makes the toolbar
   * show board-only controls.
   */
  protected void init(SprintTemplate.SprintBuilder builder) {
    builder.sprint(board.getSprint()).detailLevel(board.getDetailLevel()).tab(SprintTab.BOARD).title(board.getTitle()).
        additionalMenuItem(HeaderNewItemMenuTemplate.build(HeaderNewItemMenuTemplate.HeaderNewItemMenuBuilder.create().agile(AssociationSemantics.<Entity>getToOne(board.getSprint(), "agile")))).
        query(board.getQuery());
    // Runs after the builder is filled, so the layout's init sees the sprint, tab, title and query
    // taken from the board.
    super.init(builder);
  }

  private void doRenderSprint(final @NotNull TemplateBuilderContext builderContext, final @Nullable IRenderable inheritor) {
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\" id=\"boardBorderLayout\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      // A backlog panel with its toggle and hide links is rendered only when the sprint has a
      // "version" link; otherwise an empty placeholder keeps the same id "backlog-wrp", so client
      // code that looks up that id finds an element either way.
      if (!(EntityOperations.equals(AssociationSemantics.<Entity>getToOne(board.getSprint(), "version"), null))) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"sb-backlog-hidden\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<div id=\"backlog-wrp\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a class=\"sb-backlog-toggler\" href=\"javascript:void(0)\" id=\"toggleBacklog\"></a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a class=\"sb-backlog-hide\" href=\"javascript:void(0)\" id=\"hideBacklog\"></a>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<div id=\"backlog\"></div>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<div id=\"backlog-wrp\" class=\"sb-backlog-empty\"></div>");
        builderContext.appendNewLine();
      }
    }
    builderContext.appendIndent();
    // The center region wraps the optional warnings, the board itself and the command dialog, in
    // that order.
    builderContext.append("<div class=\"jt-bl-center sb-backlog-bg\" style=\"width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      // The warning is shown when the board reports that it holds too many issues; it takes no
      // parameters.
      if (board.getTooManyIssues()) {
        builderContext.appendIndent();
        BaseTemplate.include(TooManyIssuesWarningTemplate.build(TooManyIssuesWarningTemplate.TooManyIssuesWarningBuilder.create()), builderContext);
        builderContext.appendNewLine();
      }
    }
    {
      // The hidden-issues warning appears only for a positive count and gets the whole board, so
      // it can report that count.
      if (board.getInvisibleTasks() > 0) {
        builderContext.appendIndent();
        BaseTemplate.include(InvisibleIssuesWarningTemplate.build(InvisibleIssuesWarningTemplate.InvisibleIssuesWarningBuilder.create().board(board)), builderContext);
        builderContext.appendNewLine();
      }
    }
    // The board template draws the columns and task cards; the command dialog is tied to the same
    // sprint.
    BaseTemplate.include(BoardTemplate.build(BoardTemplate.BoardBuilder.create().board(board)), builderContext);
    BaseTemplate.include(CommandDialogTemplate.build(CommandDialogTemplate.CommandDialogBuilder.create().sprint(board.getSprint())), builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    // These dialogs sit outside the border layout, after both wrappers have been closed.
    BaseTemplate.include(NewIssueTemplate.build(NewIssueTemplate.NewIssueBuilder.create()), builderContext);
    builderContext.appendIndent();
    builderContext.append("<div id=\"editIssueDialog\"></div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The script runs once the document is ready and passes page data to the agile.Sprint
    // constructor: three quoted strings, a number, then four booleans.
    builderContext.append("<script type=\"text/javascript\">");
    builderContext.appendIndent();
    builderContext.append("$(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("new agile.Sprint(\"");
    // The first argument is the short name of the project that owns the sprint's agile board,
    // escaped as a JavaScript string literal so it can sit inside the surrounding double quotes.
    builderContext.append(JsStringUtil.stringLiteral(PrimitiveAssociationSemantics.<String>get(AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(board.getSprint(), "agile"), "project"), "shortName", String.class, null)));
    builderContext.append("\", \"");
    // The second argument is the sprint's version name, worked out by the persistent Sprint class
    // from the sprint entity.
    builderContext.append(JsStringUtil.stringLiteral(((SprintImpl) DnqUtils.getPersistentClassInstance(board.getSprint(), "Sprint")).getVersionName(board.getSprint())));
    builderContext.append("\", \"");
    // The third argument is the text the agile board's version field shows for an empty value.
    builderContext.append(JsStringUtil.stringLiteral(PrimitiveAssociationSemantics.<String>get(AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(sprint, "agile"), "versionField"), "nullValueText", String.class, null)));
    builderContext.append("\", ");
    // The numeric type id of the Issue entity in the persistent store is written unquoted, so the
    // script gets a number.
    builderContext.append(String.valueOf(((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).getEntityTypeId("Issue", false)));
    builderContext.append(", ");
    // The next three flags say whether the current user may create, update and delete issues in
    // the board's project; each one is checked separately against the same project and written as
    // true or false.
    builderContext.append(Boolean.toString(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_ISSUE.get(), AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(board.getSprint(), "agile"), "project"), CurrentUserResidence.getResident())));
    builderContext.append(", ");
    builderContext.append(Boolean.toString(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.UPDATE_ISSUE.get(), AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(board.getSprint(), "agile"), "project"), CurrentUserResidence.getResident())));
    builderContext.append(", ");
    builderContext.append(Boolean.toString(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.DELETE_ISSUE.get(), AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(board.getSprint(), "agile"), "project"), CurrentUserResidence.getResident())));
    builderContext.append(", ");
    // The last flag says whether the current user may run commands in that project.
    builderContext.append(Boolean.toString(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasAccessToCommands(AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(board.getSprint(), "agile"), "project"), CurrentUserResidence.getResident())));
    builderContext.append(");");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("});");
    builderContext.appendNewLine();
    builderContext.append("</script>");
    builderContext.appendNewLine();
  }

  /**
   * The layout calls the callback it is given at the point where the page body belongs; the
   * wrapper ignores its second argument and renders this page's content.
   */
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable ignore) {
        doRenderSprint(builderContext, callback);
      }
    });
  }

  /**
   * Protected so that instances come from SprintBuilder.create(), which pairs each template with
   * its builder.
   */
  protected SprintTemplate() {
  }

  /**
   * The builder must come from SprintBuilder.create(), because both casts assume that; another
   * builder type causes a ClassCastException.
   */
  public static SprintTemplate build(Builder builder) {
    SprintTemplate template = (SprintTemplate) builder.template;
    template.init((SprintTemplate.SprintBuilder) builder);
    return template;
  }

  public static class SprintBuilder extends SprintLayoutBuilder {
    protected SprintBuilder(SprintTemplate template) {
      super(template);
    }

    /**
     * Writes the board straight into the template the builder owns, so it has to be called before
     * build(), where init reads it.
     */
    public SprintTemplate.SprintBuilder board(Board value) {
      ((SprintTemplate) template).board = value;
      return this;
    }

    /**
     * Each call makes a new template and builder pair, so a template is configured and built by a
     * single builder.
     */
    public static SprintTemplate.SprintBuilder create() {
      return new SprintTemplate.SprintBuilder(new SprintTemplate());
    }
  }
}
