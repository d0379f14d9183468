/*
 * Renders a required "Repository" label and a combobox bound to repoName of the "repo" entity
 * parameter. The bound value is registered with a populator that writes the submitted name back to
 * repoName and records a field binding for that entity. The combobox starts with only the current
 * name. Its Load event runs getselectRepoData, which fetches the names through GitHubRest using
 * the repo's login, password and owner name. It answers with a script that builds the option list
 * and hands it to the client widget.
 */
package jetbrains.youtrack.integration.github.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.youtrack.integration.github.rest.GitHubRest;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The repository chooser of the repository dialog: a combobox bound to repoName of the template
 * parameter "repo", which loads the names of the repositories of the repository owner, read with
 * the repo's credentials.
 */
public class RepoSelector_HtmlTemplateComponent extends TemplateComponent {

  public RepoSelector_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public RepoSelector_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "RepoSelector", templateParameters);
  }

  public RepoSelector_HtmlTemplateComponent() {
    super(null, null, "RepoSelector");
  }

  @Override
  protected void initEventHandlers() {

    // The names are fetched on each Load event, not at render time. The returned script is sent
    // back as an eval response.
    addEventHandler(new TemplateEventHandler(getWidget("selectRepo").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        RepoSelector_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(RepoSelector_HtmlTemplateComponent.this.getselectRepoData()));
      }
    }));
  }

  @Override
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    // "Required" exists only as a CSS class here; nothing in this component rejects an empty
    // value.
    builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectRepoLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectRepoLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // This points the label at the id resolved for the "selectRepo" input name, which the combobox
    // div below also uses.
    builderContext.append(ParameterUtil.<String>getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectRepo")));
    builderContext.append("\">Repository</label>");
    builderContext.appendNewLine();
    // registerInputValue returns the string rendered as the combobox value. It starts as the
    // current repoName and is null when that is unset. The posted parameter name for "selectRepo"
    // identifies which submitted field feeds the populator.
    final String value = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<String>create(PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("repo")), "repoName", String.class, null), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<String> typedValue = (BoundValue<String>) boundValue;
        // The populator finds repo through the provider's current component, not through a
        // captured variable, and stores the submitted string as repoName.
        PrimitiveAssociationSemantics.set(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("repo")), "repoName", typedValue.<String>getParameterValue(String.class), String.class);
        // The binding names the entity's id and the "repoName" field, tying this input to that
        // persistent field.
        typedValue.addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("repo")).getId(), "repoName"));
      }
    }), ParameterUtil.<String>getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectRepo"), true), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectRepo"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectRepo"))));
    builderContext.append("\"");
    builderContext.append(" class=\"combobox\" _valueId=\"");
    builderContext.append(HtmlStringUtil.html(value));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.<String>getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectRepo"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    // The "empty" class is added only when value is null; an empty string gets no class.
    if (value == null) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    builderContext.append(HtmlStringUtil.html(value));
    builderContext.append("\" valueId=\"");
    // Repository names double as option ids in the loaded list, so the same string fills both
    // value and valueId.
    builderContext.append(HtmlStringUtil.html(value));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a class=\"arrow\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * A script that fills the combobox with one {text, id, empty: false} entry per repository name.
   */
  public String getselectRepoData() {
    final Entity repo = (Entity) getTemplateParameters().get("repo");
    // The arguments are passed in this order: login, password, then the repository owner's name,
    // all read from the repo entity and null when unset.
    final Iterable<String> names = GitHubRest.getInstance().getRepos(PrimitiveAssociationSemantics.get(repo, "login", String.class, null), PrimitiveAssociationSemantics.get(repo, "password", String.class, null), PrimitiveAssociationSemantics.get(repo, "repoOwnerName", String.class, null));
    // This component is passed to ContentBuilder, and the script resolves the "selectRepo" widget
    // through the context's current component.
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        // The first flag puts commas only between entries. For example, names "api" and "web"
        // yield var a = [{text: "api", id: "api", empty: false},{text: "web", id: "web", empty:
        // false}]; and no names yield var a = [];.
        for (String name : Sequence.fromIterable(names)) {
          if (!(first)) {
            builderContext.append(",");
          } else
          {
            first = false;
          }
          builderContext.append("{text: \"");
          // stringLiteral escapes the name so it can sit between the double quotes of a script
          // string. The same escaped name is used as both text and id.
          builderContext.append(JsStringUtil.stringLiteral(name));
          builderContext.append("\", id: \"");
          builderContext.append(JsStringUtil.stringLiteral(name));
          builderContext.append("\", empty: ");
          builderContext.append(String.valueOf(false));
          builderContext.append("}");
        }
        builderContext.append("];");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        // The widget id is also escaped as a script string. The client object found under it
        // receives the array through update.
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "selectRepo"))));
        builderContext.append("\", []).update(a);");
        builderContext.appendNewLine();
      }
    }, false, RepoSelector_HtmlTemplateComponent.this);
  }
}
