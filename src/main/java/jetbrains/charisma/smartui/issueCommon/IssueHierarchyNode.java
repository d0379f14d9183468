package jetbrains.charisma.smartui.issueCommon;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.content.HierarchyUtil;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A tree of issues for the hierarchy view of the issue list. The top node has no issue; its children
 * are the top issues (those without a parent issue) of a page of issues, each with its subtasks the
 * user may read, down to HierarchyUtil.MAX_LEVEL levels. Issues just created are shown apart, so
 * they are left out of the tree.
 */
public class IssueHierarchyNode {
  private final Entity issue;
  private final List<IssueHierarchyNode> children = new ArrayList<IssueHierarchyNode>();
  private Set<String> originalIssueIds;
  private Set<Entity> created;

  private IssueHierarchyNode(Entity issue) {
    this.issue = issue;
  }

  public static IssueHierarchyNode buildHierarchy(Iterable<Entity> issues, Iterable<Entity> created) {
    IssueHierarchyNode top = new IssueHierarchyNode(null);
    top.created = new HashSet<Entity>();
    if (created != null) {
      top.created.addAll(Sequence.fromIterable(created).toListSequence());
    }
    top.originalIssueIds = new HashSet<String>();
    Set<Entity> roots = new LinkedHashSet<Entity>();
    for (Entity issue : Sequence.fromIterable(issues)) {
      top.originalIssueIds.add(issueImpl(issue).getId(issue));
      Entity root = issueImpl(issue).getRootIssue(issue);
      if (!(issueImpl(root).isAccessible(OperationImpl.READ.get(), root))) {
        root = issue;
      }
      if (!(top.created.contains(root))) {
        roots.add(root);
      }
    }
    for (Entity root : roots) {
      top.children.add(top.subtree(root, 1));
    }
    return top;
  }

  private IssueHierarchyNode subtree(Entity issue, int level) {
    IssueHierarchyNode node = new IssueHierarchyNode(issue);
    if (level < HierarchyUtil.MAX_LEVEL) {
      for (Entity subtask : Sequence.fromIterable(issueImpl(issue).getSubtasks(issue))) {
        if (!(created.contains(subtask)) && issueImpl(subtask).isAccessible(OperationImpl.READ.get(), subtask)) {
          node.children.add(subtree(subtask, level + 1));
        }
      }
    }
    return node;
  }

  /**
   * The issue under which the given one is shown in this subtree; null when it isn't shown below
   * this node's issue.
   */
  public Entity getParent(Entity issue) {
    for (IssueHierarchyNode child : children) {
      if (EntityOperations.equals(child.issue, issue)) {
        return this.issue;
      }
      Entity parent = child.getParent(issue);
      if (parent != null) {
        return parent;
      }
    }
    return null;
  }

  public Iterable<IssueHierarchyNode> getChildren() {
    return children;
  }

  public Entity getIssue() {
    return issue;
  }

  /**
   * The ids of the issues of the page the tree was built from, a Set<String>: the others are shown
   * only as parents or subtasks of those.
   */
  public Object getOriginalIssueIds() {
    return originalIssueIds;
  }

  /**
   * A tree of a new page, whose top issues shown here before keep their order, ahead of the others.
   */
  public IssueHierarchyNode setChildrenPreserveOrder(Iterable<Entity> issues) {
    IssueHierarchyNode rebuilt = buildHierarchy(issues, created);
    final List<Entity> order = new ArrayList<Entity>();
    for (IssueHierarchyNode child : children) {
      order.add(child.issue);
    }
    Collections.sort(rebuilt.children, new Comparator<IssueHierarchyNode>() {
      public int compare(IssueHierarchyNode a, IssueHierarchyNode b) {
        return Integer.compare(position(order, a.issue), position(order, b.issue));
      }
    });
    return rebuilt;
  }

  private static int position(List<Entity> order, Entity issue) {
    int index = order.indexOf(issue);
    return (index < 0 ?
      order.size() :
      index
    );
  }

  private static IssueImpl issueImpl(Entity issue) {
    return (IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue");
  }
}
