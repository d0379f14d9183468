package jetbrains.youtrack.agile.sprint.dto;

/**
 * What holds tasks: a board row, the backlog, a task holding its subtasks.
 */
public interface ITasksContainer {
  void addTask(Task task);
}
