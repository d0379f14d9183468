package jetbrains.charisma.main;

import java.util.Collections;

import jetbrains.charisma.smartui.releaseNotes.CustomReleaseNotesIssueView_HtmlTemplateComponent;
import jetbrains.charisma.smartui.releaseNotes.TemplateConfiguration;
import jetbrains.charisma.smartui.workspace.Issues_RootHtmlTemplateComponent;
import jetbrains.mps.webr.htmlComponent.runtime.KeyContainer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import webr.framework.controller.BaseApplication;

/**
 * The issue list's part of the start: the page Issues (the list with its tags toolbar, "did you
 * mean" block and notification rules), also as the page Search of a saved search or tag, the
 * release-notes view of an issue mounted by its name, the beans keyContainer and
 * templateConfiguration.
 */
public class IssueListSetup {
  public IssueListSetup() {
  }

  public static void registerBeans() {
    ServiceLocator.setBean("keyContainer", new KeyContainer(Collections.singletonMap("CollapseExpandSidebar", "Ctrl+Alt+S")));
    ServiceLocator.setBean("templateConfiguration", new TemplateConfiguration());
    BaseApplication.registerTemplateComponent("Issues", Issues_RootHtmlTemplateComponent.class);
    BaseApplication.registerTemplateComponent("Search", Issues_RootHtmlTemplateComponent.class);
    BaseApplication.registerTemplateComponent("CustomReleaseNotesIssueView", CustomReleaseNotesIssueView_HtmlTemplateComponent.class);
  }
}
