package jetbrains.youtrack.agile.chart.cumulativeFlow;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.agile.common.persistence.Data;

import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor;

/**
 * The cumulative flow of a sprint, calculated on the processor of the burndowns and kept until
 * the sprint changes or a refresh is asked for.
 */
public class CumulativeFlowData extends Data<CumulativeFlowData.Result> {
  private static final ConcurrentMap<Entity, CumulativeFlowData> CUMULATIVE_FLOWS = new ConcurrentHashMap<Entity, CumulativeFlowData>();
  private final transient Entity sprint;
  private volatile long lastUpdate;

  public CumulativeFlowData(Entity sprint) {
    this.sprint = sprint;
  }

  public void runCalculationJob() {
    CalculateCumulativeFlowJob job = new CalculateCumulativeFlowJob(sprint, CurrentUserResidence.getResident(), this);
    job.setProcessor((BeanContainerAwareSingleThreadDelegatingJobProcessor) ServiceLocator.getBean("burndownJobProcessor"));
    job.queue(Priority.normal);
  }

  public void calculated(CumulativeFlowData.Result result) {
    lastUpdate = System.currentTimeMillis();
    super.calculated(result);
  }

  public long getLastUpdate() {
    return lastUpdate;
  }

  /**
   * The sprint's cumulative flow, its calculation started if need be. A failed one is reported
   * once, so that the next read calculates anew.
   */
  public static CumulativeFlowData get(Entity sprint) {
    CumulativeFlowData data = new CumulativeFlowData(sprint);
    CumulativeFlowData current = CUMULATIVE_FLOWS.putIfAbsent(sprint, data);
    if (current != null) {
      data = current;
    }
    data.start();
    if (data._state() == Data.State.ERROR) {
      CUMULATIVE_FLOWS.remove(sprint, data);
    }
    return data;
  }

  public static void reset(Entity sprint) {
    CUMULATIVE_FLOWS.remove(sprint);
  }

  /**
   * For each day, how many issues were in each column at its end.
   */
  public static class Result implements Serializable {
    private final List<String> columns;
    private final List<Long> days;
    private final List<int[]> counts;

    public Result(List<String> columns, List<Long> days, List<int[]> counts) {
      this.columns = columns;
      this.days = days;
      this.counts = counts;
    }

    public List<String> getColumns() {
      return columns;
    }

    public List<Long> getDays() {
      return days;
    }

    public List<int[]> getCounts() {
      return counts;
    }
  }
}
