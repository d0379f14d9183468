package jetbrains.charisma.teamcity.persistence;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent class of "TeamcityServer", a CI server changes are fetched from: properties url (its
 * root address, without a trailing slash) and enabled.
 */
public class TeamcityServerImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "TeamcityServer";

  public TeamcityServerImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * The change's page on the server.
   */
  public String getChangeHref(long changeId, Entity entity) {
    return PrimitiveAssociationSemantics.get(entity, "url", String.class, null) + "/viewModification.html?modId=" + changeId;
  }
}
