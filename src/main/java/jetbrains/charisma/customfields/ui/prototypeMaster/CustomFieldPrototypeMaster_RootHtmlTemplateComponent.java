/*
 * Lets an authorised user edit a custom field prototype on one form, with every read and save
 * going through the EditStrategy built from the "prototype" template parameter. Clicking save
 * checks the name and gathers the form into a ModifiablePrototypeInfo. If the type is unchanged,
 * that info is applied at once; a different type is parked in pending instead. While pending is
 * set, rendering swaps the form for the strategy's warning with convert and cancel buttons.
 * Convert applies the parked info, and cancel drops it and clears the strategy's conversion flag.
 */
package jetbrains.charisma.customfields.ui.prototypeMaster;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.LinkedHashMap;
import java.util.Map;

import jetbrains.charisma.customfields.complex.common.CustomFieldConverters;
import jetbrains.charisma.customfields.ui.FormInputs;
import jetbrains.charisma.customfields.ui.master.MasterException;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Page "CustomFieldPrototypeMaster" (action parameter "prototype"), for users who may edit the
 * prototype: its name, aliases, type, visibility, auto-attach and privacy, saved through the
 * EditStrategy. A new type is saved only after the strategy's warning is confirmed.
 */
public class CustomFieldPrototypeMaster_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * Built lazily by getStrategy from the prototype and then reused, so the conversion flag set on
   * it stays with the same instance.
   */
  private EditStrategy strategy;
  /**
   * What the form held when a type conversion waits for confirmation; null otherwise.
   */
  private ModifiablePrototypeInfo pending;

  public CustomFieldPrototypeMaster_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  @Override
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("save").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        String name = FormInputs.value(CustomFieldPrototypeMaster_RootHtmlTemplateComponent.this, "name", String.class);
        // An invalid name stops the save before the type is compared, so no conversion is offered
        // for a form that could not be saved.
        if (!(getStrategy().isValidName(name))) {
          Widget.addCommandResponseSafe(CustomFieldPrototypeMaster_RootHtmlTemplateComponent.this, BaseHtmlTemplate.showErrorMessage(CustomFieldPrototypeMaster_RootHtmlTemplateComponent.this, getStrategy().getWrongNameErrorMessage()));
          return;
        }
        // Unchecked or absent checkboxes count as false through isChecked. The auto-attach choice
        // travels inside Defaults so the strategy can check it against the type.
        ModifiablePrototypeInfo info = new ModifiablePrototypeInfo(getChosenType(), name, FormInputs.value(CustomFieldPrototypeMaster_RootHtmlTemplateComponent.this, "aliases", String.class), isChecked("visible"), isChecked("private"), new Defaults(isChecked("autoAttached")));
        // Compared by reference with the current type; getChosenType returns getType() itself when
        // the posted type name is missing or equals the current one.
        if (info.getType() == getType()) {
          apply(info);
        } else {
          // Parks the collected form so convert can apply it after confirmation; while this is
          // non-null, renderTemplate shows the warning instead of the form.
          pending = info;
          // Cancel sets this flag back to false.
          getStrategy().setTypeConversion(true);
          Widget.addCommandResponseSafe(CustomFieldPrototypeMaster_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(CustomFieldPrototypeMaster_RootHtmlTemplateComponent.this));
        }
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("convert").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        // When applyFor throws MasterException, pending is not cleared, so the warning and both
        // buttons stay for another try or a cancel.
        apply(pending);
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      // The condition returns true only while a conversion is parked, that is after a save with a
      // new type and before any cancel.
      @Override
      public Boolean invoke() {
        return pending != null;
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("cancelConversion").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        // With pending cleared, the refresh below renders the ordinary form again.
        pending = null;
        getStrategy().setTypeConversion(false);
        Widget.addCommandResponseSafe(CustomFieldPrototypeMaster_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(CustomFieldPrototypeMaster_RootHtmlTemplateComponent.this));
      }
    }));
  }

  @Override
  protected void createExecutor() {
    executor = new PerRequestTransactionExecutor();
  }

  @Override
  public boolean hasAccess(TBuilderContext builderContext) {
    Entity prototype = getPrototype();
    // The && short-circuits, so the cast to CustomFieldPrototypeImpl runs only after _instanceOf
    // has accepted the entity as a CustomFieldPrototype.
    return DnqUtils._instanceOf(prototype, "CustomFieldPrototype") && ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).isEditAccessible(prototype);
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Entity prototype = getPrototype();
    FormInputs.openPanel(this, "prototypeMaster", "jt-panel", getStrategy().getActionTitle(), builderContext);
    if (pending == null) {
      // The name starts from the stored value with null as fallback, while aliases come from the
      // strategy rather than from the entity.
      FormInputs.text(this, "name", "Name", PrimitiveAssociationSemantics.get(prototype, "name", String.class, null), builderContext);
      FormInputs.text(this, "aliases", "Aliases", getStrategy().getAliases(), builderContext);
      // LinkedHashMap keeps the strategy's order of types. Each option uses the type name as both
      // key and label, which getChosenType reads back; the current type's name is preselected.
      Map<String, String> types = new LinkedHashMap<String, String>();
      for (String typeName : getStrategy().getTypesToShow()) {
        types.put(typeName, typeName);
      }
      FormInputs.select(this, "type", "Type", types, getType().getName(), builderContext);
      // The visibility and auto-attach checkboxes start unchecked when the stored flag is null,
      // through the false default.
      FormInputs.checkbox(this, "visible", "Visible by default", PrimitiveAssociationSemantics.get(prototype, "defaultVisibility", Boolean.class, false), builderContext);
      FormInputs.checkbox(this, "autoAttached", "Attach to new projects", PrimitiveAssociationSemantics.get(prototype, "autoAttached", Boolean.class, false), builderContext);
      FormInputs.checkbox(this, "private", "Private", ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).isPrivate(prototype), builderContext);
      FormInputs.button(this, "save", getStrategy().getActionName(), builderContext);
    } else {
      builderContext.appendIndent();
      builderContext.append("<p class=\"note\">");
      // The strategy's warning is HTML-escaped before it goes into the note paragraph.
      builderContext.append(HtmlStringUtil.html(getStrategy().getLastWarning()));
      builderContext.append("</p>");
      builderContext.appendNewLine();
      FormInputs.button(this, "convert", getStrategy().getActionName(), builderContext);
      FormInputs.button(this, "cancelConversion", "Cancel", builderContext);
    }
    FormInputs.closePanel(builderContext);
  }

  /**
   * Saves through the strategy and goes back to the page the editor was opened from; a choice the
   * strategy refuses is reported and the form stays.
   */
  private void apply(ModifiablePrototypeInfo info) {
    try {
      getStrategy().applyFor(info);
      // The redirect back is sent only when applyFor returned without throwing.
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.redirectBack(this));
    } catch (MasterException e) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, e.getMessage()));
    }
  }

  private Entity getPrototype() {
    // Anything that is not an Entity, including a missing parameter, yields null.
    Object prototype = getTemplateParameters().get("prototype");
    return (prototype instanceof Entity ?
      (Entity) prototype :
      null
    );
  }

  private EditStrategy getStrategy() {
    if (strategy == null) {
      strategy = new EditStrategy(getPrototype());
    }
    return strategy;
  }

  private CustomFieldType getType() {
    // Reads the type from the persistent class on every call instead of caching it.
    return ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getPrototype(), "CustomFieldPrototype")).getType(getPrototype());
  }

  /**
   * The posted type name: the prototype's own type, or the target of the conversion offered under
   * that name.
   */
  private CustomFieldType getChosenType() {
    String typeName = FormInputs.value(this, "type", String.class);
    // A null value, as when no type was posted, keeps the current type.
    if (typeName == null || typeName.equals(getType().getName())) {
      return getType();
    }
    // Finds the converter from the current type to the named one through the
    // "customFieldConverters" bean and takes its target type.
    return ((CustomFieldConverters) ServiceLocator.getBean("customFieldConverters")).findConverter(getType(), typeName).getTo();
  }

  private boolean isChecked(String input) {
    // Boolean.TRUE.equals turns null into false, so an unchecked or missing box needs no unboxing.
    return Boolean.TRUE.equals(FormInputs.value(this, input, Boolean.class));
  }

  /**
   * The page edits no defaults: the prototype keeps its own; auto-attaching is as the type allows.
   */
  private class Defaults implements ModifiablePrototypeInfo.DefaultsInfo {
    private final boolean autoAttached;

    private Defaults(boolean autoAttached) {
      this.autoAttached = autoAttached;
    }

    public void checkAutoAttachedConstraints() throws MasterException {
      // The type's constraints are checked only when attaching to new projects was asked for, so
      // an unchecked box never fails here.
      if (autoAttached) {
        getType().checkAutoAttachedConstraints(getPrototype());
      }
    }

    public Boolean getAutoAttached() {
      return autoAttached;
    }

    public Entity getEditedDefaults() {
      // Hands the strategy the prototype's stored "defaults" entity, since this page edits none.
      return AssociationSemantics.getToOne(getPrototype(), "defaults");
    }
  }
}
