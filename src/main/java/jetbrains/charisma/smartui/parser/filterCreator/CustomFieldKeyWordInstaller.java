/*
 * Keeps the keyword trees in step with the store for one custom field type. install() rebuilds
 * every prototype of the type, and listen() makes any flushed change to a source entity call it
 * again. add and remove re-file a single prototype. The installed map records what each prototype
 * put into the trees, and uninstall uses it to take exactly that back out. Each filing first
 * uninstalls, so a prototype's names and values tree are always replaced, never merged.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.prefixTree.PrefixTree;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Keeps the keywords of one field type's prototypes in the prefix trees. A prototype attached to
 * some project is filed by its name and aliases in the FIELDS tree; its values tree, keyed by the
 * prototype id, holds each project field's null-value text and whatever addValues adds.
 */
public class CustomFieldKeyWordInstaller {
  private final CustomFieldType type;
  /**
   * For each filed prototype: its field, the names it was filed under, and its values tree key. A
   * prototype missing here has nothing in the trees.
   */
  private final Map<Entity, Tuples._3<BaseField, List<String>, String>> installed = new HashMap<Entity, Tuples._3<BaseField, List<String>, String>>();

  public CustomFieldKeyWordInstaller(CustomFieldType type) {
    this.type = type;
  }

  /**
   * Reinstalls the type's keywords whenever a flush changes what they are made of.
   */
  public void listen() {
    // Any added, updated or removed entity triggers the full install(), not just the prototype it
    // touches, so every prototype of the type is rebuilt.
    EntityAdapter<Entity> reinstall = new EntityAdapter<Entity>() {
      public void addedSync(Entity added) {
        install();
      }

      public void updatedSync(Entity old, Entity current) {
        install();
      }

      public void removedSync(Entity removed) {
        install();
      }
    };
    for (String entityType : getSources()) {
      EventsMultiplexer.getInstance().addListener(entityType, reinstall);
    }
  }

  public synchronized void install() {
    List<Entity> prototypes = new ArrayList<Entity>();
    for (Entity prototype : QueryOperations.queryGetAll("CustomFieldPrototype")) {
      // Types are compared by identity, so only prototypes of exactly this type are kept.
      if (((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype) == type) {
        prototypes.add(prototype);
      }
    }
    // Iterates over a copy because uninstall removes entries from installed during the loop.
    for (Entity gone : new ArrayList<Entity>(installed.keySet())) {
      if (!(prototypes.contains(gone))) {
        uninstall(gone);
      }
    }
    for (Entity prototype : prototypes) {
      install(prototype, null);
    }
  }

  public synchronized void add(Entity projectField) {
    install(AssociationSemantics.getToOne(projectField, "prototype"), null);
  }

  public synchronized void remove(Entity projectField) {
    // The departing project field is excluded even if it is not yet marked removed. If it was the
    // prototype's last one, the prototype ends up uninstalled.
    install(AssociationSemantics.getToOne(projectField, "prototype"), projectField);
  }

  /**
   * The entity types whose changes alter the keywords.
   */
  protected Iterable<String> getSources() {
    return Arrays.asList("CustomFieldPrototype", "ProjectCustomField");
  }

  protected BaseField createField(Entity prototype) {
    return new CategorizedCustomField(prototype);
  }

  /**
   * Files the values the project field offers, beyond "no value".
   */
  protected void addValues(PrefixTree<IFieldValue> values, BaseField field, Entity projectField) {
  }

  private void install(Entity prototype, Entity excluded) {
    // Clears the old names and tree first. If the early return below is taken, the prototype stays
    // uninstalled and absent from installed.
    uninstall(prototype);
    List<Entity> projectFields = new ArrayList<Entity>();
    for (Entity projectField : AssociationSemantics.getToMany(prototype, "instances")) {
      if (!(EntityOperations.equals(projectField, excluded)) && !(EntityOperations.isRemoved(projectField))) {
        projectFields.add(projectField);
      }
    }
    if (projectFields.isEmpty()) {
      return;
    }
    PrefixTrees prefixTrees = (PrefixTrees) ServiceLocator.getBean("prefixTrees");
    BaseField field = createField(prototype);
    List<String> names = new ArrayList<String>();
    // The name comes first, then the comma-separated aliases, trimmed, with empty ones dropped.
    // For example, aliases "Prio, P ,," add "Prio" and "P".
    names.add(PrimitiveAssociationSemantics.get(prototype, "name", String.class, null));
    String aliases = PrimitiveAssociationSemantics.get(prototype, "aliases", String.class, null);
    if (aliases != null) {
      for (String alias : aliases.split(",")) {
        if (alias.trim().length() > 0) {
          names.add(alias.trim());
        }
      }
    }
    // The PrefixTrees constructor creates the FIELDS tree, so it is present here.
    PrefixTree<BaseField> fields = prefixTrees.getTree(PrefixTrees.FIELDS);
    for (String name : names) {
      fields.put(name, field);
    }
    // The values tree is built in full before putTree, so readers never see it half filled.
    PrefixTree<IFieldValue> values = new PrefixTree<IFieldValue>();
    for (Entity projectField : projectFields) {
      String nullValueText = PrimitiveAssociationSemantics.get(projectField, "nullValueText", String.class, null);
      if (nullValueText != null) {
        // Each project field gets its own value. Values compare by project field, so two fields
        // sharing the text "Unassigned" are both kept.
        values.put(nullValueText, new EmptyCustomFieldValue(projectField, field));
      }
      addValues(values, field, projectField);
    }
    // The prototype id is the tree key that EmptyCustomFieldValue.findKeyWord looks up.
    String treeKey = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype);
    prefixTrees.putTree(treeKey, values, PrefixTrees.TreeKeyLocation.FIRST, PrefixTrees.TreeKeyLocation.FIRST, null);
    installed.put(prototype, MultiTuple.<BaseField, List<String>, String>from(field, names, treeKey));
  }

  private void uninstall(Entity prototype) {
    Tuples._3<BaseField, List<String>, String> old = installed.remove(prototype);
    if (old != null) {
      PrefixTrees prefixTrees = (PrefixTrees) ServiceLocator.getBean("prefixTrees");
      // Removes only this field from each name, so another field filed under the same name stays.
      for (String name : Sequence.fromIterable(old._1())) {
        prefixTrees.<BaseField>getTree(PrefixTrees.FIELDS).remove(name, old._0());
      }
      prefixTrees.removeTree(old._2());
    }
  }
}
