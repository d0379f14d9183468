/*
 * Turns a user entity into a reference bean, a "user" element holding the login and the REST path
 * of that user.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.database.Entity;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import webr.framework.url.UrlUtil;

/**
 * A user by login, with the URL of the profile in the REST API.
 */
@XmlRootElement(name = "user")
@XmlType(name = "UserRef", propOrder = {"login", "url"})
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserRef {
  @XmlAttribute(name = "login")
  private String login;
  @XmlAttribute(name = "url")
  private String url;

  public UserRef() {
  }

  // The login must be read first, because the URL is built from it.
  public UserRef(Entity user) {
    login = PrimitiveAssociationSemantics.get(user, "login", String.class, null);
    url = UrlUtil.getRestPathUri("user", login).toString();
  }
}
