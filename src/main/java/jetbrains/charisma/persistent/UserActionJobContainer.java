package jetbrains.charisma.persistent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Bean "userActionJobContainer": runs long jobs that users start (e.g. converting a custom field)
 * in the background, one job per description and entities at a time. Entities are tracked by id,
 * so any session's handle of an entity matches. A job queued inside a store session starts once
 * that session commits, so it sees what the session wrote, and never when the session aborts.
 */
public class UserActionJobContainer {
  private static Log log = LogFactory.getLog(UserActionJobContainer.class);

  private final List<UserJob> jobs = new ArrayList<UserJob>();
  private final Map<Runnable, String> releaseHandlers = new ConcurrentHashMap<Runnable, String>();
  private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
    public Thread newThread(Runnable runnable) {
      Thread thread = new Thread(runnable, "UserActionJob");
      thread.setDaemon(true);
      return thread;
    }
  });

  public UserActionJobContainer() {
  }

  public void getOrCreateJob(final Runnable runnable, final String description, final Entity... entities) {
    TransientStoreSession session = DnqUtils.getCurrentTransientSession();
    if (session == null) {
      start(runnable, description, entities);
    } else {
      session.afterCommit(new Runnable() {
        public void run() {
          start(runnable, description, entities);
        }
      });
    }
  }

  /**
   * Starts the job unless an equal one (same description and entities) is still running.
   */
  private void start(final Runnable runnable, String description, Entity... entities) {
    final UserJob job = new UserJob(description, entities);
    synchronized (jobs) {
      for (UserJob running : jobs) {
        if (running.description.equals(description) && running.entityIds.equals(job.entityIds)) {
          return;
        }
      }
      jobs.add(job);
    }
    executor.execute(new Runnable() {
      public void run() {
        try {
          runnable.run();
        } catch (Throwable t) {
          log.error("User action job '" + job.description + "' failed", t);
        } finally {
          finished(job);
        }
      }
    });
  }

  public boolean hasJobs() {
    synchronized (jobs) {
      return !(jobs.isEmpty());
    }
  }

  public boolean hasNotFinishedJobForEntity(Entity entity) {
    return isBusy(entity.toIdString());
  }

  /**
   * The handler runs once the last job on the entity ends, on that job's thread.
   */
  public void registerEntityReleaseHandler(Entity entity, Runnable handler) {
    releaseHandlers.put(handler, entity.toIdString());
  }

  public void unregisterEntityReleaseHandler(Runnable handler) {
    releaseHandlers.remove(handler);
  }

  private boolean isBusy(String entityId) {
    synchronized (jobs) {
      for (UserJob job : jobs) {
        if (job.entityIds.contains(entityId)) {
          return true;
        }
      }
      return false;
    }
  }

  private void finished(UserJob job) {
    List<Runnable> released = new ArrayList<Runnable>();
    synchronized (jobs) {
      jobs.remove(job);
      for (Map.Entry<Runnable, String> handler : releaseHandlers.entrySet()) {
        if (job.entityIds.contains(handler.getValue()) && !(isBusy(handler.getValue()))) {
          released.add(handler.getKey());
        }
      }
    }
    for (Runnable handler : released) {
      try {
        handler.run();
      } catch (Throwable t) {
        log.error("Entity release handler failed", t);
      }
    }
  }

  private static class UserJob {
    private final String description;
    private final Set<String> entityIds = new HashSet<String>();

    private UserJob(String description, Entity... entities) {
      this.description = description;
      for (Entity entity : entities) {
        entityIds.add(entity.toIdString());
      }
    }
  }
}
