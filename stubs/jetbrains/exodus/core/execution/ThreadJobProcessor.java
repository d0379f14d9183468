// Stand-in for the job-processing library's single-thread processor (the maker's core library is not published).
package jetbrains.exodus.core.execution;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import jetbrains.exodus.core.dataStructures.Priority;
import org.apache.commons.logging.LogFactory;

public class ThreadJobProcessor implements JobProcessor {
  private final String name;
  private final PriorityQueue<Entry> ready = new PriorityQueue<Entry>(Comparator.comparing((Entry e) -> e.priority).reversed().thenComparingLong(e -> e.seq));
  private final PriorityQueue<Entry> delayed = new PriorityQueue<Entry>(Comparator.comparingLong((Entry e) -> e.due).thenComparingLong(e -> e.seq));
  private final Map<Job, Entry> waiting = new HashMap<Job, Entry>();
  private JobProcessorExceptionHandler exceptionHandler;
  private Thread thread;
  private boolean finishing;
  private long seq;

  public ThreadJobProcessor(String name) {
    this.name = name;
  }

  public synchronized void start() {
    finishing = false;
    if (thread == null || !thread.isAlive()) {
      thread = new Thread(this::work, name);
      thread.setDaemon(true);
      thread.start();
    }
  }

  /**
   * Stops taking jobs, runs the jobs already due, drops delayed ones and waits for the thread to end.
   */
  public void finish() {
    Thread t;
    synchronized (this) {
      finishing = true;
      notifyAll();
      t = thread;
    }
    if (t != null && t != Thread.currentThread()) {
      try {
        t.join();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  public boolean isCurrentThread() {
    return Thread.currentThread() == thread;
  }

  public synchronized void setExceptionHandler(JobProcessorExceptionHandler handler) {
    exceptionHandler = handler;
  }

  public synchronized boolean queue(Job job, Priority priority) {
    if (finishing || waiting.containsKey(job)) {
      return false;
    }
    ready.add(add(job, priority, 0));
    return true;
  }

  /**
   * Runs the job after delay ms. An equal job still waiting is replaced by this one and returned.
   */
  public synchronized Job queueIn(Job job, long delay) {
    if (finishing) {
      return null;
    }
    Entry old = waiting.remove(job);
    if (old != null) {
      ready.remove(old);
      delayed.remove(old);
    }
    delayed.add(add(job, Priority.normal, System.currentTimeMillis() + delay));
    return old == null ? null : old.job;
  }

  public synchronized int pendingJobs() {
    return waiting.size();
  }

  public boolean waitForLatchJob(LatchJob latch, long timeout, Priority priority) {
    latch.setProcessor(this);
    latch.queue(priority);
    try {
      return latch.wasQueued() && latch.await(timeout, () -> isAlive());
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    }
  }

  private synchronized boolean isAlive() {
    return thread != null && thread.isAlive();
  }

  private Entry add(Job job, Priority priority, long due) {
    Entry e = new Entry(job, priority, due, seq++);
    waiting.put(job, e);
    notifyAll();
    return e;
  }

  private void work() {
    while (true) {
      Entry next;
      JobProcessorExceptionHandler handler;
      synchronized (this) {
        while (true) {
          long now = System.currentTimeMillis();
          while (!delayed.isEmpty() && delayed.peek().due <= now) {
            ready.add(delayed.poll());
          }
          if (!ready.isEmpty()) {
            next = ready.poll();
            waiting.remove(next.job);
            break;
          }
          if (finishing) {
            delayed.clear();
            waiting.clear();
            return;
          }
          try {
            wait(delayed.isEmpty() ? 0 : delayed.peek().due - now);
          } catch (InterruptedException ignored) {
          }
        }
        handler = exceptionHandler;
      }
      try {
        next.job.run();
      } catch (Throwable t) {
        try {
          if (handler != null) {
            handler.handle(this, next.job, t);
          } else {
            LogFactory.getLog(ThreadJobProcessor.class).error(name + ": job failed", t);
          }
        } catch (Throwable t2) {
          LogFactory.getLog(ThreadJobProcessor.class).error(name + ": exception handler failed", t2);
        }
      }
    }
  }

  private static class Entry {
    private final Job job;
    private final Priority priority;
    private final long due;
    private final long seq;

    private Entry(Job job, Priority priority, long due, long seq) {
      this.job = job;
      this.priority = priority;
      this.due = due;
      this.seq = seq;
    }
  }
}
