package jetbrains.charisma.customfields.ui;

import java.util.Map;

import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The elements, labelled inputs, links and buttons of the custom-field admin pages. An input posts
 * its value under the component's labelled input name and its widget id; value() reads it back.
 */
public class FormInputs {
  public FormInputs() {
  }

  /**
   * Opens the element of the component being rendered, with the id of the label, which its
   * refreshes replace; close() ends it.
   */
  public static void open(TemplateComponent component, String label, String cssClass, TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", component.getFullLabeledInputName(label));
    component.setRefreshElementId(id);
    builderContext.appendIndent();
    builderContext.append("<div cn=\"");
    builderContext.append(component.getRefPath(label));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(id));
    builderContext.append("\"");
    if (cssClass != null) {
      builderContext.append(" class=\"");
      builderContext.append(cssClass);
      builderContext.append("\"");
    }
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
  }

  /**
   * Opens the element as a panel with the title; closePanel() ends it.
   */
  public static void openPanel(TemplateComponent component, String label, String cssClass, String title, TBuilderContext builderContext) {
    open(component, label, cssClass, builderContext);
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    builderContext.append(HtmlStringUtil.html(title));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
  }

  public static void close(TBuilderContext builderContext) {
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  public static void closePanel(TBuilderContext builderContext) {
    close(builderContext);
    close(builderContext);
  }

  public static void text(TemplateComponent component, String input, String label, String value, TBuilderContext builderContext) {
    label(component, input, label, builderContext);
    builderContext.append("<input type=\"text\" class=\"jt-input\"");
    name(component, input, builderContext);
    builderContext.append(" value=\"");
    builderContext.append(HtmlStringUtil.html((value == null ?
      "" :
      value
    )));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
  }

  public static void checkbox(TemplateComponent component, String input, String label, boolean checked, TBuilderContext builderContext) {
    label(component, input, label, builderContext);
    builderContext.append("<input type=\"checkbox\"");
    name(component, input, builderContext);
    if (checked) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
  }

  /**
   * The options map values to their texts, in order.
   */
  public static void select(TemplateComponent component, String input, String label, Map<String, String> options, String selected, TBuilderContext builderContext) {
    label(component, input, label, builderContext);
    builderContext.append("<select class=\"jt-input\"");
    name(component, input, builderContext);
    builderContext.append(">");
    for (Map.Entry<String, String> option : options.entrySet()) {
      builderContext.append("<option value=\"");
      builderContext.append(HtmlStringUtil.html(option.getKey()));
      builderContext.append("\"");
      if (option.getKey().equals(selected)) {
        builderContext.append(" selected=\"selected\"");
      }
      builderContext.append(">");
      builderContext.append(HtmlStringUtil.html(option.getValue()));
      builderContext.append("</option>");
    }
    builderContext.append("</select>");
    builderContext.appendNewLine();
  }

  public static void button(TemplateComponent component, String widget, String label, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<button cn=\"");
    builderContext.append(component.getRefPath(widget));
    builderContext.append("\" id=\"");
    builderContext.append(HtmlStringUtil.html(component.getWidget(widget).getWidgetId()));
    builderContext.append("\" class=\"jt-button\">");
    builderContext.append(HtmlStringUtil.html(label));
    builderContext.append("</button>");
    builderContext.appendNewLine();
  }

  /**
   * A link (text: HTML) raising the widget's click event with the parameters p0, p1, ... (entities
   * by id).
   */
  public static void link(TemplateComponent component, String widget, String text, TBuilderContext builderContext, Object... parameters) {
    builderContext.append("<a cn=\"");
    builderContext.append(component.getRefPath(widget));
    builderContext.append("\"");
    for (int i = 0; i < parameters.length; i++) {
      builderContext.append(" p" + i + "=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(parameters[i])));
      builderContext.append("\"");
    }
    builderContext.append(" href=\"javascript:void(0)\">");
    builderContext.append(text);
    builderContext.append("</a>");
  }

  public static <T> T value(TemplateComponent component, String input, Class<T> type) {
    return ControllerOperations.getLabeledInputValue(component.getWidget(input).getWidgetId(), type);
  }

  private static void label(TemplateComponent component, String input, String label, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<label for=\"");
    builderContext.append(HtmlStringUtil.html(component.getWidget(input).getWidgetId()));
    builderContext.append("\">");
    builderContext.append(HtmlStringUtil.html(label));
    builderContext.append("</label> ");
  }

  private static void name(TemplateComponent component, String input, TBuilderContext builderContext) {
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(component.getFullLabeledInputName(input))));
    builderContext.append("\" id=\"");
    builderContext.append(HtmlStringUtil.html(component.getWidget(input).getWidgetId()));
    builderContext.append("\"");
  }
}
