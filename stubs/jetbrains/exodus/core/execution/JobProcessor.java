// Stand-in for the job-processing library's processor interface (the maker's core library is not published).
package jetbrains.exodus.core.execution;

import jetbrains.exodus.core.dataStructures.Priority;

public interface JobProcessor {
  void start();

  void finish();

  void setExceptionHandler(JobProcessorExceptionHandler handler);

  /**
   * Returns false if the processor is finishing or an equal job is already waiting.
   */
  boolean queue(Job job, Priority priority);

  int pendingJobs();

  boolean waitForLatchJob(LatchJob latch, long timeout, Priority priority);
}
