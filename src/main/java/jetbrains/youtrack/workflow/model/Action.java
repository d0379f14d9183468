package jetbrains.youtrack.workflow.model;

/**
 * What a stateless rule does to the issue of the context.
 */
public interface Action {
  void action(EventContext context);
}
