package jetbrains.charisma.smartui.executor;

import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Runs commands on issues as the current executor of its thread, so that what the commands send
 * to the workflow is collected rather than handled at once. In a long transaction the changes stay
 * uncommitted in the session until commit() or revert().
 */
public class CustomIssueExecutor {
  private static final ThreadLocal<CustomIssueExecutor> CURRENT = new ThreadLocal<CustomIssueExecutor>();

  private final StateMachineEventsCollector stateMachineEventsCollector = new StateMachineEventsCollector();
  private final boolean keepUncommitted;
  private TransientStoreSession longTransaction;

  public CustomIssueExecutor(boolean keepUncommitted) {
    this.keepUncommitted = keepUncommitted;
  }

  /**
   * The executor running commands on this thread, or null.
   */
  public static CustomIssueExecutor getCurrentExecutor() {
    return CURRENT.get();
  }

  public void execute(ICommandList commands) {
    CustomIssueExecutor previous = CURRENT.get();
    CURRENT.set(this);
    try {
      commands.execute();
    } finally {
      CURRENT.set(previous);
    }
    if (keepUncommitted) {
      longTransaction = DnqUtils.getCurrentTransientSession();
    }
  }

  /**
   * Whether changes of the commands wait uncommitted.
   */
  public boolean isLongTransaction() {
    return longTransaction != null;
  }

  public void commit() {
    if (longTransaction != null) {
      longTransaction.intermediateCommit();
      longTransaction = null;
    }
  }

  /**
   * Drops the uncommitted changes.
   */
  public void revert() {
    if (longTransaction != null) {
      longTransaction.intermediateAbort();
      longTransaction = null;
    }
  }

  public StateMachineEventsCollector getStateMachineEventsCollector() {
    return stateMachineEventsCollector;
  }
}
