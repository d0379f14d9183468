// Stand-in for the job-processing library's processor that forwards to a wrapped one (the maker's core library is not published).
package jetbrains.exodus.core.execution;

import jetbrains.exodus.core.dataStructures.Priority;

public class DelegatingJobProcessor<T extends JobProcessor> implements JobProcessor {
  protected final T delegate;

  protected DelegatingJobProcessor(T delegate) {
    this.delegate = delegate;
  }

  public void start() {
    delegate.start();
    new Job(delegate, Priority.highest) {
      protected void execute() {
        processorStarted();
      }
    };
  }

  public void finish() {
    new Job(delegate, Priority.lowest) {
      protected void execute() {
        processorFinished();
      }
    };
    delegate.finish();
  }

  public void setExceptionHandler(JobProcessorExceptionHandler handler) {
    delegate.setExceptionHandler(handler);
  }

  public boolean queue(Job job, Priority priority) {
    return push(job, priority);
  }

  protected boolean push(Job job, Priority priority) {
    return delegate.queue(job, priority);
  }

  public int pendingJobs() {
    return delegate.pendingJobs();
  }

  public boolean waitForLatchJob(LatchJob latch, long timeout, Priority priority) {
    return delegate.waitForLatchJob(latch, timeout, priority);
  }

  /**
   * Runs on the processor's thread before the jobs queued so far.
   */
  protected void processorStarted() {
  }

  /**
   * Runs on the processor's thread after the jobs due at finish().
   */
  protected void processorFinished() {
  }
}
