// Stand-in for the CI server's published REST client model: one page of a list of changes.
package jetbrains.buildServer.server.rest.data;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "changes")
public class Changes {
  @XmlElement(name = "change")
  public List<ChangeRef> changes = new ArrayList<ChangeRef>();

  public Changes() {
  }
}
