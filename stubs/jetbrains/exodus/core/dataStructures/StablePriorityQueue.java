// Stand-in for the data-structures library's FIFO-stable priority queue (the maker's core library is not published).
package jetbrains.exodus.core.dataStructures;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class StablePriorityQueue<P extends Comparable<? super P>, E> {
  private final TreeMap<P, ArrayDeque<E>> queues = new TreeMap<P, ArrayDeque<E>>();
  private final Map<E, E> elements = new HashMap<E, E>();

  public StablePriorityQueue() {
  }

  public int size() {
    return elements.size();
  }

  public E push(P priority, E element) {
    E queued = elements.get(element);
    if (queued != null) {
      return queued;
    }
    elements.put(element, element);
    queues.computeIfAbsent(priority, p -> new ArrayDeque<E>()).addLast(element);
    return null;
  }

  public Pair<P, E> peekPair() {
    Map.Entry<P, ArrayDeque<E>> head = queues.lastEntry();
    return head == null ? null : new Pair<P, E>(head.getKey(), head.getValue().peekFirst());
  }

  public E pop() {
    Map.Entry<P, ArrayDeque<E>> head = queues.lastEntry();
    if (head == null) {
      return null;
    }
    E element = head.getValue().pollFirst();
    if (head.getValue().isEmpty()) {
      queues.remove(head.getKey());
    }
    elements.remove(element);
    return element;
  }
}
