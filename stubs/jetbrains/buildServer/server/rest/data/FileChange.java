// Stand-in for the CI server's published REST client model: one file touched by a change.
package jetbrains.buildServer.server.rest.data;

import javax.xml.bind.annotation.XmlAttribute;

public class FileChange {
  @XmlAttribute(name = "file")
  public String fileName;

  public FileChange() {
  }
}
