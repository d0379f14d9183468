package jetbrains.youtrack.notifications.jobs;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Why a user is notified, e.g. "you watch \"Bugs\" saved search"; several reasons are joined with
 * "and".
 */
public class Reason {
  // each reason's text, with the duplicates it came through (null: none)
  private final Map<String, ViaHandler> parts = new LinkedHashMap<String, ViaHandler>();

  private Reason() {
  }

  public Reason(String text) {
    parts.put(text, null);
  }

  public Reason(Entity watchRule, ViaHandler via) {
    Entity folder = AssociationSemantics.getToOne(watchRule, "watchFolder");
    parts.put("you watch " + ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(folder, "WatchFolder")).getNotificationTitle(AssociationSemantics.getToOne(watchRule, "owner"), folder), via);
  }

  public static Reason union(Reason a, Reason b) {
    if (a == null || b == null) {
      return (a == null ?
        b :
        a
      );
    }
    Reason result = new Reason();
    result.parts.putAll(b.parts);
    result.parts.putAll(a.parts);
    return result;
  }

  /**
   * With the duplicates each reason came through.
   */
  public String getEmailReason() {
    List<String> texts = new ArrayList<String>();
    for (Map.Entry<String, ViaHandler> part : parts.entrySet()) {
      texts.add(part.getKey() + (part.getValue() == null ? "" : part.getValue().toString()));
    }
    return String.join(" and ", texts);
  }

  public String getJabberReason() {
    return String.join(" and ", parts.keySet());
  }

  public String toString() {
    return getEmailReason();
  }
}
