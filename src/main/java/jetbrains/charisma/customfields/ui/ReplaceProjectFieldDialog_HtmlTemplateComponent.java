/*
 * Implements the replace-field dialog on top of FormDialog. showDlg stores the project, the
 * current prototype, the candidate prototypes and the callback, then shows the dialog, so
 * renderForm lists the candidates by name. On Ok, submit moves the field to the chosen prototype
 * and always closes the dialog.
 */
package jetbrains.charisma.customfields.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Collections;
import java.util.Map;

import jetbrains.charisma.persistence.customfields.CustomFieldCloneHandlers;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldReplaceHandler;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.textBuilder.TBuilderContext;

/**
 * Dialog replacing a project's field by a field of another prototype of the same type: the new
 * field takes the old one's place, settings and the values the project's issues hold, the replace
 * handlers are told, and the old field goes; then onDone gets the chosen prototype.
 */
public class ReplaceProjectFieldDialog_HtmlTemplateComponent extends FormDialog {
  /**
   * Fields set by showDlg and read by submit; they are null until showDlg runs.
   */
  private Entity project;
  private Entity prototype;
  /**
   * Starts empty so a render before showDlg gives an empty select instead of failing.
   */
  private Iterable<Entity> candidates = Collections.emptyList();
  private _FunctionTypes._void_P1_E0<Entity> onDone;

  public ReplaceProjectFieldDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(parentTemplateComponent, templateName, templateParameters);
  }

  public ReplaceProjectFieldDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, "ReplaceProjectFieldDialog", templateParameters);
  }

  public ReplaceProjectFieldDialog_HtmlTemplateComponent() {
    super(null, "ReplaceProjectFieldDialog", null);
  }

  public void showDlg(Entity project, Entity prototype, Iterable<Entity> candidates, _FunctionTypes._void_P1_E0<Entity> onDone) {
    this.project = project;
    this.prototype = prototype;
    this.candidates = candidates;
    this.onDone = onDone;
    show();
  }

  protected String getTitle() {
    return "Replace field";
  }

  protected void renderForm(TBuilderContext builderContext) {
    renderSelect("prototype", "Replace with", candidates, new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity candidate) {
        // Candidates are listed by their "name" property, keyed by the converter's string.
        return PrimitiveAssociationSemantics.get(candidate, "name", String.class, null);
      }
    }, builderContext);
  }

  protected boolean submit() {
    Entity toPrototype = FormInputs.value(this, "prototype", Entity.class);
    // The field being replaced is found from the current prototype and the project.
    Entity field = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getProjectCustomField(project, prototype);
    // The new field is a clone of the old one bound to the chosen prototype, so it carries over
    // the old field's settings.
    Entity newField = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).clone(toPrototype, field);
    // The type comes from the old prototype and is used to both read and write values.
    CustomFieldType type = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getType(prototype);
    // The issues are copied into a list first, so the loop does not walk the live query while
    // values are written.
    for (Entity issue : Sequence.fromIterable(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getIssuesWithValues(field)).toListSequence()) {
      type.setValues(issue, toPrototype, type.getValues(issue, prototype));
    }
    // Each replace handler is told of the old and new field while the old field still exists.
    for (CustomFieldReplaceHandler handler : ((CustomFieldCloneHandlers) ServiceLocator.getBean("customFieldReplaceHandlers")).getHandlers()) {
      handler.processReplace(field, newField);
    }
    // The old field is cleared and deleted only after its values are copied and the handlers have
    // run, since both read it.
    ProjectCustomFieldImpl.clearValuesAndDelete(field);
    // onDone gets the chosen prototype, not the new field entity.
    onDone.invoke(toPrototype);
    return true;
  }
}
