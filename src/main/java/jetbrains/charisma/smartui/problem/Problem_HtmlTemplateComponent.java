/*
 * `renderTemplate` writes a div with the problem's description and one radio input per solution,
 * each valued with its list index. On a post, `checkSelectedSolution` reads the index back, maps
 * it to the solution at that position in the same list and stores it in `selected`. A later render
 * checks the radio whose solution equals `selected`, so the choice survives re-rendering only
 * after `checkSelectedSolution` has run.
 */
package jetbrains.charisma.smartui.problem;

import java.util.List;
import java.util.Map;

import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * One row of the problems dialog (parameter "problem"): the problem and a radio button per
 * solution. The chosen solution is kept while the dialog is open.
 */
public class Problem_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Null until a valid choice is posted; an invalid or missing post resets it to null.
   */
  private ProblemSolution selected;

  public Problem_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public Problem_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "Problem", templateParameters);
  }

  public Problem_HtmlTemplateComponent() {
    super(null, null, "Problem");
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The div id comes from this component's `problem` input name, and registering it lets the
    // component refresh just this div.
    String id = ParameterUtil.getParameterString("id", getFullLabeledInputName("problem"));
    setRefreshElementId(id);
    builderContext.appendIndent();
    builderContext.append("<div");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(id));
    builderContext.append("\" class=\"problem\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.append(HtmlStringUtil.html(getProblem().getDescription()));
    builderContext.append("</p>");
    builderContext.appendNewLine();
    List<ProblemSolution> solutions = getProblem().getSolutions();
    for (int i = 0; i < solutions.size(); i++) {
      // Each radio gets its own id, suffixed with its index, for its label; all radios share one
      // name, so only one can be chosen.
      String radioId = ParameterUtil.getParameterString("id", getFullLabeledInputName("solution"), i);
      builderContext.appendIndent();
      builderContext.append("<input type=\"radio\" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(getFullLabeledInputName("solution"))));
      builderContext.append("\" id=\"");
      builderContext.append(HtmlStringUtil.html(radioId));
      builderContext.append("\" value=\"");
      // The value is the index into `getSolutions()`, which `checkSelectedSolution` relies on
      // mapping back to the same list order.
      builderContext.append(String.valueOf(i));
      builderContext.append("\"");
      // `ProblemSolution.equals` compares descriptions both ways, so an equal solution in a
      // rebuilt list is still checked; with nothing selected, no radio is checked.
      if (solutions.get(i).equals(selected)) {
        builderContext.append(" checked=\"checked\"");
      }
      builderContext.append("/><label for=\"");
      builderContext.append(HtmlStringUtil.html(radioId));
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html(solutions.get(i).getDescription()));
      builderContext.append("</label><br/>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Takes the posted choice; without one the user is asked to choose.
   */
  public boolean checkSelectedSolution() {
    Integer index = ControllerOperations.getEventParameter(ParameterUtil.getParameterStringWithPost(getFullLabeledInputName("solution")), Integer.class);
    List<ProblemSolution> solutions = getProblem().getSolutions();
    // Out-of-range indexes are rejected: with 3 solutions, -1 or 3 gives null, just like a missing
    // parameter.
    selected = (index != null && index >= 0 && index < solutions.size() ?
      solutions.get(index) :
      null
    );
    if (selected == null) {
      // The error names the problem, so the user knows which row still lacks a choice.
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "Choose a solution: " + getProblem().getDescription()));
    }
    return selected != null;
  }

  public ProblemSolution getSelectedSolution() {
    return selected;
  }

  /**
   * The template parameter `problem` is expected to hold a `Problem`.
   */
  private Problem getProblem() {
    return (Problem) getTemplateParameters().get("problem");
  }
}
