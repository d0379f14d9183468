package jetbrains.charisma.service;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.smartui.parser.search.ParseResult;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;

/**
 * Which watch rules of a saved search apply to an issue when the search says "me": "me" is the
 * owner of each rule, so the search finds the issue for some owners only.
 */
public class MeUserAnalyzer {
  public MeUserAnalyzer() {
  }

  public static MeUserAnalyzer.MeData getMeData(final ParseResult parseResult, final Entity issue) {
    return new MeUserAnalyzer.MeData() {
      public Iterable<Entity> filterWatchRules(Iterable<Entity> watchRules) {
        if (!(parseResult.mentionsMe())) {
          return watchRules;
        }
        return Sequence.fromIterable(watchRules).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity rule) {
            return parseResult.matchesIssue(issue, null, AssociationSemantics.getToOne(rule, "owner"));
          }
        }).toListSequence();
      }
    };
  }

  public interface MeData {
    Iterable<Entity> filterWatchRules(Iterable<Entity> watchRules);
  }
}
