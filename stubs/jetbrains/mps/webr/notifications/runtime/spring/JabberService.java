// Stand-in for the Jabber service interface of the maker's notification runtime (not published).
package jetbrains.mps.webr.notifications.runtime.spring;

public interface JabberService {
  void send(String jid, String text, MessageSendListener listener);

  void send(String jid, String text);

  void send(String[] jid, String text, MessageSendListener listener);

  void send(String[] jid, String text);
}
