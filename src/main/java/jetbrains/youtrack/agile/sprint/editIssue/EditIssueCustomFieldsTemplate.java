/*
 * Renders the custom fields of an EditIssue as an HTML table with one row per field from
 * getCustomFieldsToEdit. Each row holds the escaped prototype name and then an editor for the
 * value. A caller gets a builder from create, sets the source with issue, and passes it to build,
 * which initializes the template. render then hands the output work to the base class through a
 * callback that runs doRenderEditIssueCustomFields. Every increaseIndent is matched by a
 * decreaseIndent, so the nesting stays balanced.
 */
package jetbrains.youtrack.agile.sprint.editIssue;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.agile.common.components.StatelessFieldsManagaer;
import jetbrains.youtrack.agile.common.components.TextComponentTemplate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public class EditIssueCustomFieldsTemplate extends BaseTemplate {
  /**
   * Set only through the builder's issue method, and needed before rendering because the row loop
   * dereferences it.
   */
  private EditIssue issue;

  protected EditIssueCustomFieldsTemplate() {
  }

  protected void init(EditIssueCustomFieldsBuilder builder) {
    super.init(builder);
  }


  private final void doRenderEditIssueCustomFields(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable callback) {
    builderContext.appendIndent();
    builderContext.append("<table class=\"sb-issue-edit-fields\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Each field gets one row; an empty field list yields a table with no rows.
    for (Entity field : issue.getCustomFieldsToEdit()) {
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td class=\"sb-issue-edit-field-name\">");
      // The field name is HTML-escaped before it goes into the cell.
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "prototype"), "name", String.class, null)));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td class=\"sb-issue-edit-field-value\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // When the stateless field manager has a template for the field, that editor is included
      // with EditIssue.CF_PARAMS. Otherwise the field falls back to a text component that shows
      // the value's presentation.
      if (((StatelessFieldsManagaer) ServiceLocator.getBean("statelessFieldManager")).hasTemplate(field)) {
        builderContext.appendIndent();
        include(((StatelessFieldsManagaer) ServiceLocator.getBean("statelessFieldManager")).getTemplate(issue.getIssue(), field, EditIssue.CF_PARAMS), builderContext);
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        include(
            TextComponentTemplate.build(TextComponentTemplate.TextComponentBuilder.create()
                .value(issue.getCustomFieldPresentation(field))),
            builderContext
        );
        builderContext.appendNewLine();
      }
      // Closes the value cell's indent level; the next decrease closes the row's level.
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Ends the output with an indented blank line after the table.
    builderContext.append("");
    builderContext.appendNewLine();
  }

  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable callback) {
    // The base class receives a wrapper whose render ignores its own second argument and forwards
    // the outer callback to doRenderEditIssueCustomFields.
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable ignored) {
        doRenderEditIssueCustomFields(builderContext, callback);
      }
    });
  }

  public static EditIssueCustomFieldsTemplate build(Builder builder) {
    // The builder's template is cast to this class, so a builder created for another template
    // fails here with a ClassCastException.
    EditIssueCustomFieldsTemplate template = (EditIssueCustomFieldsTemplate) builder.template;
    template.init((EditIssueCustomFieldsBuilder) builder);
    return template;
  }

  public static class EditIssueCustomFieldsBuilder extends Builder {

    protected EditIssueCustomFieldsBuilder(EditIssueCustomFieldsTemplate template) {
      super(template);
    }

    public EditIssueCustomFieldsBuilder issue(EditIssue value) {
      ((EditIssueCustomFieldsTemplate) template).issue = value;
      return this;
    }


    public static EditIssueCustomFieldsBuilder create() {
      // Each builder is paired with its own new template instance, and issue writes straight into
      // that instance.
      return new EditIssueCustomFieldsBuilder(new EditIssueCustomFieldsTemplate());
    }

  }
}
