// Stand-in for the CI server's published REST client model: the files touched by a change.
package jetbrains.buildServer.server.rest.data;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlElement;

public class FileChanges {
  @XmlElement(name = "file")
  public List<FileChange> files = new ArrayList<FileChange>();

  public FileChanges() {
  }
}
