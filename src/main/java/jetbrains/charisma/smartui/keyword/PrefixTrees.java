package jetbrains.charisma.smartui.keyword;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.mps.parser.runtime.prefixTree.PrefixTree;

/**
 * Bean "prefixTrees": the keyword trees of the query parser by key. The FIELDS tree holds the fields
 * by name and alias; the field types and other installers put their value trees beside it.
 */
public class PrefixTrees {
  public static final String FIELDS = "FIELDS";

  private final Map<String, PrefixTree<?>> trees = new ConcurrentHashMap<String, PrefixTree<?>>();

  public PrefixTrees() {
    trees.put(FIELDS, new PrefixTree<BaseField>());
  }

  /**
   * Replaces the tree of the key. The parser looks keys up whole wherever they stand in a query, so
   * the key and value locations and the extra object do not change the lookup.
   */
  public void putTree(String key, PrefixTree<?> tree, PrefixTrees.TreeKeyLocation keyLocation, PrefixTrees.TreeKeyLocation valueLocation, Object extra) {
    trees.put(key, tree);
  }

  /**
   * The tree of the key, or null when none is installed.
   */
  @SuppressWarnings("unchecked")
  public <T> PrefixTree<T> getTree(String key) {
    return (PrefixTree<T>) trees.get(key);
  }

  /**
   * The keys of the value trees, in order.
   */
  public Iterable<String> getTreeKeys() {
    List<String> result = new ArrayList<String>(new TreeMap<String, PrefixTree<?>>(trees).keySet());
    result.remove(FIELDS);
    return result;
  }

  /**
   * The values of the text in every value tree, the trees taken by key.
   */
  public List<IFieldValue> findValues(String text) {
    List<IFieldValue> result = new ArrayList<IFieldValue>();
    for (String key : getTreeKeys()) {
      for (Object value : getTree(key).get(text)) {
        if (value instanceof IFieldValue) {
          result.add((IFieldValue) value);
        }
      }
    }
    return result;
  }

  public void removeTree(String key) {
    trees.remove(key);
  }

  /**
   * The field with this name or alias (ignoring case), or null.
   */
  public BaseField getField(String name) {
    for (BaseField field : this.<BaseField>getTree(FIELDS).get(name)) {
      return field;
    }
    return null;
  }

  public enum TreeKeyLocation {
    FIRST()
  }
}
