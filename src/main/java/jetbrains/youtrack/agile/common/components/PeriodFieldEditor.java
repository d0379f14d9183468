/*
 * Supplies the editable and read-only templates for a simple custom field holding a period. Each
 * template is filled from the field wrapper and from an optional parameter map. The private
 * helpers read single keys from that map and return null when the map is null or lacks the key.
 */
package jetbrains.youtrack.agile.common.components;

import java.util.Map;

import jetbrains.charisma.customfields.simple.common.SimpleCustomFieldWrapper;

import org.jetbrains.annotations.Nullable;

public class PeriodFieldEditor extends StatelessCustomFieldEditor<SimpleCustomFieldWrapper> {
  /**
   * If the "basic" parameter is present and non-null, the short presentation is used; otherwise
   * the full one is. The onSaveSync and class values are cast to String, so any other type there
   * throws ClassCastException.
   */
  protected NameComponentTemplate getEditTemplate(SimpleCustomFieldWrapper field, final @Nullable Map<String, Object> __params__) {
    return PeriodEditorComponentTemplate.build(PeriodEditorComponentTemplate.PeriodEditorComponentBuilder.create()
        .title(field.getFieldName())
        .presentation((getBasicParam(__params__) != null) ? field.getPresentation() : field.getFullPresentation())
        .value(field.getString())
        .onSave(((String)getOnSaveSyncParam(__params__)))
        .emptyValueText(field.getEmptyElementText())
        .cssClass(((String)getCssClassParam(__params__))));
  }

  /**
   * The read-only link takes its color from the field's own CSS class, while the "class" parameter
   * becomes the element's extra cssClass.
   */
  protected NameComponentTemplate getReadOnlyTemplate(SimpleCustomFieldWrapper field, final @Nullable Map<String, Object> __params__) {
    return PeriodReadOnlyComponentTemplate.build(PeriodReadOnlyComponentTemplate.PeriodReadOnlyComponentBuilder.create()
        .color(field.getCssClass())
        .title(field.getFieldName())
        .cssClass(((String)getReadOnlyCssClassParam(__params__)))
        .name(field.getPresentation()));
  }

  private static Object getBasicParam(final Map<String, Object> __params__) {
    if (null != __params__) {
      return __params__.get("basic");
    }
    return null;
  }

  private static Object getOnSaveSyncParam(final Map<String, Object> __params__) {
    if (null != __params__) {
      return __params__.get("onSaveSync");
    }
    return null;
  }

  private static Object getCssClassParam(final Map<String, Object> __params__) {
    if (null != __params__) {
      return __params__.get("class");
    }
    return null;
  }

  /**
   * Reads the same "class" key as getCssClassParam, so both templates share one caller-supplied
   * class.
   */
  private static Object getReadOnlyCssClassParam(final Map<String, Object> __params__) {
    if (null != __params__) {
      return __params__.get("class");
    }
    return null;
  }
}
