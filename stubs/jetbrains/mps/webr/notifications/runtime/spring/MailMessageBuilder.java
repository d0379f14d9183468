// Stand-in for the mail message builder of the maker's notification runtime (not published).
package jetbrains.mps.webr.notifications.runtime.spring;

import java.util.LinkedHashMap;
import java.util.Map;

public class MailMessageBuilder {
  private final MailSendAdapter listener;
  private final Map<String, String> to = new LinkedHashMap<String, String>();
  private final Map<String, String> headers = new LinkedHashMap<String, String>();
  private MailingService service;
  private String fromEmail;
  private String fromName;
  private String subject;
  private String text;
  private String html;

  public MailMessageBuilder(MailSendAdapter listener) {
    this.listener = listener;
  }

  public void setService(MailingService service) {
    this.service = service;
  }

  public void setFrom(String email, String name) {
    this.fromEmail = email;
    this.fromName = name;
  }

  public void addTo(String email, String name) {
    to.put(email, name);
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public void setText(String text, boolean isHtml) {
    this.text = (isHtml ? null : text);
    this.html = (isHtml ? text : null);
  }

  public void setText(String plain, String html) {
    this.text = plain;
    this.html = html;
  }

  public void addCustomHeaders(Map<String, String> headers) {
    this.headers.putAll(headers);
  }

  public void addCustomHeader(String name, String value) {
    headers.put(name, value);
  }

  public void send() {
    service.send(fromEmail, fromName, to, subject, text, html, headers, listener);
  }
}
