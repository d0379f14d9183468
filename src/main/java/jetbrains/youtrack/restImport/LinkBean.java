package jetbrains.youtrack.restImport;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Objects;
import java.util.Set;

import jetbrains.charisma.admin.IssueLinkStub;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;

/**
 * An imported link, given by either element form: the link type's name and the ids of the source
 * and target issues. Links are equal when all three are.
 */
public class LinkBean extends IssueLinkStub {
  private final String typeName;
  private final String source;
  private final String target;
  private ItemReport itemReport;

  public LinkBean(Link link) {
    this(link.getTypeName(), link.getSource(), link.getTarget());
  }

  public LinkBean(LinkOld link) {
    this(link.getTypeName(), link.getSource(), link.getTarget());
  }

  private LinkBean(String typeName, String source, String target) {
    this.typeName = typeName;
    this.source = source;
    this.target = target;
  }

  /**
   * A link may come once per request; the links seen so far are in alreadyProcessed.
   */
  public void parse(Set<LinkBean> alreadyProcessed) {
    itemReport = new ItemReport(source + " " + typeName + " " + target);
    Entity prototype = IssueLinkPrototypeImpl.find(typeName);
    if (EntityOperations.equals(prototype, null)) {
      itemReport.addError("Unknown link type " + typeName);
    }
    Entity from = findIssue(source);
    Entity to = findIssue(target);
    if (!(alreadyProcessed.add(this))) {
      itemReport.addError("Link is given more than once");
    }
    setLink(prototype, from, to);
  }

  public ItemReport getItemReport() {
    return this.itemReport;
  }

  private Entity findIssue(String id) {
    Entity issue = IssueImpl.fromId(id);
    if (EntityOperations.equals(issue, null)) {
      itemReport.addError("Issue " + id + " does not exist");
    }
    return issue;
  }

  public boolean equals(Object o) {
    if (!(o instanceof LinkBean)) {
      return false;
    }
    LinkBean link = (LinkBean) o;
    return Objects.equals(typeName, link.typeName) && Objects.equals(source, link.source) && Objects.equals(target, link.target);
  }

  public int hashCode() {
    return Objects.hash(typeName, source, target);
  }
}
