package jetbrains.youtrack.workflow.model;

import java.util.Collections;

import jetbrains.exodus.database.Entity;

/**
 * A rule of a workflow, loaded from its script. It names the custom fields it works on, which a
 * project must have for the rule to be valid there.
 */
public abstract class Rule {
  protected String fqName;
  /**
   * The WorkflowRule entity the rule was loaded from.
   */
  protected Entity owner;
  protected Iterable<String> fieldNames = Collections.emptyList();

  protected Rule(String fqName) {
    this.fqName = fqName;
  }

  public Iterable<String> getFieldNames() {
    return fieldNames;
  }

  @Override
  public String toString() {
    return fqName;
  }
}
