package jetbrains.charisma.main;

import java.util.Arrays;

import jetbrains.charisma.rest.IssueIntellisenseResource;
import jetbrains.charisma.rest.UserUserTagResource;
import jetbrains.charisma.service.UserFilterService;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.persistent.DetailLevelImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.charisma.user.profile.ProfileCheckBox;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.mps.webr.rpc.rest.runtime.RestResourceContainer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.youtrack.debug.search.SearchDebug_RootHtmlTemplateController;
import webr.framework.controller.BaseApplication;

/**
 * The search's part of the start: saved searches, tags and search requests; the beans parser,
 * userFilterService and enableDidYouMeanForSearches; the REST resources of query completions and
 * of a user's tags; the admin page SearchDebug; the issue list's detail levels.
 */
public class SearchSetup {
  public SearchSetup() {
  }

  public static void registerPersistentClasses() {
    new WatchFolderImpl().run();
    new SavedQueryImpl().run();
    new IssueTagImpl().run();
    new SearchRequestImpl().run();
    new DetailLevelImpl().run();
  }

  public static void registerBeans() {
    ServiceLocator.setBean("parser", new Parser());
    ServiceLocator.setBean("userFilterService", new UserFilterService());
    ServiceLocator.setBean("enableDidYouMeanForSearches", new ProfileCheckBox("disableDidYouMeanForSearches"));
    ((RestResourceContainer) ServiceLocator.getBean("restResourceContainer")).setRestResources(Arrays.<RestResource>asList(new IssueIntellisenseResource(), new UserUserTagResource()));
    BaseApplication.registerController("SearchDebug", new SearchDebug_RootHtmlTemplateController());
  }

  /**
   * Makes the detail levels when the store has none.
   */
  public static void createInitialData() {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        DetailLevelImpl.createLevels();
      }
    });
  }
}
