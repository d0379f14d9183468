package jetbrains.charisma.main;

import jetbrains.charisma.wiki.WikiHelpWrapper_RootHtmlTemplateController;
import jetbrains.youtrack.ssl.keystore.StorageImpl;
import jetbrains.youtrack.ssl.ui.SslManagement_RootHtmlTemplateController;
import webr.framework.controller.BaseApplication;

/**
 * The admin pages' part of the start: the key storages' persistent class and the pages
 * SslManagement (key storages) and WikiHelpWrapper (wiki help). The application logo is changed
 * from the header of the admin pages' layout.
 */
public class AdminSetup {
  public AdminSetup() {
  }

  public static void registerPersistentClasses() {
    new StorageImpl().run();
  }

  public static void registerPages() {
    BaseApplication.registerController("SslManagement", new SslManagement_RootHtmlTemplateController());
    BaseApplication.registerController("WikiHelpWrapper", new WikiHelpWrapper_RootHtmlTemplateController());
  }
}
