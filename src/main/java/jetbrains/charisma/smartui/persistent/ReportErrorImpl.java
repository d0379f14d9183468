/*
 * Registers the `ReportError` persistent class, whose entities carry a required, unique name;
 * `INTERNAL` is a predefined reference of this type with key "internal".
 */
package jetbrains.charisma.smartui.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityRef;

import jetbrains.charisma.persistence.security.PredefinedEntityRef;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent class of "ReportError", why a report's last calculation failed (property "name").
 */
public class ReportErrorImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "ReportError";
  public static EntityRef INTERNAL = new PredefinedEntityRef(__ENTITY_TYPE__, "internal");

  public ReportErrorImpl() {
    // Each error needs a name, and no two errors may share one.
    requireProperties("name");
    uniqueProperties("name");
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }
}
