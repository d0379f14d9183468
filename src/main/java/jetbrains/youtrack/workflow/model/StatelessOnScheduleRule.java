/*
 * Runs a workflow rule's action on a cron schedule. start registers a Quartz job under the
 * store-qualified rule name and the workflow group, and stop deletes the job by that same name and
 * group. The job data carries the rule instance and an async executor, and the cron trigger uses
 * the application's default time zone. onCron runs as a temporary server principal inside a
 * transaction and a rule-loader context. It collects the non-draft issues of the owner's valid
 * projects and applies the action to each through doUnit, which commits in batches.
 */
package jetbrains.youtrack.workflow.model;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.text.ParseException;
import java.util.TimeZone;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.PersistentEntityStore;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.And;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.NodeBase;
import jetbrains.teamsys.dnq.runtime.queries.PropertyRange;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.checker.CheckerExtensions;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.Nullable;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;

import webr.framework.controller.BeanContainerAwareExecutorWrapper;

public class StatelessOnScheduleRule extends StatelessRule {

  /**
   * Keys into the Quartz job data map under which start stores the rule and the executor; whatever
   * reads the job data must use these same names.
   */
  static String RULE_PARAM = "RULE_PARAM";
  static String EXECUTOR_PARAM = "EXECUTOR_PARAM";
  /**
   * Batch size for doUnit: at most 500 issues are handled between intermediate commits.
   */
  private static final int PACK = 500;

  public static String QUARTZ_GROUP_NAME = "workflow";

  protected static Log log = LogFactory.getLog(StatelessOnScheduleRule.class);

  private String cronExp;
  @Nullable
  private IWhere where;

  public StatelessOnScheduleRule(String name, Event event, String cronExp, @Nullable IWhere where, Action action) {
    super(name, event, null, action);
    this.cronExp = cronExp;
    this.where = where;
  }

