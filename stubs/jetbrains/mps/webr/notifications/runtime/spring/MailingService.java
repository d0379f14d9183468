// Stand-in for the mailing service of the maker's notification runtime (not published): sends through Spring's JavaMailSender.
package jetbrains.mps.webr.notifications.runtime.spring;

import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;

public class MailingService {
  private final JavaMailSender sender;

  public MailingService(JavaMailSender sender) {
    this.sender = sender;
  }

  /**
   * Sends at once; the outcome goes to the listener, never thrown. Given both text and html, they
   * are sent as alternatives, else the one given alone; without a sender the mail session's default
   * (mail.from) is used; null header values are left out.
   */
  void send(String fromEmail, String fromName, Map<String, String> to, String subject, String text, String html, Map<String, String> headers, MessageSendListener listener) {
    String[] recipients = to.keySet().toArray(new String[to.size()]);
    try {
      MimeMessage message = sender.createMimeMessage();
      MimeMessageHelper helper = new MimeMessageHelper(message, text != null && html != null, "UTF-8");
      if (fromEmail != null && fromName != null) {
        helper.setFrom(fromEmail, fromName);
      } else if (fromEmail != null) {
        helper.setFrom(fromEmail);
      }
      for (Map.Entry<String, String> recipient : to.entrySet()) {
        if (recipient.getValue() != null) {
          helper.addTo(recipient.getKey(), recipient.getValue());
        } else {
          helper.addTo(recipient.getKey());
        }
      }
      helper.setSubject(subject == null ? "" : subject);
      if (text != null && html != null) {
        helper.setText(text, html);
      } else if (html != null) {
        helper.setText(html, true);
      } else {
        helper.setText(text == null ? "" : text);
      }
      for (Map.Entry<String, String> header : headers.entrySet()) {
        if (header.getValue() != null) {
          message.setHeader(header.getKey(), header.getValue());
        }
      }
      sender.send(message);
      listener.ok(recipients);
    } catch (Exception e) {
      listener.error(e);
    }
  }
}
