/*
 * Abstract base for one kind of custom field, whose subclasses supply the value handling,
 * comparison, filtering and the creation of per-project fields. The constructor builds the type's
 * alone custom field and keyword installer and starts the installer listening; later prefix-tree
 * updates and install calls go to that same installer. Prototypes and project custom fields are
 * created lazily on first lookup, under a lock on CustomFieldType.class that all subclasses share.
 * registerAssociation and unregisterAssocation add and remove the Issue association in the model
 * metadata, keyed by the prototype's id.
 */
package jetbrains.charisma.plugins;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldDefaultsImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.smartui.keyword.AloneCustomField;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldKeyWordInstaller;
import jetbrains.exodus.database.AssociationEndCardinality;
import jetbrains.exodus.database.AssociationType;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.ModelMetaData;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.query.metadata.ModelMetaDataImpl;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public abstract class CustomFieldType<T extends Entity, V> implements IPrefixTreeInstaller {
  private AloneCustomField aloneCustomField;
  public CustomFieldKeyWordInstaller installer;
  private String myName;
  private String myEditor;
  private String myEditorMobile;
  private String myProjectStep2;
  private String myProjectStep3;
  private String myProjectStep4;
  private String myPrototypeStep3;
  private String myPrototypeStep4;
  private String myDefaultsRenderer;

  /**
   * Both abstract factories are called here, before a subclass's own field initializers have run,
   * so implementations must not rely on subclass fields.
   */
  protected CustomFieldType() {
    this.aloneCustomField = createAloneCustomField();
    this.installer = createInstaller();
    // The installer must exist before it can listen, which is why createInstaller is called first.
    this.installer.listen();
  }

  protected Entity createPrototype(final String name) {
    return CustomFieldPrototypeImpl.constructor(name, this);
  }

  protected abstract CustomFieldKeyWordInstaller createInstaller();

  protected abstract T createProjectCustomField(final Entity project, final Entity prototype);

  public abstract V createValueFromString(String value);

  public DefaultFieldValueRenderer getValueRenderer(String nullValueText) {
    return new DefaultFieldValueRenderer(nullValueText, isMultiValue());
  }

  public abstract CustomFieldWrapper<T, V> getFieldWrapper(Entity issue, T projectCustomField);

  /**
   * Asks whether the issue has unsaved changes under the prototype's id, the same key
   * registerAssociation uses for the Issue link.
   */
  public boolean hasChanges(Entity issue, Entity prototype) {
    return EntityOperations.hasChanges((TransientEntity) issue, ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype));
  }

  public abstract void setValue(Entity issue, Entity prototype, V value);

  public abstract void setValues(Entity issue, Entity prototype, Iterable<Object> values);

  public abstract V getValue(Entity issue, Entity prototype);

  public abstract Iterable<Object> getValues(Entity issue, Entity prototype);

  /**
   * Sorts by the subclass's compare; the true flag asks for ascending order, so compare alone sets
   * the order.
   */
  public Iterable<Object> sortValues(final Iterable<Object> values) {
    return Sequence.<Object>fromIterable(values).sort(new Comparator<Object>() {
      public int compare(Object o1, Object o2) {
        return CustomFieldType.this.compare(o1, o2);
      }
    }, true);
  }

  public abstract int compare(Object o1, Object o2);

  public abstract boolean isMultiValue();

  public abstract Iterable<Entity> filterIssues(Iterable<Entity> issues, Entity prototype, V value);

  /**
   * Looks through the project's "fields" for the ProjectCustomField linked to this prototype. If
   * none is found, the query runs again inside the class-wide lock, so two threads that miss at
   * the same time do not both create a field. Creation runs in the caller's current transaction.
   */
  public T getProjectCustomField(Entity project, final Entity prototype) {
    T result = (T) QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.<Entity>getToMany(project, "fields"), "ProjectCustomField", new LinkEqual("prototype", prototype)));
    if (EntityOperations.equals(result, null)) {
      synchronized (CustomFieldType.class) {
        result = (T) QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.<Entity>getToMany(project, "fields"), "ProjectCustomField", new LinkEqual("prototype", prototype)));
        if (EntityOperations.equals(result, null)) {
          result = createProjectCustomField(project, prototype);
          // Defaults are copied onto the new field only when the prototype has a "defaults" link;
          // otherwise the field keeps whatever createProjectCustomField set.
          if (!EntityOperations.equals(AssociationSemantics.<Entity>getToOne(prototype, "defaults"), null)) {
            ((CustomFieldDefaultsImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(prototype, "defaults"), "CustomFieldDefaults")).apply(result, AssociationSemantics.<Entity>getToOne(prototype, "defaults"));
          }
        }
      }
    }
    return result;
  }

  /**
   * Lock-free lookup first; only a miss pays for the synchronized path.
   */
  public Entity getPrototype(String name) {
    Entity result = CustomFieldPrototypeImpl.findPrototype(name);
    if (EntityOperations.equals(result, null)) {
      return syncCreatePrototype(name);
    }
    return result;
  }

  /**
   * Double-checked creation: the lookup is repeated under the lock, and only if it still finds
   * nothing is the prototype created, inside a new transaction started by _Txn.runNew and separate
   * from any caller transaction. The Wrappers holder lets the anonymous block assign the result,
   * since a plain local could not be assigned from inside it.
   */
  public Entity syncCreatePrototype(final String name) {
    final Wrappers._T<Entity> result = new Wrappers._T<Entity>();
    synchronized (CustomFieldType.class) {
      result.value = CustomFieldPrototypeImpl.findPrototype(name);
      if (EntityOperations.equals(result.value, null)) {
        _Txn.runNew(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            result.value = createPrototype(name);
          }
        });
      }
    }
    return result.value;
  }

  public boolean isHidden() {
    return false;
  }

  public boolean permitsDefaultValue() {
    return true;
  }

  public abstract String getValueType();

  public Class getValueClass() {
    return Entity.class;
  }

  /**
   * The association key is the prototype's id, and the link goes from Issue to the subclass's
   * value type.
   */
  public void registerAssociation(Entity prototype) {
    ModelMetaData metaData = (ModelMetaData) ServiceLocator.getBean("modelMetaData");
    String keyName = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype);
    // Skipped when the association already exists, so repeated calls for one prototype add it only
    // once.
    if (!((ModelMetaDataImpl) metaData).hasAssociation("Issue", this.getValueType(), keyName)) {
      // A multi-value type gets 0..n, any other type 0..1; a single-valued field therefore links
      // each issue to at most one value.
      AssociationEndCardinality associationEndCardinality = isMultiValue() ? AssociationEndCardinality._0_n : AssociationEndCardinality._0_1;
      metaData.addAssociation("Issue", this.getValueType(), getAssociationType(), keyName, associationEndCardinality, false, true, false, true, keyName, AssociationEndCardinality._0_n, false, false, false, false);
    }
  }

  public AssociationType getAssociationType() {
    return AssociationType.Undirected;
  }

  /**
   * Removes by the same prototype-id key that registerAssociation used.
   */
  public void unregisterAssocation(Entity prototype) {
    ModelMetaData metaData = (ModelMetaData) ServiceLocator.getBean("modelMetaData");
    metaData.removeAssociation("Issue", ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getId(prototype));
  }

  public void install() {
    this.installer.install();
  }

  /**
   * Hook that does nothing by default; subclasses override it to store their defaults properties.
   */
  public void setDefaults(Entity defaults, Map<String, String> properties) {
  }

  /**
   * The default has no properties and returns an empty map that keeps insertion order.
   */
  public Map<String, String> getDefaults(Entity defaults) {
    return MapSequence.fromMap(new LinkedHashMap<String, String>());
  }

  /**
   * Hook that checks nothing by default.
   */
  public void checkAutoAttachedConstraints(Entity prototype) {
  }

  public AloneCustomField getAloneCustomField() {
    return this.aloneCustomField;
  }

  /**
   * Adding and removing entries in the prefix trees both go to the installer made in the
   * constructor.
   */
  public void addFieldToPrefixTrees(Entity projectCustomField) {
    installer.add(projectCustomField);
  }

  public void removeFieldFromPrefixTrees(Entity projectCustomField) {
    installer.remove(projectCustomField);
  }

  protected abstract AloneCustomField createAloneCustomField();

  public String getName() {
    return myName;
  }

  public void setName(String value) {
    myName = value;
  }

  public String getEditor() {
    return myEditor;
  }

  public void setEditor(String value) {
    myEditor = value;
  }

  public String getEditorMobile() {
    return myEditorMobile;
  }

  public void setEditorMobile(String value) {
    myEditorMobile = value;
  }

  public String getProjectStep2() {
    return myProjectStep2;
  }

  public void setProjectStep2(String value) {
    myProjectStep2 = value;
  }

  public String getProjectStep3() {
    return myProjectStep3;
  }

  public void setProjectStep3(String value) {
    myProjectStep3 = value;
  }

  public String getProjectStep4() {
    return myProjectStep4;
  }

  public void setProjectStep4(String value) {
    myProjectStep4 = value;
  }

  public String getPrototypeStep3() {
    return myPrototypeStep3;
  }

  public void setPrototypeStep3(String value) {
    myPrototypeStep3 = value;
  }

  public String getPrototypeStep4() {
    return myPrototypeStep4;
  }

  public void setPrototypeStep4(String value) {
    myPrototypeStep4 = value;
  }

  public String getDefaultsRenderer() {
    return myDefaultsRenderer;
  }

  public void setDefaultsRenderer(String value) {
    myDefaultsRenderer = value;
  }
}
