package jetbrains.charisma.smartui.parser.search;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.And;
import jetbrains.teamsys.dnq.runtime.queries.NodeBase;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.UnaryNot;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Runs a parsed query over the reported issues (drafts are never found).
 */
public class RequestBuilder {
  private final ParseResult parseResult;
  private final Context context;
  private Entity me;
  private boolean secure;
  private boolean sort;

  public RequestBuilder(ParseResult parseResult, Context context) {
    this.parseResult = parseResult;
    this.context = context;
  }

  /**
   * The user the query runs for: "me" in the query, and the reader secure() checks.
   */
  public RequestBuilder me(Entity user) {
    this.me = user;
    return this;
  }

  /**
   * Keeps only the issues the user given to me() may read.
   */
  public RequestBuilder secure() {
    this.secure = true;
    return this;
  }

  /**
   * Orders the issues by the query's "sort by" (SortPropertiesUtil).
   */
  public RequestBuilder sort() {
    this.sort = true;
    return this;
  }

  public Iterable<Entity> issues() {
    NodeBase node = new UnaryNot(new PropertyEqual("numberInProject", null));
    NodeBase condition = parseResult.getCondition(me);
    if (condition != null) {
      node = new And(node, condition);
    }
    if (secure) {
      node = new And(node, new RequestBuilder.ReadableBy(me));
    }
    Iterable<Entity> issues = QueryOperations.query(null, "Issue", node);
    return (sort ?
      SortPropertiesUtil.sort(issues, parseResult.getAST(), context) :
      issues
    );
  }

  private static class ReadableBy extends NodeBase {
    private final Entity user;

    private ReadableBy(Entity user) {
      this.user = user;
    }

    public boolean matches(Entity issue) {
      return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(OperationImpl.READ.get(), user, issue);
    }

    public String toString() {
      return "readable by " + user;
    }
  }
}
