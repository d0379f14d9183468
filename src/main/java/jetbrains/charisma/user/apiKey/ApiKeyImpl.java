/*
 * Persistent class of the "ApiKey" entity. create builds a new entity linked to its user, with a
 * key set to a random 160-bit number written in base 36. run registers this instance under the
 * entity type.
 */
package jetbrains.charisma.user.apiKey;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.math.BigInteger;
import java.security.SecureRandom;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A secret key of a user, by which an outside service acts on the user's behalf.
 */
public class ApiKeyImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "ApiKey";
  /**
   * A single SecureRandom shared by every key this class creates.
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(Entity user, String _entityType_) {
    Entity _self_ = super._constructor(_entityType_);

    DirectedAssociationSemantics.setToOne(_self_, "user", user);
    // The number is uniform from 0 to 2^160−1, and base 36 writes it in at most 31 characters,
    // fewer when its leading digits are zero.
    PrimitiveAssociationSemantics.set(_self_, "key", new BigInteger(160, RANDOM).toString(36), String.class);

    return _self_;
  }

  /**
   * Finds the instance that run registered under "ApiKey" and builds the entity through it.
   */
  public static Entity create(Entity user) {
    return ((ApiKeyImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(user, __ENTITY_TYPE__);
  }

}
