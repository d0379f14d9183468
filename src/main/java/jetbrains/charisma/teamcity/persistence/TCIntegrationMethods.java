/*
 * Links TeamCity changes to issues and gathers candidate changes for an issue from the TeamCity
 * servers mapped to its project. A change is stored for an issue only after a duplicate check on
 * server, TeamCity id and display version. To gather candidates, the code takes the enabled,
 * accessible build configuration mappings of the issue's project and groups them by server. For
 * each server it pages through the REST change feed of each build type between two dates and drops
 * excluded ids. It then builds temporary change entities and can filter them by a lowercase search
 * text. One id set is shared by all build types of a server, so a change reached through several
 * of them appears once.
 */
package jetbrains.charisma.teamcity.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jetbrains.buildServer.server.rest.data.Change;
import jetbrains.buildServer.server.rest.data.ChangeRef;
import jetbrains.buildServer.server.rest.data.Changes;
import jetbrains.buildServer.server.rest.data.FileChange;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.teamcity.rest.TeamcityRest;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.queries.And;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.LinksEqualDecorator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.PropertyRange;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeFieldType;

public class TCIntegrationMethods {
  protected static Log log = LogFactory.getLog(TCIntegrationMethods.class);

  /**
   * Stored TeamcityChange entities whose issue link points to _this; shouldAdd narrows this query
   * further.
   */
  public static Iterable<Entity> getChanges(final Entity _this) {
    return QueryOperations.query(null, "TeamcityChange", new LinkEqual("issue", _this));
  }

  /**
   * A change entity is created only when shouldAdd finds no duplicate; it is built with true as
   * the last constructor argument, whereas candidate listing below passes false.
   */
  public static void addChange(final Entity _this, final TeamcityRest rest, final Change change) {
    if (shouldAdd(_this, rest, change)) {
      TeamcityChangeImpl.constructor(_this, rest, change, true);
    }
  }

  /**
   * Decides in three steps, each scoped to this issue's changes. A change with the same TeamCity
   * id on the same server means the change was already added. If no change has the same server and
   * display version, the change is added. Otherwise the version length decides.
   */
  private static boolean shouldAdd(final Entity _this, final TeamcityRest rest, final Change change) {
    final Entity server = rest.getTeamcityServer();
    Iterable<Entity> existingChanges = QueryOperations.query(getChanges(_this), "TeamcityChange", new And(new PropertyEqual("id", change.id), new LinkEqual("server", server)));
    if (!(QueryOperations.isEmpty(existingChanges))) {
      return false;
    }

    // Versions longer than 10 characters are treated as unique, so a same-version match rejects
    // the change. Shorter ones also compare files count (0 when the file list or its wrapper is
    // null) and comment. Example: a new change sharing a 6-character version is added only if no
    // stored one has its files count and comment; an 11-character one is rejected outright.
    final String version = change.displayVersion;
    Iterable<Entity> withIdenticalVersion = QueryOperations.query(getChanges(_this), "TeamcityChange", new And(new LinkEqual("server", server), new PropertyEqual("version", version)));
    if (QueryOperations.isEmpty(withIdenticalVersion)) {
      return true;
    }

    // a short version may repeat, so add only when no change with the same files count and comment exists
    return (version.length() > 10)  ? false : QueryOperations.isEmpty(QueryOperations.query(withIdenticalVersion, "TeamcityChange",
      new And(
        new PropertyEqual("files", (change.fileChanges != null && change.fileChanges.files != null ? change.fileChanges.files.size() : 0)),
        new PropertyEqual("comment", change.comment)
      )
    ));

  }

  private static boolean hasCompleteMatch(final Entity _this, final TeamcityRest rest, final Change newChange, Iterable<Long> otherChageIds) {
    final Iterable<String> newFileNames = Sequence.<FileChange>fromIterable(newChange.fileChanges.files).<String>select(new ISelector<FileChange, String>() {
      @Override
      public String select(FileChange fileInfo) {
        return fileInfo.fileName;
      }
    });
    try {
      for (long id : otherChageIds) {
        Change change = rest.getChange(id);
        if (notEqual(change.comment, newChange.comment)) {
          continue;
        }
        if (Sequence.fromIterable(change.fileChanges.files).select(new ISelector<FileChange, String>() {
          @Override
          public String select(FileChange fileInfo) {
            return fileInfo.fileName;
          }
        }).subtract(Sequence.<String>fromIterable(newFileNames)).isEmpty()) {
          return true;
        }
      }
    } catch (Exception e) {
      if (log.isWarnEnabled()) {
        log.warn("Error while searching for change's complete match. " + e.getMessage());
      }
      if (log.isDebugEnabled()) {
        log.debug("Error while searching for change's complete match", e);
      }
      return false;
    }
    return false;
  }

