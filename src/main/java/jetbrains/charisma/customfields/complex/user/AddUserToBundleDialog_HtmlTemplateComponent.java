/*
 * Form dialog that links one more user to a bundle's "individuals" association. showDlg stores the
 * bundle and a completion callback before showing the dialog. renderForm offers users who are
 * neither in the bundle nor the guest, and submit links the chosen user and then runs the
 * callback. showDlg must come first, because rendering and submitting read the stored fields.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.customfields.ui.FormDialog;
import jetbrains.charisma.customfields.ui.FormInputs;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.textBuilder.TBuilderContext;

/**
 * Dialog adding one of the users the bundle does not name (the guest aside) to a user bundle.
 */
public class AddUserToBundleDialog_HtmlTemplateComponent extends FormDialog {
  private Entity bundle;
  private _FunctionTypes._void_P0_E0 onDone;

  public AddUserToBundleDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(parentTemplateComponent, templateName, templateParameters);
  }

  public AddUserToBundleDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, "AddUserToBundleDialog", templateParameters);
  }

  public AddUserToBundleDialog_HtmlTemplateComponent() {
    super(null, "AddUserToBundleDialog", null);
  }

  /**
   * Both fields must be set here before show, because renderForm and submit read them.
   */
  public void showDlg(Entity bundle, _FunctionTypes._void_P0_E0 onDone) {
    this.bundle = bundle;
    this.onDone = onDone;
    show();
  }

  protected String getTitle() {
    return "Add user";
  }

  protected void renderForm(TBuilderContext builderContext) {
    // Until showDlg has set a bundle, the form renders with no fields.
    if (bundle == null) {
      return;
    }
    // The options are the users passed through UserImpl.filterBanned with false, minus the union
    // of the bundle's current individuals and the user found by the guest login. Neither an
    // existing member nor the guest is offered.
    renderSelect("user", "User", QueryOperations.exclude(UserImpl.filterBanned(QueryOperations.queryGetAll("User"), false), QueryOperations.union(AssociationSemantics.getToMany(bundle, "individuals"), QueryOperations.singleton(UserImpl.findByLogin(UserImpl.GUEST_LOGIN)))), new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity user) {
        // Each option is labelled with the user's visible name together with the login, as
        // UserImpl builds it.
        return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getVisibleNameWithLogin(user);
      }
    }, builderContext);
  }

  protected boolean submit() {
    // The entity selected in the "user" input becomes a new link in the bundle's "individuals".
    DirectedAssociationSemantics.createToMany(bundle, "individuals", FormInputs.value(this, "user", Entity.class));
    // The callback runs only after the link exists, so it sees the added user; submit then returns
    // true.
    onDone.invoke();
    return true;
  }
}
