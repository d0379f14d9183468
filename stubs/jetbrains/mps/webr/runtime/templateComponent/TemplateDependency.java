// Stand-in for the web framework's static description of a template's dependencies (the maker's page runtime is not published).
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.List;
import jetbrains.mps.webr.javascript.runtime.jsDependencies.InnerTemplate;

public interface TemplateDependency {
  String getName();
  String getClassName();
  List<String> getCssDependencies();
  List<String> getDependencies();
  List<InnerTemplate> getInnerTemplates();
}
