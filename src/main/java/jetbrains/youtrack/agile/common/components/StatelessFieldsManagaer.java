/*
 * Maps custom field types to their StatelessCustomFieldEditor. getTemplate finds the project
 * field's type through its prototype and asks that type's editor for a template. For a type with
 * no editor it falls back to a TextComponentTemplate holding the field's value presentation. The
 * ConcurrentHashMap lets registration and lookups happen on different threads.
 */
package jetbrains.youtrack.agile.common.components;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.Nullable;

/**
 * Bean "statelessFieldManager": the stateless editors of the field types that have one.
 */
public class StatelessFieldsManagaer {
  private final Map<CustomFieldType, StatelessCustomFieldEditor> editors = new ConcurrentHashMap<CustomFieldType, StatelessCustomFieldEditor>();

  public StatelessFieldsManagaer() {
  }

  /**
   * Registering a type again replaces its editor. A null type or editor makes ConcurrentHashMap
   * throw NullPointerException.
   */
  public void register(CustomFieldType type, StatelessCustomFieldEditor editor) {
    editors.put(type, editor);
  }

  public boolean hasTemplate(Entity projectField) {
    // The null check comes first because ConcurrentHashMap.containsKey(null) throws
    // NullPointerException.
    return getType(projectField) != null && editors.containsKey(getType(projectField));
  }

  /**
   * The editor of the issue's field, given the parameters the editor knows; the field's value as
   * text when its type has no editor.
   */
  public BaseTemplate getTemplate(Entity issue, Entity projectField, @Nullable Map<String, Object> params) {
    CustomFieldType type = getType(projectField);
    if (!(hasTemplate(projectField))) {
      return TextComponentTemplate.build(TextComponentTemplate.TextComponentBuilder.create().value(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(projectField, "ProjectCustomField")).getValuePresentation(issue, projectField)));
    }
    // The editor picks its edit or read-only template from the wrapper's write access; params go
    // through unchanged.
    return editors.get(type).getTemplate(type.getFieldWrapper(issue, projectField), params);
  }

  private static CustomFieldType getType(Entity projectField) {
    Entity prototype = AssociationSemantics.getToOne(projectField, "prototype");
    return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype);
  }
}