  public String getFqName() {
    // Prefixing the store location keeps job names of the same rule apart when several stores
    // share one scheduler; start and stop both rely on this exact string to find the job.
    return ((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).getLocation() + ':' + fqName;
  }

  public void start() {
    try {
      JobDetail jobDetail = new JobDetail(getFqName(), QUARTZ_GROUP_NAME, QuartzJobImpl.class);
      // The rule object itself goes into the job data, so the job works on this live instance
      // rather than on a name it must look up.
      jobDetail.getJobDataMap().put(RULE_PARAM, this);
      jobDetail.getJobDataMap().put(EXECUTOR_PARAM, (BeanContainerAwareExecutorWrapper) ServiceLocator.getBean("asyncQuartzJobExecutor"));
      // An invalid cron expression surfaces here as a ParseException and is rethrown unchecked
      // below.
      CronTrigger trigger = new CronTrigger(getFqName(), QUARTZ_GROUP_NAME, cronExp);
      // Fire times are computed in the application's configured default time zone, not the JVM's.
      trigger.setTimeZone(TimeZone.getTimeZone(
          ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("applicationMetaData"), "ApplicationMetaData"))
              .getDefaultTimeZoneId((Entity) ServiceLocator.getBean("applicationMetaData"))));
      ((Scheduler) ServiceLocator.getBean("quartzScheduler")).scheduleJob(jobDetail, trigger);
    } catch (ParseException e) {
      throw new RuntimeException(e);
    } catch (SchedulerException e) {
      throw new RuntimeException(e);
    }
  }

  public void stop() {
    try {
      ((Scheduler) ServiceLocator.getBean("quartzScheduler")).deleteJob(getFqName(), QUARTZ_GROUP_NAME);
    } catch (SchedulerException e) {
      throw new RuntimeException(e);
    }
  }

  private Iterable<Entity> getIssues() {
    // With no projects at all, return an empty Issue query instead of falling through, because the
    // loop would leave issues null.
    if (QueryOperations.isEmpty(AssociationSemantics.getToMany(owner, "projects"))) {
      return QueryOperations.empty("Issue");
    }
    Iterable<Entity> issues = null;
    // Only projects that pass the checker's validity test for this rule contribute issues.
    for (Entity p : Sequence.fromIterable(AssociationSemantics.getToMany(owner, "projects")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return CheckerExtensions.isValid(StatelessOnScheduleRule.this, it);
      }
    })) {
      Iterable<Entity> result;
      if (where == null) {
        result = AssociationSemantics.getToMany(p, "issues");
      } else {
        // The where clause builds a per-project query node; a null node is reported with the rule
        // name instead of failing later inside the query.
        NodeBase node = where.build(p).getNode();
        if (node == null) {
          throw new NullPointerException(fqName + ": on schedule rule where returned null as NodeBase");
        }
        result = QueryOperations.query(AssociationSemantics.getToMany(p, "issues"), "Issue", node);
      }
      // The first project's result seeds the accumulator, and each later project is unioned in.
      issues = (issues == null) ? result : QueryOperations.union(issues, result);
    }
    if (where == null && log.isWarnEnabled()) {
      log.warn("[" + fqName + "]" + " will be applied for all issues!");
    }
    return IssueImpl.removeDrafts(issues);
  }


  void onCron() {
    try {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(((WorkflowRuleImpl) DnqUtils.getPersistentClassInstance(owner, "WorkflowRule")).getOwner(owner));
      // The transaction wraps the rule-loader context, so handle's context assertion passes and
      // batch commits in doUnit have a session to work on.
      _Txn.run(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          ((RhinoRuleLoader) ServiceLocator.getBean("ruleLoader")).runInContext(new _FunctionTypes._void_P0_E0() {
            public void invoke() {
              StatelessOnScheduleRule.doUnit(new _FunctionTypes._void_P1_E0<Entity>() {
                @Override
                public void invoke(Entity i) {
                  EventContext context = new EventContext(i);
                  context.setRuleFqName(fqName);
                  try {
                    handle(Event.CRON, context);
                    // Collection changes made by the action are applied only after it completes
                    // without a LogicException.
                    context.applyIterableChanges();
                  } catch (LogicException ex) {
                    if (log.isErrorEnabled()) {
                      log.error("Failed to execute action for issue " + ((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).getId(i), ex);
                    }
                    // A LogicException rolls back everything changed since the last intermediate
                    // commit, and the loop then goes on with the next issue.
                    DnqUtils.getCurrentTransientSession().intermediateAbort();
                  }
                }
              }, getIssues());
            }
          });
        }
      });
    } finally {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
    }

  }

  @Override
  public boolean handle(Event event, EventContext context) {
    // handle must be called inside a rule-loader context such as the one onCron opens.
    RhinoRuleLoader.assertContextExists();
    // Returns false without running the action when the event differs from this rule's event; two
    // null events count as equal.
    if (nullSafeEquals(getEvent(), event)) {
      try {
        if (log.isDebugEnabled()) {
          log.debug("[" + fqName + "]" + " handle [" + event + "] in context [" + context + "]");
        }
        getAction().action(context);
        return true;
      } catch (Throwable e) {
        // Any Throwable, errors included, is passed through the rule loader's handler and rethrown
        // wrapped with the event context.
        throw wrapRuntimeException(RhinoRuleLoader.handleException(e), context);
      }
    }
    return false;
  }

  // Walks the issues project by project in batches ordered by number, committing after each batch.
  public static void doUnit(_FunctionTypes._void_P1_E0<? super Entity> unit, Iterable<Entity> issues) {
    // Projects come from the whole store, not only the owner's; the issues query restricts which
    // issues each project yields.
    for (Entity project : Sequence.fromIterable(QueryOperations.queryGetAll("Project")).toListSequence()) {
      long lastNumberInProject = 0L;
      while (true) {
        Entity last = null;
        // Keyset paging: take up to 500 issues of this project with numberInProject greater than
        // the last one seen, sorted ascending. For example, if a batch ends at number 537, the
        // next query starts above 537.
        for (Entity i : Sequence.fromIterable(QueryOperations.take(QueryOperations.query(QueryOperations.query(issues, "Issue", new And(new LinkEqual("project", project), new PropertyRange("numberInProject", PrimitiveAssociationSemantics.nextGreater(Long.valueOf(lastNumberInProject), Long.class), PrimitiveAssociationSemantics.positiveInfinity(Long.class)))), "Issue", new SortByProperty(null, "numberInProject", true)), PACK))) {
          unit.invoke(i);
          last = i;
        }
        // The commit runs after every batch, including the final empty one, before the loop exits.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        // An empty batch means the project is exhausted.
        if (EntityOperations.equals(last, null)) {
          break;
        }
        lastNumberInProject = PrimitiveAssociationSemantics.get(last, "numberInProject", Long.class, null).longValue();
      }
    }
  }

  private static boolean nullSafeEquals(Object left, Object right) {
    // Two nulls are equal; a null compared with a non-null is not.
    return (left != null ? left.equals(right) : left == right);
  }

}
