// Stand-in for the web framework's named single-thread job processor bean (the maker's page runtime is not published).
package webr.framework.controller;

import jetbrains.exodus.core.execution.ThreadJobProcessor;

// setExceptionHandler, start and queueIn(job, delayMs) (returning the equal job still waiting) come from ThreadJobProcessor.
public class BeanContainerAwareSingleThreadDelegatingJobProcessor extends ThreadJobProcessor {
  public BeanContainerAwareSingleThreadDelegatingJobProcessor(String name) {
    super(name);
  }
}
