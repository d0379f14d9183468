/*
 * Describes a states bundle by reference only, with its name and REST URL as attributes and no
 * states.
 */
package jetbrains.charisma.customfields.complex.state;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlRootElement(name = "stateBundle")
@XmlType(name = "StateBundleRef", propOrder = {"url", "name"})
@JsonIgnoreProperties(ignoreUnknown = true)
public class StateBundleRef {
  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "url")
  private String url;

  public StateBundleRef() {
  }

  public StateBundleRef(final Entity bundle) {
    name = evalName(bundle);
    url = evalUrl(bundle);
  }

  public String getName() {
    return name;
  }

  public String getUrl() {
    return url;
  }

  private String evalName(final Entity bundle) {
    // The name is null when the bundle has no "name" property.
    return PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
  }

  private String evalUrl(final Entity bundle) {
    // The URL is whatever StatesBundleImpl.getRestUrl returns for this bundle, converted with
    // toString.
    return ((StatesBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "StatesBundle")).getRestUrl(bundle).toString();
  }
}
