/*
 * Offers a fix that converts the field used as a time-tracking estimate into a period field. apply
 * queues a background user-action job that runs two transactions in order. The first reads the
 * prototype's name and converts the prototype. The second finds the prototype again by that name,
 * gets its project custom field for the settings' project, and stores it as the settings'
 * estimate. Equality and hashing add the converter and field to the superclass state, so matching
 * solutions compare equal.
 */
package jetbrains.youtrack.timetracking.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.charisma.smartui.problem.ProblemSolution;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.periodField.IntegerToPeriodConverter;

public class ConvertEstimateFieldSolution extends EnableTimeTrackingSolution {
  private final Entity pcf;
  private final IntegerToPeriodConverter converter;

  public ConvertEstimateFieldSolution(final Entity settings, final String description, final Entity pcf, final IntegerToPeriodConverter converter) {
    super(settings, description);
    this.pcf = pcf;
    this.converter = converter;
  }

  public void apply() {
    final Entity prototype = AssociationSemantics.getToOne(pcf, "prototype");
    // Fetched here, outside the job, so that both transaction closures can capture it as a final
    // local.
    final Entity settings = getTimeTrackingSettings();

    ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).getOrCreateJob(new Runnable() {
      public void run() {

        // A mutable holder lets the name read in the first transaction reach the second, because
        // anonymous classes can capture only final locals.
        final Wrappers._T<String> name = new Wrappers._T<String>();

        _Txn.run(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            // The name is read before doConvert runs, because the second transaction finds the
            // converted prototype only through this saved name.
            name.value = PrimitiveAssociationSemantics.get(prototype, "name", String.class, null);
            converter.doConvert(prototype);
          }
        });

        // the converted prototype is looked up again by name in a fresh transaction
        _Txn.run(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            Entity prototypeField = CustomFieldPrototypeImpl.findPrototype(name.value);
            Entity pcf = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototypeField, "CustomFieldPrototype")).getProjectCustomField(AssociationSemantics.getToOne(settings, "project"), prototypeField);
            // The cast to PeriodProjectCustomField means the estimate is stored as a period-typed
            // field from this point on.
            DirectedAssociationSemantics.setToOne(settings, "estimate", DnqUtils.cast(pcf, "PeriodProjectCustomField"));
          }
        });
      }
    }, "Convert custom field " + PrimitiveAssociationSemantics.get(prototype, "name", String.class, null) + " to period", prototype, settings);
  }

  protected boolean blindlyEquals(ProblemSolution solution) {
    if (super.blindlyEquals(solution) && solution instanceof ConvertEstimateFieldSolution) {
      ConvertEstimateFieldSolution that = (ConvertEstimateFieldSolution) solution;
      // The converter is compared by reference, while the field is compared with
      // EntityOperations.equals rather than by reference.
      return that.converter == converter && EntityOperations.equals(that.pcf, this.pcf);
    } else {
      return false;
    }
  }

  public int hashCode() {
    // Uses the same parts that blindlyEquals compares, so equal solutions get equal hashes; if the
    // sum overflows int it wraps around, which does not affect hashing.
    return super.hashCode() + converter.hashCode() + pcf.hashCode();
  }
}
