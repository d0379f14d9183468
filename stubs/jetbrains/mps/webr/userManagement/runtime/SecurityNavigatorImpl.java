// Stand-in for the security navigator bean of the maker's web framework (not published): the login lives in the HTTP session.
package jetbrains.mps.webr.userManagement.runtime;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jetbrains.exodus.database.Entity;
import webr.framework.controller.BaseApplication;
import webr.framework.runtime.response.ResponseAction;

public class SecurityNavigatorImpl implements SecurityNavigator {
  private static final String REQUESTED_URL = SecurityNavigatorImpl.class.getName() + ".requestedUrl";

  public void saveRequestedUrl(String url) {
    BaseApplication.getRequest().getSession(true).setAttribute(REQUESTED_URL, url);
  }

  public void login(Entity user, boolean remember) {
    BaseApplication.getRequest().getSession(true).setAttribute(PrincipalManagerImpl.USER_ID, user.getId());
  }

  private void logout() {
    HttpSession session = BaseApplication.getRequest().getSession(false);
    if (session != null) {
      session.invalidate();
    }
  }

  public ResponseAction getLogoutResponseAction() {
    return new ResponseAction() {
      public void respond(HttpServletRequest request, HttpServletResponse response) throws IOException {
        logout();
        response.sendRedirect(request.getContextPath() + "/");
      }
    };
  }
}
