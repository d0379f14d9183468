package jetbrains.youtrack.mailbox.fetch;

import javax.mail.Message;
import javax.mail.MessagingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MessageIdUtils {
  protected static Log log = LogFactory.getLog(MessageIdUtils.class);

  private MessageIdUtils() {
  }

  /**
   * The Message-ID header, e.g. "<1234@example.com>"; null when the message has none or can't be
   * read.
   */
  public static String getMessageId(Message message) {
    try {
      String[] ids = message.getHeader("Message-ID");
      return (ids == null || ids.length == 0 ?
        null :
        ids[0].trim()
      );
    } catch (MessagingException e) {
      if (log.isWarnEnabled()) {
        log.warn("Can't read the Message-ID", e);
      }
      return null;
    }
  }
}
