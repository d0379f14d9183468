/*
 * Takes import stubs whose users, reporters and prototypes are already resolved to entities, and
 * writes them to the store. Users are matched by login and issues by number within the given
 * project, and only the values a stub gives overwrite stored ones. importIssues does most of the
 * work: it resolves the optional assignee group once, then for each stub finds or creates the
 * issue, sets its plain properties, sets custom field values through each prototype's persistent
 * class, adds comments while skipping duplicates, and finally puts the assignee into the group.
 * Links and attachments are handed to the link prototype's and the issue's persistent classes. The
 * class keeps no state of its own.
 */
package jetbrains.charisma.admin;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.customfields.predefined.IssueAssigneeSuppliedField;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.InitialData;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.youtrack.restImport.AttachmentBean;

/**
 * Writes checked import items to the store: users and issues are created, or updated when their
 * login or number is there already; links and attachments are added.
 */
public class ImportUtil {
  public ImportUtil() {
  }

  /**
   * Each stub's login is looked up first. A missing user is created with only the login, and the
   * setIfGiven calls then fill in the details, so for an existing user a null detail in the stub
   * leaves the stored one as it was.
   */
  public void importUsers(List<UserStub> users) {
    for (UserStub stub : ListSequence.fromList(users)) {
      Entity user = UserImpl.findByLogin(stub.getLogin());
      if (EntityOperations.equals(user, null)) {
        user = InitialData.createUser(stub.getLogin(), null, null, null);
      }
      setIfGiven(user, "fullName", stub.getFullName());
      setIfGiven(user, "email", stub.getEmail());
      setIfGiven(user, "jabberAccountName", stub.getJabber());
    }
  }

