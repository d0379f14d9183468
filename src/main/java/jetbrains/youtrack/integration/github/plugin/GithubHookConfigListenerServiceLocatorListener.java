/*
 * Keeps every stored GitHub hook in step with the data its configuration is built from. After the
 * service locator initialises, two asynchronous entity listeners are registered. A rename of any
 * user group re-sends the hook for each repo whose committers link points at that group, because
 * the hook config carries the group's name. A change to baseUrl on the notificationsConfig entity
 * re-sends the hook for every repo, because the config carries that URL. Each repo is updated
 * separately, and a GithubException is logged with the repo's full name before the loop moves on.
 */
package jetbrains.youtrack.integration.github.plugin;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.github.persistence.GithubRepoImpl;
import jetbrains.youtrack.integration.github.rest.GitHubRest;
import jetbrains.youtrack.integration.github.rest.GithubException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GithubHookConfigListenerServiceLocatorListener extends ServiceLocatorAdapter {

  protected static Log log = LogFactory.getLog(GithubHookConfigListenerServiceLocatorListener.class);

  public void onAfterInit() {
    
    // Registered by entity type, so it fires for every UserGroup update.
    EventsMultiplexer.getInstance().addListener("UserGroup", new EntityAdapter<Entity>() {
      public void updatedAsync(Entity old, Entity current) {
        // Only the name is sent to GitHub, so other group changes need no hook update.
        if (EntityOperations.hasChanges((TransientEntity) current, "name")) {
          // Only repos that point at this group through "committers" are affected.
          Iterable<Entity> reposToUpdate = QueryOperations.query(null, "GithubRepo", new LinkEqual("committers", current));
          for (Entity repo : Sequence.fromIterable(reposToUpdate)) {
            // The try sits inside the loop so one failing repo does not stop updates for the rest.
            try {
              GitHubRest.getInstance().updateHook(repo);
            } catch (GithubException exception) {
              if (log.isErrorEnabled()) {
                log.error("For repo " + ((GithubRepoImpl) DnqUtils.getPersistentClassInstance(repo, "GithubRepo")).getFullName(repo), exception);
              }
            }
          }
        }
      }
    });

    // Reading the notificationsConfig entity bean and registering a listener on that one entity
    // both happen inside a transaction.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EventsMultiplexer.getInstance().addListener((Entity)ServiceLocator.getBean("notificationsConfig"), new EntityAdapter<Entity>() {
          public void updatedAsync(Entity old, Entity current) {
            super.updatedAsync(old, current);
            // baseUrl is sent as "base_url" in every hook config, so every repo is refreshed, not
            // just some.
            if (EntityOperations.hasChanges((TransientEntity) current, "baseUrl")) {
              for (Entity repo : Sequence.fromIterable(QueryOperations.queryGetAll("GithubRepo"))) {
                try {
                  GitHubRest.getInstance().updateHook(repo);
                } catch (GithubException exception) {
                  if (log.isErrorEnabled()) {
                    log.error("For repo " + ((GithubRepoImpl) DnqUtils.getPersistentClassInstance(repo, "GithubRepo")).getFullName(repo), exception);
                  }
                }
              }
            }
          }
        }
        );
      }
    }
    );
  }

}
