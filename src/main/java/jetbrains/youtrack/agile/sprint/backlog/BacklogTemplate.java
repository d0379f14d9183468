/*
 * Renders the sprint backlog panel as indented HTML into a TemplateBuilderContext.
 * BacklogBuilder.create() makes a fresh template, and its backlog and odd setters write straight
 * into that template. build() then casts the builder's template and calls init, so the setters
 * must run before build. render hands the parent a callback that runs doRenderBacklog, which
 * writes one of three bodies inside an outer div: a not-configured notice when there is no saved
 * query, an empty notice when both issue lists are empty, or a title, a source link and a
 * scrollable content block from BacklogContentTemplate.
 */
package jetbrains.youtrack.agile.sprint.backlog;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.components.CustomScrollDivTemplate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class BacklogTemplate extends BaseTemplate {
  private boolean odd;
  /**
   * Must be set through the builder before render: doRenderBacklog dereferences it with no null
   * check.
   */
  private Backlog backlog;

  protected BacklogTemplate() {
    super();
    this.odd = false;
  }

  protected void init(BacklogBuilder builder) {
    super.init(builder);
  }

  /**
   * Each opening tag is followed by increaseIndent and each closing tag preceded by
   * decreaseIndent, so nested lines come out one level deeper; the outer div is closed whichever
   * branch runs.
   */
  private final void doRenderBacklog(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable inheritor) {
    builderContext.appendIndent();
    builderContext.append("<div id=\"backlog\" class=\"sb-backlog\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      // A backlog without a saved query has no source of issues, so only a configuration hint is
      // written.
      if (EntityOperations.equals(backlog.getSavedQuery(), null)) {
        builderContext.appendIndent();
        builderContext.append("Backlog is not configured.");
        builderContext.appendNewLine();
        // The project is reached through sprint, then agile, then project; the configure link
        // appears only when the current user has UPDATE permission on it, and everyone else gets
        // text asking for an admin.
        if (((ProjectImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(AssociationSemantics.getToOne(
          backlog.getSprint(), "agile"), "project"), "Project")).isAccessible(OperationImpl.UPDATE.get(), AssociationSemantics.getToOne(
          AssociationSemantics.getToOne(backlog.getSprint(), "agile"), "project"))) {
          builderContext.appendIndent();
          builderContext.append("<a href=\"javascript:void(0)\" onclick=\"sprintCommonController.trigAgileSettings();\">Click to configure.</a>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append("Ask project admin to configure.");
          builderContext.appendNewLine();
        }
      } else {
        builderContext.appendIndent();
        builderContext.append("<p title=\"");
        // The saved query name goes into a title attribute, so it is HTML-escaped; a missing name
        // falls back to "<noname>", which is escaped too.
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(backlog.getSavedQuery(), "name", String.class, "<noname>")));
        builderContext.append("\" class=\"sb-backlog-title\">Backlog");
        // The Swimlanes/Orphans switch is written only when both lists have entries; with just one
        // list the heading reads "Backlog" alone. The links sit inside the same paragraph, before
        // its closing tag.
        if (ListSequence.fromList(backlog.getSwimlane()).count() > 0 && ListSequence.fromList(backlog.getOthers()).count() > 0) {
          builderContext.appendIndent();
          builderContext.append(": <a class=\"sb-backlog-selector sb-backlog-selector-active\" href=\"javascript:void(0)\" id=\"backlogShowSwimlanes\">Swimlanes</a><a class=\"sb-backlog-selector\" href=\"javascript:void(0)\" id=\"backlogShowOther\">Orphans</a>");
          builderContext.appendNewLine();
        }
        builderContext.append("</p>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<p class=\"sb-backlog-wf\">From &quot;<a href=\"");
        // The saved search URL is escaped because it is placed in an href attribute.
        builderContext.append(HtmlStringUtil.html(SpecialFolders.getUrl(backlog.getSavedQuery(), null)));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(backlog.getSavedQuery(), "name", String.class, "<noname>")));
        builderContext.append("</a>&quot; saved search</p>");
        builderContext.appendNewLine();
        // Both lists empty gives the empty message; if either has an entry, the content block is
        // rendered instead.
        if (ListSequence.fromList(backlog.getSwimlane()).count() <= 0 && ListSequence.fromList(backlog.getOthers()).count() <= 0) {
          builderContext.appendIndent();
          builderContext.append("<p>");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            builderContext.appendIndent();
            builderContext.append("<b>Backlog is empty</b>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</p>");
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append("");
          builderContext.appendNewLine();
          // The content is rendered by BacklogContentTemplate for the same backlog, wrapped in a
          // scroll div with id backlogContent and root class noSelect, and include writes it into
          // this same context.
          BaseTemplate.include(CustomScrollDivTemplate.build(CustomScrollDivTemplate.CustomScrollDivBuilder.create().id("backlogContent").rootCss("noSelect").content(BacklogContentTemplate.build(BacklogContentTemplate.BacklogContentBuilder.create().backlog(backlog)))), builderContext);
          builderContext.appendIndent();
          builderContext.append("");
          builderContext.appendNewLine();
        }
      }
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull final TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    // The parent render receives an anonymous IRenderable that calls doRenderBacklog with the
    // outer callback; the second argument passed to that inner render is ignored.
    super.render(builderContext, new IRenderable() {
      @Override
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        BacklogTemplate.this.doRenderBacklog(builderContext, callback);

      }
    });

  }

  /**
   * The builder must come from BacklogBuilder.create(); any other builder or template type makes
   * the casts throw ClassCastException.
   */
  public static BacklogTemplate build(BaseTemplate.Builder builder) {
    BacklogTemplate template = (BacklogTemplate) builder.template;
    template.init((BacklogBuilder) builder);
    return template;
  }

  /**
   * Each setter writes directly into the template being built and returns the builder, so calls
   * can be chained before build.
   */
  public static class BacklogBuilder extends BaseTemplate.Builder {
    protected BacklogBuilder(BacklogTemplate template) {
      super(template);
    }

    public BacklogBuilder backlog(Backlog value) {
      ((BacklogTemplate) template).backlog = value;
      return this;
    }

    public BacklogBuilder odd(boolean value) {
      ((BacklogTemplate) template).odd = value;
      return this;
    }

    public static BacklogBuilder create() {
      return new BacklogBuilder(new BacklogTemplate());
    }
  }
}
