/*
 * showDlg stores the value, the bundle and the callback, then opens the form. renderForm fills the
 * inputs from the stored value, and submit writes the inputs back, creating the value in the
 * bundle first when no value was given. showDlg has to run before the dialog renders or submits,
 * because these fields start out null.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.charisma.customfields.ui.FormDialog;
import jetbrains.charisma.customfields.ui.FormInputs;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

/**
 * Dialog adding a value to an enum bundle or editing one: its name and description.
 */
public class EditEnumValueDialog_HtmlTemplateComponent extends FormDialog {
  private Entity value;
  private Entity bundle;
  private _FunctionTypes._void_P1_E0<Entity> onDone;

  public EditEnumValueDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(parentTemplateComponent, templateName, templateParameters);
  }

  public EditEnumValueDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, "EditEnumValueDialog", templateParameters);
  }

  public EditEnumValueDialog_HtmlTemplateComponent() {
    super(null, "EditEnumValueDialog", null);
  }

  /**
   * Opens the dialog on the value, or on a new value of the bundle when value is null; onDone gets
   * the saved value.
   */
  public void showDlg(Entity value, Entity bundle, _FunctionTypes._void_P1_E0<Entity> onDone) {
    // These fields are held by the component between showDlg and submit; calling showDlg again
    // replaces all three.
    this.value = value;
    this.bundle = bundle;
    this.onDone = onDone;
    show();
  }

  protected String getTitle() {
    return (value == null ?
      "New value" :
      "Edit value"
    );
  }

  protected void renderForm(TBuilderContext builderContext) {
    FormInputs.text(this, "name", "Name", PrimitiveAssociationSemantics.get(value, "name", String.class, null), builderContext);
    FormInputs.text(this, "description", "Description", PrimitiveAssociationSemantics.get(value, "description", String.class, null), builderContext);
  }

  protected boolean submit() {
    String name = FormInputs.value(this, "name", String.class);
    // A new value is created only here, with the typed name in the stored bundle, so nothing is
    // created before the form is submitted.
    Entity saved = (value == null ?
      FieldImpl.constructor(name, bundle) :
      value
    );
    // For an existing value this line is where the rename happens.
    PrimitiveAssociationSemantics.set(saved, "name", name, String.class);
    PrimitiveAssociationSemantics.set(saved, "description", FormInputs.value(this, "description", String.class), String.class);
    // The callback receives the created or edited entity, with both properties already set.
    onDone.invoke(saved);
    return true;
  }
}
