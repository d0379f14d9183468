/*
 * Binds one issue to one project custom field and reads and writes the field's value through the
 * field's prototype. The constructor records the prototype's type at that moment as loadedType and
 * builds the value renderer from the field's nullValueText. Reads give null once the field is
 * removed. Writes are dropped when the field is removed or when the prototype's type no longer
 * matches loadedType; in that second case an error message is sent to the attached editor, if
 * there is one. The three presentation methods run the current value through the renderer at
 * BASIC, FULL and PRIMITIVE detail.
 */
package jetbrains.charisma.plugins;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.FieldColor;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.smartui.executor.ComponentCallback;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;

public abstract class CustomFieldWrapper<T extends Entity, V> {
  protected T field;
  protected Entity issue;
  protected DefaultFieldValueRenderer<V> valueRenderer;
  protected CustomFieldType loadedType;
  private TemplateComponent editor;

  /**
   * The prototype's type is read once here; later writes compare against it to notice a type
   * change.
   */
  protected CustomFieldWrapper(Entity issue, T field) {
    this.field = field;
    this.issue = issue;
    this.loadedType = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(this.field, "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.<Entity>getToOne(this.field, "prototype"));
    this.valueRenderer = loadedType.getValueRenderer(PrimitiveAssociationSemantics.<String>get(this.field, "nullValueText", String.class, null));
  }

  /**
   * Reads through CustomFieldPrototypeImpl using the type cached at construction rather than
   * asking for it again.
   */
  protected V getFieldValue() {
    if (EntityOperations.isRemoved(this.field)) {
      return null;
    }
    return (V) ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(field, "prototype"), "CustomFieldPrototype")).getValue(issue, loadedType, AssociationSemantics.<Entity>getToOne(field, "prototype"));
  }

  /**
   * A non-null value is always written. Null is written only when a current value exists, so
   * clearing an already empty field makes no write at all.
   */
  protected void setFieldValue(V value) {
    if (EntityOperations.isRemoved(this.field) || !verifyTypeAndNotificateFail()) {
      return;
    }
    // The current value is read before any write so that the null case can be checked.
    V currentValue = (V) ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(field, "prototype"), "AbstractCustomFieldPrototype")).getValue(issue, AssociationSemantics.<Entity>getToOne(field, "prototype"));
    if (value != null) {
      ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(field, "prototype"), "CustomFieldPrototype")).setValue(issue, value, AssociationSemantics.<Entity>getToOne(field, "prototype"));
    } else {
      if (currentValue != null) {
        ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(field, "prototype"), "CustomFieldPrototype")).setValue(issue, null, AssociationSemantics.<Entity>getToOne(field, "prototype"));
      }
    }
  }

  public final String getPresentation() {
    return valueRenderer.getPresentation(getFieldValue(), DetalizationLevel.BASIC);
  }

  public final String getFullPresentation() {
    return valueRenderer.getPresentation(getFieldValue(), DetalizationLevel.FULL);
  }

  public final String getString() {
    return valueRenderer.getPresentation(getFieldValue(), DetalizationLevel.PRIMITIVE);
  }

  /**
   * No foreground or background color by default; subclasses override this for colored values.
   */
  public FieldColor getColor() {
    return new FieldColor(null, null);
  }

  @Nullable
  public String getEmptyElementText() {
    // Gives the field's null-value text only when the field may be empty; otherwise the result is
    // null.
    return (PrimitiveAssociationSemantics.<Boolean>get(this.field, "canBeEmpty", Boolean.class, null).booleanValue() ? PrimitiveAssociationSemantics.<String>get(this.field, "nullValueText", String.class, null) : null);
  }

  public String getFieldName() {
    return PrimitiveAssociationSemantics.<String>get(AssociationSemantics.<Entity>getToOne(this.field, "prototype"), "name", String.class, null);
  }

  public boolean isWriteAccessible() {
    return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(this.field, "ProjectCustomField")).isWriteAccessible(issue, this.field);
  }

  public T getProjectCustomField() {
    return field;
  }

  public Entity getIssue() {
    return issue;
  }

  /**
   * Registers under the field's prototype name on the issue's component callback, and does nothing
   * when the issue has none.
   */
  public void registerCallback(final _FunctionTypes._void_P1_E0<? super String> callback) {
    final String fieldName = this.getFieldName();
    registerIfNotNull(ComponentCallback.getCallback(this.issue), fieldName, callback);
  }

  /**
   * Compares the prototype's current type with loadedType by identity. On a mismatch it builds a
   * message with the HTML-escaped field name and a reload link, shows it only if an editor was
   * set, and returns false so that the write is skipped.
   */
  private boolean verifyTypeAndNotificateFail() {
    if (((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(this.field, "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.<Entity>getToOne(this.field, "prototype")) == this.loadedType) {
      return true;
    }
    String message = "Type of custom field <b>" + HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(AssociationSemantics.<Entity>getToOne(this.field, "prototype"), "name", String.class, null)) + "</b> has been changed. <a href=\"javascript:window.location.reload()\">Reload</a>.";
    if (editor != null) {
      Widget.addCommandResponseSafe(editor, BaseHtmlTemplate.showErrorMessage(editor, message));
    }
    return false;
  }

  /**
   * The editor is used only to show the type-changed error.
   */
  public void setFieldEditor(TemplateComponent value) {
    editor = value;
  }

  public String getCssClass() {
    return "";
  }

  public V getValue() {
    return getFieldValue();
  }

  public void setValue(V o) {
    setFieldValue(o);
  }

  private static void registerIfNotNull(ComponentCallback componentCallback, String fieldName, _FunctionTypes._void_P1_E0<? super String> callback) {
    if (null != componentCallback) {
      componentCallback.register(fieldName, callback);
    }
  }
}
