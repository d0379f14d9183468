/*
 * Singleton wrapper around the egit GitHub client that manages the "youtrack" hook on a repo and
 * answers commit and repo-list queries. Each call builds a new client from the login and password
 * stored on the repo entity and the API address from the github.api.url system property. getHook
 * assembles the hook payload from the committers group name, the notificationsConfig baseUrl and
 * the repo's API key. createHook and getHookSettingsForRepo store the hook id that updateHook and
 * deleteHook then target. IOExceptions from the client become GithubException, except in
 * isCommitThere, which reports false instead.
 */
package jetbrains.youtrack.integration.github.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.github.persistence.GithubRepoImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.egit.github.core.IRepositoryIdProvider;
import org.eclipse.egit.github.core.Repository;
import org.eclipse.egit.github.core.RepositoryCommit;
import org.eclipse.egit.github.core.RepositoryHook;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.client.RequestException;
import org.eclipse.egit.github.core.service.CommitService;
import org.eclipse.egit.github.core.service.RepositoryService;

public class GitHubRest {

  private static final String YOUTARCK_HOOK_NAME = "youtrack";
  private static final String COMMTITTERS = "committers";
  /**
   * Created eagerly; the private constructor means getInstance is the only way to reach it.
   */
  private static final GitHubRest INSTANCE = new GitHubRest();

  protected static Log log = LogFactory.getLog(GitHubRest.class);

  private GitHubRest() {}
  /**
   * The id GitHub assigns is narrowed from long to int and saved as hookId so later edits and
   * deletes address this same hook.
   */
  public void createHook(Entity repo) {
    try {
      RepositoryService service = getRepositoryService(PrimitiveAssociationSemantics.get(repo, "login", String.class, null), PrimitiveAssociationSemantics.get(repo, "password", String.class, null));

      Repository repository = service.getRepository(PrimitiveAssociationSemantics.get(repo, "repoOwnerName", String.class, null), PrimitiveAssociationSemantics.get(repo, "repoName", String.class, null));

      PrimitiveAssociationSemantics.set(repo, "hookId", ((int) service.createHook(repository, getHook(repo)).getId()), Integer.class);
    } catch (IOException ex) {
      throw new GithubException(ex);
    }
  }

  /**
   * The edited hook carries the stored hookId through getHook, which is what selects the hook to
   * change.
   */
  public void updateHook(Entity repo) {
    try {
      RepositoryService service = getRepositoryService(PrimitiveAssociationSemantics.get(repo, "login", String.class, null), PrimitiveAssociationSemantics.get(repo, "password", String.class, null));
      Repository repository = service.getRepository(PrimitiveAssociationSemantics.get(repo, "repoOwnerName", String.class, null), PrimitiveAssociationSemantics.get(repo, "repoName", String.class, null));

      service.editHook(repository, getHook(repo));
    } catch (IOException exception) {
      throw new GithubException(exception);
    }
  }

  /**
   * Client setup sits outside the try, so a missing login or password surfaces as the
   * GithubException from getClient rather than a wrapped IOException.
   */
  public void deleteHook(Entity repo) {
    RepositoryService service = getRepositoryService(PrimitiveAssociationSemantics.get(repo, "login", String.class, null), PrimitiveAssociationSemantics.get(repo, "password", String.class, null));
    try {
      service.deleteHook(service.getRepository(PrimitiveAssociationSemantics.get(repo, "repoOwnerName", String.class, null), PrimitiveAssociationSemantics.get(repo, "repoName", String.class, null)), PrimitiveAssociationSemantics.get(repo, "hookId", Integer.class, null));
    } catch (IOException exception) {
      throw new GithubException(exception);
    }
  }

  /**
   * Picks the first hook named "youtrack"; when found, its id, active flag and committers group
   * are copied onto the entity and true is returned, otherwise the entity is left unchanged and
   * false is returned.
   */
  public boolean getHookSettingsForRepo(Entity repo) {
    RepositoryService service = getRepositoryService(PrimitiveAssociationSemantics.get(repo, "login", String.class, null), PrimitiveAssociationSemantics.get(repo, "password", String.class, null));
    RepositoryHook hook = null;
    try {
      hook = ListSequence.fromList(ListSequence.fromListWithValues(new ArrayList<RepositoryHook>(), service.getHooks(service.getRepository(PrimitiveAssociationSemantics.get(repo, "repoOwnerName", String.class, null), PrimitiveAssociationSemantics.get(repo, "repoName", String.class, null))))).where(new IWhereFilter<RepositoryHook>() {
        public boolean accept(RepositoryHook it) {
          return nullSafeEquals(it.getName(), "youtrack");
        }
      }
      ).first();
    } catch (IOException exception) {
      throw new GithubException(exception);
    }
    if (hook != null) {
      PrimitiveAssociationSemantics.set(repo, "hookId", ((int) hook.getId()), Integer.class);
      PrimitiveAssociationSemantics.set(repo, "isHookActive", (hook.isActive()), Boolean.class);
      // The committers group is matched by the name stored in the hook's "committers" config
      // entry.
      DirectedAssociationSemantics.setToOne(repo, "committers", UserGroupImpl.findUserGroup(hook.getConfig().get("committers")));
      return true;
    }
    return false;
  }

