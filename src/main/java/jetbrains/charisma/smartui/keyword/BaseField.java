package jetbrains.charisma.smartui.keyword;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A field of the query language, known to the user by its presentation.
 */
public abstract class BaseField {
  public BaseField() {
  }

  public abstract String getPresentation();

  /**
   * The custom fields the user may filter by: those with a project field the user may read, in the
   * order of the prototypes.
   */
  public static Iterable<BaseField> getAccessibleFilterFields(Entity user) {
    List<BaseField> result = new ArrayList<BaseField>();
    PrefixTrees prefixTrees = (PrefixTrees) ServiceLocator.getBean("prefixTrees");
    for (Entity prototype : QueryOperations.queryGetAll("CustomFieldPrototype")) {
      BaseField field = prefixTrees.getField(PrimitiveAssociationSemantics.get(prototype, "name", String.class, null));
      for (Entity projectField : AssociationSemantics.getToMany(prototype, "instances")) {
        if (field != null && !(result.contains(field)) && ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(projectField, "ProjectCustomField")).isReadAccessible(user, projectField)) {
          result.add(field);
        }
      }
    }
    return result;
  }
}
