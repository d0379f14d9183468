// Stand-in implementation of bean "keyContainer": shortcuts by action name.
package jetbrains.mps.webr.htmlComponent.runtime;

import java.util.HashMap;
import java.util.Map;

public class KeyContainer implements IKeyContainer {
  private final Map<String, String> shortcuts = new HashMap<String, String>();

  public KeyContainer(Map<String, String> shortcuts) {
    this.shortcuts.putAll(shortcuts);
  }

  // An action without a shortcut presents as an empty text.
  public IKeyContainer.KeyStroke getKeyStroke(String action) {
    final String presentation = shortcuts.containsKey(action) ? shortcuts.get(action) : "";
    return new IKeyContainer.KeyStroke() {
      public String getPresentation() {
        return presentation;
      }
    };
  }
}
