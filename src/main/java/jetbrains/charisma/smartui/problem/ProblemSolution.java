package jetbrains.charisma.smartui.problem;

/**
 * One possible fix of a problem, offered by its description. Two solutions are equal when each
 * one's blindlyEquals accepts the other, so subclasses extend blindlyEquals and hashCode together.
 */
public abstract class ProblemSolution {
  private final String description;

  protected ProblemSolution(String description) {
    this.description = description;
  }

  public String getDescription() {
    return description;
  }

  public abstract void apply();

  protected boolean blindlyEquals(ProblemSolution solution) {
    return description.equals(solution.description);
  }

  public boolean equals(Object object) {
    return object instanceof ProblemSolution && blindlyEquals((ProblemSolution) object) && ((ProblemSolution) object).blindlyEquals(this);
  }

  public int hashCode() {
    return description.hashCode();
  }
}
