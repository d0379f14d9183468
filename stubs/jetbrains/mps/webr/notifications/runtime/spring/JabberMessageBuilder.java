// Stand-in for the Jabber message builder of the maker's notification runtime (not published).
package jetbrains.mps.webr.notifications.runtime.spring;

import java.util.ArrayList;
import java.util.List;

public class JabberMessageBuilder {
  private final JabberSendAdapter listener;
  private final List<String> to = new ArrayList<String>();
  private JabberService service;
  private String text;

  public JabberMessageBuilder(JabberSendAdapter listener) {
    this.listener = listener;
  }

  public void setService(JabberService service) {
    this.service = service;
  }

  public void addTo(String jid, String name) {
    to.add(jid);
  }

  /**
   * The service sends plain text; an HTML text is turned into plain text there.
   */
  public void setText(String text, boolean html) {
    this.text = text;
  }

  public void send() {
    service.send(to.toArray(new String[to.size()]), text, listener);
  }
}
