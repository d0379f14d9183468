package jetbrains.youtrack.agile.common.persistence;

import jetbrains.exodus.core.execution.Job;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

/**
 * A calculation run on a job processor (set with setProcessor, then queue): calculate() runs in a
 * store session of the processor's thread, and its result or failure goes to the listener.
 */
public abstract class CalculatingJob<T> extends Job {
  private final CalculatingJob.Listener<T> listener;

  public CalculatingJob(CalculatingJob.Listener<T> listener) {
    this.listener = listener;
  }

  public abstract T calculate();

  protected void execute() {
    T result;
    try {
      result = _Txn.evalNew(new _FunctionTypes._return_P0_E0<T>() {
        public T invoke() {
          return calculate();
        }
      });
    } catch (Throwable t) {
      listener.failed((t instanceof IllegalStateException && t.getCause() != null ?
        t.getCause() :
        t
      ));
      return;
    }
    listener.calculated(result);
  }

  public interface Listener<T> {
    void calculated(T result);

    void failed(Throwable exception);
  }
}
