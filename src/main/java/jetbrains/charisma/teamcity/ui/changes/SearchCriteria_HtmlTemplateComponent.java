/*
 * Keeps a search form's three text fields between requests and turns them into a time range.
 * onEnter seeds the two day fields. renderTemplate writes the inputs with populators that copy
 * posted values back into the fields. A Search click parses both days and calls "onSearch" with
 * the text and millisecond bounds. Days are converted in the current user's time zone, the same
 * zone used for the defaults, and a day that fails to parse is highlighted instead of searched.
 */
package jetbrains.charisma.teamcity.ui.changes;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The manual search for CI changes: a text and the days from and to (yyyy-MM-dd in the user's
 * time zone, both included; the last week at first). Search hands the text and the first and last
 * millisecond to the template parameter "onSearch", Cancel calls "onCancel". Its element is the
 * widget "searchCriteria", which the parent toggles.
 */
public class SearchCriteria_HtmlTemplateComponent extends TemplateComponent {
  /**
   * This pattern both prints the defaults and parses the input; input that does not match makes
   * parseLocalDate throw, and parseDay catches that.
   */
  private static final DateTimeFormatter DAY = DateTimeFormat.forPattern("yyyy-MM-dd");
  /**
   * The field values as last rendered or posted; text has no default and starts as null.
   */
  private String text;
  private String from;
  private String to;

  public SearchCriteria_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SearchCriteria_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SearchCriteria", templateParameters);
  }

  public SearchCriteria_HtmlTemplateComponent() {
    super(null, null, "SearchCriteria");
  }

  /**
   * "onCancel" and "onSearch" are read from the template parameters only when a click happens and
   * are cast and invoked without a check, so they must be set by then.
   */
  @Override
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("search").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        search();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("cancel").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((_FunctionTypes._void_P0_E0) getTemplateParameters().get("onCancel")).invoke();
      }
    }));
  }

  /**
   * Resets the days on each entry: from is seven days before today and to is today, so the default
   * range covers eight calendar days.
   */
  @Override
  protected void onEnter() {
    LocalDate today = new LocalDate(timeZone());
    from = DAY.print(today.minusDays(7));
    to = DAY.print(today);
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id is registered as the refresh element, so a refresh redraws this div; tryRenderHidden
    // may end rendering before any markup is written.
    String id = ParameterUtil.getParameterString("id", getFullLabeledInputName("searchCriteria"));
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div cn=\"");
    builderContext.append(getRefPath("searchCriteria"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", getFullLabeledInputName("searchCriteria"))));
    builderContext.append("\" class=\"tc-search-criteria\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Each populator writes the posted value back into its field, so the next Search reads what
    // the user typed.
    appendInput(builderContext, "text", "Text", text, new ValuePopulator() {
      public void populate(BoundValue value, ITemplateComponentProvider provider) {
        text = ((BoundValue<String>) value).getParameterValue(String.class);
      }
    });
    appendInput(builderContext, "from", "From", from, new ValuePopulator() {
      public void populate(BoundValue value, ITemplateComponentProvider provider) {
        from = ((BoundValue<String>) value).getParameterValue(String.class);
      }
    });
    appendInput(builderContext, "to", "To", to, new ValuePopulator() {
      public void populate(BoundValue value, ITemplateComponentProvider provider) {
        to = ((BoundValue<String>) value).getParameterValue(String.class);
      }
    });
    appendButton(builderContext, "search", "Search");
    appendButton(builderContext, "cancel", "Cancel");
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * registerInputValue binds the current value and its populator to the input's post name; the
   * string it returns becomes the HTML-escaped value attribute. The label is written unescaped, so
   * it must be fixed text.
   */
  private void appendInput(TBuilderContext builderContext, String name, String label, String value, ValuePopulator populator) {
    String inputName = ParameterUtil.getParameterStringWithPost(getFullLabeledInputName(name));
    builderContext.appendIndent();
    builderContext.append("<label for=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", getFullLabeledInputName(name))));
    builderContext.append("\">");
    builderContext.append(label);
    builderContext.append("</label> <input type=\"text\" class=\"jt-input\" name=\"");
    builderContext.append(HtmlStringUtil.html(inputName));
    builderContext.append("\" cn=\"");
    builderContext.append(getRefPath(name));
    builderContext.append("\" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", getFullLabeledInputName(name))));
    builderContext.append("\" value=\"");
    builderContext.append(HtmlStringUtil.html(registerInputValue(BoundValue.create(value, populator), inputName, false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
  }

  /**
   * The label is written unescaped, so only fixed text such as "Search" belongs here.
   */
  private void appendButton(TBuilderContext builderContext, String name, String label) {
    builderContext.appendIndent();
    builderContext.append("<button cn=\"");
    builderContext.append(getRefPath(name));
    builderContext.append("\" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", getFullLabeledInputName(name))));
    builderContext.append("\" class=\"jt-button\">");
    builderContext.append(label);
    builderContext.append("</button>");
    builderContext.appendNewLine();
  }

  /**
   * Both days are parsed before the check, so when both are bad, both fields get highlighted in
   * one click.
   */
  private void search() {
    LocalDate fromDay = parseDay("from", from);
    LocalDate toDay = parseDay("to", to);
    // On a bad day nothing is searched. Otherwise the lower bound is the start of "from" and the
    // upper bound is the start of the day after "to" minus one millisecond. For example, with from
    // and to on the same day the range spans 86,399,999 ms on a day without a clock change.
    if (fromDay == null || toDay == null) {
      return;
    }
    ((_FunctionTypes._void_P3_E0<String, Long, Long>) getTemplateParameters().get("onSearch")).invoke(text, fromDay.toDateTimeAtStartOfDay(timeZone()).getMillis(), toDay.plusDays(1).toDateTimeAtStartOfDay(timeZone()).getMillis() - 1);
  }

  /**
   * The day, or null when the field holds none; the field is then highlighted.
   */
  private LocalDate parseDay(String name, String value) {
    // trim lets surrounding spaces through; a null field also ends in the catch, because trim then
    // throws a NullPointerException.
    try {
      return DAY.parseLocalDate(value.trim());
    } catch (RuntimeException e) {
      // The hint goes back as a command response that highlights the field's widget; the field
      // keeps the text the user typed.
      Widget.addCommandResponseSafe(this, HtmlTextComponent.highlight(getWidget(name).getWidgetId(), "Enter a day as yyyy-mm-dd"));
      return null;
    }
  }

  /**
   * Reads the current user's zone on each call, so the defaults and the bounds follow a changed
   * setting.
   */
  private static DateTimeZone timeZone() {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident());
  }
}
