package jetbrains.youtrack.debug.search;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;

/**
 * A stopwatch started when made: each checkpoint records, under its label, the time since the one
 * before.
 */
public class Timings {
  private final long start = System.nanoTime();
  private long last = start;
  private final List<Tuples._2<String, Long>> checkpoints = new ArrayList<Tuples._2<String, Long>>();

  public Timings() {
  }

  public void checkpoint(String label) {
    long now = System.nanoTime();
    checkpoints.add(MultiTuple.<String, Long>from(label, now - last));
    last = now;
  }

  /**
   * The labels and their times in nanoseconds, in order.
   */
  public List<Tuples._2<String, Long>> getCheckpoints() {
    return checkpoints;
  }

  /**
   * The time up to the last checkpoint, in nanoseconds.
   */
  public long getTotal() {
    return last - start;
  }

  /**
   * E.g. "12.345 ms".
   */
  public String formatNanos(long nanos) {
    return String.format("%.3f ms", nanos / 1000000.0);
  }
}
