// Stand-in for the web framework's timer retrying controller destruction (the maker's page runtime is not published).
package jetbrains.mps.webr.runtime.templateComponent;

import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.core.execution.ThreadJobProcessor;

public class TemplateActionControllerTimer {
  private static final TemplateActionControllerTimer INSTANCE = new TemplateActionControllerTimer();
  private final ThreadJobProcessor processor = new ThreadJobProcessor("TemplateActionControllerTimer");

  private TemplateActionControllerTimer() {
    processor.start();
  }

  public static TemplateActionControllerTimer getInstance() {
    return INSTANCE;
  }

  public void queueIn(Job job, long delay) {
    processor.queueIn(job, delay);
  }
}
