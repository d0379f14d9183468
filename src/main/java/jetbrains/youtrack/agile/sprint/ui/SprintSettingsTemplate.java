/*
 * Emits the hidden settings dialog of the sprint's agile board as a two-column table of setting
 * names and values. It reaches the board through the sprint's "agile" link and asks the persistent
 * Agile class for the visible columns, the backlog, the swimlanes and the per-column limit. Field
 * names are read through each project field's prototype by fieldName. Every row goes through
 * renderSetting, which escapes both cells.
 */
package jetbrains.youtrack.agile.sprint.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

/**
 * The settings of the sprint's board, shown by the settings button of the toolbar: the field of
 * the columns and the columns shown, the field of the sprints, the estimation, the backlog's saved
 * search and the swimlanes.
 */
public class SprintSettingsTemplate extends BaseTemplate {
  /**
   * Sprint whose board is described; it must be set through the builder before render.
   */
  private Entity sprint;

  protected SprintSettingsTemplate() {
  }

  protected void init(SprintSettingsTemplate.SprintSettingsBuilder builder) {
    super.init(builder);
  }

  private void doRenderSprintSettings(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    Entity agile = AssociationSemantics.getToOne(sprint, "agile");
    // The Agile persistent class supplies the board-level queries; each call takes the agile
    // entity as its argument.
    AgileImpl agiles = (AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile");
    StringBuilder columns = new StringBuilder();
    // Columns are joined in the order getSortedVisibleColumns returns them. The separator is
    // skipped while the buffer is empty, so "To do" and "Done" give "To do, Done", and no columns
    // give an empty cell.
    for (Entity column : agiles.getSortedVisibleColumns(agile)) {
      columns.append((columns.length() == 0 ?
        "" :
        ", "
      )).append(PrimitiveAssociationSemantics.get(column, "name", String.class, null));
    }
    builderContext.appendIndent();
    builderContext.append("<div id=\"agileSettings\" class=\"sb-dialog\" style=\"display: none\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<table class=\"sb-settings\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The rows appear in the dialog in the order of these calls.
    renderSetting(builderContext, "Columns field", fieldName(AssociationSemantics.getToOne(agile, "stateField")));
    renderSetting(builderContext, "Columns", columns.toString());
    renderSetting(builderContext, "Sprints field", fieldName(AssociationSemantics.getToOne(agile, "versionField")));
    renderSetting(builderContext, "Estimation field", fieldName(AssociationSemantics.getToOne(agile, "timeField")));
    // "-" is the default value passed for the backlog's name.
    renderSetting(builderContext, "Backlog", PrimitiveAssociationSemantics.get(agiles.getBacklog(agile), "name", String.class, "-"));
    // With swimlanes on and a limit of 10, the value reads "shown, at most 10"; with them off, the
    // limit is not shown.
    renderSetting(builderContext, "Swimlanes", (agiles.isShowSwimlanes(agile) ?
      "shown, at most " + agiles.getMaxSwimlines(agile) :
      "not shown"
    ));
    // The limit is concatenated as a number, so a limit of 20 reads "at most 20".
    renderSetting(builderContext, "Tasks per column", "at most " + agiles.getMaxTasksPerColumn(agile));
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Writes one table row on one output line. Both the name and the value are HTML-escaped, so
   * column and field names may contain markup characters.
   */
  private static void renderSetting(TemplateBuilderContext builderContext, String name, String value) {
    builderContext.appendIndent();
    builderContext.append("<tr><td class=\"sb-settings-name\">");
    builderContext.append(HtmlStringUtil.html(name));
    builderContext.append("</td><td>");
    builderContext.append(HtmlStringUtil.html(value));
    builderContext.append("</td></tr>");
    builderContext.appendNewLine();
  }

  /**
   * Goes from a project field to its prototype and returns the prototype's name, with "-" passed
   * as the default.
   */
  private static String fieldName(Entity projectField) {
    return PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(projectField, "prototype"), "name", String.class, "-");
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        SprintSettingsTemplate.this.doRenderSprintSettings(builderContext, callback);
      }
    });
  }

  public static SprintSettingsTemplate build(BaseTemplate.Builder builder) {
    SprintSettingsTemplate template = (SprintSettingsTemplate) builder.template;
    template.init((SprintSettingsTemplate.SprintSettingsBuilder) builder);
    return template;
  }

  public static class SprintSettingsBuilder extends BaseTemplate.Builder {
    protected SprintSettingsBuilder(SprintSettingsTemplate template) {
      super(template);
    }

    public SprintSettingsTemplate.SprintSettingsBuilder sprint(Entity value) {
      ((SprintSettingsTemplate) template).sprint = value;
      return this;
    }

    public static SprintSettingsTemplate.SprintSettingsBuilder create() {
      return new SprintSettingsTemplate.SprintSettingsBuilder(new SprintSettingsTemplate());
    }
  }
}
