/*
 * Holds the burndown calculation for one Burndown entity and starts its background job. A static
 * concurrent registry maps each burndown entity to the BurndownData currently calculating it, so
 * startCalculation reuses that instance instead of creating a second one, and finishCalculation
 * drops the entry. runCalculationJob queues a CalculateBurndownJob on the "burndownJobProcessor"
 * bean and passes this object as the job's listener. Result carries the computed samples, the
 * ideal total and the axis labels.
 */
package jetbrains.youtrack.agile.chart.burndown;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.Data;

import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor;

public class BurndownData extends Data<BurndownData.Result> {
  /**
   * An entry stays until finishCalculation removes it, so until then every startCalculation for
   * the same entity returns the same instance.
   */
  private static final ConcurrentMap<Entity, BurndownData> BURNDOWN_CALCULATORS = new ConcurrentHashMap<Entity, BurndownData>();
  /**
   * Marked transient so the entity is left out when this object is serialized.
   */
  protected transient Entity burndown;

  @Override
  public void runCalculationJob() {
    // Captures the current user at queue time and hands it to the job, which later uses it for the
    // time zone and the temporary principal.
    Entity loggedInUser = CurrentUserResidence.getResident();
    final Entity burndown = this.burndown;
    final CalculateBurndownJob calculateBurndownJob = new CalculateBurndownJob(burndown, loggedInUser, this);
    calculateBurndownJob.setProcessor((BeanContainerAwareSingleThreadDelegatingJobProcessor) ServiceLocator.getBean("burndownJobProcessor"));
    calculateBurndownJob.queue(Priority.normal);
  }

  public BurndownData(final Entity burndown) {
    this.burndown = burndown;
  }


  public void finishCalculation() {
    finishCalculation(this.burndown);
  }

  public void serialize() {
    ((BurndownImpl) DnqUtils.getPersistentClassInstance(burndown, "Burndown")).serialize(this, burndown);
  }

  public static BurndownData startCalculation(final Entity burndown) {
    BurndownData data = new BurndownData(burndown);
    // putIfAbsent makes the check and the insert one atomic step, so two racing callers both call
    // start() on the single registered instance.
    final BurndownData currentData = BURNDOWN_CALCULATORS.putIfAbsent(burndown, data);
    if (currentData != null) {
      data = currentData;
    }
    data.start();
    return data;
  }

  public static void finishCalculation(final Entity burndown) {
    BURNDOWN_CALCULATORS.remove(burndown);
  }

  /**
   * Serializable snapshot of one calculation. The samples map each day's first millisecond to the
   * amount remaining on that day.
   */
  public static class Result implements Serializable {
    private final Map<Long, Float> samples;
    private final float idealBurndown;
    private final String xLabel;
    private final String yLabel;

    public Result(final Map<Long, Float> samples, final float idealBurndown, final String xLabel, final String yLabel) {
      this.samples = samples;
      this.idealBurndown = idealBurndown;
      this.xLabel = xLabel;
      this.yLabel = yLabel;
    }

    public Map<Long, Float> getSamples() {
      return samples;
    }

    public float getIdealBurndown() {
      return idealBurndown;
    }

    public String getXLabel() {
      return xLabel;
    }

    public String getYLabel() {
      return yLabel;
    }
  }
}
