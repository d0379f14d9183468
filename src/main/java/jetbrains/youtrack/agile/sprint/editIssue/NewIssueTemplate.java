/*
 * Renders a fixed, initially hidden dialog with a summary input, a description textarea and a
 * Create link. It takes no data: the builder has no setters, so create() followed by build() gives
 * a ready template. There is no form element or action, so this markup posts nothing by itself;
 * the ids newIssueDialog, newIssueSummary, newIssueDescription and createIssue are the handles for
 * showing the dialog and reading its values.
 */
package jetbrains.youtrack.agile.sprint.editIssue;

import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.mps.webr.stateless.template.runtime.IRenderable;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The form of a new issue of the sprint page; hidden until the "New Issue" item opens it.
 */
public class NewIssueTemplate extends BaseTemplate {
  protected NewIssueTemplate() {
  }

  protected void init(NewIssueTemplate.NewIssueBuilder builder) {
    super.init(builder);
  }

  private void doRenderNewIssue(@NotNull TemplateBuilderContext builderContext, @Nullable IRenderable inheritor) {
    builderContext.appendIndent();
    // The inline display: none keeps the dialog out of view on load.
    builderContext.append("<div id=\"newIssueDialog\" class=\"sb-dialog\" style=\"display: none\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The placeholders stand in for labels; there are no label elements.
    builderContext.append("<input id=\"newIssueSummary\" class=\"jt-input\" name=\"summary\" placeholder=\"Summary\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<textarea id=\"newIssueDescription\" name=\"description\" placeholder=\"Description\"></textarea>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The href does no navigation, so the click is left to a handler bound to createIssue.
    builderContext.append("<a class=\"sb-btn sb-border3\" id=\"createIssue\" href=\"javascript:void(0)\">Create</a>");
    builderContext.appendNewLine();
    // Balances the increaseIndent above, so the closing div lines up with its opening tag.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  @Override
  public void render(@NotNull TemplateBuilderContext builderContext, @Nullable final IRenderable callback) {
    super.render(builderContext, new IRenderable() {
      public void render(TemplateBuilderContext builderContext, IRenderable __ignore) {
        NewIssueTemplate.this.doRenderNewIssue(builderContext, callback);
      }
    });
  }

  public static NewIssueTemplate build(BaseTemplate.Builder builder) {
    NewIssueTemplate template = (NewIssueTemplate) builder.template;
    template.init((NewIssueTemplate.NewIssueBuilder) builder);
    return template;
  }

  public static class NewIssueBuilder extends BaseTemplate.Builder {
    protected NewIssueBuilder(NewIssueTemplate template) {
      super(template);
    }

    public static NewIssueTemplate.NewIssueBuilder create() {
      return new NewIssueTemplate.NewIssueBuilder(new NewIssueTemplate());
    }
  }
}
