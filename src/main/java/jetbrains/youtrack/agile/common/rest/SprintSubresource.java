/*
 * Serves one sprint of a board, built by ProjectAgileSubresource.sub_Sprint. Its constructor runs
 * the read-issues check on the board's project, so no method or sub-path is reached without it.
 * Read methods render templates (board, backlog, edit dialog) or plain text. Write methods change
 * issues or the user's agile profile, and each adds its own check: create permission, command
 * access, update access or the field wrapper's write access. Issue ids from paths and forms all
 * pass through findIssue, which limits them to the board's project.
 */
package jetbrains.youtrack.agile.common.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.plugins.CustomFieldWrapper;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.smartui.commands.CommandUtil;
import jetbrains.charisma.smartui.commands.ICell;
import jetbrains.charisma.smartui.commands.ICommand;
import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.BadRequestException;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.mps.webr.rpc.rest.runtime.RESTNotFoundException;
import jetbrains.mps.webr.runtime.requestProcessor.FileUploadRequestProcessor;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.chart.ChartSubresource;
import jetbrains.youtrack.agile.common.persistence.AgileUserProfileImpl;
import jetbrains.youtrack.agile.sprint.backlog.Backlog;
import jetbrains.youtrack.agile.sprint.backlog.BacklogTemplate;
import jetbrains.youtrack.agile.sprint.dto.Board;
import jetbrains.youtrack.agile.sprint.editIssue.EditIssue;
import jetbrains.youtrack.agile.sprint.editIssue.EditIssueCustomFieldsTemplate;
import jetbrains.youtrack.agile.sprint.persistent.SprintProgressImpl;
import jetbrains.youtrack.agile.sprint.ui.SprintTemplate;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.lang.StringUtils;

/**
 * A sprint of a board, at /agile/{projectShortName}/sprint/{version}: its board page, charts,
 * backlog and progress, and the editing of its issues on the board. Its issues are read by who
 * may read the project's issues.
 */
public class SprintSubresource {
  /**
   * Fixed for the life of the subresource; every method and findIssue derive the board and project
   * from it.
   */
  private final Entity sprint;

  public SprintSubresource(Entity sprint) {
    this.sprint = sprint;
    // Throws before the object is returned, so the chart, backlog, progress and edit paths all
    // inherit the check.
    CanReadIssuesSecurityConstraint.check(AssociationSemantics.getToOne(AssociationSemantics.getToOne(sprint, "agile"), "project"));
  }

  /**
   * The board page of the sprint's issues the query finds; the sprint becomes the one the user
   * last visited on the board.
   */
  @GET
  @Path("")
  public Response get(@QueryParam("q") String q) {
    // The visit is recorded before rendering, so a later request for the current sprint can
    // redirect back to this one.
    Entity user = CurrentUserResidence.getResident();
    ((AgileUserProfileImpl) DnqUtils.getPersistentClassInstance(null, "AgileUserProfile")).setLastVisitedSprint(sprint, AgileUserProfileImpl.getAgileUserProfile(user));
    // q may be null when no query is given; Board gets it as is.
    return SprintTemplate.build(SprintTemplate.SprintBuilder.create().board(new Board(sprint, q))).render();
  }

  @Path("chart")
  public ChartSubresource sub_Chart() {
    // No further check here; the constructor's read check already covers the chart paths.
    return new ChartSubresource(sprint);
  }

  /**
   * The backlog panel of the sprint page.
   */
  @GET
  @Path("backlog")
  public Response getBacklog() {
    return BacklogTemplate.build(BacklogTemplate.BacklogBuilder.create().backlog(new Backlog(sprint))).render();
  }

  /**
   * How many of the sprint's issues are resolved, as "resolved/total".
   */
  @GET
  @Path("progress")
  public Response getProgress() {
    Entity progress = SprintProgressImpl.get(sprint);
    // Missing counts read as 0, so a progress entity without values answers "0/0"; with 3 of 5
    // issues resolved the body is "3/5".
    return Response.ok(PrimitiveAssociationSemantics.get(progress, "resolved", Integer.class, 0) + "/" + PrimitiveAssociationSemantics.get(progress, "total", Integer.class, 0), MediaType.TEXT_PLAIN_TYPE).build();
  }

  /**
   * The fields of the issue for the edit dialog of the board.
   */
  @GET
  @Path("issue/{issueId}")
  public Response getIssueFields(@PathParam("issueId") String issueId) {
    // findIssue throws 404 for an unknown or foreign id before the template is built.
    return EditIssueCustomFieldsTemplate.build(EditIssueCustomFieldsTemplate.EditIssueCustomFieldsBuilder.create().issue(new EditIssue(findIssue(issueId)))).render();
  }

