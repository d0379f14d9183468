/*
 * Reads one user to import from the attributes login, fullName, email and jabber; parse checks it
 * against the other users of the same request and records problems in an item report named by the
 * login.
 */
package jetbrains.youtrack.restImport;

import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.admin.UserStub;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Imported user element "user": login (required), fullName, email, jabber.
 */
@XmlRootElement(name = "user")
@XmlType(name = "UserBean", propOrder = {"login", "fullName", "email", "jabber"})
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserBean extends UserStub {
  @XmlAttribute(name = "login")
  private String login;
  @XmlAttribute(name = "fullName")
  private String fullName;
  @XmlAttribute(name = "email")
  private String email;
  @XmlAttribute(name = "jabber")
  private String jabber;
  private ItemReport itemReport;

  public UserBean() {
  }

  /**
   * A login may come once per request; the logins seen so far are in addedLogins.
   */
  public void parse(Set<String> addedLogins) {
    // The report is created before any check, so even a blank login yields a report, whose id is
    // then null or blank.
    itemReport = new ItemReport(login);
    if (StringUtils.isBlank(login)) {
      itemReport.addError("Login is missing");
    } else if (!(addedLogins.add(login))) {
      itemReport.addError("Login " + login + " is given more than once");
    }
  }

  public ItemReport getItemReport() {
    return this.itemReport;
  }

  public String getLogin() {
    return this.login;
  }

  public String getFullName() {
    return this.fullName;
  }

  public String getEmail() {
    return this.email;
  }

  public String getJabber() {
    return this.jabber;
  }
}
