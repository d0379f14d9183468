package jetbrains.youtrack.workflow.model;

/**
 * A workflow event, known by its name: the event of a state machine's transition, or one the
 * runtime sends itself (a new issue's initial states, a rule's schedule, a change of an issue).
 * Events of one name are equal, whichever machine defines them.
 */
public class Event {
  public static Event TO_INITIAL = new Event("<initial>");
  public static Event PLAN_TIME_EVENTS = new Event("<plan time events>");
  public static Event CRON = new Event("<cron>");
  public static Event ON_CHANGE = new Event("<change>");

  private final String name;

  public Event(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Event && name.equals(((Event) o).name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public String toString() {
    return name;
  }
}
