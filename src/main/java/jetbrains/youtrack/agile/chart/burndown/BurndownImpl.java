package jetbrains.youtrack.agile.chart.burndown;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.chart.AxisPeriodTypeBean;
import jetbrains.youtrack.agile.chart.AxisTypeBean;
import jetbrains.youtrack.agile.common.persistence.Data;
import jetbrains.youtrack.timetracking.periodField.PeriodFieldType;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Persistent class of "Burndown", the burndown chart of a sprint (link sprint): the last
 * calculated data, serialized in blob data, and when it was calculated (property lastUpdate).
 */
public class BurndownImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "Burndown";
  protected static Log log = LogFactory.getLog(BurndownImpl.class);

  public BurndownImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(Entity sprint, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(entity, "sprint", sprint);
    return entity;
  }

  /**
   * The sprint's burndown, made at first use.
   */
  public static Entity get(Entity sprint) {
    Entity burndown = QueryOperations.getFirst(QueryOperations.query(null, __ENTITY_TYPE__, new LinkEqual("sprint", sprint)));
    return (EntityOperations.equals(burndown, null) ?
      ((BurndownImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(sprint, __ENTITY_TYPE__) :
      burndown
    );
  }

  /**
   * Drops the stored data and a calculation under way; the next read calculates anew.
   */
  public void reset(Entity entity) {
    PrimitiveAssociationSemantics.setBlob(entity, "data", (InputStream) null);
    PrimitiveAssociationSemantics.set(entity, "lastUpdate", null, Long.class);
    BurndownData.finishCalculation(entity);
  }

  /**
   * The stored data; else the calculation's, started if need be. Its finished result is stored
   * here, and a failed one reported once, so that the next read calculates anew.
   */
  public BurndownData getData(Entity entity) {
    BurndownData stored = deserialize(entity);
    if (stored != null) {
      return stored;
    }
    BurndownData data = BurndownData.startCalculation(entity);
    if (data._state() == Data.State.READY) {
      data.serialize();
    }
    if (data._state() == Data.State.READY || data._state() == Data.State.ERROR) {
      data.finishCalculation();
    }
    return data;
  }

  public void serialize(BurndownData data, Entity entity) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      out.writeObject(data);
      out.close();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    PrimitiveAssociationSemantics.setBlob(entity, "data", new ByteArrayInputStream(bytes.toByteArray()));
    PrimitiveAssociationSemantics.set(entity, "lastUpdate", System.currentTimeMillis(), Long.class);
  }

  private BurndownData deserialize(Entity entity) {
    InputStream in = PrimitiveAssociationSemantics.getBlob(entity, "data");
    if (in == null) {
      return null;
    }
    try {
      return (BurndownData) new ObjectInputStream(in).readObject();
    } catch (IOException | ClassNotFoundException | ClassCastException e) {
      if (log.isWarnEnabled()) {
        log.warn("Stored burndown data can't be read, it is calculated anew", e);
      }
      return null;
    } finally {
      IOUtils.closeQuietly(in);
    }
  }

  /**
   * The axis of the board's estimation field: its type's name, and the work time of a period
   * field; null without an estimation field.
   */
  public static AxisTypeBean getEstimationFieldTypeBean(Entity agile) {
    Entity timeField = AssociationSemantics.getToOne(agile, "timeField");
    if (EntityOperations.equals(timeField, null)) {
      return null;
    }
    Entity prototype = AssociationSemantics.getToOne(timeField, "prototype");
    CustomFieldType type = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype);
    return (type instanceof PeriodFieldType ?
      new AxisPeriodTypeBean() :
      new AxisTypeBean(type.getName())
    );
  }
}
