/*
 * Collects sorted report lines into named groups. group walks the lines in order, starts a new
 * ReportGroup whenever the group name differs from the previous one, and adds each line to the
 * last group. Each group keeps running duration and estimation sums as lines are added, and
 * getLines returns its lines sorted by user name or issue summary.
 */
package jetbrains.youtrack.timetracking.report.dto;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

public class ReportGroup {
  private String name;
  private int duration;
  private int estimation;
  private List<ReportLine> lines;

  public ReportGroup(String name) {
    this.name = name;
  }

  /**
   * The list is created on the first add, so every group built by group holds at least one line.
   */
  private void add(ReportLine line) {
    if (lines == null) {
      lines = ListSequence.fromList(new ArrayList<ReportLine>());
    }
    ListSequence.fromList(lines).addElement(line);
    duration += line.getDuration();
    estimation += line.getEstimation();
  }

  public String getName() {
    return name;
  }

  public int getDuration() {
    return duration;
  }

  public int getEstimation() {
    return estimation;
  }

  /**
   * Sorts ascending by user name in per-user mode and by issue summary otherwise.
   */
  public Iterable<ReportLine> getLines(final boolean perUser) {
    return ListSequence.fromList(lines).sort(new ISelector<ReportLine, Comparable<?>>() {
      public Comparable<?> select(ReportLine it) {
        return (perUser ? it.getUserName() : it.getIssueSummary());
      }
    }, true);
  }

  public static Iterable<ReportGroup> group(Iterable<ReportLine> lines) {
    final List<ReportGroup> groups = ListSequence.fromList(new ArrayList<ReportGroup>());
    final Wrappers._T<String> name = new Wrappers._T<String>(null);
    Sequence.fromIterable(lines).visitAll(new IVisitor<ReportLine>() {
      public void visit(ReportLine line) {
        // The empty check opens the first group even when the first line's group name is null,
        // because that null would otherwise equal the initial null name.
        if (neq(line.getGroupName(), name.value) || ListSequence.fromList(groups).isEmpty()) {
          name.value = line.getGroupName();
          ListSequence.fromList(groups).addElement(new ReportGroup(name.value));
        }
        ListSequence.fromList(groups).last().add(line);
      }
    });
    return groups;
  }

  /**
   * Null-safe inequality, in which two nulls count as equal.
   */
  private static boolean neq(Object a, Object b) {
    return !((a != null ? a.equals(b) : a == b));
  }
}
