// Stand-in for the web framework's builder context of stateless templates (the maker's page runtime is not published).
package jetbrains.mps.webr.stateless.template.runtime;

public interface TemplateBuilderContext {
  void append(String text);
  void appendIndent();
  void appendNewLine();
  void increaseIndent();
  void decreaseIndent();
}
