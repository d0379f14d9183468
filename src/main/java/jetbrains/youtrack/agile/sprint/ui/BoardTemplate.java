/*
 * Writes the sprint board as an HTML table from a prepared Board. The header has one cell per
 * column, and each swimlane the board returns gets its own tbody with a title row and, unless it
 * is folded, a row of cells. A tbody of the remaining tasks comes last. renderCells is shared by
 * swimlanes and orphans and walks the same column map as the header, so each cell sits under its
 * column. A note reports the swimlanes that are left out, and a message invites the user to create
 * swimlanes when none exist.
 */
package jetbrains.youtrack.agile.sprint.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.List;

import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.youtrack.agile.sprint.dto.Board;
import jetbrains.youtrack.agile.sprint.dto.BoardRow;
import jetbrains.youtrack.agile.sprint.dto.Column;
import jetbrains.youtrack.agile.sprint.dto.SwimlaneRow;
import jetbrains.youtrack.agile.sprint.dto.Task;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

/**
 * The board of a sprint: a column per visible state, a row per swimlane shown (folded ones show
 * only their issue) with the tasks in the column of their state, then the row of the other tasks;
 * each cell shows at most the board's maximum of tasks.
 */
public class BoardTemplate extends BaseTemplate {
  private Board board;

  protected BoardTemplate() {
  }

  protected void init(BoardTemplate.BoardBuilder builder) {
    super.init(builder);
  }

