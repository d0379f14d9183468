/*
 * Renders a warning block for agile board settings when the columns field bundle is shared by
 * several projects, is being copied, or cannot be edited by the current user. A
 * ColumnsFieldUsagesBuilder writes agile, editable, bundleIsBeingCopied and usages straight into a
 * fresh template, build runs init, and render hands doRenderColumnsFieldUsages to
 * BaseTemplate.render as the body callback. Only one of three outcomes is written: the copying
 * notice, the shared-usage paragraph plus a "Create copy" link, or nothing.
 */
package jetbrains.youtrack.agile.settings;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.List;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class ColumnsFieldUsagesTemplate extends BaseTemplate {
  /**
   * Board whose project name appears in the copy link; it is read only on the shared-usage branch.
   */
  private Entity agile;
  private boolean editable;
  private boolean bundleIsBeingCopied;
  /**
   * Projects using the bundle; its size is both the trigger and the printed count.
   */
  private List<Entity> usages;

  protected ColumnsFieldUsagesTemplate() {
  }

  protected void init(ColumnsFieldUsagesBuilder builder) {
    super.init(builder);
  }

  /**
   * Copying wins over everything else. Otherwise the warning appears when more than one project
   * uses the bundle or the user may not edit. Example: 3 usages with editable true gives "These
   * fields are used in 3 projects" plus the "affects all" sentence. 1 usage with editable true
   * writes nothing. 1 usage with editable false still warns, with the "not allowed" sentence.
   */
  private void doRenderColumnsFieldUsages(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    if (bundleIsBeingCopied) {
      builderContext.appendIndent();
      builderContext.append("<p class=\"sb-settings-states-warning\">You can not edit columns, because they are being copied right now&hellip;</p>");
      builderContext.appendNewLine();
    } else if (QueryOperations.getSize(usages) > 1 || !(editable)) {
      builderContext.appendIndent();
      builderContext.append("<p class=\"sb-settings-states-warning\">");
      builderContext.appendNewLine();
      // Each increaseIndent is matched by the decreaseIndent before "</p>", so the indent level is
      // restored for the markup that follows.
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("These fields are used in ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The count is HTML-escaped through html() even though it is a number.
      builderContext.append(HtmlStringUtil.html(QueryOperations.getSize(usages)));
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(" projects. ");
      builderContext.appendNewLine();
      if (editable) {
        builderContext.appendIndent();
        builderContext.append("Any change (renaming or reordering fields, adding new fields) will affect all these projects.");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("You are not allowed to rename or reorder fields, or create new fields, because you are not an administrator in all these projects. But you still can change WIP for columns.");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</p>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The anchor has no navigation target, so clicking it does nothing unless script finds it by
      // its id.
      builderContext.append("<a id=\"createStatesBundleCopy\" class=\"sb-settings-link sb-border3\" href=\"javascript:void(0)\">Create copy</a> of the this bundle for project ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Escaped name of the board's project, with "<noname>" as the value when the name is absent.
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(agile, "project"), "name", String.class, "<noname>")));
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(" to avoid described effects.");
      builderContext.appendNewLine();
    }
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    // The body callback ignores its own second argument and passes the caller's callback on as
    // inheritor.
    super.render(builderContext, new IRenderable() {
      @Override
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        doRenderColumnsFieldUsages(builderContext, callback);
      }
    });
  }

  /**
   * The builder must be a ColumnsFieldUsagesBuilder or the cast fails with ClassCastException.
   */
  public static ColumnsFieldUsagesTemplate build(BaseTemplate.Builder builder) {
    ColumnsFieldUsagesTemplate template = (ColumnsFieldUsagesTemplate)builder.template;
    template.init((ColumnsFieldUsagesTemplate.ColumnsFieldUsagesBuilder)builder);
    return template;
  }

  /**
   * Each setter writes directly into the wrapped template's private fields and returns the builder
   * for chaining.
   */
  public static class ColumnsFieldUsagesBuilder extends BaseTemplate.Builder {
    protected ColumnsFieldUsagesBuilder(ColumnsFieldUsagesTemplate template) {
      super(template);
    }

    public ColumnsFieldUsagesBuilder agile(Entity value) {
      ((ColumnsFieldUsagesTemplate)template).agile = value;
      return this;
    }

    public ColumnsFieldUsagesBuilder editable(boolean value) {
      ((ColumnsFieldUsagesTemplate)template).editable = value;
      return this;
    }

    public ColumnsFieldUsagesBuilder bundleIsBeingCopied(boolean value) {
      ((ColumnsFieldUsagesTemplate)template).bundleIsBeingCopied = value;
      return this;
    }

    public ColumnsFieldUsagesBuilder usages(List<Entity> value) {
      ((ColumnsFieldUsagesTemplate)template).usages = value;
      return this;
    }

    public static ColumnsFieldUsagesBuilder create() {
      return new ColumnsFieldUsagesBuilder(new ColumnsFieldUsagesTemplate());
    }
  }
}
