/*
 * Static helper that trims an Iterable to a prefix through the collections runtime's Sequence.
 */
package jetbrains.youtrack.agile.sprint.dto;

import jetbrains.mps.internal.collections.runtime.Sequence;

public class IterableExt {
  public IterableExt() {
  }

  /**
   * The first count elements.
   */
  public static <T> Iterable<T> take(Iterable<T> iterable, int count) {
    return Sequence.fromIterable(iterable).take(count);
  }
}
