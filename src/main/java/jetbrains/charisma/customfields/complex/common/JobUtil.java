package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.smartui.problem.Problem;
import jetbrains.charisma.smartui.problem.ProblemSolution;
import jetbrains.charisma.smartui.problem.ProblemsDialog_HtmlTemplateComponent;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Helpers of the bundle editors while user action jobs (deleting an element, converting a field)
 * hold a bundle or its elements.
 */
public class JobUtil {
  public JobUtil() {
  }

  /**
   * Whether the current user may edit the bundle now. While a job holds the bundle it may not, and
   * the component is refreshed once the job ends.
   */
  public static boolean getEditableAndListen(Entity bundle, final TemplateComponent component) {
    final UserActionJobContainer jobs = (UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer");
    if (jobs.hasNotFinishedJobForEntity(bundle)) {
      jobs.registerEntityReleaseHandler(bundle, new Runnable() {
        public void run() {
          jobs.unregisterEntityReleaseHandler(this);
          refresh(component);
        }
      });
      return false;
    }
    return ((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).isAccessible(OperationImpl.UPDATE.get(), bundle);
  }

  /**
   * The bundle's elements a job still holds.
   */
  public static Iterable<Entity> getNotAccessibleFields(Entity bundle) {
    final UserActionJobContainer jobs = (UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer");
    return Sequence.fromIterable(((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).getElements(bundle)).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return jobs.hasNotFinishedJobForEntity(it);
      }
    }).toListSequence();
  }

  /**
   * Refreshes the component when the bundle changes.
   */
  public static IEntityListener<Entity> createBundleListener(final TemplateComponent component, Entity bundle) {
    return new EntityAdapter<Entity>() {
      public void updatedAsync(Entity old, Entity current) {
        refresh(component);
      }

      public void removedAsync(Entity removed) {
        refresh(component);
      }
    };
  }

  /**
   * Deletes the bundle element when the bundle is editable. While issues hold the element, the
   * dialog first asks whether to clear it in them or to put another element of the bundle in its
   * place; the chosen change and the deletion then run as a job holding the element and its
   * bundle. onDone follows the deletion or the choice.
   */
  public static void deleteField(final Entity field, ProblemsDialog_HtmlTemplateComponent problemsDialog, boolean editable, final _FunctionTypes._void_P0_E0 onDone) {
    if (!(editable)) {
      return;
    }
    Entity bundle = AssociationSemantics.getToOne(field, "bundle");
    int issues = 0;
    for (Entity projectField : getProjectFields(bundle)) {
      issues += QueryOperations.getSize(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(projectField, "ProjectCustomField")).filterIssues(field, projectField));
    }
    if (issues == 0) {
      removeField(field);
      onDone.invoke();
      return;
    }
    String name = PrimitiveAssociationSemantics.get(field, "name", String.class, null);
    List<ProblemSolution> solutions = new ArrayList<ProblemSolution>();
    solutions.add(new ReplaceFieldSolution("Delete " + name + " and leave these issues without a value", field, null));
    for (Entity other : ((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).getElements(bundle)) {
      if (!(EntityOperations.equals(other, field))) {
        solutions.add(new ReplaceFieldSolution("Delete " + name + " and set " + PrimitiveAssociationSemantics.get(other, "name", String.class, null) + " in these issues", field, other));
      }
    }
    problemsDialog.show(Arrays.asList(new Problem(issues + " issue(s) have the value " + name, solutions)), new _FunctionTypes._void_P1_E0<List<ProblemSolution>>() {
      public void invoke(List<ProblemSolution> chosen) {
        for (ProblemSolution solution : chosen) {
          solution.apply();
        }
        onDone.invoke();
      }
    });
  }

  private static Iterable<Entity> getProjectFields(Entity bundle) {
    return QueryOperations.query(null, "ProjectCustomField", new LinkEqual("bundle", bundle));
  }

  /**
   * Removes the element after taking it out of the defaults (of project fields and prototypes) it
   * is in.
   */
  private static void removeField(Entity field) {
    for (Entity defaults : Sequence.fromIterable(QueryOperations.concat(QueryOperations.query(null, "ProjectCustomField", new LinkEqual("defaultValues", field)), QueryOperations.query(null, "CustomFieldDefaults", new LinkEqual("defaultValues", field)))).toListSequence()) {
      DirectedAssociationSemantics.removeToMany(defaults, "defaultValues", field);
    }
    EntityOperations.remove(field);
  }

  private static void refresh(TemplateComponent component) {
    Widget.addCommandResponseSafe(component, HtmlTemplate.refresh(component));
  }

  /**
   * Puts the replacement (none: null) in place of the element in the issues holding it, then
   * deletes the element, in a job holding the element and its bundle.
   */
  private static class ReplaceFieldSolution extends ProblemSolution {
    private final Entity field;
    private final Entity replacement;

    private ReplaceFieldSolution(String description, Entity field, Entity replacement) {
      super(description);
      this.field = field;
      this.replacement = replacement;
    }

    public void apply() {
      final Entity bundle = AssociationSemantics.getToOne(field, "bundle");
      ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).getOrCreateJob(new Runnable() {
        public void run() {
          _Txn.run(new _FunctionTypes._void_P0_E0() {
            public void invoke() {
              for (Entity projectField : getProjectFields(bundle)) {
                Entity prototype = AssociationSemantics.getToOne(projectField, "prototype");
                CustomFieldType type = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype);
                for (Entity issue : Sequence.fromIterable(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(projectField, "ProjectCustomField")).filterIssues(field, projectField)).toListSequence()) {
                  List<Object> values = new ArrayList<Object>();
                  for (Object value : type.getValues(issue, prototype)) {
                    if (!(EntityOperations.equals(field, value))) {
                      values.add(value);
                    } else if (replacement != null) {
                      values.add(replacement);
                    }
                  }
                  type.setValues(issue, prototype, values);
                }
              }
              removeField(field);
            }
          });
        }
      }, "Delete value " + PrimitiveAssociationSemantics.get(field, "name", String.class, null), field, bundle);
    }
  }
}
