// Stand-in for the entity store's query explainer: logs the queries run on one chosen thread.
package jetbrains.exodus.database.explain;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Explainer {
  private static final Log log = LogFactory.getLog(Explainer.class);
  private static volatile Thread explained;

  // null switches explaining off
  public static void forceExplain(Thread thread) {
    explained = thread;
  }

  public static void explain(String text) {
    if (explained != null && explained == Thread.currentThread()) {
      log.info("explain: " + text);
    }
  }
}
