/*
 * Keeps a sprint progress entity in step with changes by registering three listeners. The first
 * listens to all issue entities through the events multiplexer proxy. The second is bound to the
 * sprint's agile, and the third to the bundle of that agile's state field. Relevant issue changes
 * and bundle additions or renames call `SprintProgressImpl.recalculate` on the progress entity. A
 * change to the agile's `stateField` removes the progress entity instead. `register` saves the
 * agile and bundle it bound to, so `unregister` detaches from those same entities even if the
 * associations have changed since.
 */
package jetbrains.youtrack.agile.sprint.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.ObjectUtils;

public class SprintProgressDigest {
  /**
   * The progress entity is passed to `IssueListener` as well, so both refer to the same entity.
   */
  private Entity progress;
  private SprintProgressDigest.IssueListener issueListener;
  private EntityAdapter<Entity> agileListener;
  private EntityAdapter<Entity> columnsBundleListener;
  /**
   * The navigation results saved by `register` are the entities `unregister` detaches from.
   */
  private Entity agile;
  private Entity columnsBundle;

  public SprintProgressDigest(Entity progress) {
    this.progress = progress;
  }

  public void register() {
    // A non-null `columnsBundleListener` marks that registration has already happened, so a second
    // call does nothing.
    if (columnsBundleListener == null) {
      this.issueListener = new IssueListener(progress);
      ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).addListener("Issue", this.issueListener);
      this.agileListener = new EntityAdapter<Entity>() {
        @Override
        public void updatedAsync(Entity old, Entity current) {
          // When the agile switches to another state field, the progress entity is removed rather
          // than recalculated.
          if (EntityOperations.hasChanges((TransientEntity) current, "stateField")) {
            EntityOperations.remove(SprintProgressDigest.this.progress);
          }
        }
      };
      // The agile is reached through progress → sprint → agile.
      this.agile = AssociationSemantics.getToOne(AssociationSemantics.getToOne(progress, "sprint"), "agile");
      EventsMultiplexer.getInstance().addListener(this.agile, this.agileListener);
      this.columnsBundleListener = new EntityAdapter<Entity>() {
        @Override
        public void addedAsync(Entity added) {
          ((SprintProgressImpl) DnqUtils.getPersistentClassInstance(SprintProgressDigest.this.progress, "SprintProgress")).recalculate(SprintProgressDigest.this.progress);
        }

        @Override
        public void updatedAsync(Entity old, Entity current) {
          // Only renamed values count. Other updates to bundle values do not trigger a
          // recalculation.
          if (EntityOperations.hasChanges((TransientEntity) current, "name")) {
            ((SprintProgressImpl) DnqUtils.getPersistentClassInstance(SprintProgressDigest.this.progress, "SprintProgress")).recalculate(SprintProgressDigest.this.progress);
          }
        }
      };
      // The bundle is reached through progress → sprint → agile → stateField → bundle.
      this.columnsBundle = AssociationSemantics.getToOne(
          AssociationSemantics.getToOne(
            AssociationSemantics.getToOne(
              AssociationSemantics.getToOne(progress, "sprint"), "agile"
            ), "stateField"
          ), "bundle"
        );
      EventsMultiplexer.getInstance().addListener(this.columnsBundle, this.columnsBundleListener);
    }
  }

  /**
   * The issue listener is removed by type name and needs no navigation. The entity listeners are
   * removed from the entities they were bound to at registration.
   */
  public void unregister() {
    // The same flag as in `register` guards this method, so calling it before registration does
    // nothing.
    if (columnsBundleListener != null) {
      ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).removeListener("Issue", this.issueListener);
      EventsMultiplexer.removeListenerSafe(this.agile, this.agileListener);
      EventsMultiplexer.removeListenerSafe(this.columnsBundle, this.columnsBundleListener);
    }
  }

  private class IssueListener extends EntityAdapter<Entity> {
    private Entity progress;

    public IssueListener(Entity progress) {
      this.progress = progress;
    }

    @Override
    public void removedAsync(Entity issue) {
      this.checkAndRecalculate(issue);
    }

    @Override
    public void updatedAsync(Entity old, Entity current) {
      // Project moves, state value changes and sprint membership changes count. Both old and current
      // are checked, so an issue leaving the sprint also triggers a recalculation.
      if (EntityOperations.hasChanges((TransientEntity) current, "project") || this.hasStateChanges(old, current) || this.affectsSprint(old) != this.affectsSprint(current)) {
        // For example, an issue with a state change but outside the sprint both before and after
        // passes the first test, fails this one, and is not recalculated.
        if (this.affectsSprint(old) || this.affectsSprint(current)) {
          this.recalculate();
        }
      }

    }

    @Override
    public void addedAsync(Entity issue) {
      this.checkAndRecalculate(issue);
    }

    /**
     * The state prototype is resolved again on each call, so it follows the agile's current state
     * field. The method returns true when the field's value differs between the old and current
     * issue.
     */
    public boolean hasStateChanges(Entity old, Entity current) {
      Entity statePrototype = AssociationSemantics.getToOne(
        AssociationSemantics.getToOne(
          AssociationSemantics.getToOne(
            AssociationSemantics.getToOne(this.progress, "sprint"), "agile"
          ), "stateField"
        ), "prototype"
      );
      return !CustomFieldPrototypeImpl.equals(
        ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(statePrototype, "AbstractCustomFieldPrototype")).getValue(old, statePrototype),
        ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(statePrototype, "AbstractCustomFieldPrototype")).getValue(current, statePrototype));
    }

    /**
     * With no sprint version, an issue belongs when its project equals the agile's project.
     * Otherwise, its value of the agile's version field is compared with the sprint version.
     */
    public boolean affectsSprint(Entity issue) {
      Entity mySprint = AssociationSemantics.getToOne(this.progress, "sprint");
      Entity sprintVersion = AssociationSemantics.getToOne(mySprint, "version");
      boolean affects;
      Object issueVersion;
      if (EntityOperations.equals(sprintVersion, null)) {
        return EntityOperations.equals(AssociationSemantics.getToOne(issue, "project"), AssociationSemantics.getToOne(AssociationSemantics.getToOne(mySprint, "agile"), "project"));
      } else {
        issueVersion = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(AssociationSemantics.getToOne(AssociationSemantics.getToOne(mySprint, "agile"), "versionField"), "prototype"), "AbstractCustomFieldPrototype")).getValue(issue, AssociationSemantics.getToOne(AssociationSemantics.getToOne(AssociationSemantics.getToOne(mySprint, "agile"), "versionField"), "prototype"));
        // the version field may hold several versions, a single one, or a plain value
        if (issueVersion instanceof Iterable) {
          Iterable<Entity> issueVersions = (Iterable) issueVersion;
          // For a multi-valued field, the issue belongs when the sprint version is among its
          // values.
          affects = QueryOperations.contains(issueVersions, sprintVersion) || EntityOperations.equals(sprintVersion, null) && !issueVersions.iterator().hasNext();
        } else if (issueVersion instanceof Entity) {
          affects = EntityOperations.equals((Entity) issueVersion, sprintVersion);
        } else {
          // The commons-lang `ObjectUtils.equals` treats two nulls as equal and one null as
          // unequal.
          affects = ObjectUtils.equals(issueVersion, sprintVersion);
        }

        return affects;
      }
    }

    /**
     * Used for added and removed issues, where only the issue itself is checked.
     */
    public void checkAndRecalculate(Entity issue) {
      if (this.affectsSprint(issue)) {
        this.recalculate();
      }

    }

    private void recalculate() {
      ((SprintProgressImpl) DnqUtils.getPersistentClassInstance(this.progress, "SprintProgress")).recalculate(this.progress);
    }
  }
}
