package jetbrains.charisma.smartui.filter;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.parser.search.ParseResult;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.parser.search.RequestBuilder;
import jetbrains.charisma.smartui.parser.search.SortPropertiesUtil;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.NodeBase;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A search a user runs: the parsed query within a folder (a project, tag or saved search; none for
 * all issues). The folder's blob "customOrder" lists issues placed by hand, an issue id a line.
 */
public class FilterData {
  private final Entity user;
  private final Entity folder;
  private final ParseResult filter;
  private final Context context;

  public FilterData(Entity user, Entity folder, ParseResult filter, Context context) {
    this.user = user;
    this.folder = folder;
    this.filter = filter;
    this.context = context;
  }

  public Context getContext() {
    return context;
  }

  public ParseResult getFilter() {
    return filter;
  }

  public Entity getFolder() {
    return folder;
  }

  public Entity getUser() {
    return user;
  }

  public Iterable<Entity> getIssues(boolean secured, boolean sorted) {
    return getIssues(secured, sorted, secured);
  }

  /**
   * The issues of the query in the folder: when secured, those the user may read; when secured by
   * groups, those of the projects where the user's roles (own or through groups) let read issues;
   * sorted by the query's "sort by".
   */
  public Iterable<Entity> getIssues(boolean secured, boolean sorted, boolean securedByGroups) {
    RequestBuilder builder = new RequestBuilder(filter, context).me(user);
    if (secured) {
      builder.secure();
    }
    Iterable<Entity> issues = builder.issues();
    if (!(EntityOperations.equals(folder, null))) {
      ParseResult folderFilter = ((Parser) ServiceLocator.getBean("parser")).parse(null, ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(folder, "IssueFolder")).getQuery(folder), context);
      issues = QueryOperations.intersect(issues, new RequestBuilder(folderFilter, context).me(user).issues());
    }
    if (securedByGroups) {
      final Set<Entity> projects = new HashSet<Entity>(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getProjects(PermissionImpl.READ_ISSUE.get(), user));
      issues = QueryOperations.query(issues, "Issue", new NodeBase() {
        public boolean matches(Entity issue) {
          return projects.contains(AssociationSemantics.getToOne(issue, "project"));
        }

        public String toString() {
          return "project in " + projects;
        }
      });
    }
    return (sorted ?
      SortPropertiesUtil.sort(issues, filter.getAST(), context) :
      issues
    );
  }

  /**
   * How many of the issues found the folder orders by hand.
   */
  public long getNumberOfOrderedIssues() {
    String order = (EntityOperations.equals(folder, null) ?
      null :
      PrimitiveAssociationSemantics.getBlobAsString(folder, "customOrder")
    );
    if (order == null) {
      return 0;
    }
    Set<Entity> issues = new HashSet<Entity>(Sequence.fromIterable(getIssues(true, false)).toListSequence());
    long result = 0;
    for (String id : order.split("\n")) {
      if (issues.contains(IssueImpl.fromId(id.trim()))) {
        result++;
      }
    }
    return result;
  }

  /**
   * Forgets the folder's order by hand.
   */
  public void resetOrder() {
    if (!(EntityOperations.equals(folder, null))) {
      PrimitiveAssociationSemantics.setBlob(folder, "customOrder", (String) null);
    }
  }
}
