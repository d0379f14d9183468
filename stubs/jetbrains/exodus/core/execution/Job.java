// Stand-in for the job-processing library's unit of background work (the maker's core library is not published).
package jetbrains.exodus.core.execution;

import jetbrains.exodus.core.dataStructures.Priority;

public abstract class Job {
  private JobProcessor processor;
  private boolean wasQueued;

  protected Job() {
  }

  public Job(JobProcessor processor) {
    this(processor, Priority.normal);
  }

  protected Job(JobProcessor processor, Priority priority) {
    this.processor = processor;
    queue(priority);
  }

  public JobProcessor getProcessor() {
    return processor;
  }

  public void setProcessor(JobProcessor processor) {
    this.processor = processor;
  }

  public void queue(Priority priority) {
    wasQueued = processor.queue(this, priority);
  }

  public boolean wasQueued() {
    return wasQueued;
  }

  protected abstract void execute() throws Throwable;

  void run() throws Throwable {
    execute();
  }
}
