/*
 * Runs report computations as background jobs, with at most one registered calculator per report.
 * calculate registers a calculator in CALCULATORS. A forced call replaces any entry; an ordinary
 * call gives way to one already present. The job runs start in a transaction: start computes the
 * data as the report's owner, records any failure on the report, and saves the data only if it is
 * still the registered calculator.
 */
package jetbrains.youtrack.timetracking.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import java.util.concurrent.ConcurrentHashMap;

import jetbrains.charisma.smartui.persistent.ReportErrorImpl;
import jetbrains.charisma.smartui.persistent.ReportImpl;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor;

public class ReportCalculator {
  /**
   * Maps each report to its latest calculator. start removes the entry when it finishes, whether
   * it succeeds or fails.
   */
  private static final ConcurrentHashMap<Entity, ReportCalculator> CALCULATORS = new ConcurrentHashMap<Entity, ReportCalculator>();
  protected static Log log = LogFactory.getLog(ReportCalculator.class);

  private Entity report;

  public ReportCalculator(Entity report) {
    this.report = report;
  }

  private void start() {
    Object items = null;
    try {
      try {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(AssociationSemantics.getToOne(report, "owner"));
        items = (((ReportImpl) DnqUtils.getPersistentClassInstance(report, "Report"))).getData(report);
      } finally {
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
      }
    } catch (Exception e) {
      if (log.isErrorEnabled()) {
        log.error("Error when calculating a report", e);
      }
      // On failure the report gets the INTERNAL error and items stays null. The finally step may
      // then save null.
      DirectedAssociationSemantics.setToOne(report, "error", ReportErrorImpl.INTERNAL.get());
      (((ReportImpl) DnqUtils.getPersistentClassInstance(report, "Report"))).exception(report);
    } finally {
      // The two-argument remove succeeds only while this calculator is still mapped. For example,
      // if forced calculator B replaces A while A runs, A's remove fails and its items are
      // dropped, while B saves.
      if (CALCULATORS.remove(report, this)) {
        (((ReportImpl) DnqUtils.getPersistentClassInstance(report, "Report"))).saveData(items, report);
      }
    }
  }

  public static void calculate(Entity report, boolean force) {
    ReportCalculator newCalc = new ReportCalculator(report);
    if (force) {
      CALCULATORS.put(report, newCalc);
    } else {
      ReportCalculator oldCalc = CALCULATORS.putIfAbsent(report, newCalc);
      if (oldCalc != null) {
        // An unforced request while another calculator is pending schedules nothing, and the
        // pending one produces the result.
        newCalc = null;
      }
    }
    final ReportCalculator calc = newCalc;
    if (calc != null) {
      // The job goes to the report job processor bean, and start runs inside a transaction there.
      new Job((BeanContainerAwareSingleThreadDelegatingJobProcessor) ServiceLocator.getBean("reportJobProcessor")) {
        protected void execute() throws Throwable {
          _Txn.run(new _FunctionTypes._void_P0_E0() {
            public void invoke() {
              calc.start();
            }
          });
        }
      };
    }
  }
}
