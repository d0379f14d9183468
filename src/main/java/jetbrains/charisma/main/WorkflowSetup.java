package jetbrains.charisma.main;

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl;

import java.util.Properties;

import jetbrains.exodus.database.AssociationEndCardinality;
import jetbrains.exodus.database.AssociationType;
import jetbrains.exodus.database.ModelMetaData;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.youtrack.workflow.ext.SuppliedWorkflows;
import jetbrains.youtrack.workflow.ext.WorkflowIssueListener;
import jetbrains.youtrack.workflow.model.RhinoRuleLoader;
import jetbrains.youtrack.workflow.model.Rule;
import jetbrains.youtrack.workflow.model.StatelessOnScheduleRule;
import jetbrains.youtrack.workflow.parser.EventInstaller;
import jetbrains.youtrack.workflow.persistent.RuleListener;
import jetbrains.youtrack.workflow.persistent.WorkflowImpl;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;
import org.springframework.core.task.SimpleAsyncTaskExecutor;

import webr.framework.controller.BeanContainerAwareExecutorWrapper;

/**
 * The workflow's part of the start: its persistent classes; the rule loader, the Quartz scheduler
 * (stopped when the program ends) and the executor on-schedule rules run on; the listener that runs
 * the rules of issue changes; once all beans are there, the supplied workflows installed, every
 * rule loaded (on-schedule rules scheduled as they load) and the state machines' events put into
 * the command language, each name once (the command "resolve", or "State resolve").
 */
public class WorkflowSetup {
  public WorkflowSetup() {
  }

  public static void registerPersistentClasses() {
    new WorkflowImpl().run();
    new WorkflowRuleImpl().run();
  }

  public static void registerBeans() {
    ((ModelMetaData) ServiceLocator.getBean("modelMetaData")).addAssociation("WorkflowRule", "Project", AssociationType.Undirected, "projects", AssociationEndCardinality._0_n, false, false, false, false, "workflowRules", AssociationEndCardinality._0_n, false, false, false, false);
    ServiceLocator.setBean("ruleLoader", new RhinoRuleLoader());
    Properties quartz = new Properties();
    quartz.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, "workflow");
    quartz.setProperty(StdSchedulerFactory.PROP_SCHED_SKIP_UPDATE_CHECK, "true");
    quartz.setProperty(StdSchedulerFactory.PROP_SCHED_MAKE_SCHEDULER_THREAD_DAEMON, "true");
    quartz.setProperty(StdSchedulerFactory.PROP_THREAD_POOL_CLASS, "org.quartz.simpl.SimpleThreadPool");
    quartz.setProperty("org.quartz.threadPool.threadCount", "2");
    quartz.setProperty("org.quartz.threadPool.makeThreadsDaemons", "true");
    final Scheduler scheduler;
    try {
      scheduler = new StdSchedulerFactory(quartz).getScheduler();
    } catch (SchedulerException e) {
      throw new IllegalStateException(e);
    }
    ServiceLocator.setBean("quartzScheduler", scheduler);
    SimpleAsyncTaskExecutor executor = new SimpleAsyncTaskExecutor("workflow-");
    executor.setDaemon(true);
    ServiceLocator.setBean("asyncQuartzJobExecutor", new BeanContainerAwareExecutorWrapper(executor));
    ((TransientEntityStoreImpl) ServiceLocator.getBean("transientEntityStore")).addListener(new WorkflowIssueListener());
    WorkflowRuleImpl.addRuleListener(new RuleListener() {
      public void addedRule(Rule rule) {
        if (rule instanceof StatelessOnScheduleRule) {
          ((StatelessOnScheduleRule) rule).start();
        }
      }

      public void removedRule(Rule rule) {
        if (rule instanceof StatelessOnScheduleRule) {
          ((StatelessOnScheduleRule) rule).stop();
        }
      }
    });
    new ServiceLocatorAdapter() {
      public void onAfterInit() {
        start(scheduler);
      }
    };
  }

  private static void start(final Scheduler scheduler) {
    try {
      scheduler.start();
    } catch (SchedulerException e) {
      throw new IllegalStateException(e);
    }
    Runtime.getRuntime().addShutdownHook(new Thread() {
      public void run() {
        try {
          scheduler.shutdown();
        } catch (SchedulerException ignored) {
        }
      }
    });
    SuppliedWorkflows.install(false);
    // loads every rule: the installer keeps the state machines' events in the command language
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        new EventInstaller().install();
      }
    });
  }
}
