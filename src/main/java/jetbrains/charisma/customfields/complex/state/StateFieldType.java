/*
 * Sets a state value and keeps the issue's "resolved" timestamp in step with it: cleared when the
 * new state is null or not resolved, and set to the current time on entering a resolved state only
 * if no timestamp is there yet.
 */
package jetbrains.charisma.customfields.complex.state;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType;
import jetbrains.exodus.database.Entity;

/**
 * Bean "stateFieldType": a state of a states bundle; an issue in a resolved state is resolved
 * (property resolved: since when).
 */
public class StateFieldType extends BundleCustomFieldType {
  public StateFieldType() {
  }

  public String getBundleType() {
    return "StatesBundle";
  }

  public String getValueType() {
    return "State";
  }

  public void setValue(Entity issue, Entity prototype, Entity value) {
    super.setValue(issue, prototype, value);
    boolean resolved = value != null && PrimitiveAssociationSemantics.get(value, "isResolved", Boolean.class, false);
    if (!(resolved)) {
      PrimitiveAssociationSemantics.set(issue, "resolved", null, Long.class);
    } else if (PrimitiveAssociationSemantics.get(issue, "resolved", null) == null) {
      PrimitiveAssociationSemantics.set(issue, "resolved", System.currentTimeMillis(), Long.class);
    }
  }
}
