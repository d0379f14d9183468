/*
 * Models a GitHub repository linked to a project, and derives its "owner/name" path and commit
 * links from the stored owner and repository names. The static constructor looks up the instance
 * registered by run() under the "GithubRepo" type and delegates to _constructor. _constructor
 * links the new entity to its project and to a default committers group. createApiKeyIfNeeded
 * attaches an API key, created for the current user, once the hook is active.
 */
package jetbrains.youtrack.integration.github.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.charisma.user.apiKey.ApiKeyImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class GithubRepoImpl extends BasePersistentClassImpl {

  /**
   * Entity type name used both to register this instance and to look it up again in constructor.
   */
  private static String __ENTITY_TYPE__ = "GithubRepo";
  
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Links the project first, then picks the committers group from that same project's assignee
   * groups.
   */
  protected Entity _constructor(Entity project, String _entityType_) {
    Entity _self_ = super._constructor(_entityType_);
    
    DirectedAssociationSemantics.setToOne(_self_, "project", project);
    DirectedAssociationSemantics.setToOne(_self_, "committers", findCommittersGroup(project));
    
    return _self_;
  }

  /**
   * For owner "acme" and repo "tools" this yields "acme/tools"; the commit URL and hook lookups in
   * other classes build on this value.
   */
  public String getFullName(Entity _self_) {
    return PrimitiveAssociationSemantics.get(_self_, "repoOwnerName", String.class, null) + "/" + PrimitiveAssociationSemantics.get(_self_, "repoName", String.class, null);
  }

  /**
   * The null check on apiKey keeps an existing key in place, so calling this repeatedly creates at
   * most one key per repo.
   */
  public void createApiKeyIfNeeded(Entity _self_) {
    if (PrimitiveAssociationSemantics.get(_self_, "isHookActive", Boolean.class, null) && EntityOperations.equals(AssociationSemantics.getToOne(_self_, "apiKey"), null)) {
      DirectedAssociationSemantics.setToOne(_self_, "apiKey", ApiKeyImpl.create(CurrentUserResidence.getResident()));
    }
  }

  public boolean isOwnerNameSameAsLogin(Entity _self_) {
    // True when both values are null, otherwise a plain equals comparison.
    return nullSafeEquals(PrimitiveAssociationSemantics.get(_self_, "login", String.class, null), PrimitiveAssociationSemantics.get(_self_, "repoOwnerName", String.class, null));
  }

  public String getUrlString(final String hash, Entity _self_) {
    return "http://github.com/" + ((GithubRepoImpl) DnqUtils.getPersistentClassInstance(_self_, "GithubRepo")).getFullName(_self_) + "/commit/" + hash;
  }

  public static Entity constructor(Entity project) {
    return ((GithubRepoImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(project,__ENTITY_TYPE__);
  }

  /**
   * Exactly one assignee group is used directly; zero or several groups fall back to the
   * "allUsersGroup" bean.
   */
  private static Entity findCommittersGroup(final Entity project) {
    Iterable<Entity> groups = IssueAssigneeService.getAssigneeGroups(project);
    if (QueryOperations.getSize(groups) == 1) {
      return QueryOperations.getFirst(groups);
    }
    return (Entity)ServiceLocator.getBean("allUsersGroup");
  }

  private static boolean nullSafeEquals(Object src, Object trg) {
    return src != null ? src.equals(trg) : src == trg;
  }

}
