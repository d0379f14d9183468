/*
 * Adds project behaviour to IssueFolderImpl: lookup by unique short name, a name read that fails
 * on removed projects, and permission checks for the current user. It also orders custom fields.
 * It overrides the folder methods so a project acts as a folder of its own issues, queried as
 * "project: <shortName>" and checked by project permissions.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.exceptions.EntityRemovedInDatabaseException;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import webr.framework.url.UrlUtil;

/**
 * Persistent class of "Project" (an IssueFolder): properties name, shortName, fieldsSorted; links
 * issues (aggregation, back link "project"), fields (its custom fields), leader.
 */
public class ProjectImpl extends IssueFolderImpl {
  private static String __ENTITY_TYPE__ = "Project";

  public ProjectImpl() {
    // Declares name and shortName required and shortName unique. That uniqueness is what lets
    // findProject take the first match as the project.
    requireProperties("name", "shortName");
    uniqueProperties("shortName");
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public static Entity findProject(String shortName) {
    // A null short name returns null without running a query.
    return (shortName == null ?
      null :
      QueryOperations.getFirst(QueryOperations.query(null, __ENTITY_TYPE__, new PropertyEqual("shortName", shortName)))
    );
  }

  public String getName(Entity entity) {
    // Reading a removed project's name throws, instead of returning the "<noname>" fallback.
    if (EntityOperations.isRemoved(entity)) {
      throw new EntityRemovedInDatabaseException("Project was removed.");
    }
    return PrimitiveAssociationSemantics.get(entity, "name", String.class, "<noname>");
  }

  /**
   * READ needs READ_PROJECT, UPDATE needs UPDATE_PROJECT in the project, for the current user.
   */
  public boolean isAccessible(Entity operation, Entity entity) {
    Entity user = CurrentUserResidence.getResident();
    // Any operation other than READ needs UPDATE_PROJECT.
    Entity permission = (EntityOperations.equals(operation, OperationImpl.READ.get()) ?
      PermissionImpl.READ_PROJECT.get() :
      PermissionImpl.UPDATE_PROJECT.get()
    );
    return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(permission, entity, user);
  }

  /**
   * The project's custom fields in the order set by the admin ("ordinal") once the project is
   * marked fieldsSorted, else by field name.
   */
  public Iterable<Entity> getSortedFields(Entity entity) {
    // Fields are sorted by ordinal only when fieldsSorted is true, and a missing ordinal counts as
    // 0. Ties, and all fields of unsorted projects, fall back to the prototype name. Example:
    // ordinals 2, 1, 1 with names b, c, a give a, c, b.
    final boolean byOrdinal = PrimitiveAssociationSemantics.get(entity, "fieldsSorted", Boolean.class, false);
    // The link is copied into a list so that Collections.sort can reorder it.
    List<Entity> fields = Sequence.fromIterable(AssociationSemantics.getToMany(entity, "fields")).toListSequence();
    Collections.sort(fields, new Comparator<Entity>() {
      public int compare(Entity a, Entity b) {
        int result = (byOrdinal ?
          PrimitiveAssociationSemantics.get(a, "ordinal", Integer.class, 0).compareTo(PrimitiveAssociationSemantics.get(b, "ordinal", Integer.class, 0)) :
          0
        );
        return (result != 0 ?
          result :
          fieldName(a).compareTo(fieldName(b))
        );
      }
    });
    return fields;
  }

  public String getQuery(Entity entity) {
    // For example, shortName "PRJ" gives "project: PRJ".
    return "project: " + PrimitiveAssociationSemantics.get(entity, "shortName", String.class, "");
  }

  public Iterable<Entity> getQueryProjects(Entity entity) {
    // The project's folder covers only the project itself.
    return QueryOperations.singleton(entity);
  }

  public boolean isFolderAccessible(Entity operation, Entity entity) {
    // Folder access follows the project's READ and UPDATE permissions, in place of
    // IssueFolderImpl's guest rule.
    return isAccessible(operation, entity);
  }

  public String getUrlUnsafe(String query, Integer pageNum, Entity entity) {
    // Unlike the IssueFolderImpl version, this adds a folderId parameter carrying the short name.
    return UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter("folderId", PrimitiveAssociationSemantics.get(entity, "shortName", String.class, null), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("p", pageNum, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("q", query, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")));
  }

  private static String fieldName(Entity field) {
    // The field's name comes from its linked prototype, and a missing name sorts as "".
    return PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "prototype"), "name", String.class, "");
  }
}
