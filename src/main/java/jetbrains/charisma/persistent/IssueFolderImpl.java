package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import webr.framework.url.UrlUtil;

/**
 * Persistent class of "IssueFolder", the super type of projects and watch folders (saved queries,
 * tags). The methods here serve watch folders; ProjectImpl overrides them for projects, and the
 * persistent classes of other folder types may.
 */
public class IssueFolderImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "IssueFolder";

  public IssueFolderImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * The search query the folder stands for.
   */
  public String getQuery(Entity entity) {
    return PrimitiveAssociationSemantics.get(entity, "query", String.class, "");
  }

  /**
   * Projects whose issues the folder may show: those where the current user reads issues.
   */
  public Iterable<Entity> getQueryProjects(Entity entity) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(PermissionImpl.READ_ISSUE.get(), CurrentUserResidence.getResident());
  }

  /**
   * Anyone may read a folder; only logged-in users may change one (e.g. reorder its issues).
   */
  public boolean isFolderAccessible(Entity operation, Entity entity) {
    Entity user = CurrentUserResidence.getResident();
    return EntityOperations.equals(operation, OperationImpl.READ.get()) || !(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isGuest(user));
  }

  /**
   * The issues page with the query and page number.
   */
  public String getUrlUnsafe(String query, Integer pageNum, Entity entity) {
    return UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter("q", query, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("p", pageNum, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")));
  }

  /**
   * Finds a folder by the id SpecialFolders.getFqFolderId gives: a project's short name, or
   * "$s$-" (saved query) / "$t$-" (tag) and "name-localId".
   */
  public static Entity findById(String fqFolderId) {
    if (fqFolderId == null) {
      return null;
    }
    String type = (fqFolderId.startsWith("$s$-") ?
      "SavedQuery" :
      (fqFolderId.startsWith("$t$-") ?
        "IssueTag" :
        null
      )
    );
    if (type == null) {
      return ProjectImpl.findProject(fqFolderId);
    }
    long localId;
    try {
      localId = Long.parseLong(fqFolderId.substring(fqFolderId.lastIndexOf('-') + 1));
    } catch (NumberFormatException e) {
      return null;
    }
    for (Entity folder : Sequence.fromIterable(QueryOperations.queryGetAll(type))) {
      if (folder.getId().getLocalId() == localId) {
        return folder;
      }
    }
    return null;
  }
}