  public Iterable<String> getRepos(String login, String password, final String ownerLogin) {
    // Null or empty owner is rejected before any client is built.
    if (ownerLogin == null || ownerLogin.length() == 0) {
      throw new GithubException("Can't get repos for empty owner.");
    }

    RepositoryService service = getRepositoryService(login, password);
    try {
      // Returns only the names of the owner's repositories, in the order the service returns them.
      return ListSequence.fromList(ListSequence.fromListWithValues(new ArrayList<Repository>(), service.getRepositories(ownerLogin))).select(new ISelector<Repository, String>() {
        public String select(Repository it) {
          return it.getName();
        }
      });
    } catch (IOException exception) {
      throw new GithubException(exception);
    }
  }

  /**
   * Config holds three keys: the committers group name, with "All Users" given as the fallback
   * value, the notificationsConfig baseUrl and the repo's API key.
   */
  private RepositoryHook getHook(final Entity repo) {
    RepositoryHook hook = new RepositoryHook();
    hook.setName(YOUTARCK_HOOK_NAME);
    hook.setActive(PrimitiveAssociationSemantics.get(repo, "isHookActive", Boolean.class, null));

    Map<String, String> config = MapSequence.fromMapAndKeysArray(new HashMap<String, String>(), new String[]{COMMTITTERS, "base_url", "api_key"}).withValues(
      PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(repo, "committers"), "name", String.class, "All Users"),
      PrimitiveAssociationSemantics.get(((Entity)ServiceLocator.getBean("notificationsConfig")), "baseUrl", String.class, null),
      PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(repo, "apiKey"), "key", String.class, null)
    );
    // A stored hookId of 0 means no id is set on the hook object.
    if (PrimitiveAssociationSemantics.get(repo, "hookId", Integer.class, null) != 0) {
      hook.setId(PrimitiveAssociationSemantics.get(repo, "hookId", Integer.class, null));
    }
    hook.setConfig(config);
    return hook;
  }

  private RepositoryService getRepositoryService(String login, String password) {
    return new RepositoryService(getClient(login, password));
  }

  private CommitService getCommitService(String login, String password) {
    return new CommitService(getClient(login, password));
  }

  private GitHubClient getClient(String login, String password) {
    // Null credentials are refused before any connection is attempted.
    if (login == null || password == null) {
      throw new GithubException("Can't login with empty user login or password");
    }
    URI api = URI.create(System.getProperty("github.api.url", "http://localhost:8112"));
    GitHubClient client = new GitHubClient(api.getHost(), api.getPort(), api.getScheme());
    client.setCredentials(login, password);
    return client;
  }

  public boolean isCommitThere(final Entity repo, String sha) {
    CommitService commitService = getCommitService(PrimitiveAssociationSemantics.get(repo, "login", String.class, null), PrimitiveAssociationSemantics.get(repo, "password", String.class, null));
    try {
      // The repository id passed to GitHub is the "owner/name" full name.
      RepositoryCommit commit = commitService.getCommit(new IRepositoryIdProvider() {
        public String generateId() {
          return ((GithubRepoImpl) DnqUtils.getPersistentClassInstance(repo, "GithubRepo")).getFullName(repo);
        }
      }
      , sha);
      return commit != null;
    } catch (IOException exception) {
      // A 404 means the commit is not in this repo and is not logged; other request errors log a
      // warning, and every IOException yields false.
      if (exception instanceof RequestException && ((RequestException)exception).getStatus() != 404 && log.isWarnEnabled()) {
        log.warn("Exception when checking a github commit " + sha + " in " + ((GithubRepoImpl) DnqUtils.getPersistentClassInstance(repo, "GithubRepo")).getFullName(repo), exception);
      }
      return false;
    }
  }

  public static GitHubRest getInstance() {
    return INSTANCE;
  }

  private static boolean nullSafeEquals(Object src, Object trg) {
    // True when both values are null, otherwise a plain equals comparison.
    return src != null ? src.equals(trg) : src == trg;
  }

}
