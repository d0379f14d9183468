/*
 * Shows or edits the text a project custom field uses when it has no value. Rendering reads the
 * field's "nullValueText" property; when editable it shows a text input whose change event writes
 * the posted text straight back to that property, otherwise a light span.
 */
package jetbrains.charisma.customfields.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The text a project field ("cf") shows for no value; with "editable", an input that stores it as
 * it changes.
 */
public class NullValueEditor_HtmlTemplateComponent extends TemplateComponent {
  public NullValueEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public NullValueEditor_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    // Without a parent, the template name is fixed to "NullValueEditor".
    super(null, null, "NullValueEditor", templateParameters);
  }

  public NullValueEditor_HtmlTemplateComponent() {
    super(null, null, "NullValueEditor");
  }

  @Override
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("text").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        // The posted text is stored as is on each change, with no trimming.
        PrimitiveAssociationSemantics.set((Entity) getTemplateParameters().get("cf"), "nullValueText", FormInputs.value(NullValueEditor_HtmlTemplateComponent.this, "text", String.class), String.class);
      }
    }));
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // A missing property reads as null, which the text input renders as an empty value.
    String text = PrimitiveAssociationSemantics.get((Entity) getTemplateParameters().get("cf"), "nullValueText", String.class, null);
    FormInputs.open(this, "nullValue", null, builderContext);
    if (isEditable()) {
      FormInputs.text(this, "text", "Text", text, builderContext);
    } else {
      builderContext.appendIndent();
      builderContext.append("<span class=\"lightText\">");
      builderContext.append(HtmlStringUtil.html(text));
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
    FormInputs.close(builderContext);
  }

  private boolean isEditable() {
    // Only Boolean.TRUE turns on editing; a missing parameter gives the read-only span.
    return Boolean.TRUE.equals(getTemplateParameters().get("editable"));
  }
}
