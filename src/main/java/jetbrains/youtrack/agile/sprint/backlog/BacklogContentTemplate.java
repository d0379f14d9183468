/*
 * Renders the backlog as two tables, backlogSwimlanes and backlogOthers, where each row is one
 * included BacklogSwimlaneTemplate. Both tables are always emitted: the swimlane table is always
 * visible, while the others table is hidden with an inline style whenever the backlog has at least
 * one swimlane. A caller sets the backlog through the builder before build() and render(), since
 * doRenderBacklogContent reads it.
 */
package jetbrains.youtrack.agile.sprint.backlog;

import java.util.List;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.youtrack.agile.sprint.dto.Task;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The lists of the backlog: its swimlanes, and the other issues, shown instead of the swimlanes
 * when the backlog has none; each list tells when it holds only the first issues.
 */
public class BacklogContentTemplate extends BaseTemplate {
  private Backlog backlog;

  protected BacklogContentTemplate() {
  }

  protected void init(BacklogContentTemplate.BacklogContentBuilder builder) {
    super.init(builder);
  }

  private void doRenderBacklogContent(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    // Example: with two swimlanes, the others table is written with display: none; with none, both
    // tables are visible, and the swimlane table then holds at most the notice row.
    boolean hasSwimlanes = ListSequence.fromList(backlog.getSwimlane()).isNotEmpty();
    renderList(builderContext, "backlogSwimlanes", true, backlog.getSwimlane(), backlog.getHasMoreSwimlanes());
    renderList(builderContext, "backlogOthers", !(hasSwimlanes), backlog.getOthers(), backlog.getHasMoreOthers());
  }

  private static void renderList(TemplateBuilderContext builderContext, String id, boolean shown, List<? extends Task> tasks, boolean hasMore) {
    builderContext.appendIndent();
    // The id is placed into the attribute as is; both calls pass fixed literals.
    builderContext.append("<table class=\"sb-backlog-list\" id=\"" + id + "\"");
    if (!(shown)) {
      builderContext.append(" style=\"display: none\"");
    }
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Row styles alternate, starting with none: for three tasks the css values are null,
    // sb-backlog-odd, null.
    boolean odd = false;
    for (Task task : tasks) {
      include(BacklogSwimlaneTemplate.build(BacklogSwimlaneTemplate.BacklogSwimlaneBuilder.create().swimlane(task).css((odd ?
        "sb-backlog-odd" :
        null
      ))), builderContext);
      odd = !(odd);
    }
    // hasMore comes from the backlog's getHasMore flags and adds one extra row after the tasks,
    // even when tasks is empty.
    if (hasMore) {
      builderContext.appendIndent();
      builderContext.append("<tbody><tr><td class=\"sb-text-light\">Only the first issues are shown.</td></tr></tbody>");
      builderContext.appendNewLine();
    }
    // Matches the increaseIndent above, so the closing tag lines up with the opening one.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        BacklogContentTemplate.this.doRenderBacklogContent(builderContext, callback);
      }
    });
  }

  public static BacklogContentTemplate build(BaseTemplate.Builder builder) {
    BacklogContentTemplate template = (BacklogContentTemplate) builder.template;
    template.init((BacklogContentTemplate.BacklogContentBuilder) builder);
    return template;
  }

  public static class BacklogContentBuilder extends BaseTemplate.Builder {
    protected BacklogContentBuilder(BacklogContentTemplate template) {
      super(template);
    }

    /**
     * Writes straight into the template instance the builder wraps; build() returns that same
     * instance.
     */
    public BacklogContentTemplate.BacklogContentBuilder backlog(Backlog value) {
      ((BacklogContentTemplate) template).backlog = value;
      return this;
    }

    public static BacklogContentTemplate.BacklogContentBuilder create() {
      return new BacklogContentTemplate.BacklogContentBuilder(new BacklogContentTemplate());
    }
  }
}
