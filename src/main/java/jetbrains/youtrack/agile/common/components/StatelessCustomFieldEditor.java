package jetbrains.youtrack.agile.common.components;

import java.util.Map;

import jetbrains.charisma.plugins.CustomFieldWrapper;

import org.jetbrains.annotations.Nullable;

/**
 * Renders the fields of a field type without a page component: an editor where the user may
 * change the field, else the value. W is what the type's field wrapper offers the editor.
 */
public abstract class StatelessCustomFieldEditor<W> {
  public StatelessCustomFieldEditor() {
  }

  public NameComponentTemplate getTemplate(CustomFieldWrapper wrapper, @Nullable Map<String, Object> params) {
    return (wrapper.isWriteAccessible() ?
      getEditTemplate((W) wrapper, params) :
      getReadOnlyTemplate((W) wrapper, params)
    );
  }

  protected abstract NameComponentTemplate getEditTemplate(W field, @Nullable Map<String, Object> params);

  protected abstract NameComponentTemplate getReadOnlyTemplate(W field, @Nullable Map<String, Object> params);
}
