// Stand-in for the CI server's published REST client model: a reference to a change in a list of changes.
package jetbrains.buildServer.server.rest.data;

import javax.xml.bind.annotation.XmlAttribute;

public class ChangeRef {
  @XmlAttribute
  public Long id;

  public ChangeRef() {
  }

  public ChangeRef(Long id) {
    this.id = id;
  }
}
