/*
 * Collects issue containers in any order and sorts them with the given comparator only when they
 * are iterated after a change. Each add marks the list unsorted, and the next iterator sorts it
 * once.
 */
package jetbrains.youtrack.agile.sprint.persistent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import jetbrains.youtrack.agile.sprint.dto.IIssueContainer;

/**
 * Issue containers in the sort order of a sprint (SprintImpl.getSwimlanesSortOrder).
 */
public class OrderedIssuesIterable<T extends IIssueContainer> implements Iterable<T> {
  private final Comparator<IIssueContainer> order;
  private final List<T> items = new ArrayList<T>();
  /**
   * Starts true because an empty list is already in order; each add sets it to false.
   */
  private boolean sorted = true;

  public OrderedIssuesIterable(Object sortOrder) {
    // Unchecked cast: sortOrder must be a Comparator, such as the one getSwimlanesSortOrder
    // returns, or this cast throws ClassCastException.
    this.order = (Comparator<IIssueContainer>) sortOrder;
  }

  public void add(T item) {
    items.add(item);
    sorted = false;
  }

  public boolean isEmpty() {
    return items.isEmpty();
  }

  public int size() {
    return items.size();
  }

  public Iterator<T> iterator() {
    if (!(sorted)) {
      Collections.sort(items, order);
      sorted = true;
    }
    // The read-only view makes the iterator's remove throw; an add during iteration makes the next
    // step of the iterator throw ConcurrentModificationException.
    return Collections.unmodifiableList(items).iterator();
  }
}
