/*
 * Base for modal form dialogs: renderTemplate draws a titled panel with the subclass's form and Ok
 * and Cancel buttons. Subclasses usually store their inputs, then call show(), which re-renders
 * and reveals the panel. Ok calls submit() and hides only on true; Cancel hides without
 * submitting. Hiding changes visibility only and re-renders nothing.
 */
package jetbrains.charisma.customfields.ui;

import java.util.LinkedHashMap;
import java.util.Map;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.textBuilder.TBuilderContext;

/**
 * A dialog of the custom-field admin pages: a title, a form and the buttons Ok and Cancel. show()
 * renders it anew and makes it visible; Ok closes it once submit() has taken the form.
 */
public abstract class FormDialog extends TemplateComponent {
  protected FormDialog(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  @Override
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("ok").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        // A false result leaves the dialog visible so the user can correct the form.
        if (submit()) {
          hide();
        }
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("cancel").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        hide();
      }
    }));
  }

  /**
   * Used as the panel title; it is HTML-escaped there.
   */
  protected abstract String getTitle();

  /**
   * Called inside the panel content, before the two buttons.
   */
  protected abstract void renderForm(TBuilderContext builderContext);

  /**
   * Acts on the posted form; false keeps the dialog open.
   */
  protected abstract boolean submit();

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    FormInputs.openPanel(this, "dialog", "jt-panel jt-dialog", getTitle(), builderContext);
    renderForm(builderContext);
    FormInputs.button(this, "ok", "Ok", builderContext);
    FormInputs.button(this, "cancel", "Cancel", builderContext);
    FormInputs.closePanel(builderContext);
  }

  protected void show() {
    // The refresh comes first so the form reflects whatever state the subclass set before calling
    // show; only then is the panel made visible.
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    Widget.addCommandResponseSafe(this, HtmlDialog.setVisible(getWidget("dialog").getWidgetId(), true));
  }

  private void hide() {
    Widget.addCommandResponseSafe(this, HtmlDialog.setVisible(getWidget("dialog").getWidgetId(), false));
  }

  /**
   * A choice of the entities, each shown by its presentation.
   */
  protected void renderSelect(String input, String label, Iterable<Entity> options, _FunctionTypes._return_P1_E0<String, Entity> presentation, TBuilderContext builderContext) {
    // Keys are the converter strings of the entities, so FormInputs.value can convert the posted
    // choice back into an Entity; entities with the same string keep the first position but the
    // later text.
    Map<String, String> texts = new LinkedHashMap<String, String>();
    for (Entity option : options) {
      texts.put(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(option), presentation.invoke(option));
    }
    // No option is passed as selected, so none carries the selected attribute.
    FormInputs.select(this, input, label, texts, null, builderContext);
  }
}