  /**
   * With an assignee group (created when there is none so named), the group becomes one of the
   * project's assignee groups and takes in the assignees of the imported issues.
   */
  public void importIssues(Entity project, String assigneeGroup, List<IssueStub> issues) {
    // Resolved once before the loop, so the group is looked up or created, and attached to the
    // project's assignee bundle, once per call however many issues follow.
    Entity group = (assigneeGroup == null ?
      null :
      getAssigneeGroup(project, assigneeGroup)
    );
    for (IssueStub stub : ListSequence.fromList(issues)) {
      // The lookup covers only this project's issues, so the same number in another project is a
      // different issue; a stub numbered 42 updates issue 42 here when it exists.
      Entity issue = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(project, "issues"), "Issue", new PropertyEqual("numberInProject", stub.getNumberInProject())));
      if (EntityOperations.equals(issue, null)) {
        // A new issue gets the stub's reporter, or the current user when none is given; its number
        // is then copied from the stub, so a later import finds it by that number.
        issue = IssueImpl.constructor((stub.getReporter() == null ?
          CurrentUserResidence.getResident() :
          stub.getReporter()
        ), project);
        PrimitiveAssociationSemantics.set(issue, "numberInProject", stub.getNumberInProject(), Long.class);
      } else if (stub.getReporter() != null) {
        DirectedAssociationSemantics.setToOne(issue, "reporter", stub.getReporter());
      }
      setIfGiven(issue, "summary", stub.getSummary());
      // The description is written as a blob, and like the other details only when given.
      if (stub.getDescription() != null) {
        PrimitiveAssociationSemantics.setBlob(issue, "description", stub.getDescription());
      }
      setIfGiven(issue, "created", stub.getCreated());
      setIfGiven(issue, "updated", stub.getUpdated());
      if (stub.getUpdatedBy() != null) {
        DirectedAssociationSemantics.setToOne(issue, "updatedBy", stub.getUpdatedBy());
      }
      // Each key is a custom field prototype, whose persistent class stores the list of values on
      // the issue; the map's insertion order is the order the fields are set in.
      for (Map.Entry<Entity, List<Object>> field : MapSequence.fromMap(stub.getFieldValues()).entrySet()) {
        ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(field.getKey(), "CustomFieldPrototype")).setValues(issue, field.getValue(), field.getKey());
      }
      // After the fields, as a resolved state stamps the issue resolved now.
      setIfGiven(issue, "resolved", stub.getResolved());
      addComments(issue, stub.getComments());
      // The assignee is read after all custom fields are set, so it reflects the imported value;
      // when the issue has no assignee, no group membership changes.
      Entity assignee = IssueAssigneeService.getAssignee(issue);
      // The containment check keeps a user from being added to the group twice when several issues
      // share an assignee.
      if (group != null && assignee != null && !(QueryOperations.contains(AssociationSemantics.getToMany(assignee, "groups"), group))) {
        DirectedAssociationSemantics.createToMany(assignee, "groups", group);
      }
    }
  }

  public void importLinks(List<IssueLinkStub> links) {
    // The prototype entity both picks the persistent class and is passed along, so each link is
    // created with its own type between its source and target.
    for (IssueLinkStub link : ListSequence.fromList(links)) {
      ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(link.getPrototype(), "IssueLinkPrototype")).addLink(link.getSource(), link.getTarget(), link.getPrototype());
    }
  }

  public void importAttachment(AttachmentBean attachment) {
    // A new persistent file is built from the uploaded content and given its time, author and
    // permitted group before the issue's persistent class attaches it to the issue.
    Entity file = PersistentFileImpl.constructor(attachment.getFile());
    // An attachment without a creation time is stamped with the current time in milliseconds.
    PrimitiveAssociationSemantics.set(file, "created", (attachment.getCreated() == null ?
      System.currentTimeMillis() :
      attachment.getCreated()
    ), Long.class);
    DirectedAssociationSemantics.setToOne(file, "author", attachment.getAuthor());
    DirectedAssociationSemantics.setToOne(file, "permittedGroup", attachment.getGroup());
    ((IssueImpl) DnqUtils.getPersistentClassInstance(attachment.getIssue(), "Issue")).addAttachment(file, attachment.getIssue());
  }

  /**
   * A comment the issue has already (same author, same time) is not added again.
   */
  private static void addComments(Entity issue, List<IssueStub.Comment> comments) {
    for (IssueStub.Comment comment : ListSequence.fromList(comments)) {
      // An undated comment takes the current time, and that one value serves both for the
      // duplicate check and for the comment that is added.
      long created = (comment.getCreated() == null ?
        System.currentTimeMillis() :
        comment.getCreated()
      );
      // Narrows the issue's comments to those with exactly this creation time, then to those by
      // this author; a comment by the same author in the same millisecond counts as present even
      // if its text differs.
      Iterable<Entity> same = QueryOperations.query(QueryOperations.query(AssociationSemantics.getToMany(issue, "comments"), "IssueComment", new PropertyEqual("created", created)), "IssueComment", new LinkEqual("author", comment.getAuthor()));
      if (QueryOperations.isEmpty(same)) {
        ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).addComment(comment.getText(), comment.getAuthor(), created, issue);
      }
    }
  }

  private static Entity getAssigneeGroup(Entity project, String name) {
    // The group is looked up by name among all user groups, not only the project's, and is created
    // only when no group has that name.
    Entity group = QueryOperations.getFirst(QueryOperations.query(null, "UserGroup", new PropertyEqual("name", name)));
    if (EntityOperations.equals(group, null)) {
      group = InitialData.createGroup(name);
    }
    // The project's assignee field comes from the issueAssignee bean; the group is added to that
    // field's bundle unless it is already there, so repeated imports leave a single entry.
    Entity bundle = AssociationSemantics.getToOne(((IssueAssigneeSuppliedField) ServiceLocator.getBean("issueAssignee")).getProjectField(project, true), "bundle");
    if (!(QueryOperations.contains(AssociationSemantics.getToMany(bundle, "groups"), group))) {
      DirectedAssociationSemantics.createToMany(bundle, "groups", group);
    }
    return group;
  }

  /**
   * Null means not given, and the property is left untouched; Strings and Long times both pass as
   * Comparable.
   */
  private static void setIfGiven(Entity entity, String property, Comparable value) {
    if (value != null) {
      PrimitiveAssociationSemantics.set(entity, property, value);
    }
  }
}
