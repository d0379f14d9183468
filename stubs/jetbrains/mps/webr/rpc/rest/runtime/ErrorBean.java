// Stand-in for the REST error body of the maker's REST runtime (not published).
package jetbrains.mps.webr.rpc.rest.runtime;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

@XmlRootElement(name = "error")
@XmlAccessorType(XmlAccessType.FIELD)
public class ErrorBean {
  @XmlAttribute
  private int code;
  @XmlValue
  private String message;

  public ErrorBean() {
  }

  public ErrorBean(Throwable t, int code) {
    this(t == null ? null : (t.getMessage() != null ? t.getMessage() : t.getClass().getName()), code);
  }

  protected ErrorBean(String message, int code) {
    this.code = code;
    this.message = message;
  }
}
