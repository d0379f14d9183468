package jetbrains.youtrack.notifications.jobs;

import java.util.List;

/**
 * Bean "notificationFilters": the vetoes every analyzer job asks.
 */
public class NotificationFilters {
  private final List<NotificationFilter> filters;

  public NotificationFilters(List<NotificationFilter> filters) {
    this.filters = filters;
  }

  public List<NotificationFilter> getFilters() {
    return filters;
  }
}
