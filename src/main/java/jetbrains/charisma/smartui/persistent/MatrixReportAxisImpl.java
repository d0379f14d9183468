package jetbrains.charisma.smartui.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent class of "MatrixReportAxis", one axis of a matrix report: the query-language field
 * its columns are the values of, kept by its presentation (property "field"); link report back to
 * the report holding it.
 */
public class MatrixReportAxisImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "MatrixReportAxis";

  public MatrixReportAxisImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  public static Entity constructor() {
    return DnqUtils.<MatrixReportAxisImpl>getPersistentClassInstance(null, __ENTITY_TYPE__)._constructor(__ENTITY_TYPE__);
  }

  public void setField(BaseField field, Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "field", (field == null ?
      null :
      field.getPresentation()
    ), String.class);
  }

  /**
   * Null when no field is set or the field is no longer known.
   */
  public BaseField getField(Entity entity) {
    String name = PrimitiveAssociationSemantics.get(entity, "field", String.class, null);
    return (name == null ?
      null :
      ((PrefixTrees) ServiceLocator.getBean("prefixTrees")).getField(name)
    );
  }
}
