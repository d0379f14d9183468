/*
 * Runs in two static steps. registerPersistentClasses runs the core persistent classes'
 * registrations. registerBeans puts the security, authentication and issue helper beans into the
 * ServiceLocator by name, sets the user REST resource and adds a transformer from a login to a
 * user entity.
 */
package jetbrains.charisma.main;

import java.util.Arrays;

import jetbrains.charisma.authentication.DatabaseAuthenticationManager;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.security.UserRoleImpl;
import jetbrains.charisma.persistence.user.ReporterPermissions;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueLinkTypeAux;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.charisma.rest.UserResource;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.rpc.rest.runtime.RESTNotFoundException;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.mps.webr.rpc.rest.runtime.RestResourceContainer;
import jetbrains.mps.webr.rpc.rest.runtime.Transformers;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManagerImpl;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigatorImpl;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;

/**
 * The core domain's part of the start: its persistent classes, beans, REST resources and REST
 * parameter transformers.
 */
public class CoreSetup {
  public CoreSetup() {
  }

  /**
   * Each persistent class is constructed and run once, users and security classes first, then
   * folders, projects, issues and the rest.
   */
  public static void registerPersistentClasses() {
    new UserImpl().run();
    new UserRoleImpl().run();
    new PermissionImpl().run();
    new OperationImpl().run();
    new IssueFolderImpl().run();
    new ProjectImpl().run();
    new IssueImpl().run();
    new ProjectCustomFieldImpl().run();
    new ApplicationMetaDataImpl().run();
    new IssueLinkPrototypeImpl().run();
  }

  public static void registerBeans() {
    // Beans are stored by name and fetched later under the same name; CurrentUserResidence, for
    // one, reads "principalManager".
    ServiceLocator.setBean("principalManager", new PrincipalManagerImpl());
    ServiceLocator.setBean("securityNavigator", new SecurityNavigatorImpl());
    ServiceLocator.setBean("authenticationManager", new DatabaseAuthenticationManager());
    ServiceLocator.setBean("reporterPermissions", new ReporterPermissions());
    ServiceLocator.setBean("issueLinkTypeAux", new IssueLinkTypeAux());
    ServiceLocator.setBean("userActionJobContainer", new UserActionJobContainer());
    ((RestResourceContainer) ServiceLocator.getBean("restResourceContainer")).setRestResources(Arrays.<RestResource>asList(new UserResource()));
    // "userByLogin" resolves a login through UserImpl.findByLogin. An unknown login throws
    // RESTNotFoundException with a message such as "User x not found." instead of returning null.
    Transformers.register("userByLogin", new _FunctionTypes._return_P1_E0<Entity, String>() {
      public Entity invoke(String login) {
        Entity user = UserImpl.findByLogin(login);
        if (user == null) {
          throw new RESTNotFoundException("User " + login + " not found.");
        }
        return user;
      }
    });
  }
}