  private void doRenderBoard(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    // The column count becomes the colspan of the title and note rows, so each of them spans the
    // whole table.
    int columns = board.getColumns().size();
    builderContext.appendIndent();
    builderContext.append("<table class=\"sb-board\" id=\"board\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<thead><tr>");
    // The iteration order of the column map sets the header order, and renderCells relies on that
    // same order.
    for (Column column : board.getColumns().values()) {
      builderContext.append("<th class=\"sb-column");
      builderContext.append((column.isWipViolated() ?
        " sb-wip-violated" :
        ""
      ));
      builderContext.append("\" style=\"width: ");
      // The width is written as a percentage of the table.
      builderContext.append(String.valueOf(column.getWidth()));
      builderContext.append("%\">");
      builderContext.append(HtmlStringUtil.html(column.getName()));
      builderContext.append(" <span class=\"sb-column-count\">");
      builderContext.append(String.valueOf(column.getTaskCount()));
      // The count reads e.g. "4 / 5" when the column has a WIP limit, and just "4" when it has
      // none.
      if (column.getMaxWip() != null) {
        builderContext.append(" / ");
        builderContext.append(String.valueOf(column.getMaxWip()));
      }
      builderContext.append("</span></th>");
    }
    builderContext.append("</tr></thead>");
    builderContext.appendNewLine();
    // Only the swimlanes getRestrictedSwimlanes returns get rows; the number from
    // getHiddenSwimlanesSize is reported in a note after them.
    for (SwimlaneRow swimlane : board.getRestrictedSwimlanes()) {
      builderContext.appendIndent();
      builderContext.append("<tbody class=\"sb-swimlane");
      builderContext.append((swimlane.isHidden() ?
        " sb-swimlane-hidden" :
        ""
      ));
      builderContext.append("\" id=\"");
      // The id and iid attributes carry the swimlane issue's id and local id, both escaped.
      builderContext.append(HtmlStringUtil.html(swimlane.getSwimlane().getIssueId()));
      builderContext.append("\" iid=\"");
      builderContext.append(HtmlStringUtil.html(swimlane.getSwimlane().getIssueLocalId()));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tr class=\"sb-swimlane-title\"><td colspan=\"");
      builderContext.append(String.valueOf(columns));
      builderContext.append("\"><a class=\"sb-swimlane-toggle\" href=\"javascript:void(0)\"></a>");
      // The swimlane's own issue id is rendered by TaskIssueIdTemplate, followed by its escaped
      // summary.
      include(TaskIssueIdTemplate.build(TaskIssueIdTemplate.TaskIssueIdBuilder.create().task(swimlane.getSwimlane())), builderContext);
      builderContext.append(" <span class=\"sb-swimlane-summary\">");
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(swimlane.getIssue(), "summary", String.class, null)));
      builderContext.append("</span></td></tr>");
      builderContext.appendNewLine();
      // A folded swimlane keeps its title row but gets no cells, so its tasks are not rendered at
      // all.
      if (!(swimlane.isHidden())) {
        renderCells(builderContext, swimlane);
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tbody>");
      builderContext.appendNewLine();
    }
    // E.g. 3 left-out swimlanes give "3 more swimlanes are not shown."
    if (board.getHiddenSwimlanesSize() > 0) {
      builderContext.appendIndent();
      builderContext.append("<tbody><tr><td class=\"sb-text-light\" colspan=\"");
      builderContext.append(String.valueOf(columns));
      builderContext.append("\">");
      builderContext.append(String.valueOf(board.getHiddenSwimlanesSize()));
      builderContext.append(" more swimlanes are not shown.</td></tr></tbody>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<tbody class=\"sb-orphans\" id=\"orphans\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The "Other issues" title appears only when there are swimlanes; otherwise the orphans form
    // the board's only body.
    if (board.hasSwimlanes()) {
      builderContext.appendIndent();
      builderContext.append("<tr class=\"sb-swimlane-title\"><td colspan=\"");
      builderContext.append(String.valueOf(columns));
      builderContext.append("\">Other issues</td></tr>");
      builderContext.appendNewLine();
    }
    renderCells(builderContext, board.getOrphans());
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tbody>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    // The message needs a board that supports swimlanes, has none yet, and has not had the message
    // turned off.
    if (board.isSupportsSwimlanes && !(board.hasSwimlanes()) && !(board.hideCreateNewSwimlaneMessage())) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"sb-create-swimlane-message\" id=\"createSwimlaneMessage\">Issues with subtasks are shown as swimlanes: add subtasks to an issue of the sprint to get one. <a id=\"hideCreateSwimlaneMessage\" href=\"javascript:void(0)\">Don't show again</a></div>");
      builderContext.appendNewLine();
    }
  }

  /**
   * The row's cells, one per column, with at most the board's maximum of tasks and the count of
   * the others.
   */
  private void renderCells(TemplateBuilderContext builderContext, BoardRow row) {
    builderContext.appendIndent();
    builderContext.append("<tr class=\"sb-cells\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    for (Column column : board.getColumns().values()) {
      List<Task> tasks = row.getTasks(column);
      builderContext.appendIndent();
      builderContext.append("<td class=\"sb-cell\" data-state=\"");
      builderContext.append(HtmlStringUtil.html(column.getName()));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Math.min keeps subList in range when a cell has fewer tasks than the maximum; with a
      // maximum of 5 and 8 tasks, the first 5 are shown.
      for (Task task : tasks.subList(0, Math.min(tasks.size(), board.getMaxTasksPerColumn()))) {
        include(TaskTemplate.build(TaskTemplate.TaskBuilder.create().task(task).detailLevel(board.getDetailLevel())), builderContext);
      }
      // The same example writes "3 more"; with 5 tasks or fewer no note is written.
      if (tasks.size() > board.getMaxTasksPerColumn()) {
        builderContext.appendIndent();
        builderContext.append("<div class=\"sb-text-light\">");
        builderContext.append(String.valueOf(tasks.size() - board.getMaxTasksPerColumn()));
        builderContext.append(" more</div>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    // The board markup is written only when the base template calls this renderable back.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        BoardTemplate.this.doRenderBoard(builderContext, callback);
      }
    });
  }

  public static BoardTemplate build(BaseTemplate.Builder builder) {
    // The cast holds for a builder from BoardBuilder.create, whose board must be set before
    // render.
    BoardTemplate template = (BoardTemplate) builder.template;
    template.init((BoardTemplate.BoardBuilder) builder);
    return template;
  }

  public static class BoardBuilder extends BaseTemplate.Builder {
    protected BoardBuilder(BoardTemplate template) {
      super(template);
    }

    public BoardTemplate.BoardBuilder board(Board value) {
      ((BoardTemplate) template).board = value;
      return this;
    }

    public static BoardTemplate.BoardBuilder create() {
      return new BoardTemplate.BoardBuilder(new BoardTemplate());
    }
  }
}
