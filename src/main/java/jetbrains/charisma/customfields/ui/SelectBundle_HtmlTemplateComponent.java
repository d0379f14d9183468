/*
 * Implements a bundle-choosing dialog on top of FormDialog. showDlg stores the base bundle, the
 * candidates and two callbacks, then shows the dialog; renderForm lists the candidates by name. On
 * Ok, submit runs the action on the base and the chosen bundle, then onDone, and the dialog always
 * closes.
 */
package jetbrains.charisma.customfields.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Collections;
import java.util.Map;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;

import webr.framework.textBuilder.TBuilderContext;

/**
 * Dialog choosing another bundle to copy values from or to merge into: on Ok the action gets the
 * base bundle and the chosen one, then onDone the chosen one.
 */
public class SelectBundle_HtmlTemplateComponent extends FormDialog {
  /**
   * Fields set by showDlg and used by submit; without a prior showDlg, submit would find them
   * null.
   */
  private Entity base;
  /**
   * Starts empty so a render before showDlg gives an empty select.
   */
  private Iterable<Entity> candidates = Collections.emptyList();
  private _FunctionTypes._void_P1_E0<Entity> onDone;
  private _FunctionTypes._void_P2_E0<Entity, Entity> action;

  public SelectBundle_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(parentTemplateComponent, templateName, templateParameters);
  }

  public SelectBundle_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, "SelectBundle", templateParameters);
  }

  public SelectBundle_HtmlTemplateComponent() {
    super(null, "SelectBundle", null);
  }

  public void showDlg(Entity base, Iterable<Entity> candidates, _FunctionTypes._void_P1_E0<Entity> onDone, _FunctionTypes._void_P2_E0<Entity, Entity> action) {
    this.base = base;
    this.candidates = candidates;
    this.onDone = onDone;
    this.action = action;
    show();
  }

  /**
   * Without onDone the panel that opened the dialog is shown again.
   */
  public void showDlg(Entity base, Iterable<Entity> candidates, _FunctionTypes._void_P2_E0<Entity, Entity> action) {
    showDlg(base, candidates, new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity selected) {
        // The default callback ignores the selected bundle and queues a refresh of the parent
        // component.
        Widget.addCommandResponseSafe(getParentTemplateComponent(), HtmlTemplate.refresh(getParentTemplateComponent()));
      }
    }, action);
  }

  protected String getTitle() {
    return "Select bundle";
  }

  protected void renderForm(TBuilderContext builderContext) {
    renderSelect("bundle", "Bundle", candidates, new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity bundle) {
        // Bundles are listed by their "name" property.
        return PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
      }
    }, builderContext);
  }

  protected boolean submit() {
    Entity selected = FormInputs.value(this, "bundle", Entity.class);
    // The action runs before onDone, so a refresh from onDone already shows the action's changes.
    action.invoke(base, selected);
    onDone.invoke(selected);
    // There is no validation step, so Ok always hides the dialog.
    return true;
  }
}
