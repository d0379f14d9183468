/*
 * Builds the text that says why a user can't be deleted: one "version in issue-id" entry for each
 * linked CI change, joined with commas, with " and more" added when the caller passes hasMore.
 */
package jetbrains.charisma.teamcity.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class TeamcityConstraintErrorMessageUtil {
  public TeamcityConstraintErrorMessageUtil() {
  }

  /**
   * "User is the author of VCS changes 1a2b3c in PRJ-1, 4d5e6f in PRJ-2 and more": why the user
   * can't be deleted.
   */
  public static String createReportAboutTeamcityChanges(Iterable<Entity> linkedChanges, boolean hasMore) {
    // Entries keep the order in which linkedChanges iterates; with no changes the message ends
    // right after "VCS changes ".
    List<String> changes = new ArrayList<String>();
    for (Entity change : Sequence.fromIterable(linkedChanges)) {
      Entity issue = AssociationSemantics.getToOne(change, "issue");
      // Each change must link to an issue, because the id is read through the Issue persistent
      // class of that linked entity.
      changes.add(PrimitiveAssociationSemantics.get(change, "version", String.class, null) + " in " + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue));
    }
    // hasMore only adds the suffix; it does not change which entries are listed.
    return "User is the author of VCS changes " + IterableUtils.join(changes, ", ") + (hasMore ? " and more" : "");
  }
}
