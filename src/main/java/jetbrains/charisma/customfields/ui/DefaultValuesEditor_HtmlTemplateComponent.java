/*
 * Renders and edits the default value of a project custom field inside an element that refreshes
 * can replace. When editable and the field has a bundle it offers a select of the bundle's
 * elements plus an empty "No default" choice, and a change rewrites the field's "defaultValues"
 * association. Otherwise it prints the current defaults as escaped text.
 */
package jetbrains.charisma.customfields.ui;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.LinkedHashMap;
import java.util.Map;

import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.plugins.DefaultFieldValueRenderer;
import jetbrains.charisma.plugins.DetalizationLevel;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The defaults renderer of the field types: the default value of a project field ("projectCF").
 * With "editable" and a bundle, a choice among the bundle's values or none; a change shows the
 * parent field list again, whose "can be empty" box depends on the defaults.
 */
public class DefaultValuesEditor_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Used both as the text of the empty select option and as the renderer's text when there are no
   * defaults.
   */
  private static final String NO_DEFAULT = "No default";

  public DefaultValuesEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  @Override
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("value").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        Entity field = (Entity) getTemplateParameters().get("projectCF");
        Entity value = FormInputs.value(DefaultValuesEditor_HtmlTemplateComponent.this, "value", Entity.class);
        // Existing defaults are cleared before adding, so a change leaves either no default (null
        // value) or exactly the one chosen.
        DirectedAssociationSemantics.clearToMany(field, "defaultValues");
        if (!(EntityOperations.equals(value, null))) {
          DirectedAssociationSemantics.createToMany(field, "defaultValues", value);
        }
        // The refresh is sent for the parent, not this component, so the whole parent template is
        // rendered again.
        Widget.addCommandResponseSafe(getParentTemplateComponent(), HtmlTemplate.refresh(getParentTemplateComponent()));
      }
    }));
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Entity field = (Entity) getTemplateParameters().get("projectCF");
    Entity bundle = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).<Entity>getBundle(field);
    Iterable<Entity> defaults = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getDefaultValues(field);
    FormInputs.open(this, "defaults", null, builderContext);
    // A field without a bundle, or a missing or non-TRUE "editable", falls back to the read-only
    // text.
    if (isEditable() && !(EntityOperations.equals(bundle, null))) {
      TypeConvertManager converter = (TypeConvertManager) ServiceLocator.getBean("typeConvertManager");
      // A LinkedHashMap keeps the empty "" option first and the bundle elements after it in the
      // order getElements returns them.
      Map<String, String> options = new LinkedHashMap<String, String>();
      options.put("", NO_DEFAULT);
      for (Entity element : ((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).getElements(bundle)) {
        // Options are keyed by the converter's string of each element, the same form
        // FormInputs.value converts back into an Entity.
        options.put(converter.toString(element), new DefaultFieldValueRenderer<Entity>(null, false).getPresentation(element, DetalizationLevel.BASIC));
      }
      // Only the first default is preselected; further defaults are not shown in the select.
      FormInputs.select(this, "value", "Default", options, converter.toString(QueryOperations.getFirst(defaults)), builderContext);
    } else {
      builderContext.appendIndent();
      // The renderer gets all defaults as a list, with NO_DEFAULT as its text for none, and its
      // output is HTML-escaped.
      builderContext.append(HtmlStringUtil.html(new DefaultFieldValueRenderer<Iterable<Entity>>(NO_DEFAULT, true).getPresentation(Sequence.fromIterable(defaults).toListSequence(), DetalizationLevel.BASIC)));
      builderContext.appendNewLine();
    }
    FormInputs.close(builderContext);
  }

  private boolean isEditable() {
    // Only Boolean.TRUE counts; a missing parameter or the string "true" give false.
    return Boolean.TRUE.equals(getTemplateParameters().get("editable"));
  }
}
