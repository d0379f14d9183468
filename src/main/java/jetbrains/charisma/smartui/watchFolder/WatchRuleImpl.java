package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent class of "WatchRule", what a user wants done with the issues of a watch folder:
 * property mask (the bits of the rule types set); links owner (the user) and watchFolder (back
 * link of the folder's "watchRules").
 */
public class WatchRuleImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "WatchRule";

  public WatchRuleImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * The owner's rule of the folder, made with no rule type set when the owner has none.
   */
  public static Entity getRule(Entity owner, Entity folder) {
    for (Entity rule : Sequence.fromIterable(AssociationSemantics.getToMany(folder, "watchRules"))) {
      if (EntityOperations.equals(AssociationSemantics.getToOne(rule, "owner"), owner)) {
        return rule;
      }
    }
    Entity rule = ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
    DirectedAssociationSemantics.setToOne(rule, "owner", owner);
    AggregationAssociationSemantics.createOneToMany(folder, "watchRules", "watchFolder", rule);
    return rule;
  }

  public boolean is(RuleType ruleType, Entity entity) {
    return (PrimitiveAssociationSemantics.get(entity, "mask", Integer.class, 0) & ruleType.getBit()) != 0;
  }

  public void toggle(RuleType ruleType, Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "mask", PrimitiveAssociationSemantics.get(entity, "mask", Integer.class, 0) ^ ruleType.getBit(), Integer.class);
  }
}
