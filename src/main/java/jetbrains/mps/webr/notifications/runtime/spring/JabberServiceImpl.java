/*
 * Sends instant messages over XMPP with the Smack library, one TaskExecutor task per recipient.
 * Each task takes the shared connection from getConnection, which builds and logs in a new
 * connection whenever the current one is missing, dropped or unauthenticated. The connection
 * setters drop it on any real change, so the next send reconnects with the new settings. Results
 * go to a MessageSendListener: ok with the recipient, or error with the failure. In debug mode,
 * which is on by default, only recipients on the debug list are contacted.
 */
package jetbrains.mps.webr.notifications.runtime.spring;

import java.util.List;

import jetbrains.mps.webr.runtime.plaintext.PlainTextUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.springframework.core.task.TaskExecutor;

public class JabberServiceImpl implements JabberService {
  public static Log log = LogFactory.getLog(JabberServiceImpl.class);
  private XMPPConnection myConnection;
  private TaskExecutor myTaskExecutor;
  private String myHost;
  private String myService;
  private int myPort;
  private String myUser;
  private String myPassword;
  private boolean myDebugMode = true;
  private List<String> myDebugModeJabber;

  /**
   * Synchronized together with resetConnection, so executor threads share one connection and a
   * setter cannot drop it mid-build. If login fails, the connection is rebuilt and login is
   * retried with SASL authentication switched off in the configuration. A failure there, or any
   * other XMPPException, surfaces as a RuntimeException, which send hands to the listener.
   */
  public synchronized XMPPConnection getConnection() {
    try {
      if (myConnection == null || !myConnection.isConnected() || !myConnection.isAuthenticated()) {
        disconnect();
        ConnectionConfiguration config = new ConnectionConfiguration(myHost, myPort, myService);
        myConnection = new XMPPConnection(config);
        myConnection.connect();
        if (myConnection.isConnected()) {
          try {
            login();
          } catch (Exception e) {
            if (log.isErrorEnabled()) {
              log.error("Error on SASL authentication ", e);
            }
            disconnect();
            myConnection = new XMPPConnection(config);
            myConnection.connect();
            config.setSASLAuthenticationEnabled(false);
            login();
          }
        }
      }
    } catch (XMPPException e) {
      throw new RuntimeException(e);
    }
    return myConnection;
  }

  private synchronized void resetConnection() {
    disconnect();
  }

  private void login() throws XMPPException {
    myConnection.login(myUser, myPassword);
  }

  /**
   * Disconnect errors are swallowed and the field is cleared regardless, so the next getConnection
   * builds afresh. It is called only from synchronized methods.
   */
  private void disconnect() {
    if (myConnection != null) {
      try {
        myConnection.disconnect();
      } catch (Exception ignore) {
      } finally {
        myConnection = null;
      }
    }
  }

  public void setTaskExecutor(TaskExecutor taskExecutor) {
    myTaskExecutor = taskExecutor;
  }

  /**
   * Only "false", in any case, turns debug mode off; null or any other value keeps it on.
   */
  public void setDebugMode(String debugModeString) {
    myDebugMode = !"false".equalsIgnoreCase(debugModeString);
  }

  public void setDebugModeJabber(List<String> debugModeJabber) {
    myDebugModeJabber = debugModeJabber;
  }

  @Override
  public void send(String[] jid, String text) {
    for (String s : jid) {
      send(s, text);
    }
  }

  @Override
  public void send(String[] jid, String text, final MessageSendListener listener) {
    for (String s : jid) {
      send(s, text, listener);
    }
  }

  @Override
  public void send(final String jid, final String text) {
    this.send(jid, text, new JabberSendAdapter());
  }

  /**
   * Returns before delivery, because the work runs on the executor. The recipient is added to the
   * roster when absent, and the text is converted to plain text before sending.
   */
  @Override
  public void send(final String jid, final String text, final MessageSendListener listener) {
    myTaskExecutor.execute(new Runnable() {
      @Override
      public void run() {
        if (myDebugMode && !myDebugModeJabber.contains(jid)) {
          listener.error(new RuntimeException("Don't send jabber to " + jid + " in debug mode"));
        } else {
          try {
            Roster roster = getConnection().getRoster();
            if (roster.getEntry(jid) == null) {
              roster.createEntry(jid, jid, new String[]{});
            }
            Chat chat = getConnection().getChatManager().createChat(jid, null);
            chat.sendMessage(PlainTextUtil.toPlainText(text));
            listener.ok(new String[]{jid});
          } catch (Exception e) {
            listener.error(e);
          }
        }
      }
    });
  }

  /**
   * Also sets the service name to the host, with talk.google.com mapped to gmail.com. A service
   * set by an earlier setService call is overwritten, so a custom service must be set after the
   * host.
   */
  public void setHost(String host) {
    if (differsHost(host, myHost)) {
      myHost = host;
      myService = host;
      if ("talk.google.com".equals(myService)) {
        myService = "gmail.com";
      }
      resetConnection();
    }
  }

  public void setService(String serviceName) {
    if (differsService(serviceName, myService)) {
      myService = serviceName;
      resetConnection();
    }
  }

  public void setPort(int port) {
    if (differsPort(port, myPort)) {
      myPort = port;
      resetConnection();
    }
  }

  public void setUser(String user) {
    if (differsUser(user, myUser)) {
      myUser = user;
      resetConnection();
    }
  }

  public void setPassword(String password) {
    if (differsPassword(password, myPassword)) {
      myPassword = password;
      resetConnection();
    }
  }

  private static boolean differsHost(Object nValue, Object oValue) {
    return nValue != null ? !nValue.equals(oValue) : nValue != oValue;
  }

  private static boolean differsService(Object nValue, Object oValue) {
    return nValue != null ? !nValue.equals(oValue) : nValue != oValue;
  }

  /**
   * The int port is boxed, so equals compares values, and setting the same port again keeps the
   * connection.
   */
  private static boolean differsPort(Object nValue, Object oValue) {
    return nValue != null ? !nValue.equals(oValue) : nValue != oValue;
  }

  private static boolean differsUser(Object nValue, Object oValue) {
    return nValue != null ? !nValue.equals(oValue) : nValue != oValue;
  }

  private static boolean differsPassword(Object nValue, Object oValue) {
    return nValue != null ? !nValue.equals(oValue) : nValue != oValue;
  }
}
