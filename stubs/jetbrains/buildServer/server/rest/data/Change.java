// Stand-in for the CI server's published REST client model: one change (commit) with its comment, files and committer.
package jetbrains.buildServer.server.rest.data;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "change")
public class Change {
  @XmlAttribute
  public Long id;
  @XmlAttribute(name = "version")
  public String displayVersion;
  @XmlAttribute
  public String username;
  // yyyyMMdd'T'HHmmssZ, e.g. 20240131T235959+0000
  @XmlAttribute
  public String date;
  @XmlElement
  public String comment;
  @XmlElement
  public UserRef user;
  @XmlElement(name = "files")
  public FileChanges fileChanges;

  public Change() {
  }
}
