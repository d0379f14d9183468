package jetbrains.charisma.customfields;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientSessionImpl;

import java.util.List;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Data of the custom-field tests, made in the caller's transaction.
 */
class CustomFieldsTestData {
  static Entity project(String name, String shortName) {
    Entity project = ((TransientSessionImpl) DnqUtils.getCurrentTransientSession()).newEntity("Project");
    PrimitiveAssociationSemantics.set(project, "name", name, String.class);
    PrimitiveAssociationSemantics.set(project, "shortName", shortName, String.class);
    return project;
  }

  static Entity issue(Entity project, String summary) {
    Entity issue = IssueImpl.constructor(UserImpl.findByLogin("root"), project);
    PrimitiveAssociationSemantics.set(issue, "summary", summary, String.class);
    return issue;
  }

  static CustomFieldType type(String bean) {
    return (CustomFieldType) ServiceLocator.getBean(bean);
  }

  /**
   * The project's field of the named prototype, made by the type.
   */
  static Entity field(Entity project, String prototypeName, String typeBean) {
    return type(typeBean).getProjectCustomField(project, type(typeBean).getPrototype(prototypeName));
  }

  static void set(Entity issue, String prototypeName, Object value) {
    Entity prototype = CustomFieldPrototypeImpl.findPrototype(prototypeName);
    ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).setValue(issue, value, prototype);
  }

  static Object get(Entity issue, String prototypeName) {
    Entity prototype = CustomFieldPrototypeImpl.findPrototype(prototypeName);
    return ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getValue(issue, prototype);
  }

  static <T> List<T> list(Iterable<T> elements) {
    return Sequence.fromIterable(elements).toListSequence();
  }
}
