package jetbrains.youtrack.agile.common.persistence;

import java.io.Serializable;

/**
 * A result calculated in the background: NEW until start() queues the calculation, CALCULATING
 * until the calculation reports back, then READY with the data or ERROR with the exception. It is
 * serializable, so a READY result can be stored.
 */
public abstract class Data<T> implements CalculatingJob.Listener<T>, Serializable {
  private volatile Data.State state = Data.State.NEW;
  private T data;
  private Throwable exception;

  public Data() {
  }

  /**
   * Queues the calculation unless it has been started already.
   */
  public void start() {
    synchronized (this) {
      if (state != Data.State.NEW) {
        return;
      }
      state = Data.State.CALCULATING;
    }
    runCalculationJob();
  }

  public abstract void runCalculationJob();

  public void calculated(T result) {
    data = result;
    state = Data.State.READY;
  }

  public void failed(Throwable e) {
    exception = e;
    state = Data.State.ERROR;
  }

  public Data.State _state() {
    return state;
  }

  public T getData() {
    return data;
  }

  public Throwable getException() {
    return exception;
  }

  public enum State {
    NEW(),
    CALCULATING(),
    READY(),
    ERROR()
  }
}
