// Stand-in for the security navigator of the maker's web framework (not published).
package jetbrains.mps.webr.userManagement.runtime;

import jetbrains.exodus.database.Entity;
import webr.framework.runtime.response.ResponseAction;

public interface SecurityNavigator {
  void saveRequestedUrl(String url);

  ResponseAction getLogoutResponseAction();

  void login(Entity user, boolean remember);
}
