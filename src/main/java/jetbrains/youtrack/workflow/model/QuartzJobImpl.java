package jetbrains.youtrack.workflow.model;

import java.util.concurrent.Executor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;

/**
 * The Quartz job of an on-schedule rule: hands the rule's run to the executor of its job data, so
 * the scheduler's thread is free at once.
 */
public class QuartzJobImpl implements Job {
  protected static Log log = LogFactory.getLog(QuartzJobImpl.class);

  public QuartzJobImpl() {
  }

  public void execute(JobExecutionContext context) {
    JobDataMap data = context.getJobDetail().getJobDataMap();
    final StatelessOnScheduleRule rule = (StatelessOnScheduleRule) data.get(StatelessOnScheduleRule.RULE_PARAM);
    ((Executor) data.get(StatelessOnScheduleRule.EXECUTOR_PARAM)).execute(new Runnable() {
      public void run() {
        try {
          rule.onCron();
        } catch (RuntimeException e) {
          log.error("On-schedule rule " + rule + " failed", e);
        }
      }
    });
  }
}
