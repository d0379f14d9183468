// Stand-in for the no-op mail send listener of the maker's notification runtime (not published).
package jetbrains.mps.webr.notifications.runtime.spring;

public class MailSendAdapter implements MessageSendListener {
  public MailSendAdapter() {
  }

  public void ok(String[] to) {
  }

  public void error(Exception e) {
  }
}
