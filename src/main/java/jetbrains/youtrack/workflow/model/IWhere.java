package jetbrains.youtrack.workflow.model;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.NodeBase;

/**
 * Narrows the issues of a project an on-schedule rule runs over.
 */
public interface IWhere {
  IWhere.Result build(Entity project);

  interface Result {
    NodeBase getNode();
  }
}
