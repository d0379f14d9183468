/*
 * Turns a report's saved time-tracking items into a display model. get reads the DenormalizedItem
 * array and merges items into ReportLine entries, keyed by author and group in per-user mode or by
 * issue id otherwise. It then sorts those lines by group name and passes them to ReportGroup.group
 * to split into groups. The result holds the per-user flag, the report's groupBy name and the
 * groups, and its totals are summed from the groups on each call.
 */
package jetbrains.youtrack.timetracking.report.dto;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.smartui.persistent.ReportImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.persistence.DenormalizedItem;

public class ReportDto {
  /**
   * All three fields are set once by the constructor, and the setters are private, so the object
   * does not change after get returns it.
   */
  private boolean myPerUser;
  private String myGroupBy;
  private Iterable<ReportGroup> myGroups;

  private ReportDto(boolean perUser, String groupBy, Iterable<ReportGroup> groups) {
    setPerUser(perUser);
    setGroupBy(groupBy);
    setGroups(groups);
  }

  /**
   * Walks every group on each call and adds up their estimations, which the groups already summed
   * from their lines; an empty group list gives 0.
   */
  public int getTotalEstimation() {
    final Wrappers._int result = new Wrappers._int(0);
    Sequence.fromIterable(getGroups()).visitAll(new IVisitor<ReportGroup>() {
      public void visit(ReportGroup it) {
        result.value += it.getEstimation();
      }
    });
    return result.value;
  }

  public int getTotalDuration() {
    final Wrappers._int result = new Wrappers._int(0);
    Sequence.fromIterable(getGroups()).visitAll(new IVisitor<ReportGroup>() {
      public void visit(ReportGroup it) {
        result.value += it.getDuration();
      }
    });
    return result.value;
  }

  public boolean getPerUser() {
    return this.myPerUser;
  }

  private void setPerUser(boolean value) {
    this.myPerUser = value;
  }

  public String getGroupBy() {
    return this.myGroupBy;
  }

  private void setGroupBy(String value) {
    this.myGroupBy = value;
  }

  public Iterable<ReportGroup> getGroups() {
    return this.myGroups;
  }

  private void setGroups(Iterable<ReportGroup> value) {
    this.myGroups = value;
  }

  /**
   * Returns null when the report has no saved data, so callers must check the result before using
   * it.
   */
  public static ReportDto get(final Entity report, final boolean perUser) {
    final DenormalizedItem[] items = (DenormalizedItem[])((ReportImpl)DnqUtils.getPersistentClassInstance(report, "Report")).getSavedData(report);
    if (items == null)  {
      return null;
    }

    final Map<Object, ReportLine> lines = MapSequence.fromMap(new HashMap<Object, ReportLine>());
    Sequence.fromIterable(Sequence.fromArray(items)).visitAll(new IVisitor<DenormalizedItem>() {
      public void visit(DenormalizedItem item) {
        // Per-user mode keys by author and group, so one author's time in two groups stays in two
        // lines; otherwise all items of one issue share one line.
        Object key = (perUser ? new ReportLine.AuthorGroupKey(item.authorName, item.groupName) : item.issueId);
        ReportLine line = MapSequence.fromMap(lines).get(key);
        if (line == null) {
          // The first item for a key fixes the line's estimate, summary and group; per-user lines
          // carry no issue fields, and issue lines carry no user name.
          MapSequence.fromMap(lines).put(
            key,
            new ReportLine((perUser ? item.authorName : null), (perUser ? null : item.issueId), (perUser ? null : item.issueSummary), item.duration, item.estimate, item.groupName)
          );
        } else {
          // Later items for the same key add only their duration: items of 30 and 45 for one issue
          // give a line of 75 with the first item's estimate.
          line.increase(item.duration);
        }
      }
    });

    // Null when the report has no groupBy link; otherwise the name of that link.
    String groupBy = ((EntityOperations.equals(AssociationSemantics.getToOne(report, "groupBy"), null) ? null : PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(report, "groupBy"), "name", String.class, null)));
    // Sorting ascending by group name puts the lines of one group next to each other, which
    // ReportGroup.group needs because it starts a new group on each change of name.
    Iterable<ReportGroup> groups = ReportGroup.group(Sequence.fromIterable(MapSequence.fromMap(lines).values()).sort(new ISelector<ReportLine, Comparable<?>>() {
      public Comparable<?> select(ReportLine it) {
        return it.getGroupName();
      }
    }, true));
    return new ReportDto(perUser, groupBy, groups);
  }
}
