// Stand-in for the web framework's page controller base (the maker's page runtime is not published).
package jetbrains.mps.webr.runtime.templateComponent;

public abstract class RootTemplateController implements ActionFactory {
  private final String templateName;

  public RootTemplateController(String templateName) {
    this.templateName = templateName;
  }

  public String getTemplateName() {
    return templateName;
  }

  public abstract ActionController createAction(String idParameterValue, String windowId);
}
