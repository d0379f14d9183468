// Stand-in for the job-processing library's failure callback (the maker's core library is not published).
package jetbrains.exodus.core.execution;

public interface JobProcessorExceptionHandler {
  void handle(JobProcessor processor, Job job, Throwable t);
}
