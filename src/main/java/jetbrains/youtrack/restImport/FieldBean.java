/*
 * Holds one issue field as a name plus a list of string values, bound to a field element with a
 * name attribute and repeated value children. The entity constructor reads both the name and the
 * values through the field's prototype. It then hands them to the generic constructor, which turns
 * each value into text.
 */
package jetbrains.youtrack.restImport;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "field")
public class FieldBean {
  @XmlAttribute
  private String name;
  @XmlElements(@XmlElement(name = "value"))
  private List<String> value;

  public FieldBean() {
  }

  /**
   * Values are copied into a new list in order. A null value becomes an empty string rather than
   * being dropped, so the value count matches the input.
   */
  public <T> FieldBean(String name, Iterable<T> value) {
    this.name = name;
    this.value = ListSequence.fromListWithValues(new ArrayList<String>(), Sequence.fromIterable(value).select(new ISelector<T, String>() {
      public String select(T it) {
        return ((it == null ? "" : it.toString()));
      }
    }));
  }

  /**
   * The prototype supplies the field name. Its persistent class reads this issue's values and
   * renders each one with createStringFromValue, so the text follows that prototype's own
   * formatting.
   */
  public FieldBean(final Entity field, final Entity issue) {
    this(PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(field, "prototype"), "name", String.class, null), Sequence.fromIterable(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(field, "prototype"), "AbstractCustomFieldPrototype")).getValues(issue, AssociationSemantics.<Entity>getToOne(field, "prototype"))).select(new ISelector<Object, String>() {
      public String select(Object it) {
        return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(field, "prototype"), "AbstractCustomFieldPrototype")).createStringFromValue(it, AssociationSemantics.<Entity>getToOne(field, "prototype"));
      }
    }));
  }

  public String getName() {
    return this.name;
  }

  public List<String> getValues() {
    return this.value;
  }
}
