/*
 * Registers the agile boards' persistent classes and beans at start, and puts the steps that need
 * the event multiplexer and the database into a ServiceLocatorAdapter's onAfterInit. registerBeans
 * registers the version field type and a stateless field manager for periods, and sets the /agile
 * REST resource. After initialisation it adds a sprint update listener, then installs the version
 * type and follows every sprint's progress in one transaction.
 */
package jetbrains.charisma.main;

import java.util.Arrays;

import jetbrains.charisma.customfields.complex.version.VersionFieldType;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.mps.webr.rpc.rest.runtime.RestResourceContainer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.youtrack.agile.chart.burndown.BurndownImpl;
import jetbrains.youtrack.agile.chart.burndown.BurndownSprintListenerServiceLocatorListener;
import jetbrains.youtrack.agile.chart.cumulativeFlow.CumulativeFlowData;
import jetbrains.youtrack.agile.common.components.PeriodFieldEditor;
import jetbrains.youtrack.agile.common.components.StatelessFieldsManagaer;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;
import jetbrains.youtrack.agile.common.persistence.AgileUserProfileImpl;
import jetbrains.youtrack.agile.common.persistence.AgileUserProfileSprintImpl;
import jetbrains.youtrack.agile.common.rest.AgileResource;
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl;
import jetbrains.youtrack.agile.sprint.persistent.SprintProgressImpl;

/**
 * The agile boards' part of the start: their persistent classes; the version field type of the
 * sprints, the stateless field editors (of periods) and the REST resource /agile; once all beans are there, the
 * listeners that reset the charts when a sprint changes and keep the sprints' progress current.
 * The charts are calculated on the processor "burndownJobProcessor" the start makes.
 */
public class AgileSetup {
  /**
   * One static instance serves both the registration and the later install, so the object
   * installed is the one registered.
   */
  private static final VersionFieldType VERSION = new VersionFieldType();

  public AgileSetup() {
  }

  public static void registerPersistentClasses() {
    new AgileImpl().run();
    new SprintImpl().run();
    new SprintProgressImpl().run();
    new BurndownImpl().run();
    new AgileUserProfileImpl().run();
    new AgileUserProfileSprintImpl().run();
  }

  public static void registerBeans() {
    CustomFieldsSetup.register(VERSION, "version[1]", "versionFieldType");
    StatelessFieldsManagaer fieldManager = new StatelessFieldsManagaer();
    // getBean("periodFieldType") runs immediately, so that bean must already be registered when
    // registerBeans is called.
    fieldManager.register((CustomFieldType) ServiceLocator.getBean("periodFieldType"), new PeriodFieldEditor());
    ServiceLocator.setBean("statelessFieldManager", fieldManager);
    ((RestResourceContainer) ServiceLocator.getBean("restResourceContainer")).setRestResources(Arrays.<RestResource>asList(new AgileResource()));
    new BurndownSprintListenerServiceLocatorListener();
    // Work placed in onAfterInit runs only after initialisation, not during registration itself.
    new ServiceLocatorAdapter() {
      public void onAfterInit() {
        EventsMultiplexer.getInstance().addListener("Sprint", new EntityAdapter<Entity>() {
          // On each synchronous update of a Sprint, the cumulative flow data is reset for the
          // updated entity.
          public void updatedSync(Entity old, Entity current) {
            CumulativeFlowData.reset(current);
          }
        });
        // Installing the version type and following all sprints' progress share one transaction.
        _Txn.run(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            VERSION.install();
            SprintProgressImpl.followAll();
          }
        });
      }
    };
  }
}
