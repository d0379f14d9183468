/*
 * Emits the hidden command dialog of a sprint page: a labelled command input and an Apply link,
 * inside a div whose data-project attribute holds the short name of the sprint's project.
 * CommandDialogBuilder.create pairs a builder with a new empty template, its sprint setter stores
 * the sprint, and build casts the builder back and runs init. render then hands the markup step to
 * the base template as a callback.
 */
package jetbrains.youtrack.agile.sprint.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

/**
 * The dialog of the sprint page in which a command is applied to the selected cards; hidden until
 * the page's script opens it.
 */
public class CommandDialogTemplate extends BaseTemplate {
  /**
   * Sprint whose board's project names the dialog; it is read only while rendering, so it must be
   * set through the builder before render.
   */
  private Entity sprint;

  protected CommandDialogTemplate() {
  }

  protected void init(CommandDialogTemplate.CommandDialogBuilder builder) {
    super.init(builder);
  }

  /**
   * The project name is reached by following the sprint's "agile" link and then its "project"
   * link. It is HTML-escaped because it lands inside a quoted attribute. The inheritor argument is
   * not used here.
   */
  private void doRenderCommandDialog(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    builderContext.appendIndent();
    builderContext.append("<div id=\"commandDialog\" class=\"sb-dialog\" style=\"display: none\" data-project=\"");
    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(AssociationSemantics.getToOne(sprint, "agile"), "project"), "shortName", String.class, null)));
    builderContext.append("\">");
    builderContext.appendNewLine();
    // Indentation goes up for the three child elements and back down before the closing tag, so
    // the indent level left for later output is unchanged.
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label for=\"command\">Command for the selected issues</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input id=\"command\" class=\"jt-input\" name=\"command\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a class=\"sb-btn sb-border3\" id=\"applyCommand\" href=\"javascript:void(0)\">Apply</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    // The base render decides when the wrapped callback runs; the anonymous renderable ignores its
    // own second argument and passes the caller's callback on as the inheritor.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        CommandDialogTemplate.this.doRenderCommandDialog(builderContext, callback);
      }
    });
  }

  public static CommandDialogTemplate build(BaseTemplate.Builder builder) {
    // The cast holds only for builders made by CommandDialogBuilder.create, which pairs the
    // builder with a new CommandDialogTemplate.
    CommandDialogTemplate template = (CommandDialogTemplate) builder.template;
    template.init((CommandDialogTemplate.CommandDialogBuilder) builder);
    return template;
  }

  public static class CommandDialogBuilder extends BaseTemplate.Builder {
    protected CommandDialogBuilder(CommandDialogTemplate template) {
      super(template);
    }

    public CommandDialogTemplate.CommandDialogBuilder sprint(Entity value) {
      ((CommandDialogTemplate) template).sprint = value;
      return this;
    }

    public static CommandDialogTemplate.CommandDialogBuilder create() {
      return new CommandDialogTemplate.CommandDialogBuilder(new CommandDialogTemplate());
    }
  }
}