  /**
   * An unset flag reads as disabled.
   */
  public static Boolean isCCCNotificationsEnabled(final Entity _this) {
    Boolean res = (Boolean) PrimitiveAssociationSemantics.get(_this, "tcCCCNotificationsEnabled", null);
    if (res == null) {
      return Boolean.FALSE;
    }
    return res;
  }

  public static void setCCCNotificationsEnabled(final Entity _this, Boolean value) {
    PrimitiveAssociationSemantics.set(_this, "tcCCCNotificationsEnabled", value);
  }

  /**
   * Unlike the CCC flag, an unset value reads as enabled.
   */
  public static Boolean isFixInBuildNotificationsEnabled(final Entity _this) {
    Boolean res = (Boolean) PrimitiveAssociationSemantics.get(_this, "tcFixInBuildNotificationsEnabled", null);
    if (res == null) {
      return Boolean.TRUE;
    }
    return res;
  }

  public static void setFixInBuildNotificationsEnabled(final Entity _this, Boolean value) {
    PrimitiveAssociationSemantics.set(_this, "tcFixInBuildNotificationsEnabled", value);
  }

  /**
   * Scans every TeamcityBuildConfMapping, keeps those on server _this that report themselves
   * accessible, and maps each to its project; a project with several such mappings appears once
   * per mapping.
   */
  public static Iterable<Entity> getVisiblyMappedProjects(final Entity _this) {
    return Sequence.<Entity>fromIterable(QueryOperations.queryGetAll("TeamcityBuildConfMapping")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return equal(AssociationSemantics.<Entity>getToOne(it, "server"), _this) && (((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(it, "TeamcityBuildConfMapping")).isAccessible(it));
      }
    }).select(new ISelector<Entity, Entity>() {
      public Entity select(Entity it) {
        return AssociationSemantics.<Entity>getToOne(it, "project");
      }
    });
  }

  /**
   * True when the issue's project has at least one enabled, accessible mapping on an enabled
   * server, that is, when the search below has a server to query.
   */
  public static boolean canHaveTCChanges(final Entity _this) {
    return !(QueryOperations.isEmpty(TCIntegrationMethods.getMappings(_this)));
  }

  /**
   * _this is an issue here. The search text is trimmed and, when non-empty, lowercased once so the
   * per-server filter can match it against lowercased fields; an empty text after trimming
   * disables filtering.
   */
  public static Iterable<Entity> getChanges(final Entity _this, final Iterable<Entity> toBeExcluded, final Long from, final Long to, String q) {
    q = (q == null ? null : q.trim());
    if (q != null && q.length() > 0) {
      q = q.toLowerCase();
    }
    Iterable<Entity> relevantMappings = TCIntegrationMethods.getMappings(_this);
    // selectDistinct collapses several mappings on one server, so each server is searched once per
    // call while all its mappings are still passed along.
    Iterable<Entity> servers = QueryOperations.<Entity>selectDistinct(relevantMappings, "server");
    Iterable<Entity> ret = null;

    for (Entity server : Sequence.<Entity>fromIterable(servers)) {
      Iterable<Entity> teamcityChanges = TCIntegrationMethods.getChanges(server, relevantMappings, toBeExcluded, from, to, q, _this);
      // The first server's sequence starts the result and later ones are concatenated onto it;
      // with no qualifying server the method returns null.
      if (ret == null) {
        ret = teamcityChanges;
      } else {
        ret = QueryOperations.concat(ret, teamcityChanges);
      }
    }
    return ret;
  }

  /**
   * Enabled mappings on enabled servers for the issue's project; the accessibility check receives
   * both the issue and the mapping, unlike the one-argument check in getVisiblyMappedProjects.
   */
  private static Iterable<Entity> getMappings(final Entity _this) {
    return Sequence.<Entity>fromIterable(QueryOperations.query(null, "TeamcityBuildConfMapping", new And(new And(new PropertyEqual("enabled", true), new LinksEqualDecorator("server", new PropertyEqual("enabled", true), "TeamcityServer")), new LinkEqual("project", AssociationSemantics.<Entity>getToOne(_this, "project"))))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        // only present accessible mappings
        return (((TeamcityBuildConfMappingImpl) DnqUtils.getPersistentClassInstance(it, "TeamcityBuildConfMapping")).isAccessible(_this, it));
      }
    });
  }

  /**
   * _this is a server and issue is the issue the temporary entities are built for. Ids are
   * gathered per build type of this server, minus the ids of excluded changes on the same server,
   * then turned into entities.
   */
  private static Iterable<Entity> getChanges(final Entity _this, final Iterable<Entity> relevantMappings, final Iterable<Entity> toBeExcluded, final Long from, final Long to, final String q, final Entity issue) {
    final TeamcityRest rest = TeamcityRest.createAndCheck(_this);
    // Set used to prevent duplicates since several build types can have the same change
    final Set<Long> changeIds = SetSequence.fromSet(new HashSet<Long>());
    // The REST paging in findIds receives this stored id as its starting point instead of walking
    // the feed from its beginning.
    final long fromId = TCIntegrationMethods.searchExistingForStart(_this, from);
    Sequence.<Entity>fromIterable(QueryOperations.<Entity>query(relevantMappings, "TeamcityBuildConfMapping", new LinkEqual("server", _this))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        TCIntegrationMethods.findIds(rest, changeIds, fromId, from, to, PrimitiveAssociationSemantics.<String>get(it, "teamcityBuildTypeId", String.class, null));
      }
    });

    // Exclusion compares TeamCity ids only among excluded changes of this server, since the same
    // id on another server is a different change.
    Iterable<Long> filteredIds = SetSequence.fromSet(changeIds).subtract(Sequence.<Entity>fromIterable(QueryOperations.<Entity>query(toBeExcluded, "TeamcityChange", new LinkEqual("server", _this))).<Long>select(new ISelector<Entity, Long>() {
      public Long select(Entity it) {
        return PrimitiveAssociationSemantics.<Long>get(it, "id", Long.class, null);
      }
    }));

    Iterable<Entity> teamcityChanges = Sequence.<Long>fromIterable(filteredIds).<Entity>select(new ISelector<Long, Entity>() {
      public Entity select(final Long it) {
        return new _FunctionTypes._return_P0_E0<Entity>() {
          public Entity invoke() {
            // Each remaining id is fetched over REST, built with the false flag and marked
            // temporary.
            final Entity __entity__ = TeamcityChangeImpl.constructor(issue, rest, rest.getChange(it.longValue()), false);
            __entity__.markAsTemporary();
            return __entity__;
          }
        }.invoke();
      }
    });

    // A change matches when the search text occurs in its comment, TeamCity user name, version or
    // the visible name of its linked user, checked in that order with the first hit deciding.
    if (q != null && q.length() > 0) {
      teamcityChanges = Sequence.<Entity>fromIterable(teamcityChanges).<Entity>where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          if (PrimitiveAssociationSemantics.<String>getBlobAsString(it, "comment").toLowerCase().contains(q)) {
            return true;
          }
          if (PrimitiveAssociationSemantics.<String>get(it, "teamcityUserName", String.class, null).toLowerCase().contains(q)) {
            return true;
          }
          if (PrimitiveAssociationSemantics.<String>get(it, "version", String.class, null).toLowerCase().contains(q)) {
            return true;
          }
          // The user link is optional, so it is checked for null before the visible name is read.
          if ((!EntityOperations.equals(AssociationSemantics.<Entity>getToOne(it, "user"), null)) && ((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(it, "user"), "User")).getVisibleName(AssociationSemantics.<Entity>getToOne(it, "user")).toLowerCase().contains(q)) {
            return true;
          }
          return false;
        }
      });
    }
    return teamcityChanges;
  }

  // Returns the id of the latest stored change of this server dated before 'from', to start the search from
  private static long searchExistingForStart(final Entity _this, final Long from) {
    // Sorting by id ascending makes getLast, after the date filter, return the highest id among
    // changes dated before 'from'; previousLess keeps 'from' itself out of the range.
    Iterable<Entity> changes = QueryOperations.query(QueryOperations.query(null, "TeamcityChange", new LinkEqual("server", _this)), "TeamcityChange", new SortByProperty(null, "id", true));
    Entity before = QueryOperations.getLast(QueryOperations.query(changes, "TeamcityChange", new PropertyRange("date", PrimitiveAssociationSemantics.<Long>negativeInfinity(Long.class), PrimitiveAssociationSemantics.<Long>previousLess(from, Long.class))));
    return PrimitiveAssociationSemantics.<Long>get(before, "id", Long.class, null);
  }

  /**
   * Pages through one build type's changes and adds to foundIds the ids of the refs it selects
   * between 'from' and 'to'. Each page is reversed and judged by the dates of its first and last
   * refs. Example with from=100, to=200: a page whose last date is 90 only moves the offset. A
   * page whose first date is 250 ends the loop. The first page reaching the window is cut by
   * binary search.
   */
  private static void findIds(final TeamcityRest _this, final Set<Long> foundIds, long startFromId, final Long from, final Long to, String buildTypeId) {
    Iterable<Change> foundChanges = null;
    long offset = 0L;
    // fake is the search key passed to binarySearch and also to ChangeRefsComparator, which
    // additionally receives the boundary time to compare against.
    ChangeRef fake = new ChangeRef();
    Changes changes;
    while ((changes = _this.getChangesSince(startFromId, offset, null, buildTypeId)) != null) {
      List<ChangeRef> refs = ListSequence.fromList(changes.changes).reversedList();
      // size is taken before the already-found filter below, so the offset advances by the full
      // page the server returned.
      int size = ListSequence.fromList(refs).count();
      if (size == 0) {
        break;
      }

      Long localFirst = TeamcityRest.toDatetime(_this.getChange(ListSequence.fromList(refs).first()).date);
      Long localLast = TeamcityRest.toDatetime(_this.getChange(ListSequence.fromList(refs).last()).date);
      // stop once the page starts after 'to'
      if (DateTimeOperations.compare(localFirst, CompareType.GT, to, DateTimeFieldType.millisOfSecond())) {
        break;
      }
      if (DateTimeOperations.compare(localLast, CompareType.LT, from, DateTimeFieldType.millisOfSecond())) {
        offset += size;
        continue;
      }

      // Refs collected for an earlier build type are dropped; if none are new, paging stops.
      refs = ListSequence.fromList(refs).where(new IWhereFilter<ChangeRef>() {
        public boolean accept(ChangeRef it) {
          return !((SetSequence.fromSet(foundIds).contains(it.id)));
        }
      }).toListSequence();
      if (ListSequence.fromList(refs).count() == 0) {
        break;
      }

      // While nothing has been found the page is cut at 'from', afterwards at 'to'.
      int index = Collections.binarySearch(refs, fake, new ChangeRefsComparator(_this, fake, (Sequence.fromIterable(foundChanges).isEmpty() ? from : to)));
      // A negative binarySearch result encodes an insertion point: -3 becomes index 2.
      index = (index >= 0 ? index : -(index + 1));

      if (Sequence.fromIterable(foundChanges).isEmpty()) {
        // This first matching page ends before 'to', so everything from index onward is kept.
        // Paging then continues after the page's last id, from the start of what follows it.
        if (DateTimeOperations.compare(localLast, CompareType.LT, to, DateTimeFieldType.millisOfSecond())) {
          foundChanges = ListSequence.fromList(refs).skip(index).select(new ISelector<ChangeRef, Change>() {
            public Change select(ChangeRef it) {
              return _this.getChange(it);
            }
          });
          startFromId = ListSequence.fromList(refs).last().id;
          offset = 0;
          continue;
        }
        // This page also reaches past 'to', so a second search over the tail starting at index
        // finds the end; anotherIndex is relative to that tail, hence page(index, index +
        // anotherIndex).
        int anotherIndex = Collections.binarySearch(ListSequence.fromList(refs).skip(index).toListSequence(), fake, new ChangeRefsComparator(_this, fake, to));
        anotherIndex = (anotherIndex >= 0 ? anotherIndex : -(anotherIndex + 1));
        foundChanges = ListSequence.fromList(refs).page(index, index + anotherIndex).select(new ISelector<ChangeRef, Change>() {
          public Change select(ChangeRef it) {
            return _this.getChange(it);
          }
        });
      } else {
        // Later pages that end before 'to' are taken whole and paging continues by offset; the
        // page reaching past 'to' contributes only the refs before its 'to' index, and the loop
        // ends.
        if (DateTimeOperations.compare(localLast, CompareType.LT, to, DateTimeFieldType.millisOfSecond())) {
          foundChanges = Sequence.fromIterable(foundChanges).concat(ListSequence.fromList(refs).select(new ISelector<ChangeRef, Change>() {
            public Change select(ChangeRef it) {
              return _this.getChange(it);
            }
          }));
          offset += size;
          continue;
        }
        foundChanges = Sequence.fromIterable(foundChanges).concat(ListSequence.fromList(refs).take(index).select(new ISelector<ChangeRef, Change>() {
          public Change select(ChangeRef it) {
            return _this.getChange(it);
          }
        }));
      }
      break;
    }

    // Ids are added only here, after paging, so the already-found filter above sees ids from
    // earlier build types, not from earlier pages of this one; each kept ref's Change is obtained
    // through getChange.
    SetSequence.fromSet(foundIds).addSequence(Sequence.<Change>fromIterable(foundChanges).<Long>select(new ISelector<Change, Long>() {
      public Long select(Change it) {
        return it.id;
      }
    }));
  }

  /**
   * Null-safe comparison: two nulls are equal, and a null never equals a non-null.
   */
  private static boolean notEqual(Object a, Object b) {
    return (a != null ? !((a.equals(b))) : a != b);
  }

  /**
   * Same null handling as notEqual with the result inverted.
   */
  private static boolean equal(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }
}
