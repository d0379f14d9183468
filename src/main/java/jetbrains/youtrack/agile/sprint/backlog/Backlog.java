/*
 * Builds the backlog of a sprint's agile board from the board's saved backlog query. The
 * constructor first reads the swimlane settings, then walks the sprint's backlog issues. Subtasks
 * are attached to their top-level ancestors through a map keyed by issue local id. Swimlane issues
 * and other issues are split into two lists capped at MAX_ITEMS, with a "has more" flag per list.
 * Only addTask puts elements into those lists. When the board has no saved backlog query, both
 * lists stay null.
 */
package jetbrains.youtrack.agile.sprint.backlog;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.core.dataStructures.hash.LongHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.runtime.util.UserAgentUtil;
import jetbrains.mps.webr.runtime.util.UserBrowser;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;
import jetbrains.youtrack.agile.common.persistence.AgileUserProfileImpl;
import jetbrains.youtrack.agile.common.persistence.IssueExt;
import jetbrains.youtrack.agile.sprint.dto.ITasksContainer;
import jetbrains.youtrack.agile.sprint.dto.Task;
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl;

import org.jetbrains.annotations.NotNull;

public class Backlog implements ITasksContainer {
  /**
   * Cap for each of the two lists separately, so at most 100 swimlanes and 100 other tasks are
   * kept.
   */
  private static int MAX_ITEMS = 100;
  private boolean isShowSwimlanes;
  /**
   * Filled only when swimlanes are shown; otherwise it stays null and isSwimlane never passes it
   * on.
   */
  private Set<Entity> swimlaneTypeValues;

  private Entity mySprint;
  private Entity mySavedQuery;
  private java.util.List<BacklogSwimlane> mySwimlane;
  private java.util.List<BacklogTask> myOthers;
  private boolean myHasMoreSwimlanes;
  private boolean myHasMoreOthers;
  private int myDetailLevel;


  /**
   * The swimlane settings and the sprint must be set before addItems, because isSwimlane reads
   * them while the items are built.
   */
  public Backlog(Entity sprint) {
    isShowSwimlanes = ((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(sprint, "agile"), "Agile")).isShowSwimlanes(AssociationSemantics.getToOne(sprint, "agile"));
    if (isShowSwimlanes) {
      swimlaneTypeValues = SetSequence.fromSetWithValues(new HashSet<Entity>(), AssociationSemantics.getToMany(AssociationSemantics.getToOne(sprint, "agile"), "swimlaneTypeValue"));
    }
    setSprint(sprint);
    setSavedQuery(((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(sprint, "agile"), "Agile")).getBacklog(AssociationSemantics.getToOne(sprint, "agile")));

    if (!(EntityOperations.equals(getSavedQuery(), null))) {
      addItems();
    }
    setDetailLevel(PrimitiveAssociationSemantics.get(AgileUserProfileImpl.getAgileUserProfile(CurrentUserResidence.getResident()), "detailLevel", Integer.class, null));
  }

  /**
   * The loop stops early only when both lists are full. If one list reaches 100 first, iteration
   * continues so the other can still fill, while addTask sets the full list's "has more" flag.
   */
  private void addItems() {
    setSwimlane(ListSequence.fromList(new ArrayList<BacklogSwimlane>()));
    setOthers(ListSequence.fromList(new ArrayList<BacklogTask>()));
    LongHashMap<ITasksContainer> processedIssues = new LongHashMap<ITasksContainer>();
    for (Entity issue : ((SprintImpl) DnqUtils.getPersistentClassInstance(getSprint(), "Sprint")).getBacklogIssues(CurrentUserResidence.getResident(), getSprint())) {
      long issueLocalId = IssueExt.getLocalId(issue);
      // Skips issues already registered, for example a parent pulled in earlier by one of its
      // subtasks.
      if (!(processedIssues.containsKey(issueLocalId))) {
        addItem(issue, processedIssues);
      }
      if (ListSequence.fromList(getSwimlane()).count() >= MAX_ITEMS && ListSequence.fromList(getOthers()).count() >= MAX_ITEMS) {
        break;
      }
    }
  }

