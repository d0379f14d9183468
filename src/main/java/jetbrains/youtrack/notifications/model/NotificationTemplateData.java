package jetbrains.youtrack.notifications.model;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * The variables of one notification: "to", "from", "header", "reason", "issue" and what the kind
 * of notification adds.
 */
public class NotificationTemplateData extends FreemarkerData {
  public NotificationTemplateData() {
  }

  /**
   * A notification about an issue is still worth sending to a user while the issue exists and the
   * user may read it.
   */
  public boolean isActualFor(Entity user) {
    Object issue = getRootMap().get("issue");
    if (!(issue instanceof Entity)) {
      return true;
    }
    return !(EntityOperations.isRemoved((Entity) issue)) && ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) issue, "Issue")).isAccessible(OperationImpl.READ.get(), user, (Entity) issue);
  }

  /**
   * Takes over what the older data of the same notification has and this one lacks.
   */
  public void merge(NotificationTemplateData older) {
    for (Map.Entry<String, Object> entry : older.getRootMap().entrySet()) {
      if (getRootMap().get(entry.getKey()) == null) {
        set(entry.getKey(), entry.getValue());
      }
    }
  }

  public String toString() {
    return getRootMap().toString();
  }
}
