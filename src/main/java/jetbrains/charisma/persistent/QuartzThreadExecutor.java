package jetbrains.charisma.persistent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Bean "quartzThreadExecutor": runs long jobs such as mailbox fetches and connection checks on its
 * own daemon threads, so the thread that schedules them is not held up. A failure is logged.
 */
public class QuartzThreadExecutor {
  protected static Log log = LogFactory.getLog(QuartzThreadExecutor.class);
  private final ExecutorService executor;

  public QuartzThreadExecutor(int threads) {
    final AtomicInteger count = new AtomicInteger();
    executor = Executors.newFixedThreadPool(threads, new ThreadFactory() {
      public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "quartz-thread-executor-" + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
      }
    });
  }

  public void execute(final Runnable runnable) {
    executor.execute(new Runnable() {
      public void run() {
        try {
          runnable.run();
        } catch (Throwable t) {
          if (log.isErrorEnabled()) {
            log.error("Job failed", t);
          }
        }
      }
    });
  }
}
