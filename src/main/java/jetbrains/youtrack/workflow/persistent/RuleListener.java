package jetbrains.youtrack.workflow.persistent;

import jetbrains.youtrack.workflow.model.Rule;

/**
 * Hears rules being loaded and dropped.
 */
public interface RuleListener {
  void addedRule(Rule rule);

  void removedRule(Rule rule);
}
