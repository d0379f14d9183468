/*
 * Serializes a states bundle as its name attribute followed by one state element per state. The
 * states come in the order produced by StatesBundleImpl.getSorted, each converted to a StateBean.
 */
package jetbrains.charisma.customfields.complex.state;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The root element name "stateBundle" is shared with StateBundleRef; the two differ in their XML
 * type and content.
 */
@XmlRootElement(name = "stateBundle")
@XmlType(name = "StateBundleBean", propOrder = {"name", "state"})
@JsonIgnoreProperties(ignoreUnknown = true)
public class StateBundleBean {
  @XmlAttribute(name = "name")
  private String name;
  @XmlElement(name = "state")
  private List<StateBean> state;

  public StateBundleBean() {
  }

  public StateBundleBean(final Entity bundle) {
    name = evalName(bundle);
    // The list built by evalState is copied again into a fresh ArrayList, so the bean owns its own
    // list instance.
    state = ListSequence.fromListWithValues(new ArrayList<StateBean>(), evalState(bundle));
  }

  public String getName() {
    return name;
  }

  public List<StateBean> getState() {
    return state;
  }

  private String evalName(final Entity bundle) {
    return PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
  }

  private List<StateBean> evalState(final Entity bundle) {
    // The StatesBundle persistent class instance gives the sorted states, and each state entity is
    // mapped to a new StateBean in that order.
    return ListSequence.fromListWithValues(new ArrayList<StateBean>(), Sequence.fromIterable(((StatesBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "StatesBundle")).getSorted(bundle)).select(new ISelector<Entity, StateBean>() {
      @Override
      public StateBean select(Entity it) {
        return new StateBean(it);
      }
    }));
  }
}
