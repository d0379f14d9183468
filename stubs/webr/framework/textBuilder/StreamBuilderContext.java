// Stand-in for the web framework's output buffer and render state (the maker's page runtime is not published).
package webr.framework.textBuilder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;
import webr.framework.function.HtmlStringUtil;

public class StreamBuilderContext implements TBuilderContext, TemplateBuilderContext {
  private StringBuilder buffer = new StringBuilder();
  private final Deque<StringBuilder> savedBuffers = new ArrayDeque<StringBuilder>();
  private final Deque<String> openBlocks = new ArrayDeque<String>();
  private final Map<String, List<String>> contentBlocks = new LinkedHashMap<String, List<String>>();
  private final Deque<TemplateComponent> components = new ArrayDeque<TemplateComponent>();
  private int indent;
  private String currentTemplateName;
  private String currentLayoutName;
  private String windowId;

  protected StreamBuilderContext() {
  }

  public static TBuilderContext create(boolean streamed) {
    return new StreamBuilderContext();
  }

  public void append(String text) {
    if (text != null) {
      buffer.append(text);
    }
  }

  // The page is written whole once rendered (the client script goes in at its end), so nothing leaves early.
  public void flush() {
  }

  public TemplateComponent getCurrentTemplateComponent() {
    return components.peek();
  }

  public void appendIndent() {
    for (int i = 0; i < indent; i++) {
      buffer.append("  ");
    }
  }

  public void appendNewLine() {
    buffer.append('\n');
  }

  public void increaseIndent() {
    indent++;
  }

  public void decreaseIndent() {
    indent = Math.max(0, indent - 1);
  }

  public void saveBuffer() {
    savedBuffers.push(buffer);
    buffer = new StringBuilder();
  }

  public void restoreBuffer(HtmlStringUtil.EscapeKind escapeKind) {
    String text = buffer.toString();
    buffer = savedBuffers.pop();
    buffer.append(escapeKind == HtmlStringUtil.EscapeKind.ESCAPE_STRING_LITERAL ? JsStringUtil.stringLiteral(text) : text);
  }

  public void startContentBlock(String blockName) {
    openBlocks.push(blockName);
    saveBuffer();
  }

  public void endContentBlock() {
    String text = buffer.toString();
    buffer = savedBuffers.pop();
    String name = openBlocks.pop();
    List<String> block = contentBlocks.get(name);
    if (block == null) {
      contentBlocks.put(name, block = new ArrayList<String>());
    }
    block.add(text);
  }

  // The pieces written to the named content block ("__JAVASCRIPT_CONTENT__" holds the page scripts).
  public List<String> getContentBlock(String blockName) {
    List<String> block = contentBlocks.get(blockName);
    return block == null ? new ArrayList<String>() : block;
  }

  public String getText() {
    return buffer.toString();
  }

  public String checkId(String id, Object... params) {
    return ParameterUtil.getParameterString(id, params);
  }

  public void pushCurrentTemplateComponent(TemplateComponent component) {
    components.push(component);
  }

  public void popCurrentTemplateComponent() {
    components.pop();
  }

  public <T extends TemplateComponent> T getOldChildTemplateComponent(String name) {
    TemplateComponent current = components.peek();
    return current == null ? null : (T) TemplateComponent.getChildTemplateComponent(current, name);
  }

  public void setCurrentTemplateName(String name) {
    currentTemplateName = name;
  }

  public String getCurrentTemplateName() {
    return currentTemplateName;
  }

  public void setCurrentLayoutName(String name) {
    currentLayoutName = name;
  }

  public String getCurrentLayoutName() {
    return currentLayoutName;
  }

  public void setWindowId(String windowId) {
    this.windowId = windowId;
  }

  public String getWindowId() {
    return windowId;
  }
}
