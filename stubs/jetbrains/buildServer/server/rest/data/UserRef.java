// Stand-in for the CI server's published REST client model: a reference to a user (the committer of a change).
package jetbrains.buildServer.server.rest.data;

import javax.xml.bind.annotation.XmlAttribute;

public class UserRef {
  @XmlAttribute
  public Long id;

  public UserRef() {
  }
}
