// Stand-in for the web framework's page id parameter (the maker's page runtime is not published).
package jetbrains.mps.webr.runtime.templateComponent;

public class IdParameter {
}
