package jetbrains.charisma.smartui.parser.filterCreator;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.parser.runtime.prefixTree.PrefixTree;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * Puts the keywords of things of one kind into one prefix tree. A plural installer also files each
 * key with an "s" appended ("bug" and "bugs").
 */
public abstract class PrefixTreeInstaller<T, V extends IFieldValue> {
  protected String treeKey;
  protected boolean plural;

  public PrefixTreeInstaller(String treeKey, boolean plural) {
    this.treeKey = treeKey;
    this.plural = plural;
  }

  public void add(T entity) {
    PrefixTree<V> tree = ((PrefixTrees) ServiceLocator.getBean("prefixTrees")).getTree(treeKey);
    for (Tuples._2<String, Integer> key : getKey(entity)) {
      V value = createFieldValue(entity, key._1());
      tree.put(key._0(), value);
      if (plural) {
        tree.put(key._0() + "s", value);
      }
    }
  }

  /**
   * Removes the entity's value from the key; a null entity removes every value of the key.
   */
  public void remove(String treeKey, String key, T entity, boolean plural) {
    PrefixTree<V> tree = ((PrefixTrees) ServiceLocator.getBean("prefixTrees")).getTree(treeKey);
    V value = (entity == null ?
      null :
      createFieldValue(entity, 0)
    );
    tree.remove(key, value);
    if (plural) {
      tree.remove(key + "s", value);
    }
  }

  protected abstract Iterable<Tuples._2<String, Integer>> getKey(T entity);

  /**
   * The text from each word on, with where it starts: "In Progress" at 0 gives ("In Progress", 0)
   * and ("Progress", 3), so a value is found by any of its last words.
   */
  protected Iterable<Tuples._2<String, Integer>> splitWords(String text, int start) {
    List<Tuples._2<String, Integer>> result = new ArrayList<Tuples._2<String, Integer>>();
    for (int i = 0; i < text.length(); i++) {
      if (!(Character.isWhitespace(text.charAt(i))) && (i == 0 || Character.isWhitespace(text.charAt(i - 1)))) {
        result.add(MultiTuple.<String, Integer>from(text.substring(i), start + i));
      }
    }
    return result;
  }

  protected abstract V createFieldValue(T entity, int matchEnd);
}
