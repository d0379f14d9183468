// Stand-in for the job-processing library's wrapping job (the maker's core library is not published).
package jetbrains.exodus.core.execution;

import jetbrains.exodus.core.dataStructures.Priority;

public abstract class DecoratorJob extends Job {
  private Job decorated;

  protected DecoratorJob() {
  }

  /**
   * A decorator of job, not yet queued, on the job's processor; subclasses wrap execute() around super.execute().
   */
  protected DecoratorJob(Job decorated) {
    this.decorated = decorated;
    setProcessor(decorated.getProcessor());
  }

  public abstract DecoratorJob newDecoratorJob(Job job, Priority priority);

  protected void execute() throws Throwable {
    decorated.run();
  }

  public boolean equals(Object o) {
    return (o instanceof DecoratorJob && decorated != null) ? decorated.equals(((DecoratorJob) o).decorated) : this == o;
  }

  public int hashCode() {
    return decorated == null ? super.hashCode() : decorated.hashCode();
  }
}
