/*
 * Serves as the base for solutions that belong to one time-tracking settings entity. Equality and
 * hashing add the settings to what the base class compares, so identical solutions for different
 * projects stay distinct.
 */
package jetbrains.youtrack.timetracking.ui;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.smartui.problem.ProblemSolution;
import jetbrains.exodus.database.Entity;

/**
 * A solution of a problem that keeps time tracking from being enabled in the project of the
 * settings.
 */
public abstract class EnableTimeTrackingSolution extends ProblemSolution {
  private final Entity timeTrackingSettings;

  public EnableTimeTrackingSolution(Entity settings, String description) {
    super(description);
    this.timeTrackingSettings = settings;
  }

  public Entity getTimeTrackingSettings() {
    return timeTrackingSettings;
  }

  protected boolean blindlyEquals(ProblemSolution solution) {
    // Two solutions for different settings differ even when everything else matches.
    return super.blindlyEquals(solution) && solution instanceof EnableTimeTrackingSolution && EntityOperations.equals(((EnableTimeTrackingSolution) solution).timeTrackingSettings, timeTrackingSettings);
  }

  public int hashCode() {
    // Adds the settings' hash so that solutions equal under blindlyEquals also hash alike.
    return super.hashCode() + timeTrackingSettings.hashCode();
  }
}
