package jetbrains.charisma.teamcity.persistence;

import java.util.Comparator;

import jetbrains.buildServer.server.rest.data.ChangeRef;
import jetbrains.charisma.teamcity.rest.TeamcityRest;

/**
 * Orders references to changes by the dates of their changes, fetched from the CI server. The
 * probe is no change: it stands for the given date, so that Collections.binarySearch finds where
 * that date falls in a list of references.
 */
public class ChangeRefsComparator implements Comparator<ChangeRef> {
  private final TeamcityRest rest;
  private final ChangeRef probe;
  private final Long date;

  public ChangeRefsComparator(TeamcityRest rest, ChangeRef probe, Long date) {
    this.rest = rest;
    this.probe = probe;
    this.date = date;
  }

  public int compare(ChangeRef a, ChangeRef b) {
    return dateOf(a).compareTo(dateOf(b));
  }

  private Long dateOf(ChangeRef ref) {
    return (ref == probe ?
      date :
      TeamcityRest.toDatetime(rest.getChange(ref).date)
    );
  }
}
