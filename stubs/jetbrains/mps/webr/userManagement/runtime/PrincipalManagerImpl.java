// Stand-in for the principal manager bean of the maker's web framework (not published).
package jetbrains.mps.webr.userManagement.runtime;

import java.util.LinkedList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityId;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import webr.framework.controller.BaseApplication;

public class PrincipalManagerImpl implements PrincipalManager {
  static final String USER_ID = PrincipalManagerImpl.class.getName() + ".userId";
  private final ThreadLocal<LinkedList<Entity>> temporary = new ThreadLocal<LinkedList<Entity>>() {
    @Override
    protected LinkedList<Entity> initialValue() {
      return new LinkedList<Entity>();
    }
  };

  public void setTemporaryServerPrincipal(Entity user) {
    temporary.get().push(user);
  }

  public void unsetTemporaryServerPrincipal() {
    if (!temporary.get().isEmpty()) {
      temporary.get().pop();
    }
  }

  public Entity getPrincipal() {
    if (!temporary.get().isEmpty()) {
      return temporary.get().peek();
    }
    HttpServletRequest request = BaseApplication.getRequest();
    HttpSession session = (request == null ? null : request.getSession(false));
    EntityId id = (session == null ? null : (EntityId) session.getAttribute(USER_ID));
    return (id == null ? null : DnqUtils.fromPersistentId(id));
  }
}
