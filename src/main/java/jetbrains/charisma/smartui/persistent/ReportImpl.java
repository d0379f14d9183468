package jetbrains.charisma.smartui.persistent;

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

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.parser.search.RequestBuilder;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.persistence.ReportCalculator;

/**
 * Persistent class of "Report", the super type of the report types: properties name, query and
 * lastCalculated (when the last calculation ended); links owner (a User), folder (the issue folder
 * the query runs in) and error (a ReportError while the last calculation failed); blob data, the
 * last result in Java serialized form.
 */
public abstract class ReportImpl extends BasePersistentClassImpl {
  public ReportImpl() {
  }

  protected Entity _constructor(Entity owner, Entity folder, String query, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(entity, "owner", owner);
    DirectedAssociationSemantics.setToOne(entity, "folder", folder);
    PrimitiveAssociationSemantics.set(entity, "query", query, String.class);
    return entity;
  }

  /**
   * "matrix" or "time": the key of the report's rendering settings.
   */
  public abstract String getType(Entity entity);

  /**
   * Calculates the report's data anew.
   */
  public abstract Object getData(Entity entity);

  /**
   * The issues of the report's folder and query that the user (the current user when null) may
   * read.
   */
  public Iterable<Entity> getIssues(Entity user, Context context, Entity entity) {
    if (user == null) {
      user = CurrentUserResidence.getResident();
    }
    if (context == null) {
      context = new Context();
    }
    String query = SpecialFolders.getReferringQuery(AssociationSemantics.getToOne(entity, "folder")) + PrimitiveAssociationSemantics.get(entity, "query", String.class, "");
    return new RequestBuilder(((Parser) ServiceLocator.getBean("parser")).parse(null, query, context), context).me(user).secure().issues();
  }

  public String getQueryPresenatation(Entity entity) {
    return PrimitiveAssociationSemantics.get(entity, "query", String.class, "").trim();
  }

  /**
   * Whether a calculation has left a result, without reading it.
   */
  public boolean hasSavedData(Entity entity) {
    return PrimitiveAssociationSemantics.getBlob(entity, "data") != null;
  }

  /**
   * The result of the last calculation that gave one, or null.
   */
  public Object getSavedData(Entity entity) {
    InputStream data = PrimitiveAssociationSemantics.getBlob(entity, "data");
    if (data == null) {
      return null;
    }
    try (ObjectInputStream in = new ObjectInputStream(data)) {
      return in.readObject();
    } catch (IOException | ClassNotFoundException e) {
      throw new IllegalStateException("The saved data of report " + entity + " cannot be read", e);
    }
  }

  /**
   * Ends a calculation: stamps its time and keeps its result, if it gave one; a result clears the
   * error of an earlier calculation.
   */
  public void saveData(Object data, Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "lastCalculated", System.currentTimeMillis(), Long.class);
    if (data == null) {
      return;
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(data);
    } catch (IOException e) {
      throw new IllegalStateException("The data of report " + entity + " cannot be saved", e);
    }
    PrimitiveAssociationSemantics.setBlob(entity, "data", new ByteArrayInputStream(bytes.toByteArray()));
    DirectedAssociationSemantics.setToOne(entity, "error", null);
  }

  /**
   * A failed calculation leaves no result to show: the error is shown instead.
   */
  public void exception(Entity entity) {
    PrimitiveAssociationSemantics.setBlob(entity, "data", (InputStream) null);
  }

  /**
   * Whether a change of the report (in the flush the entity was handed out for) changes its data.
   */
  protected boolean requiresRecalculation(Entity entity) {
    return EntityOperations.hasChanges((TransientEntity) entity, "query") || EntityOperations.hasChanges((TransientEntity) entity, "folder");
  }

  /**
   * Calculates reports in the background when they are made and when a change needs it.
   */
  public static class RecalculationListener extends EntityAdapter<Entity> {
    public RecalculationListener() {
    }

    public void addedAsync(Entity added) {
      ReportCalculator.calculate(added, true);
    }

    public void updatedAsync(Entity old, Entity current) {
      if (((ReportImpl) DnqUtils.getPersistentClassInstance(current, "Report")).requiresRecalculation(current)) {
        ReportCalculator.calculate(current, true);
      }
    }
  }
}
