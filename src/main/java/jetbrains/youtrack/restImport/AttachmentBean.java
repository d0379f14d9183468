/*
 * Holds one attachment to import and checks it. parse resolves the issue id, the author login and
 * the optional group name to entities. In an item report named after the issue and file, it
 * records an error for each of these that can't be found and for a missing file. The getters
 * return what parse stored, so parse must run first; a failed lookup leaves its field null while
 * the error is kept.
 */
package jetbrains.youtrack.restImport;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.apache.commons.fileupload.disk.DiskFileItem;

/**
 * An imported attachment: the issue it goes to, its author, the group that may see it (none: all
 * who see the issue), its creation time (none: now) and the uploaded file.
 */
public class AttachmentBean {
  private ItemReport itemReport;
  private Entity issue;
  private Entity author;
  private Entity group;
  private Long created;
  private DiskFileItem file;

  public AttachmentBean() {
  }

  public void parse(String issueId, String authorLogin, String group, Long created, DiskFileItem file) {
    // The report id is the issue id, followed by "/" and the file name when a file came: issue
    // "P-1" with file a.png gives "P-1/a.png".
    itemReport = new ItemReport(issueId + (file == null ?
      "" :
      "/" + file.getName()
    ));
    this.issue = IssueImpl.fromId(issueId);
    if (EntityOperations.equals(this.issue, null)) {
      itemReport.addError("Issue " + issueId + " does not exist");
    }
    this.author = UserImpl.findByLogin(authorLogin);
    if (EntityOperations.equals(this.author, null)) {
      itemReport.addError("Unknown user " + authorLogin);
    }
    // The group is optional; with none named, no lookup is made and no error is added.
    if (group != null) {
      this.group = QueryOperations.getFirst(QueryOperations.query(null, "UserGroup", new PropertyEqual("name", group)));
      if (EntityOperations.equals(this.group, null)) {
        itemReport.addError("Unknown group " + group);
      }
    }
    if (file == null) {
      itemReport.addError("No file is uploaded");
    }
    this.created = created;
    this.file = file;
  }

  public ItemReport getItemReport() {
    return this.itemReport;
  }

  public Entity getIssue() {
    return this.issue;
  }

  public Entity getAuthor() {
    return this.author;
  }

  public Entity getGroup() {
    return this.group;
  }

  public Long getCreated() {
    return this.created;
  }

  public DiskFileItem getFile() {
    return this.file;
  }
}