  /**
   * Sets the issue's field so named to the value given as text (empty: no value); answers the new
   * value as text.
   */
  @POST
  @Path("issue/{issueId}/field")
  public Response postIssueField(@PathParam("issueId") String issueId, @FormParam("name") final String name, @FormParam("value") String value) {
    Entity issue = findIssue(issueId);
    // Only fields that EditIssue offers for editing are searched, matched exactly (case-sensitive)
    // on the prototype name, and the first match wins. A missing name parameter matches nothing
    // and ends in 404.
    Entity field = Sequence.fromIterable(new EditIssue(issue).getCustomFieldsToEdit()).findFirst(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(it, "prototype"), "name", String.class, "").equals(name);
      }
    });
    if (EntityOperations.equals(field, null)) {
      throw new RESTNotFoundException("The issue " + issueId + " has no field " + name + ".");
    }
    Entity prototype = AssociationSemantics.getToOne(field, "prototype");
    // The field type both parses the text and supplies the wrapper that writes the issue.
    CustomFieldType type = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype);
    CustomFieldWrapper wrapper = type.getFieldWrapper(issue, field);
    // Access is judged per issue and field by the wrapper, not by a project-wide permission.
    if (!(wrapper.isWriteAccessible())) {
      throw new ForbiddenException("You may not change " + name + " of " + issueId + ".");
    }
    Object newValue = null;
    // Null, empty or whitespace-only text skips parsing and leaves newValue null, which clears the
    // field; "  " clears it.
    if (value != null && value.trim().length() > 0) {
      try {
        // The trimmed text is parsed, so " 5 " is read as "5". Both a thrown
        // IllegalArgumentException and a null result leave newValue null.
        newValue = type.createValueFromString(value.trim());
      } catch (IllegalArgumentException e) {
        // not a value of the type: answered below
      }
      if (newValue == null) {
        // The message quotes the text exactly as sent, untrimmed.
        throw new BadRequestException("\"" + value + "\" is no value of " + name + ".");
      }
    }
    wrapper.setValue(newValue);
    // The value is read back after setValue, so the client shows the server's own presentation of
    // what was stored.
    return Response.ok(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getValuePresentation(issue, field), MediaType.TEXT_PLAIN_TYPE).build();
  }

  /**
   * Creates an issue of the board's project in the sprint, with the summary, the description and
   * the default values of the project's fields; answers its id.
   */
  @POST
  @Path("issue")
  public Response postIssue(@FormParam("summary") String summary, @FormParam("description") String description) {
    Entity user = CurrentUserResidence.getResident();
    Entity agile = AssociationSemantics.getToOne(sprint, "agile");
    Entity project = AssociationSemantics.getToOne(agile, "project");
    // The permission is checked before the input, so a user without the right gets 403 even when
    // the summary is empty.
    if (!(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(PermissionImpl.CREATE_ISSUE.get(), project, user))) {
      throw new ForbiddenException("You may not create issues in " + PrimitiveAssociationSemantics.get(project, "shortName", String.class, null) + ".");
    }
    // A summary of only spaces counts as missing; a valid one is stored trimmed.
    if (summary == null || summary.trim().length() == 0) {
      throw new BadRequestException("The summary is required.");
    }
    Entity issue = IssueImpl.constructor(user, project);
    PrimitiveAssociationSemantics.set(issue, "summary", summary.trim(), String.class);
    PrimitiveAssociationSemantics.setBlobWithFixedNewlines(issue, "description", description);
    // an issue without a value of the board's state field would be in no column
    for (Entity field : AssociationSemantics.getToMany(project, "fields")) {
      // Defaults are copied into a List<Object> for setValues; fields without defaults are skipped
      // and stay empty.
      List<Object> defaults = new ArrayList<Object>(Sequence.fromIterable(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getDefaultValues(field)).toListSequence());
      if (!(defaults.isEmpty())) {
        setValues(issue, field, defaults);
      }
    }
    // The list stays empty when the sprint has no version.
    List<Object> version = new ArrayList<Object>();
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(sprint, "version"), null))) {
      version.add(AssociationSemantics.getToOne(sprint, "version"));
    }
    // Runs after the defaults loop, so the sprint's version overwrites any default of the board's
    // version field.
    setValues(issue, AssociationSemantics.getToOne(agile, "versionField"), version);
    // The body is the issue's id as plain text.
    return Response.ok(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue), MediaType.TEXT_PLAIN_TYPE).build();
  }

  /**
   * Applies the command to the issues as the current user; a command that does not parse or is
   * not allowed answers 400 with the parser's messages.
   */
  @POST
  @Path("command")
  public Response postCommand(@FormParam("command") String command, @FormParam("issue") List<String> issueIds) {
    Entity user = CurrentUserResidence.getResident();
    Entity project = AssociationSemantics.getToOne(AssociationSemantics.getToOne(sprint, "agile"), "project");
    // Command access is checked against the board's project, not against each issue.
    if (!(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasAccessToCommands(project, user))) {
      throw new ForbiddenException("You may not apply commands in " + PrimitiveAssociationSemantics.get(project, "shortName", String.class, null) + ".");
    }
    List<Entity> issues = new ArrayList<Entity>();
    // Each id passes through findIssue, so a single unknown or foreign id fails the whole request
    // with 404 before anything is parsed.
    for (String issueId : issueIds) {
      issues.add(findIssue(issueId));
    }
    Context context = new Context();
    context.setSelectedIssues(issues);
    // A missing command is parsed as the empty string rather than passed as null.
    ICommandList commandList = CommandUtil.parse((command == null ?
      "" :
      command
    ), context);
    List<String> errors = new ArrayList<String>();
    // The text of every error cell of every parsed command is collected; cells "foo" and "bar"
    // give a 400 body of "foo\nbar".
    for (ICommand parsed : commandList.getCommands()) {
      for (ICell cell : parsed.getCells()) {
        if (cell.isError()) {
          errors.add(cell.getText());
        }
      }
    }
    if (!(errors.isEmpty())) {
      throw new BadRequestException(StringUtils.join(errors, "\n"));
    }
    // Reached only when no cell reported an error, so a request either fails whole or executes
    // whole.
    commandList.execute();
    return Response.ok().build();
  }

  /**
   * Attaches the uploaded file to the issue, as the current user's.
   */
  @POST
  @Path("issue/{issueId}/attachment")
  public Response postAttachment(@PathParam("issueId") String issueId) {
    Entity issue = findIssue(issueId);
    // Attaching needs update access to this issue, on top of the read check from the constructor.
    if (!(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(OperationImpl.UPDATE.get(), issue))) {
      throw new ForbiddenException("You may not attach files to " + issueId + ".");
    }
    // Only the first uploaded item is attached, and it is cast to DiskFileItem; when no file was
    // sent the result is null.
    DiskFileItem upload = (DiskFileItem) Sequence.fromIterable(FileUploadRequestProcessor.getFileItems()).first();
    if (upload == null) {
      throw new BadRequestException("No file is uploaded.");
    }
    Entity file = PersistentFileImpl.constructor(upload);
    // The creation time is the server clock in milliseconds, set when the request is handled.
    PrimitiveAssociationSemantics.set(file, "created", System.currentTimeMillis(), Long.class);
    DirectedAssociationSemantics.setToOne(file, "author", CurrentUserResidence.getResident());
    ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).addAttachment(file, issue);
    return Response.ok().build();
  }

  /**
   * Folds (hidden=true) or unfolds the swimlane of the issue for the current user.
   */
  @POST
  @Path("swimlane/{issueId}")
  public Response postSwimlane(@PathParam("issueId") String issueId, @FormParam("hidden") boolean hidden) {
    Entity issue = findIssue(issueId);
    Entity user = CurrentUserResidence.getResident();
    // setLastVisitedSprint returns the user's profile. The profile's per-sprint record for this
    // sprint is then found in visitedSprints, and the folded swimlanes are stored on that record,
    // one set per sprint.
    Entity profile = ((AgileUserProfileImpl) DnqUtils.getPersistentClassInstance(null, "AgileUserProfile")).setLastVisitedSprint(sprint, AgileUserProfileImpl.getAgileUserProfile(user));
    Entity visited = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(profile, "visitedSprints"), "AgileUserProfileSprint", new LinkEqual("sprint", sprint)));
    if (hidden) {
      // hidden=true adds the issue to the folded set; false removes it.
      DirectedAssociationSemantics.createToMany(visited, "hiddenSwimlanes", issue);
    } else {
      DirectedAssociationSemantics.removeToMany(visited, "hiddenSwimlanes", issue);
    }
    return Response.ok().build();
  }

  /**
   * Resolves the field's prototype type and lets it write the whole list of values on the issue.
   */
  private static void setValues(Entity issue, Entity field, List<Object> values) {
    Entity prototype = AssociationSemantics.getToOne(field, "prototype");
    ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype).setValues(issue, prototype, values);
  }

  /**
   * The issue of the board's project so named.
   */
  private Entity findIssue(String issueId) {
    // An issue of another project gets the same 404 as an id that does not exist.
    Entity issue = IssueImpl.fromId(issueId);
    if (EntityOperations.equals(issue, null) || !(EntityOperations.equals(AssociationSemantics.getToOne(issue, "project"), AssociationSemantics.getToOne(AssociationSemantics.getToOne(sprint, "agile"), "project")))) {
      throw new RESTNotFoundException("There is no issue " + issueId + " on the board.");
    }
    return issue;
  }
}
