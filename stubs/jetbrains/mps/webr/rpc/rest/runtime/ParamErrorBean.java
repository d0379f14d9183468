// Stand-in for the REST bad-parameter error body of the maker's REST runtime (not published).
package jetbrains.mps.webr.rpc.rest.runtime;

import com.sun.jersey.api.ParamException;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "error")
public class ParamErrorBean extends ErrorBean {
  public ParamErrorBean() {
  }

  public ParamErrorBean(ParamException e) {
    super("Bad parameter '" + e.getParameterName() + "'" + (e.getCause() != null && e.getCause().getMessage() != null ? ": " + e.getCause().getMessage() : ""), 400);
  }
}
