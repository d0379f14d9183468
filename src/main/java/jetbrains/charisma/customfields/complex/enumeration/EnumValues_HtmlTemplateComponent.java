/*
 * Before each render, JobUtil decides whether the bundle is editable, queuing a refresh for when a
 * job releases it, and which values a job holds. renderTemplate then writes a note line with
 * action links and, when there are values, a table with one renderValue row per value. The action
 * links have different names for an empty bundle and for one with values. Delete links call the
 * parent directly instead of going through this component.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.charisma.customfields.complex.common.JobUtil;
import jetbrains.charisma.customfields.ui.FormInputs;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The values of the enum bundle "bundle" with links to add, edit, copy from another bundle
 * ("canCopy"), merge into another ("canMerge") and delete; the parent handles them, deleting
 * through its method "delete" (parameter "v"). Read-only while the user may not edit the bundle or
 * a job holds it; values a job holds are greyed.
 */
public class EnumValues_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Both fields are recomputed before every render; until the first render editable is false and
   * notAccessibleFields is null.
   */
  private boolean editable;
  private Iterable<Entity> notAccessibleFields;

  public EnumValues_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EnumValues_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EnumValues", templateParameters);
  }

  public EnumValues_HtmlTemplateComponent() {
    super(null, null, "EnumValues");
  }

  @Override
  protected void initEventHandlers() {
    // Running before renderTemplate makes both fields match the bundle's state at render time;
    // getEditableAndListen also registers the refresh that re-renders this component when a
    // holding job ends.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext builderContext) {
        editable = JobUtil.getEditableAndListen(getBundle(), EnumValues_HtmlTemplateComponent.this);
        notAccessibleFields = JobUtil.getNotAccessibleFields(getBundle());
      }
    };
  }

  /**
   * Reports the value computed for the last render, so it is false before the first one.
   */
  public Boolean isEditable() {
    return editable;
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Iterable<Entity> values = ((BundleImpl) DnqUtils.getPersistentClassInstance(getBundle(), "Bundle")).getElements(getBundle());
    FormInputs.open(this, "values", null, builderContext);
    // empty decides both the "no values" note and whether the table is written.
    boolean empty = QueryOperations.isEmpty(values);
    builderContext.appendIndent();
    builderContext.append("<p class=\"note\">");
    if (empty) {
      builderContext.append("Bundle has no values. ");
    }
    if (editable) {
      // Example: an empty bundle gets link names "addValue", "copyValuesFromBundle" and "merge"; a
      // bundle with values gets "addValue2", "copyValuesFromBundle2" and "merge2".
      String suffix = (empty ?
        "" :
        "2"
      );
      FormInputs.link(this, "addValue" + suffix, "Add value", builderContext);
      // "canCopy" and "canMerge" are unboxed here, so both must be passed as Booleans.
      if ((Boolean) getTemplateParameters().get("canCopy")) {
        builderContext.append(" | ");
        FormInputs.link(this, "copyValuesFromBundle" + suffix, "Copy values from another bundle", builderContext);
      }
      if ((Boolean) getTemplateParameters().get("canMerge")) {
        builderContext.append(" | ");
        FormInputs.link(this, "merge" + suffix, "Merge into another bundle", builderContext);
      }
    }
    builderContext.append("</p>");
    builderContext.appendNewLine();
    if (!(empty)) {
      builderContext.appendIndent();
      builderContext.append("<table class=\"table\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tr><th>Name</th><th>Description</th>");
      // This header cell matches the action cell that renderValue adds under the same condition,
      // keeping the columns aligned.
      if (editable) {
        builderContext.append("<th>&nbsp;</th>");
      }
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      for (Entity value : values) {
        renderValue(value, builderContext);
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
    }
    FormInputs.close(builderContext);
  }

  private void renderValue(Entity value, TBuilderContext builderContext) {
    String name = HtmlStringUtil.html(PrimitiveAssociationSemantics.get(value, "name", String.class, null));
    // Example: in an editable bundle where a job holds one value, that row shows a grey name and a
    // grey Delete, and the other rows stay clickable.
    boolean accessible = editable && !(QueryOperations.contains(notAccessibleFields, value));
    // The id passed to the parent's delete method as parameter "v".
    String valueId = ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(value);
    builderContext.appendIndent();
    builderContext.append("<tr><td>");
    if (accessible) {
      // name was HTML-escaped above, so it can be put inside the color span as is; the value goes
      // with the link as its parameter.
      FormInputs.link(this, "editValue", "<span class=\"" + ((FieldImpl) DnqUtils.getPersistentClassInstance(value, "Field")).getMyColor(value) + "\">" + name + "</span>", builderContext, value);
    } else {
      builderContext.append("<span class=\"lightText\">");
      builderContext.append(name);
      builderContext.append("</span>");
    }
    builderContext.append("</td><td>");
    // A missing description shows as an empty cell.
    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(value, "description", String.class, "")));
    builderContext.append("</td>");
    if (editable) {
      builderContext.append("<td align=\"right\">");
      if (accessible) {
        builderContext.append("<a href=\"javascript:void(0)\" onclick=\"");
        // Both strings are escaped as JavaScript literals, then the whole call is HTML-escaped
        // because it sits in a double-quoted onclick attribute.
        builderContext.append(HtmlStringUtil.html("Webr.Event.callMethod(\"" + JsStringUtil.stringLiteral(getParentTemplateComponent().getEventPath("methodCall_delete")) + "\", {__param__v: \"" + JsStringUtil.stringLiteral(valueId) + "\"})"));
        builderContext.append("\">Delete</a>");
      } else {
        builderContext.append("<span class=\"lightText\">Delete</span>");
      }
      builderContext.append("</td>");
    }
    builderContext.append("</tr>");
    builderContext.appendNewLine();
  }

  /**
   * The "bundle" parameter must be the enum bundle entity; every render and both JobUtil calls
   * read it from here.
   */
  private Entity getBundle() {
    return (Entity) getTemplateParameters().get("bundle");
  }
}
