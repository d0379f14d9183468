/*
 * Converts a custom field prototype to another field type by replacing it with a new prototype and
 * rewriting every issue's values. convert schedules doConvert as a user action job; doConvert
 * builds the new prototype, moves each project's field instance to it, swaps the old prototype for
 * a removed-prototype placeholder and commits. moveRefs then walks issues in pages of 100,
 * committing after each page, and convertIssue reads each issue's old values through the
 * placeholder and writes the values that a subclass's getNewValues maps them to.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldCloneHandlers;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldReplaceHandler;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.customfields.RemovedCustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public abstract class RefactorIssuesCustomFieldConverter extends CustomFieldConverter {
  @Override
  public void convert(final Entity prototype) {
    super.convert(prototype);
    ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).getOrCreateJob(new Runnable() {
      @Override
      public void run() {
        doConvert(prototype);
      }
    }, "Convert type", prototype);
  }

  public void doConvert(final Entity prototype) {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        // The new prototype must exist before the project fields are cloned, since each clone
        // attaches to it.
        Entity toPrototype = getNewPrototype(prototype);
        createProjectCustomFields(prototype, toPrototype);
        // The placeholder is built from the prototype before the prototype is removed, and
        // afterwards it is the entity through which old issue values are read.
        Entity fromPrototype = RemovedCustomFieldPrototypeImpl.constructor(prototype);
        EntityOperations.remove(prototype);
        // Committing here persists the new prototype and fields before the long value migration,
        // which commits on its own page by page.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        moveRefs(fromPrototype, toPrototype);
      }
    });
  }

  protected Entity getNewPrototype(Entity prototype) {
    // The new prototype keeps the old name but takes the target type from getTo().
    Entity newPrototype = CustomFieldPrototypeImpl.constructor(PrimitiveAssociationSemantics.<String>get(prototype, "name", String.class, null), this.getTo());
    PrimitiveAssociationSemantics.set(newPrototype, "aliases", PrimitiveAssociationSemantics.<String>get(prototype, "aliases", String.class, null), String.class);
    // A missing autoAttached reads as false; the other copied properties read as null when
    // missing.
    PrimitiveAssociationSemantics.set(newPrototype, "autoAttached", PrimitiveAssociationSemantics.<Boolean>get(prototype, "autoAttached", Boolean.class, false), Boolean.class);
    PrimitiveAssociationSemantics.set(newPrototype, "defaultVisibility", PrimitiveAssociationSemantics.<Boolean>get(prototype, "defaultVisibility", Boolean.class, null), Boolean.class);
    // The old defaults entity, returned unchanged by getNewDefaults, is set as the new prototype's
    // aggregated defaults.
    AggregationAssociationSemantics.<Entity, Entity>setOneToOne(newPrototype, "defaults", "prototype", this.getNewDefaults(AssociationSemantics.<Entity>getToOne(prototype, "defaults")));
    PrimitiveAssociationSemantics.set(newPrototype, "ordinal", PrimitiveAssociationSemantics.<Integer>get(prototype, "ordinal", Integer.class, null), Integer.class);
    DirectedAssociationSemantics.setToOne(newPrototype, "readPermission", AssociationSemantics.<Entity>getToOne(prototype, "readPermission"));
    DirectedAssociationSemantics.setToOne(newPrototype, "writePermission", AssociationSemantics.<Entity>getToOne(prototype, "writePermission"));
    return newPrototype;
  }

  private Entity getNewDefaults(Entity defaults) {
    return defaults;
  }

  protected void createProjectCustomFields(final Entity fromPrototype, final Entity toPrototype) {
    for (Entity instance : Sequence.fromIterable(AssociationSemantics.<Entity>getToMany(fromPrototype, "instances"))) {
      final Entity newField = createProjectField(instance, toPrototype);
      // Each replace handler is told about the old and new project field before the old one is
      // removed, so it can still read the old one.
      ListSequence.fromList(((CustomFieldCloneHandlers) ServiceLocator.getBean("customFieldReplaceHandlers")).getHandlers()).visitAll(new IVisitor<CustomFieldReplaceHandler>() {
        @Override
        public void visit(CustomFieldReplaceHandler it) {
          it.processReplace(instance, newField);
        }
      });
      EntityOperations.remove(instance);
    }
  }

  protected Entity createProjectField(Entity instance, Entity toPrototype) {
    // Cloning is done by the old project field's persistent class, which copies it onto the target
    // prototype.
    return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(instance, "ProjectCustomField")).clone(toPrototype, instance);
  }

  protected void moveRefs(final Entity fromPrototype, final Entity toPrototype) {
    final int pageSize = 100;
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        try {
          ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
          boolean goOn = true;
          int processed = 0;
          // process issues page by page, committing after each page
          while (goOn) {
            goOn = false;
            // processed is the offset of the next page: with 250 issues, pages start at 0, 100 and
            // 200, and the empty page at 250 leaves goOn false and ends the loop.
            Iterable<Entity> issuesWithValue = QueryOperations.<Entity>take(QueryOperations.skip(getIssues(fromPrototype), processed), pageSize);
            // The page is copied into a list first, so the loop walks a fixed set of issues while
            // convertIssue writes to them.
            for (Entity issue : Sequence.fromIterable(issuesWithValue).toListSequence()) {
              goOn = true;
              processed++;
              convertIssue(issue, fromPrototype, toPrototype);
            }
            // Each page is committed before the next query, which bounds the work held in one
            // transaction.
            DnqUtils.getCurrentTransientSession().intermediateCommit();
          }
        } finally {
          ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
        }
      }
    });
  }

  protected Iterable<Entity> getIssues(Entity prototype) {
    // Every Issue is returned here whatever the prototype; subclasses may override this to narrow
    // the set.
    return QueryOperations.<Entity>queryGetAll("Issue");
  }

  protected void convertIssue(Entity issue, Entity fromPrototype, Entity toPrototype) {
    Iterable<Object> oldValues = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(fromPrototype, "AbstractCustomFieldPrototype")).getValues(issue, fromPrototype);
    // Issues with no old value are left as they are, with nothing written for the new prototype.
    if (Sequence.fromIterable(oldValues).isEmpty()) {
      return;
    }
    ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(toPrototype, "CustomFieldPrototype")).setValues(issue, this.getNewValues(oldValues), toPrototype);
  }

  /**
   * Subclasses map the old field's values to values of the target type; the result is passed
   * straight to setValues.
   */
  protected abstract Iterable<Object> getNewValues(Iterable<Object> oldValues);
}
