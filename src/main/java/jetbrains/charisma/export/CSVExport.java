/*
 * Builds report data into rows of cells and wraps them in a ResponseAction that writes them as a
 * CSV attachment only when the response is made. exportMatrixReport and exportTimeReport each
 * start their rows with a header and pass them to csv. csv sets the file name and writes every
 * cell through value, which does the quoting.
 */
package jetbrains.charisma.export;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.report.Column;
import jetbrains.charisma.smartui.report.MatrixReportData;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.persistence.DenormalizedItem;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import webr.framework.runtime.response.ResponseAction;

/**
 * Reports as CSV files named after the report: one line per row of the report, values that hold
 * commas, quotes or line breaks quoted.
 */
public class CSVExport {
  public CSVExport() {
  }

  /**
   * The matrix with its totals, as the report page shows it; nothing but the head when the report
   * has no data.
   */
  public static ResponseAction exportMatrixReport(MatrixReportData data, String name) {
    List<List<Object>> lines = new ArrayList<List<Object>>();
    List<Object> head = new ArrayList<Object>();
    head.add("");
    List<Object> totals = new ArrayList<Object>();
    totals.add("Total");
    // The grand total sums the x column sizes. For example, x sizes 3 and 5 give the totals line
    // Total,3,5,8.
    int total = 0;
    if (data != null) {
      for (Column x : data.getXColumns()) {
        head.add(x.getDisplayName());
        totals.add(x.getSize());
        total += x.getSize();
      }
      // Each row holds the y name, then one count per x column in x order, then the y column's
      // size as its own total.
      for (Column y : data.getYColumns()) {
        List<Object> line = new ArrayList<Object>();
        line.add(y.getDisplayName());
        for (Column x : data.getXColumns()) {
          line.add(data.getCount(x, y));
        }
        line.add(y.getSize());
        lines.add(line);
      }
    }
    head.add("Total");
    totals.add(total);
    // The head is inserted at index 0 after the rows are built, so it comes first and totals come
    // last. With null data the file holds ",Total" then "Total,0".
    lines.add(0, head);
    lines.add(totals);
    return csv(lines, name);
  }

  /**
   * One line per work item (DenormalizedItem): durations and estimates in minutes, dates as days
   * in the current user's time zone.
   */
  public static ResponseAction exportTimeReport(Object[] items, String name) {
    // The zone comes from CurrentUserResidence, so the same item can fall on a different day for
    // different downloaders.
    DateTimeFormatter days = ISODateTimeFormat.date().withZone(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident()));
    List<List<Object>> lines = new ArrayList<List<Object>>();
    lines.add(List.<Object>of("Issue", "Summary", "Author", "Author name", "Date", "Duration", "Estimate", "Group", "Description"));
    // A null array gives a file with only the header line.
    for (Object it : (items == null ?
      new Object[0] :
      items
    )) {
      // Every element is cast; an element of another type throws ClassCastException and stops the
      // export.
      DenormalizedItem item = (DenormalizedItem) it;
      List<Object> line = new ArrayList<Object>();
      line.add(item.issueId);
      line.add(item.issueSummary);
      line.add(item.authorLogin);
      line.add(item.authorName);
      line.add((item.date == null ?
        null :
        days.print(item.date)
      ));
      line.add(item.duration);
      line.add(item.estimate);
      line.add(item.groupName);
      line.add(item.description);
      lines.add(line);
    }
    return csv(lines, name);
  }

  private static ResponseAction csv(final List<List<Object>> lines, final String name) {
    return new ResponseAction() {
      public void respond(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/csv; charset=UTF-8");
        // Without a name the file is report.csv. Double quotes are removed from the name so they
        // cannot close the quoted filename early.
        response.setHeader("Content-Disposition", "attachment; filename=\"" + (name == null ?
          "report" :
          name.replace("\"", "")
        ) + ".csv\"");
        PrintWriter out = response.getWriter();
        for (List<Object> line : lines) {
          for (int i = 0; i < line.size(); i++) {
            out.print((i == 0 ?
              "" :
              ","
            ) + value(line.get(i)));
          }
          // Every line ends with CRLF, the last one included.
          out.print("\r\n");
        }
      }
    };
  }

  private static String value(Object value) {
    String text = (value == null ?
      "" :
      value.toString()
    );
    // (?s) lets the dot cross line breaks, so multi-line text is quoted too. Embedded quotes are
    // doubled: a"b becomes "a""b".
    return (text.matches("(?s).*[,\"\r\n].*") ?
      "\"" + text.replace("\"", "\"\"") + "\"" :
      text
    );
  }
}
