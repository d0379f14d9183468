package jetbrains.charisma.main;

import java.util.Arrays;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.user.apiKey.ApiKeyImpl;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.mps.webr.rpc.rest.runtime.RestResourceContainer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.integration.github.persistence.GithubRepoImpl;
import jetbrains.youtrack.integration.github.plugin.GithubHookConfigListenerServiceLocatorListener;
import jetbrains.youtrack.integration.github.rest.GitHubResource;
import jetbrains.youtrack.integration.github.ui.CommitNotFound_HtmlTemplateComponent;
import jetbrains.youtrack.integration.github.ui.EditGithubRepoDialog_HtmlTemplateComponent;

import webr.framework.controller.BaseApplication;

/**
 * The repository-hosting integration's part of the start: the repository links, groups and API
 * keys, the commit lookup /rest/gitHub, the pages EditGithubRepoDialog (?project=<id>) and
 * CommitNotFound, and the listener keeping the service hooks current. The hosting service's API
 * is at setting github.api.url.
 */
public class GithubSetup {
  public GithubSetup() {
  }

  public static void registerPersistentClasses() {
    new GithubRepoImpl().run();
    new UserGroupImpl().run();
    new ApiKeyImpl().run();
  }

  public static void registerBeans() {
    ((RestResourceContainer) ServiceLocator.getBean("restResourceContainer")).setRestResources(Arrays.<RestResource>asList(new GitHubResource()));
    BaseApplication.registerTemplateComponent("EditGithubRepoDialog", EditGithubRepoDialog_HtmlTemplateComponent.class);
    BaseApplication.registerTemplateComponent("CommitNotFound", CommitNotFound_HtmlTemplateComponent.class);
    new GithubHookConfigListenerServiceLocatorListener();
  }
}
