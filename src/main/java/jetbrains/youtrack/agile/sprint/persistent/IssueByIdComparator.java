/*
 * Compares issue containers through the entity each one wraps, reading the project's shortName
 * property and then the issue's numberInProject property. A single stateless instance is shared,
 * and sprints hand it out as their swimlane sort order.
 */
package jetbrains.youtrack.agile.sprint.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Comparator;

import jetbrains.exodus.database.Entity;
import jetbrains.youtrack.agile.sprint.dto.IIssueContainer;

/**
 * Orders by issue id: by project short name, then by number in the project.
 */
public class IssueByIdComparator implements Comparator<IIssueContainer> {
  /**
   * Holds no state, so this one instance can serve every caller and every sort.
   */
  public static Comparator<IIssueContainer> COMPARATOR = new IssueByIdComparator();

  public IssueByIdComparator() {
  }

  public int compare(IIssueContainer a, IIssueContainer b) {
    Entity issueA = a.getIssue();
    Entity issueB = b.getIssue();
    // Short names compare by char code, so upper case sorts before lower case, e.g. "AB" before
    // "ab".
    int byProject = PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issueA, "project"), "shortName", String.class, "").compareTo(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issueB, "project"), "shortName", String.class, ""));
    // Numbers within one project compare as numbers, so 9 comes before 10, where the text "10"
    // would come first; a missing number counts as 0.
    return (byProject != 0 ?
      byProject :
      Long.compare(PrimitiveAssociationSemantics.get(issueA, "numberInProject", Long.class, 0L), PrimitiveAssociationSemantics.get(issueB, "numberInProject", Long.class, 0L))
    );
  }
}
