package jetbrains.charisma.persistent;

import jetbrains.exodus.core.execution.Job;

/**
 * Base of the application's background jobs. Jobs with equal ids are equal, so a job processor
 * keeps one of them waiting and a newly queued one replaces the one still waiting.
 */
public abstract class CharismaJob extends Job {
  private final Object id;

  public CharismaJob(Object id) {
    this.id = id;
  }

  public Object getId() {
    return id;
  }

  public boolean equals(Object o) {
    return o instanceof CharismaJob && id.equals(((CharismaJob) o).id);
  }

  public int hashCode() {
    return id.hashCode();
  }

  public String toString() {
    return getClass().getSimpleName() + "[" + id + "]";
  }
}
