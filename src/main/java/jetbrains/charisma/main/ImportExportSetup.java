package jetbrains.charisma.main;

import java.util.Arrays;

import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.mps.webr.rpc.rest.runtime.RestResourceContainer;
import jetbrains.mps.webr.rpc.rest.runtime.Transformers;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.restImport.ExportResource;
import jetbrains.youtrack.restImport.ImportResource;

/**
 * The REST import and export's part of the start: both resources and the "projectById" parameter
 * transformer (a project's short name to the project; null when there is none, which the resources
 * answer themselves).
 */
public class ImportExportSetup {
  public ImportExportSetup() {
  }

  public static void registerBeans() {
    ((RestResourceContainer) ServiceLocator.getBean("restResourceContainer")).setRestResources(Arrays.<RestResource>asList(new ImportResource(), new ExportResource()));
    Transformers.register("projectById", new _FunctionTypes._return_P1_E0<Entity, String>() {
      public Entity invoke(String shortName) {
        return ProjectImpl.findProject(shortName);
      }
    });
  }
}
