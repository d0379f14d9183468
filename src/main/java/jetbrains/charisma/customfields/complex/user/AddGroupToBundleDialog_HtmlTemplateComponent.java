/*
 * Form dialog that links one more user group to a bundle's "groups" association. showDlg stores
 * the bundle and a completion callback before showing the dialog. renderForm offers every
 * UserGroup the bundle lacks, labelled by name, and submit links the chosen group and then runs
 * the callback. showDlg must come first, because both later steps read the stored fields.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.customfields.ui.FormDialog;
import jetbrains.charisma.customfields.ui.FormInputs;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.textBuilder.TBuilderContext;

/**
 * Dialog adding one of the groups the bundle does not name to a user bundle.
 */
public class AddGroupToBundleDialog_HtmlTemplateComponent extends FormDialog {
  private Entity bundle;
  /**
   * The callback supplied to showDlg; submit invokes it once the group is linked.
   */
  private _FunctionTypes._void_P0_E0 onDone;

  public AddGroupToBundleDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(parentTemplateComponent, templateName, templateParameters);
  }

  public AddGroupToBundleDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, "AddGroupToBundleDialog", templateParameters);
  }

  public AddGroupToBundleDialog_HtmlTemplateComponent() {
    super(null, "AddGroupToBundleDialog", null);
  }

  public void showDlg(Entity bundle, _FunctionTypes._void_P0_E0 onDone) {
    this.bundle = bundle;
    this.onDone = onDone;
    show();
  }

  protected String getTitle() {
    return "Add group";
  }

  protected void renderForm(TBuilderContext builderContext) {
    // Until showDlg has set a bundle, the form renders with no fields.
    if (bundle == null) {
      return;
    }
    // The options are all UserGroup entities minus those already in the bundle's "groups", so a
    // linked group is never offered again; the label function shows each group's "name" property.
    renderSelect("group", "Group", QueryOperations.exclude(QueryOperations.queryGetAll("UserGroup"), AssociationSemantics.getToMany(bundle, "groups")), new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity group) {
        return PrimitiveAssociationSemantics.get(group, "name", String.class, null);
      }
    }, builderContext);
  }

  protected boolean submit() {
    // The entity selected in the "group" input becomes a new link in the bundle's "groups".
    DirectedAssociationSemantics.createToMany(bundle, "groups", FormInputs.value(this, "group", Entity.class));
    // The callback runs only after the link exists, so whatever it refreshes already sees the new
    // group; submit then returns true.
    onDone.invoke();
    return true;
  }
}
