package jetbrains.charisma.persistence.customfields;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Bean "customFieldReplaceHandlers": the handlers told when a project field is replaced. Areas that
 * keep something per project field add theirs at start.
 */
public class CustomFieldCloneHandlers {
  private final List<CustomFieldReplaceHandler> handlers = new CopyOnWriteArrayList<CustomFieldReplaceHandler>();

  public CustomFieldCloneHandlers() {
  }

  public List<CustomFieldReplaceHandler> getHandlers() {
    return handlers;
  }
}
