// Stand-in for the business-rule engine of the maker's runtime (not published): only its per-thread switch.
package jetbrains.mps.businessRules.runtime;

public class RuleEngine {
  private final ThreadLocal<Boolean> ignored = new ThreadLocal<Boolean>();

  public void addIgnoreThread() {
    ignored.set(Boolean.TRUE);
  }

  public void removeIgnoreThread() {
    ignored.remove();
  }

  public boolean isIgnoreThread() {
    return ignored.get() != null;
  }
}
