// Stand-in for the CI server's published REST client model: the issues a change mentions (no member is read).
package jetbrains.buildServer.server.rest.data;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "issues")
public class Issues {
  public Issues() {
  }
}
