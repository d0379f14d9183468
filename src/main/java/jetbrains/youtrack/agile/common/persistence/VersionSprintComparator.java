/*
 * Orders (version, sprint) pairs by finish date, earliest first, with undated pairs last. The date
 * is the sprint's finish when the second element is present, and the version's releaseDate
 * otherwise.
 */
package jetbrains.youtrack.agile.common.persistence;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Comparator;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;

class VersionSprintComparator
    implements Comparator<Tuples._2<Entity, Entity>> {
  /**
   * The comparator holds no state, so one shared instance serves all callers.
   */
  static VersionSprintComparator COMPARATOR = new VersionSprintComparator();

  public VersionSprintComparator() {
  }

  public int compare(Tuples._2<Entity, Entity> p1, Tuples._2<Entity, Entity> p2) {
    Long d1 = getFinishDate(p1);
    Long d2 = getFinishDate(p2);
    // This compares Long references, so it is true when both dates are null or are the same
    // object. Equal values held in different objects reach compareTo, which also returns 0.
    if (d1 == d2) {
      return 0;
    }
    // A missing date sorts after any present one. For example, null against 5 gives 1, and 5
    // against null gives -1.
    if (d1 == null) {
      return 1;
    }
    if (d2 == null) {
      return -1;
    }
    return d1.compareTo(d2);
  }

  private Long getFinishDate(Tuples._2<Entity, Entity> p1) {
    return (EntityOperations.equals(p1._1(), null)) ? (Long) PrimitiveAssociationSemantics.get(p1._0(), "releaseDate", null) : (Long) PrimitiveAssociationSemantics.get(p1._1(), "finish", null);
  }
}
