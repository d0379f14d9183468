// Stand-in for the web framework's builder context of stateful components (the maker's page runtime is not published).
package webr.framework.textBuilder;

import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import webr.framework.function.HtmlStringUtil;

public interface TBuilderContext {
  void append(String text);
  void flush();
  TemplateComponent getCurrentTemplateComponent();
  void appendIndent();
  void appendNewLine();
  void increaseIndent();
  void decreaseIndent();
  void saveBuffer();
  void restoreBuffer(HtmlStringUtil.EscapeKind escapeKind);
  void startContentBlock(String blockName);
  void endContentBlock();
  String checkId(String id, Object... params);
  void pushCurrentTemplateComponent(TemplateComponent component);
  void popCurrentTemplateComponent();
  <T extends TemplateComponent> T getOldChildTemplateComponent(String name);
  void setCurrentTemplateName(String name);
  void setCurrentLayoutName(String name);
  void setWindowId(String windowId);
}
