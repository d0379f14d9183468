package jetbrains.youtrack.mailbox.persistent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityId;
import jetbrains.exodus.database.PersistentEntityStoreImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Bean "mailboxLifecycle": the fetch lock of each mailbox (one fetch at a time; a fetch of a
 * removed mailbox is asked to cancel), and the periodic fetch of every mailbox. The period, in
 * seconds, is the store's setting "mailbox.fetch.period", else the system property of that name
 * (default 60).
 */
public class MailboxLifecycle {
  public static final String FETCH_PERIOD = "mailbox.fetch.period";
  protected static Log log = LogFactory.getLog(MailboxLifecycle.class);
  // a running fetch's mailbox, mapped to whether it is asked to cancel
  private final Map<EntityId, Boolean> running = new ConcurrentHashMap<EntityId, Boolean>();
  private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
    public Thread newThread(Runnable runnable) {
      Thread thread = new Thread(runnable, "mailbox-fetch-timer");
      thread.setDaemon(true);
      return thread;
    }
  });
  private ScheduledFuture<?> fetch;

  public boolean startIfNotRunning(Entity mailbox) {
    return running.putIfAbsent(mailbox.getId(), false) == null;
  }

  public void finish(Entity mailbox) {
    running.remove(mailbox.getId());
  }

  public boolean isCanceling(Entity mailbox) {
    return Boolean.TRUE.equals(running.get(mailbox.getId()));
  }

  public void cancel(Entity mailbox) {
    running.replace(mailbox.getId(), false, true);
  }

  public int getFetchPeriod() {
    String stored = ((PersistentEntityStoreImpl) ServiceLocator.getBean("persistentEntityStore")).getSetting(FETCH_PERIOD);
    return (stored == null ?
      Integer.getInteger(FETCH_PERIOD, 60) :
      Integer.parseInt(stored)
    );
  }

  /**
   * Stores the period and fetches every that many seconds from now on.
   */
  public void setFetchPeriod(int seconds) {
    ((PersistentEntityStoreImpl) ServiceLocator.getBean("persistentEntityStore")).setSetting(FETCH_PERIOD, String.valueOf(seconds));
    scheduleFetch();
  }

  public synchronized void scheduleFetch() {
    if (fetch != null) {
      fetch.cancel(false);
    }
    long period = getFetchPeriod();
    fetch = timer.scheduleWithFixedDelay(new Runnable() {
      public void run() {
        try {
          fetchAll();
        } catch (Throwable t) {
          if (log.isErrorEnabled()) {
            log.error("Can't start fetching mailboxes", t);
          }
        }
      }
    }, period, period, TimeUnit.SECONDS);
  }

  private static void fetchAll() {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        for (Entity mailbox : QueryOperations.queryGetAll("Mailbox")) {
          ((MailboxImpl) DnqUtils.getPersistentClassInstance(mailbox, "Mailbox")).processAsync(mailbox);
        }
      }
    });
  }
}
