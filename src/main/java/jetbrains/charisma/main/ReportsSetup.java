package jetbrains.charisma.main;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientSessionImpl;

import java.util.Arrays;

import jetbrains.charisma.smartui.persistent.IssueReportImpl;
import jetbrains.charisma.smartui.persistent.MatrixReportAxisImpl;
import jetbrains.charisma.smartui.persistent.ReportErrorImpl;
import jetbrains.charisma.smartui.persistent.ReportImpl;
import jetbrains.charisma.smartui.report.MatrixReportRenderingSettings;
import jetbrains.charisma.smartui.report.ReportPages;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.mps.webr.rpc.rest.runtime.RestResourceContainer;
import jetbrains.mps.webr.rpc.rest.runtime.StringListMessageBodyWriter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.persistence.ReportCalculator;
import jetbrains.youtrack.timetracking.persistence.TimeReportImpl;
import jetbrains.youtrack.timetracking.report.rest.ReportsTimeReportsResource;
import jetbrains.youtrack.timetracking.ui.TimeReportRenderingSettings;

/**
 * The reports' part of the start: the persistent classes of matrix and time reports; the settings
 * of both types with their pages (ReportPages); the time reports' REST resource and the writer of
 * its string lists; reports calculated on bean "reportJobProcessor" when made, when a change of
 * theirs or of a matrix axis needs it and when their page is shown; and the report error a failed
 * calculation stores.
 */
public class ReportsSetup {
  public ReportsSetup() {
  }

  public static void registerPersistentClasses() {
    new IssueReportImpl().run();
    new TimeReportImpl().run();
    new MatrixReportAxisImpl().run();
    new ReportErrorImpl().run();
  }

  public static void registerBeans() {
    ReportPages.register(new MatrixReportRenderingSettings());
    ReportPages.register(new TimeReportRenderingSettings());
    RestResourceContainer rest = (RestResourceContainer) ServiceLocator.getBean("restResourceContainer");
    rest.setRestResources(Arrays.<RestResource>asList(new ReportsTimeReportsResource()));
    rest.setMessageReaderWriterProvider(Arrays.asList(new StringListMessageBodyWriter()));
    EventsMultiplexer.getInstance().addListener("Report", new ReportImpl.RecalculationListener());
    EventsMultiplexer.getInstance().addListener("MatrixReportAxis", new EntityAdapter<Entity>() {
      public void updatedAsync(Entity old, Entity axis) {
        ReportCalculator.calculate(AssociationSemantics.getToOne(axis, "report"), true);
      }
    });
  }

  public static void createInitialData() {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        if (EntityOperations.equals(ReportErrorImpl.INTERNAL.get(), null)) {
          PrimitiveAssociationSemantics.set(((TransientSessionImpl) DnqUtils.getCurrentTransientSession()).newEntity("ReportError"), "name", "internal", String.class);
        }
      }
    });
  }
}
