// Stand-in for the web framework's executor bean handed to scheduled jobs (the maker's page runtime is not published).
package webr.framework.controller;

import java.util.concurrent.Executor;

public class BeanContainerAwareExecutorWrapper implements Executor {
  private final Executor executor;

  public BeanContainerAwareExecutorWrapper(Executor executor) {
    this.executor = executor;
  }

  public void execute(Runnable command) {
    executor.execute(command);
  }
}
