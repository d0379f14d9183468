package jetbrains.charisma.smartui.problem;

import java.util.ArrayList;
import java.util.List;

/**
 * One problem shown in the problems dialog: what is wrong, and the solutions the user chooses from.
 */
public class Problem {
  private final String description;
  private final List<ProblemSolution> solutions;

  public Problem(String description, List<? extends ProblemSolution> solutions) {
    this.description = description;
    this.solutions = new ArrayList<ProblemSolution>(solutions);
  }

  public String getDescription() {
    return description;
  }

  public List<ProblemSolution> getSolutions() {
    return solutions;
  }
}
