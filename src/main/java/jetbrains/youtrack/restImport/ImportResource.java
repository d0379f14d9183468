/*
 * Accepts XML uploads of users, a project's issues, issue links and single attachments, each in
 * its own transaction. Every handler runs the security check and parses each incoming bean into an
 * ImportReport. Only beans whose own item report is empty are collected as stubs for ImportUtil.
 * With test=true the parsing and the report still happen but ImportUtil is never called, so a
 * batch can be dry-run. The reply carries the report either way, with status 400 when the report
 * says it failed and 200 otherwise.
 */
package jetbrains.youtrack.restImport;

import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.sun.jersey.spi.container.ResourceFilters;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import jetbrains.charisma.admin.ImportUtil;
import jetbrains.charisma.admin.IssueLinkStub;
import jetbrains.charisma.admin.IssueStub;
import jetbrains.charisma.admin.UserStub;
import jetbrains.charisma.rest.IsRootSecurityConstraint;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.mps.webr.runtime.requestProcessor.FileUploadRequestProcessor;

import org.apache.commons.fileupload.disk.DiskFileItem;

@Path("/import")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@ResourceFilters({TransactionalResourceFilter.class})
public class ImportResource implements RestResource {
  public ImportResource() {
  }

  @PUT
  @Path("/users")
  @Consumes({"application/xml"})
  public Response put_Users(@QueryParam("test") boolean test, final List<UserBean> users) {
    IsRootSecurityConstraint.check();
    ImportReport importReport = new ImportReport();
    final List<UserStub> userStubs = ListSequence.<UserStub>fromList(new ArrayList<UserStub>());
    // One set is shared by every parse call in this request, so each user is parsed with the
    // logins handled before it in view.
    final Set<String> addedUserLogins = SetSequence.fromSet(new HashSet<String>());
    for (final UserBean user : ListSequence.fromList(users)) {
      user.parse(addedUserLogins);
      importReport.add(user.getItemReport());
      // A user with anything in its item report is reported but left out of the import; the other
      // users still go through.
      if (user.getItemReport().isEmpty()) {
        ListSequence.fromList(userStubs).addElement(user);
      }
    }
    // Users reach ImportUtil as one batch after all parsing is done, so nothing is written while
    // reports are still being built.
    if (!(test)) {
      new ImportUtil().importUsers(userStubs);
    }
    Response.ResponseBuilder response = (importReport.isFailed() ? Response.status(Response.Status.BAD_REQUEST) : Response.ok());
    return response.entity(importReport).build();
  }

  @PUT
  @Path("/{project}/issues")
  @Consumes({"application/xml"})
  public Response put_ProjectIssues(@Transformer("projectById") @PathParam("project") Entity project, @QueryParam("assigneeGroup") String assigneeGroup, @QueryParam("test") boolean test, final List<IssueBean> issues) {
    IsRootSecurityConstraint.check();
    ImportReport importReport = new ImportReport();
    // An unknown project id sets a general error, and then no issue is parsed or imported.
    if (EntityOperations.equals(project, null)) {
      importReport.setGeneralError("Target project does not exist");
    } else {
      final List<IssueStub> issueStubs = ListSequence.<IssueStub>fromList(new ArrayList<IssueStub>());
      // Issue numbers seen so far in this request, passed to each parse together with the target
      // project.
      final Set<Long> addedIssueNumbers = SetSequence.fromSet(new HashSet<Long>());
      for (final IssueBean issue : ListSequence.fromList(issues)) {
        issue.parse(project, addedIssueNumbers);
        importReport.add(issue.getItemReport());
        if (issue.getItemReport().isEmpty()) {
          ListSequence.fromList(issueStubs).addElement(issue.getIssueStub());
        }
      }
      if (!(test)) {
        // assigneeGroup is passed unchanged to ImportUtil along with the accepted issue stubs.
        new ImportUtil().importIssues(project, assigneeGroup, issueStubs);
      }
    }
    Response.ResponseBuilder response = (importReport.isFailed() ? Response.status(Response.Status.BAD_REQUEST) : Response.ok());
    return response.entity(importReport).build();
  }

  @PUT
  @Path("/links")
  @Consumes({"application/xml"})
  public Response put_Links(@QueryParam("test") boolean test, final LinksList links) {
    IsRootSecurityConstraint.check();
    ImportReport importReport = new ImportReport();
    final List<IssueLinkStub> issueLinkStubs = ListSequence.<IssueLinkStub>fromList(new ArrayList<IssueLinkStub>());
    // Shared by both loops, so a link given as an issueLink element and again as a link element is
    // parsed against the same set.
    final Set<LinkBean> alreadyProcessed = SetSequence.fromSet(new HashSet<LinkBean>());
    // issueLink elements are processed before the older link elements, so for a link present in
    // both forms the issueLink one is parsed first.
    for (Link link : ListSequence.fromList(links.getIssueLink())) {
      processLinkBean(importReport, new LinkBean(link), issueLinkStubs, alreadyProcessed);
    }
    for (LinkOld link : ListSequence.fromList(links.getLink())) {
      processLinkBean(importReport, new LinkBean(link), issueLinkStubs, alreadyProcessed);
    }
    if (!(test)) {
      new ImportUtil().importLinks(issueLinkStubs);
    }
    Response.ResponseBuilder response = (importReport.isFailed() ? Response.status(Response.Status.BAD_REQUEST) : Response.ok());
    return response.entity(importReport).build();
  }

  @POST
  @Path("/{issue}/attachment")
  public Response post_IssueAttachment(@PathParam("issue") String issue, @QueryParam("test") boolean test, @QueryParam("authorLogin") String authorLogin, @QueryParam("group") String group, @QueryParam("created") Long created) {
    IsRootSecurityConstraint.check();
    ImportReport importReport = new ImportReport();
    AttachmentBean attachmentBean = new AttachmentBean();
    // Only the first uploaded file of the request is used. The issue, author, group and creation
    // time come from the path and the query.
    attachmentBean.parse(issue, authorLogin, group, created, (DiskFileItem) Sequence.fromIterable(FileUploadRequestProcessor.getFileItems()).first());
    importReport.add(attachmentBean.getItemReport());
    // The attachment is imported only outside test mode and only when its own report is empty.
    if (!(test) && attachmentBean.getItemReport().isEmpty()) {
      new ImportUtil().importAttachment(attachmentBean);
    }
    Response.ResponseBuilder response = (importReport.isFailed() ? Response.status(Response.Status.BAD_REQUEST) : Response.ok());
    return response.entity(importReport).build();
  }

  // Parses one link against the shared set, records its report, and queues it only when that
  // report is empty. The LinkBean itself is added as the stub.
  private void processLinkBean(ImportReport importReport, LinkBean linkBean, List<IssueLinkStub> issueLinkStubs, Set<LinkBean> alreadyProcessed) {
    linkBean.parse(alreadyProcessed);
    importReport.add(linkBean.getItemReport());
    if (linkBean.getItemReport().isEmpty()) {
      ListSequence.fromList(issueLinkStubs).addElement(linkBean);
    }
  }
}
