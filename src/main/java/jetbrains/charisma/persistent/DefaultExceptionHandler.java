/*
 * Error handler for an Exodus job processor that only writes the failed job and its stack trace to
 * the error log.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.core.execution.JobProcessor;
import jetbrains.exodus.core.execution.JobProcessorExceptionHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Logs a failed job; the processor goes on with the next one.
 */
public class DefaultExceptionHandler implements JobProcessorExceptionHandler {
  protected static Log log = LogFactory.getLog(DefaultExceptionHandler.class);

  public DefaultExceptionHandler() {
  }

  public void handle(JobProcessor processor, Job job, Throwable t) {
    // The job's toString, such as "Name[id]" for a CharismaJob, identifies it in the log line.
    log.error("Job " + job + " failed", t);
  }
}
