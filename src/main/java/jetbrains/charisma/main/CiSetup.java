/*
 * Registers the CI integration at start: its three persistent classes, a page controller for an
 * issue's changes panel, a helper for notification templates and a background fetch. The
 * controller turns the "issue" action parameter into an entity and builds the panel from the issue
 * and its changes. The fetch processor is created during registration but started, with its first
 * job queued, only in onAfterInit.
 */
package jetbrains.charisma.main;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.teamcity.persistence.FetchChangesJob;
import jetbrains.charisma.teamcity.persistence.TCIntegrationMethods;
import jetbrains.charisma.teamcity.persistence.TeamcityBuildConfMappingImpl;
import jetbrains.charisma.teamcity.persistence.TeamcityChangeImpl;
import jetbrains.charisma.teamcity.persistence.TeamcityServerImpl;
import jetbrains.charisma.teamcity.ui.changes.TeamcityChangesInMail;
import jetbrains.charisma.teamcity.ui.changes.TeamcityChanges_HtmlTemplateComponent;
import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.core.execution.ThreadJobProcessor;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.controller.NotificationRendererController;

import webr.framework.controller.BaseApplication;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The CI integration's part of the start: the CI servers, build-configuration mappings and
 * changes; the fetch of every enabled mapping's new changes every ci.fetch.period seconds (60);
 * the changes panel of an issue at /TeamcityChanges?issue=<issue id> (for those who may read the
 * issue); the notification templates' method vcsChanges(issue), the panel as a mail shows it.
 */
public class CiSetup {
  public CiSetup() {
  }

  public static void registerPersistentClasses() {
    new TeamcityServerImpl().run();
    new TeamcityBuildConfMappingImpl().run();
    new TeamcityChangeImpl().run();
  }

  public static void registerBeans() {
    BaseApplication.registerController("TeamcityChanges", new RootTemplateController("TeamcityChanges") {
      public ActionController createAction(String idParameterValue, String windowId) {
        return new TemplateActionController("TeamcityChanges", windowId, this) {
          public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
            // The string parameter is converted to an Entity through the "typeConvertManager"
            // bean; the result is checked before any cast.
            Object issue = ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("issue"), Entity.class.getName());
            // A value that is not an Issue, or an issue the user may not READ, yields a null
            // component; the casts run only after _instanceOf has passed.
            if (!(DnqUtils._instanceOf(issue, "Issue")) || !(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) issue, "Issue")).isAccessible(OperationImpl.READ.get(), (Entity) issue))) {
              return null;
            }
            Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("issue", issue);
            // Changes are read once, when the component is created, and passed in with the issue.
            parameters.put("changes", TCIntegrationMethods.getChanges((Entity) issue));
            TemplateComponent panel = new TeamcityChanges_HtmlTemplateComponent(this, "TeamcityChanges", parameters);
            panel.setRefName("TeamcityChanges");
            return panel;
          }
        };
      }
    });
    ((NotificationRendererController) ServiceLocator.getBean("notificationRendererController")).getConfiguration().setSharedVariable("vcsChanges", new TeamcityChangesInMail());
    final ThreadJobProcessor fetchProcessor = new ThreadJobProcessor("ci-fetch");
    new ServiceLocatorAdapter() {
      public void onAfterInit() {
        fetchProcessor.start();
        // Long.getLong reads the system property in seconds, default 60, and the factor 1000 turns
        // it into milliseconds: 60 gives 60000. The processor is started before the job is queued
        // at normal priority.
        new FetchChangesJob(fetchProcessor, Long.getLong("ci.fetch.period", 60L) * 1000).queue(Priority.normal);
      }
    };
  }
}
