// Stand-in for the send-outcome callback of the maker's notification runtime (not published).
package jetbrains.mps.webr.notifications.runtime.spring;

public interface MessageSendListener {
  void ok(String[] to);

  void error(Exception e);
}
