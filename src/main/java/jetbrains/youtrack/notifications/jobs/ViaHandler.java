package jetbrains.youtrack.notifications.jobs;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * The duplicates of the changed issue through which a watch rule matched it.
 */
public class ViaHandler {
  private final Set<Entity> duplicates = new LinkedHashSet<Entity>();

  private ViaHandler() {
  }

  /**
   * A null issue is the changed issue itself, which adds no route.
   */
  public static ViaHandler addIssue(ViaHandler via, Entity issue) {
    ViaHandler result = (via == null ?
      new ViaHandler() :
      via
    );
    if (!(EntityOperations.equals(issue, null))) {
      result.duplicates.add(issue);
    }
    return result;
  }

  /**
   * E.g. " through duplicate PRJ-2", or "" when the rule matched the changed issue itself.
   */
  public String toString() {
    if (duplicates.isEmpty()) {
      return "";
    }
    List<String> ids = new ArrayList<String>();
    for (Entity issue : duplicates) {
      ids.add(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue));
    }
    return " through duplicate" + (ids.size() > 1 ? "s " : " ") + String.join(", ", ids);
  }
}
