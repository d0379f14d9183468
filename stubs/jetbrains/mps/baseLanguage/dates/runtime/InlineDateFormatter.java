// Stand-in for the dates runtime's base of inline date formats (the maker's language runtime is not published).
package jetbrains.mps.baseLanguage.dates.runtime;

import org.joda.time.format.DateTimeFormatter;

public abstract class InlineDateFormatter {
  public InlineDateFormatter() {
  }

  public abstract DateTimeFormatter createFormatter();
}
