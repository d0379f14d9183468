/*
 * Persistent-class logic for AgileUserProfile entities: it creates profiles with defaults, records
 * the last visited sprint per project and looks up a user's profile. run registers this instance
 * under the entity type, and the static constructor later fetches it back through
 * DnqUtils.getPersistentClassInstance, so registration has to happen before profiles are created.
 * Guests get temporary, unstored profiles, with the current guest's profile cached in the web
 * session. Other users get a stored profile, created in a new transaction on first access.
 */
package jetbrains.youtrack.agile.common.persistence;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.EntityStoreException;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;

public class AgileUserProfileImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "AgileUserProfile";
  /**
   * Detail-level codes stored in the detailLevel property; new profiles start at
   * DETAIL_LEVEL_COMPACT (1).
   */
  public static int DETAIL_LEVEL_MINIMAL = 0;
  public static int DETAIL_LEVEL_COMPACT = 1;
  public static int DETAIL_LEVEL_DETAILED = 2;

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Links the new entity to its owner and sets the defaults: compact detail level, and the
   * create-swimlane suggestion not hidden.
   */
  protected Entity _constructor(Entity owner, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(entity, "owner", owner);
    PrimitiveAssociationSemantics.set(entity, "detailLevel", DETAIL_LEVEL_COMPACT, Integer.class);
    PrimitiveAssociationSemantics.set(entity, "hideCreateSwimlaneSuggest", Boolean.valueOf(false), Boolean.class);
    return entity;
  }

  /**
   * Finds the first visitedSprints record whose "folder" link is the given project and returns
   * that record's sprint.
   */
  public Entity getLastVisitedSprint(final Entity project, final Entity __this) {
    return AssociationSemantics.getToOne(QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(__this, "visitedSprints"), "AgileUserProfileSprint", new LinkEqual("folder", project))), "sprint");
  }

  public Entity setLastVisitedSprint(final Entity sprint, final Entity __this) {
    // The record key is the project reached through the sprint's agile board, so each project
    // keeps at most one remembered sprint when writes go through this method.
    final Entity project = AssociationSemantics.getToOne(AssociationSemantics.getToOne(sprint, "agile"), "project");
    // The counter starts at 10 and is tested before it is decremented. Failures seen at values 10
    // down to 1 retry, and the failure seen at 0 takes the give-up branch.
    final Wrappers._int attempts = new Wrappers._int(10);
    return _Txn.evalNew(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        while (true) {
          // ownsSession is recomputed on each pass. Only when no session was open does this code
          // begin, commit or abort its own session; otherwise it works inside the caller's
          // session.
          boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
          TransientStoreSession txnSession = DnqUtils.beginTransientSession();
          try {
            try {
              Entity profileSprint = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(__this, "visitedSprints"), "AgileUserProfileSprint", new LinkEqual("folder", project)));
              // With no record for this project a new AgileUserProfileSprint is aggregated under
              // the profile; otherwise the existing record is pointed at the new sprint.
              if (EntityOperations.equals(profileSprint, null)) {
                AggregationAssociationSemantics.createOneToMany(__this, "visitedSprints", "profile", AgileUserProfileSprintImpl.constructor(sprint));
              } else {
                DirectedAssociationSemantics.setToOne(profileSprint, "sprint", sprint);
              }
              // The intermediate commit makes a store conflict surface here as
              // EntityStoreException. That exception is handled by aborting the intermediate
              // changes and looping to try again.
              DnqUtils.getCurrentTransientSession().intermediateCommit();
              return __this;
            } catch (EntityStoreException e) {
              DnqUtils.getCurrentTransientSession().intermediateAbort();
              if (attempts.value-- <= 0) {
                if (log.isErrorEnabled()) {
                  log.error("Can not save last visited sprint after 10 attempts", e);
                }
                // After the retries are used up, the error is logged and the profile is returned
                // without the sprint being saved.
                return __this;
              }
            }
          } catch (Throwable t) {
            // Any other failure aborts only a session this code opened, then is rethrown, wrapped
            // as a RuntimeException when checked.
            if (ownsSession) {
              TransientStoreUtil.abort(t, txnSession);
            }
            if (t instanceof RuntimeException) {
              throw (RuntimeException) t;
            }
            throw new RuntimeException(t);
          } finally {
            // The finally block runs on every pass, including the return paths and each retry, so
            // an owned session is committed before the next pass begins a new one.
            if (ownsSession) {
              TransientStoreUtil.commit(txnSession);
            }
          }
        }
      }
    });

  }

  private static Entity constructor(Entity owner) {
    return ((AgileUserProfileImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(owner, __ENTITY_TYPE__);
  }

  /**
   * The profile comes from one of three sources: a fresh temporary profile for a guest who is not
   * the current resident, a session-cached temporary profile for the current guest, or the stored
   * profile for any other user.
   */
  public static Entity getAgileUserProfile(final Entity owner) {
    final Wrappers._T<Entity> result = new Wrappers._T<Entity>();
    if (((UserImpl) DnqUtils.getPersistentClassInstance(owner, "User")).isGuest(owner)) {
      // A guest other than the current resident gets a new temporary profile on every call, and it
      // is never cached.
      if (!EntityOperations.equals(CurrentUserResidence.getResident(), owner)) {
        result.value = new _FunctionTypes._return_P0_E0<Entity>() {
          public Entity invoke() {
            Entity profile = constructor(owner);
            profile.markAsTemporary();
            return profile;
          }
        }.invoke();
      } else {
        // For the current guest, the profile is kept in the session field "guestAgileUserProfile"
        // and created only when that field is empty, so settings last for the session without
        // being stored.
        result.value = DnqUtils.cast(BaseApplication.getSessionField("guestAgileUserProfile", true), "AgileUserProfile");
        if (EntityOperations.equals(result.value, null)) {
          result.value = new _FunctionTypes._return_P0_E0<Entity>() {
            public Entity invoke() {
              Entity profile = constructor(owner);
              profile.markAsTemporary();
              return profile;
            }
          }.invoke();
          BaseApplication.setSessionField("guestAgileUserProfile", result.value, true);
        }
      }
    } else {
      // A registered user's profile is the first AgileUserProfile whose owner link matches. If
      // there is none, one is created in its own new transaction and returned.
      result.value = QueryOperations.getFirst(QueryOperations.query(null, "AgileUserProfile", new LinkEqual("owner", owner)));
      if (EntityOperations.equals(result.value, null)) {
        _Txn.runNew(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            result.value = constructor(owner);
          }
        });
      }
    }
    return result.value;
  }

  protected static Log log = LogFactory.getLog(AgileUserProfileImpl.class);

}
