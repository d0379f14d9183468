package jetbrains.charisma.main;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The log of operations slower than a second, such as getting a page of issues.
 */
public class PerformanceLog {
  private static final Log log = LogFactory.getLog(PerformanceLog.class);
  private static final long SLOW_NANOS = 1000000000L;

  public PerformanceLog() {
  }

  public static void info(String message, long nanos) {
    if (nanos >= SLOW_NANOS) {
      log.info(message);
    }
  }
}