  /**
   * With swimlanes off, every issue counts as non-swimlane.
   */
  private boolean isSwimlane(Entity issue) {
    return (isShowSwimlanes ? ((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(getSprint(), "agile"), "Agile")).isSwimlane(issue, swimlaneTypeValues, AssociationSemantics.getToOne(getSprint(), "agile")) : false);
  }

  /**
   * Returns the container for an issue, creating it and any missing ancestors. A top-level issue
   * becomes a BacklogSwimlane or a BacklogTask. A subtask becomes a Task and is added to its
   * parent's container. Example: C under B under A. addItem(C) makes Task C and recurses to B,
   * which makes Task B and recurses to A. A becomes BacklogTask A and receives Task B, and Task B
   * in turn receives Task C.
   */
  private ITasksContainer addItem(@NotNull Entity issue, LongHashMap<ITasksContainer> processedIssues) {
    long issueLocalId = IssueExt.getLocalId(issue);
    ITasksContainer item = processedIssues.get(issueLocalId);
    if (item != null) {
      return item;
    }
    Entity supertask = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getParentIssue(issue);
    if (EntityOperations.equals(supertask, null)) {
      if (isSwimlane(issue)) {
        item = new BacklogSwimlane(AssociationSemantics.getToOne(getSprint(), "agile"), this, issue);
      } else {
        item = new BacklogTask(AssociationSemantics.getToOne(getSprint(), "agile"), this, issue);
      }
      processedIssues.put(issueLocalId, item);
      return item;
    }

    Task task = new Task(AssociationSemantics.getToOne(getSprint(), "agile"), issue);
    // Registering before recursing means any later visit to this issue returns this same Task
    // rather than a second one.
    processedIssues.put(issueLocalId, task);
    item = addItem(supertask, processedIssues);
    item.addTask(task);
    // Returning the Task itself, not the parent, lets deeper subtasks attach to it.
    return task;
  }

  /**
   * The task must be a BacklogSwimlane or BacklogTask matching isSwimlane, otherwise the cast
   * fails. Once a list holds 100 items, further items are dropped and only the flag records them.
   */
  @Override
  public void addTask(Task task) {
    if (isSwimlane(task.getIssue())) {
      if (ListSequence.fromList(getSwimlane()).count() < MAX_ITEMS) {
        ListSequence.fromList(getSwimlane()).addElement((BacklogSwimlane) task);
      } else {
        setHasMoreSwimlanes(true);
      }
    } else {
      if (ListSequence.fromList(getOthers()).count() < MAX_ITEMS) {
        ListSequence.fromList(getOthers()).addElement((BacklogTask) task);
      } else {
        setHasMoreOthers(true);
      }
    }
  }

  /**
   * True only for Internet Explorer with a version below 9. Example: "8.0" gives true and "10"
   * gives false. Any exception, such as a non-numeric version, leaves the result false.
   */
  public boolean isIE() {
    boolean ie = false;
    try {
      ie = UserAgentUtil.getUserBrowser() == UserBrowser.INTERNET_EXPLORER && Float.parseFloat(UserAgentUtil.getKnownBrowserVersion()) < 9;
    } catch (Exception ex) {
    }
    return ie;
  }

  public Entity getSprint() {
    return mySprint;
  }

  private void setSprint(Entity value) {
    mySprint = value;
  }

  public Entity getSavedQuery() {
    return mySavedQuery;
  }

  private void setSavedQuery(Entity value) {
    mySavedQuery = value;
  }

  public List<BacklogSwimlane> getSwimlane() {
    return mySwimlane;
  }

  private void setSwimlane(List<BacklogSwimlane> value) {
    mySwimlane = value;
  }

  public List<BacklogTask> getOthers() {
    return myOthers;
  }

  private void setOthers(List<BacklogTask> value) {
    myOthers = value;
  }

  public boolean getHasMoreSwimlanes() {
    return myHasMoreSwimlanes;
  }

  private void setHasMoreSwimlanes(boolean value) {
    myHasMoreSwimlanes = value;
  }

  public boolean getHasMoreOthers() {
    return myHasMoreOthers;
  }

  private void setHasMoreOthers(boolean value) {
    myHasMoreOthers = value;
  }

  public int getDetailLevel() {
    return myDetailLevel;
  }

  private void setDetailLevel(int value) {
    myDetailLevel = value;
  }
}
