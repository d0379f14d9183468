/*
 * Renders one issue row as HTML and keeps three per-row flags (descriptionExpanded, edit,
 * commentsExpanded) in the template parameter map. onEnter fills in missing flags with false.
 * setTemplateParameters copies the flags from the old map into each new map the list supplies, so
 * the row's state outlives re-renders. renderTemplate reads the flags and the search request's
 * detail level to choose between an editable form and a read-only view. toggleEditMode and
 * closeIssue change the flags, then call redrawIssue, which queues a refresh of this component so
 * the next render shows the new state.
 */
package jetbrains.charisma.smartui.content;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.persistent.DetailLevelImpl;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * One issue of the issue list: its id and summary, the values of its fields at the detail level
 * "properties", its description at the level "description" or when expanded. Parameters issue,
 * searchRequest, issueRefreshed (told when the row opens), mark (among the issues the folder orders
 * by hand), draggable; the row's state descriptionExpanded, edit, commentsExpanded. In edit mode
 * the summary and the description are inputs whose values are saved with the next event.
 */
public class IssueItem_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The flags that belong to the row rather than to the list. onEnter, setTemplateParameters and
   * closeIssue each loop over exactly these three.
   */
  private static final String[] STATE = {"descriptionExpanded", "edit", "commentsExpanded"};

  public IssueItem_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueItem_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueItem_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueItem", templateParameters);
  }

  public IssueItem_HtmlTemplateComponent() {
    super(null, null, "IssueItem");
  }

  protected void onEnter() {
    // Only absent flags become false; a flag already true or false is kept, so isSet and
    // toggleEditMode always start from a Boolean.
    for (String flag : STATE) {
      if (getTemplateParameters().get(flag) == null) {
        getTemplateParameters().put(flag, false);
      }
    }
  }

  /**
   * The list hands a reused row fresh parameters on each render; the row's state stays.
   */
  public void setTemplateParameters(Map<String, Object> templateParameters) {
    // A flag the list passes explicitly wins. For example, if the old map had edit=true and the
    // new map has no edit entry, the new map gets edit=true; if the new map says edit=false, the
    // row closes.
    for (String flag : STATE) {
      if (templateParameters.get(flag) == null) {
        templateParameters.put(flag, getTemplateParameters().get(flag));
      }
    }
    // The merge must come before the super call, since that call replaces the map the flags are
    // read from.
    super.setTemplateParameters(templateParameters);
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The same labeled name goes through checkId for the div's id below, so a refresh replaces
    // this row's element.
    String id = ParameterUtil.getParameterString("id", getFullLabeledInputName("issue"));
    setRefreshElementId(id);
    final Entity issue = (Entity) getTemplateParameters().get("issue");
    Entity searchRequest = (Entity) getTemplateParameters().get("searchRequest");
    Entity detailLevel = ((SearchRequestImpl) DnqUtils.getPersistentClassInstance(searchRequest, "SearchRequest")).getDetailLevel(searchRequest);
    // A row left in edit mode by someone without UPDATE access renders read-only, and the "edit"
    // class is omitted too.
    boolean edit = isSet("edit") && issueImpl(issue).isAccessible(OperationImpl.UPDATE.get(), issue);
    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", getFullLabeledInputName("issue"))));
    builderContext.append("\" class=\"issue-item");
    builderContext.append((isSet("mark") ? " marked" : ""));
    builderContext.append((isSet("draggable") ? " draggable" : ""));
    builderContext.append((edit ? " edit" : ""));
    builderContext.append("\">");
    builderContext.append("<span class=\"issue-id\">");
    builderContext.append(HtmlStringUtil.html(issueImpl(issue).getId(issue)));
    builderContext.append("</span> ");
    if (edit) {
      builderContext.append("<input type=\"text\" class=\"summary\" name=\"");
      builderContext.append(HtmlStringUtil.html(getFullLabeledInputName("summary")));
      builderContext.append("\" value=\"");
      // Shows the current summary and registers a populator that writes the submitted text back to
      // the issue's summary when the next event is handled.
      builderContext.append(HtmlStringUtil.html(registerInputValue(BoundValue.create(PrimitiveAssociationSemantics.get(issue, "summary", String.class, null), new ValuePopulator() {
        public void populate(BoundValue value, ITemplateComponentProvider provider) {
          PrimitiveAssociationSemantics.set(issue, "summary", ((BoundValue<String>) value).getParameterValue(String.class), String.class);
        }
      }), getFullLabeledInputName("summary"), false)));
      builderContext.append("\"/><textarea class=\"description\" name=\"");
      builderContext.append(HtmlStringUtil.html(getFullLabeledInputName("description")));
      builderContext.append("\">");
      // Newlines in the submitted description are normalized by setBlobWithFixedNewlines before it
      // is stored.
      builderContext.append(HtmlStringUtil.html(registerInputValue(BoundValue.create(PrimitiveAssociationSemantics.getBlobAsString(issue, "description"), new ValuePopulator() {
        public void populate(BoundValue value, ITemplateComponentProvider provider) {
          PrimitiveAssociationSemantics.setBlobWithFixedNewlines(issue, "description", ((BoundValue<String>) value).getParameterValue(String.class));
        }
      }), getFullLabeledInputName("description"), false)));
      builderContext.append("</textarea>");
    } else {
      builderContext.append("<span class=\"summary\">");
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(issue, "summary", String.class, "")));
      builderContext.append("</span>");
      // The custom fields appear at every detail level except SUMMARY, and only in the read-only
      // view.
      if (!(EntityOperations.equals(detailLevel, DetailLevelImpl.SUMMARY.get()))) {
        builderContext.append("<ul class=\"fields\">");
        for (Entity field : Sequence.fromIterable(issueImpl(issue).getAccessibleCustomFields(issue))) {
          builderContext.append("<li>");
          // Each entry reads "prototype name: value presentation"; a prototype without a name
          // gives an empty label.
          builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "prototype"), "name", String.class, "") + ": " + ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getValuePresentation(issue, field)));
          builderContext.append("</li>");
        }
        builderContext.append("</ul>");
      }
      String description = PrimitiveAssociationSemantics.getBlobAsString(issue, "description");
      // A null description is never drawn, even when expanded; otherwise it shows if expanded or
      // at the DESCRIPTION level.
      if (description != null && (isSet("descriptionExpanded") || EntityOperations.equals(detailLevel, DetailLevelImpl.DESCRIPTION.get()))) {
        builderContext.append("<div class=\"description\">");
        builderContext.append(HtmlStringUtil.html(description));
        builderContext.append("</div>");
      }
    }
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Opens the row for editing, closing the row open before, or closes it.
   */
  public void toggleEditMode() {
    boolean edit = !(isSet("edit"));
    getTemplateParameters().put("edit", edit);
    // issueRefreshed must be in the parameters whenever the row can open, because it is cast and
    // invoked without a null check.
    if (edit) {
      ((_FunctionTypes._void_P1_E0<? super Entity>) getTemplateParameters().get("issueRefreshed")).invoke((Entity) getTemplateParameters().get("issue"));
    }
    redrawIssue(true);
  }

  public void closeIssue() {
    for (String flag : STATE) {
      // Turns off all three flags, so edit mode ends and the description and comments collapse
      // together.
      getTemplateParameters().put(flag, false);
    }
    redrawIssue(true);
  }

  /**
   * Draws the row again once the event is handled; the row is drawn whole either way.
   */
  public void redrawIssue(boolean full) {
    Widget.addCommandResponseSafe(this, jetbrains.mps.webr.runtime.component.HtmlTemplate.refresh(this));
  }

  private boolean isSet(String flag) {
    // A missing or non-Boolean value counts as false.
    return Boolean.TRUE.equals(getTemplateParameters().get(flag));
  }

  private static IssueImpl issueImpl(Entity issue) {
    return (IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue");
  }
}
