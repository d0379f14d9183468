package jetbrains.youtrack.notifications.model;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientEntityImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jetbrains.exodus.database.Entity;

/**
 * The data of a notification about an issue change: "issue", and "changes", one entry (name,
 * oldValue, newValue) per field changed from the previous version to the next.
 */
public class FreemarkerIssueChangeData extends NotificationTemplateData {
  /**
   * Fields kept up by the program itself; their changes alone tell nobody anything.
   */
  public static final List<String> BOOKKEEPING_FIELDS = Arrays.asList("activities", "created", "updated", "updatedBy", "historyUpdated", "historyUpdatedBy", "notifiedUsers", "duplicateCluster");
  private Entity previous;
  private final Entity next;

  public FreemarkerIssueChangeData(Entity nonHistoricalIssue, Entity previous, Entity next) {
    this.previous = previous;
    this.next = next;
    set("issue", nonHistoricalIssue);
    set("changes", changes());
  }

  /**
   * The older data's previous version is kept, so the changes shown are those of both.
   */
  public void merge(NotificationTemplateData older) {
    if (older instanceof FreemarkerIssueChangeData) {
      previous = ((FreemarkerIssueChangeData) older).previous;
      set("changes", changes());
    }
    super.merge(older);
  }

  private List<Map<String, String>> changes() {
    List<Map<String, String>> result = new ArrayList<Map<String, String>>();
    if (EntityOperations.equals(previous, null)) {
      return result;
    }
    for (String name : TransientEntityImpl.of(next).read().diff(TransientEntityImpl.of(previous).read())) {
      if (!(BOOKKEEPING_FIELDS.contains(name))) {
        Map<String, String> change = new LinkedHashMap<String, String>();
        change.put("name", name);
        change.put("oldValue", value(previous, name));
        change.put("newValue", value(next, name));
        result.add(change);
      }
    }
    return result;
  }

  /**
   * The text of a field in a version: a property, a blob, or the names of the linked entities.
   */
  private static String value(Entity version, String name) {
    Object property = PrimitiveAssociationSemantics.get(version, name, null);
    if (property != null) {
      return property.toString();
    }
    String blob = PrimitiveAssociationSemantics.getBlobAsString(version, name);
    if (blob != null) {
      return blob;
    }
    List<String> names = new ArrayList<String>();
    for (Entity target : TransientEntityImpl.of(version).getLinks(name)) {
      names.add(PrimitiveAssociationSemantics.get(target, "name", PrimitiveAssociationSemantics.get(target, "fullName", PrimitiveAssociationSemantics.get(target, "login", target.toIdString()))));
    }
    return (names.isEmpty() ?
      null :
      String.join(", ", names)
    );
  }
}
