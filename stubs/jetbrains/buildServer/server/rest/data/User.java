// Stand-in for the CI server's published REST client model: a user of the CI server.
package jetbrains.buildServer.server.rest.data;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "user")
public class User {
  @XmlAttribute
  public Long id;
  @XmlAttribute
  public String username;
  @XmlAttribute
  public String email;

  public User() {
  }
}
