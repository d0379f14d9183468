/*
 * Checks that FilterUtil.filter, given a mail body and the tracker's address, drops a quoted reply
 * together with the blank lines before it. The quote may start with an "…wrote:" line or with a
 * From/Sent/To/Subject header block.
 */
package jetbrains.mps.webr.notifications.runtime.mailFilter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 5: the quoted part of a reply is cut from the body of an incoming mail.
 */
public class FilterUtilTest {
  @Test
  public void quotedReplyIsCut() {
    assertEquals("Fixed now.\n", FilterUtil.filter("Fixed now.\n\nOn Monday, Tracker <tracker@test> wrote:\n> P-1 Crash\n>\n", "tracker@test"));
    assertEquals("Fixed now.\n", FilterUtil.filter("Fixed now.\nFrom: Tracker [mailto:tracker@test]\nSent: Monday\nTo: Jane\nSubject: P-1 Crash\nThe issue changed.", "tracker@test"));
  }

  @Test
  public void signatureBelowTheQuoteIsKept() {
    // The "Tracker wrote:" line names no address, yet it still starts the quote; the signature
    // after the quoted lines stays, and the trailing blank line goes.
    assertEquals("Fixed now.\n--\nJane\n", FilterUtil.filter("Fixed now.\nTracker wrote:\n> P-1 Crash\n--\nJane\n\n", "tracker@test"));
  }

  @Test
  public void mailWithoutQuoteIsKeptAsItIs() {
    // Ordinary lines with a colon, such as "Note:", are not taken for the start of a quote.
    String body = "Note:\nthe crash is back.\nSee the log: it fails at start.";
    assertEquals(body, FilterUtil.filter(body, "tracker@test"));
  }
}
