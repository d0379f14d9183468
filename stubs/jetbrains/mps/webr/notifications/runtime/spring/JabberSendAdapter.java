// Stand-in for the no-op Jabber send listener of the maker's notification runtime (not published).
package jetbrains.mps.webr.notifications.runtime.spring;

public class JabberSendAdapter implements MessageSendListener {
  public JabberSendAdapter() {
  }

  public void ok(String[] to) {
  }

  public void error(Exception e) {
  }
}
