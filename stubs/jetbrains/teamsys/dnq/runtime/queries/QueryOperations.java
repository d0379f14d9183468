// Stand-in for the entity store's query entry points over entity iterables (store queries, links or plain collections).
package jetbrains.teamsys.dnq.runtime.queries;

import com.jetbrains.teamsys.dnq.database.TransientEntityImpl;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.PersistentEntityStoreImpl;
import jetbrains.exodus.database.explain.Explainer;

public class QueryOperations {
  public static Iterable<Entity> queryGetAll(final String type) {
    return new QueryIterable() {
      protected List<Entity> compute() {
        return PersistentEntityStoreImpl.getCurrent().getAll(type);
      }
    };
  }

  // source null: all entities of type
  public static Iterable<Entity> query(final Iterable<Entity> source, final String type, final NodeBase node) {
    return new QueryIterable() {
      protected List<Entity> compute() {
        long start = System.currentTimeMillis();
        List<Entity> in = source == null ? PersistentEntityStoreImpl.getCurrent().getAll(type) : list(source);
        List<Entity> result = node == null ? in : node.apply(in);
        Explainer.explain(type + (source == null ? "" : " (from " + in.size() + ")") + " where " + node + ": " + result.size() + " in " + (System.currentTimeMillis() - start) + " ms");
        return result;
      }
    };
  }

  public static Iterable<Entity> empty(String type) {
    return fixed(Collections.<Entity>emptyList());
  }

  public static Iterable<Entity> singleton(Entity e) {
    return fixed(e == null ? Collections.<Entity>emptyList() : Collections.singletonList(e));
  }

  public static boolean isEmpty(Iterable<Entity> it) {
    return it == null || !it.iterator().hasNext();
  }

  public static int getSize(Iterable<Entity> it) {
    return list(it).size();
  }

  public static int roughCount(Iterable<Entity> it) {
    return getSize(it);
  }

  public static boolean contains(Iterable<Entity> it, Entity e) {
    return e != null && list(it).contains(e);
  }

  public static Entity getFirst(Iterable<Entity> it) {
    List<Entity> list = list(it);
    return list.isEmpty() ? null : list.get(0);
  }

  public static Entity getLast(Iterable<Entity> it) {
    List<Entity> list = list(it);
    return list.isEmpty() ? null : list.get(list.size() - 1);
  }

  public static Iterable<Entity> skip(final Iterable<Entity> it, final int count) {
    return new QueryIterable() {
      protected List<Entity> compute() {
        List<Entity> list = list(it);
        return list.subList(Math.min(Math.max(count, 0), list.size()), list.size());
      }
    };
  }

  public static Iterable<Entity> take(final Iterable<Entity> it, final int count) {
    return new QueryIterable() {
      protected List<Entity> compute() {
        List<Entity> list = list(it);
        return list.subList(0, Math.min(Math.max(count, 0), list.size()));
      }
    };
  }

  public static Iterable<Entity> distinct(final Iterable<Entity> it) {
    return new QueryIterable() {
      protected List<Entity> compute() {
        return new ArrayList<Entity>(new LinkedHashSet<Entity>(list(it)));
      }
    };
  }

  public static Iterable<Entity> selectDistinct(final Iterable<Entity> it, final String link) {
    return new QueryIterable() {
      protected List<Entity> compute() {
        Set<Entity> result = new LinkedHashSet<Entity>();
        for (Entity e : list(it)) {
          Entity target = TransientEntityImpl.of(e).getLink(link);
          if (target != null) {
            result.add(target);
          }
        }
        return new ArrayList<Entity>(result);
      }
    };
  }

  public static Iterable<Entity> selectManyDistinct(final Iterable<Entity> it, final String link) {
    return new QueryIterable() {
      protected List<Entity> compute() {
        Set<Entity> result = new LinkedHashSet<Entity>();
        for (Entity e : list(it)) {
          result.addAll(TransientEntityImpl.of(e).getLinks(link));
        }
        return new ArrayList<Entity>(result);
      }
    };
  }

  public static Iterable<Entity> concat(final Iterable<Entity> a, final Iterable<Entity> b) {
    return new QueryIterable() {
      protected List<Entity> compute() {
        List<Entity> result = new ArrayList<Entity>(list(a));
        result.addAll(list(b));
        return result;
      }
    };
  }

  public static Iterable<Entity> union(final Iterable<Entity> a, final Iterable<Entity> b) {
    return new QueryIterable() {
      protected List<Entity> compute() {
        Set<Entity> result = new LinkedHashSet<Entity>(list(a));
        result.addAll(list(b));
        return new ArrayList<Entity>(result);
      }
    };
  }

  public static Iterable<Entity> intersect(final Iterable<Entity> a, final Iterable<Entity> b) {
    return new QueryIterable() {
      protected List<Entity> compute() {
        Set<Entity> result = new LinkedHashSet<Entity>(list(a));
        result.retainAll(new LinkedHashSet<Entity>(list(b)));
        return new ArrayList<Entity>(result);
      }
    };
  }

  public static Iterable<Entity> exclude(final Iterable<Entity> a, final Iterable<Entity> b) {
    return new QueryIterable() {
      protected List<Entity> compute() {
        Set<Entity> result = new LinkedHashSet<Entity>(list(a));
        result.removeAll(new LinkedHashSet<Entity>(list(b)));
        return new ArrayList<Entity>(result);
      }
    };
  }

  private static Iterable<Entity> fixed(final List<Entity> list) {
    return new QueryIterable() {
      protected List<Entity> compute() {
        return list;
      }
    };
  }

  // the elements (nulls dropped) of any iterable
  static List<Entity> list(Iterable<Entity> it) {
    if (it instanceof QueryIterable) {
      return ((QueryIterable) it).toList();
    }
    List<Entity> result = new ArrayList<Entity>();
    if (it != null) {
      for (Entity e : it) {
        if (e != null) {
          result.add(e);
        }
      }
    }
    return result;
  }
}
