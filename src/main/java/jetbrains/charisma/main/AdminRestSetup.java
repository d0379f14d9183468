package jetbrains.charisma.main;

import java.util.Arrays;

import jetbrains.charisma.customfields.complex.build.BuildBundleImpl;
import jetbrains.charisma.customfields.complex.build.BuildFieldType;
import jetbrains.charisma.customfields.complex.build.BuildImpl;
import jetbrains.charisma.smartadmin.rest.AdminIssueLinkTypeResource;
import jetbrains.charisma.smartadmin.rest.AdminPermissionResource;
import jetbrains.charisma.smartadmin.rest.AdminProjectProjectAssigneeResource;
import jetbrains.charisma.smartadmin.rest.AdminProjectProjectBuildResource;
import jetbrains.charisma.smartadmin.rest.AdminProjectProjectCustomfieldResource;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.mps.webr.rpc.rest.runtime.RestResourceContainer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

/**
 * The admin REST API's part of the start: the resources of issue link types, permissions and a
 * project's assignees, builds and custom fields; and the build field type ("build[1]", bean
 * "buildFieldType") with its bundles and builds, of which a project's builds are made.
 */
public class AdminRestSetup {
  public AdminRestSetup() {
  }

  public static void register() {
    new BuildBundleImpl().run();
    new BuildImpl().run();
    final BuildFieldType build = new BuildFieldType();
    CustomFieldsSetup.register(build, "build[1]", "buildFieldType");
    new ServiceLocatorAdapter() {
      public void onAfterInit() {
        _Txn.run(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            build.install();
          }
        });
      }
    };
    ((RestResourceContainer) ServiceLocator.getBean("restResourceContainer")).setRestResources(Arrays.<RestResource>asList(new AdminIssueLinkTypeResource(), new AdminPermissionResource(), new AdminProjectProjectAssigneeResource(), new AdminProjectProjectBuildResource(), new AdminProjectProjectCustomfieldResource()));
  }
}
