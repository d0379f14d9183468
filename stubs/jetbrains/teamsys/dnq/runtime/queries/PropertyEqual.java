// Stand-in for the entity store's "property equals value" query node (null: the property is unset).
package jetbrains.teamsys.dnq.runtime.queries;

import com.jetbrains.teamsys.dnq.database.TransientEntityImpl;
import jetbrains.exodus.database.Entity;

public class PropertyEqual extends NodeBase {
  private final String name;
  private final Object value;

  public PropertyEqual(String name, Object value) {
    this.name = name;
    this.value = value;
  }

  public boolean matches(Entity e) {
    Object actual = TransientEntityImpl.of(e).getProperty(name);
    // an unset Boolean or number reads as false / zero (PrimitiveAssociationSemantics.get), so it matches those too
    if (actual == null && (Boolean.FALSE.equals(value) || (value instanceof Number && ((Number) value).doubleValue() == 0))) {
      return true;
    }
    return equal(actual, value);
  }

  public String toString() {
    return name + " = " + value;
  }
}
