// Stand-in for the job-processing library's barrier job (the maker's core library is not published).
package jetbrains.exodus.core.execution;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public class LatchJob extends Job {
  private final CountDownLatch started = new CountDownLatch(1);
  private final CountDownLatch released = new CountDownLatch(1);

  public LatchJob() {
  }

  protected void execute() throws Throwable {
    release();
  }

  public void release() {
    released.countDown();
  }

  void run() throws Throwable {
    started.countDown();
    super.run();
  }

  /**
   * Waits until the job has started (as long as the processor runs), then at most timeout ms for release().
   */
  boolean await(long timeout, BooleanSupplier processorAlive) throws InterruptedException {
    while (!started.await(Math.max(timeout, 10), TimeUnit.MILLISECONDS)) {
      if (!processorAlive.getAsBoolean()) {
        return false;
      }
    }
    return released.await(timeout, TimeUnit.MILLISECONDS);
  }
}
