/*
 * Renders one radio button for each bundle in "bundles", then a name box and a Create button, and
 * stores the chosen or newly created bundle in the info that getInfo returns. The radio's change
 * event sends back the bundle it was rendered with. The create click passes the typed name to the
 * "createBundle" function, stores what it returns and re-renders the step. Both handlers and the
 * render read the choice through getInfo, so a choice made in one request is what the next render
 * marks as checked.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.customfields.ui.FormInputs;
import jetbrains.charisma.customfields.ui.master.ProjectCustomFieldMasterInfo;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Wizard step choosing the bundle of a project field among "bundles", or creating one by name
 * through "createBundle"; the choice goes into the wizard's "info" (one of the step's own when the
 * step is shown alone). "callContainer" belongs to the wizard; the step leaves it alone.
 */
public class SelectBundleStep_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Created only by getInfo, and only when no "info" parameter is given; it lives as long as this
   * component, so a choice stored by one event is still there at the next render.
   */
  private ProjectCustomFieldMasterInfo ownInfo;

  public SelectBundleStep_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectBundleStep_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectBundleStep", templateParameters);
  }

  public SelectBundleStep_HtmlTemplateComponent() {
    super(null, null, "SelectBundleStep");
  }

  @Override
  protected void initEventHandlers() {
    // Parameter 0 is the p0 attribute of the clicked radio, the bundle's string id from
    // typeConvertManager, converted back to an Entity here.
    addEventHandler(new TemplateEventHandler(getWidget("bundle").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        getInfo().setBundle(HtmlComponentUtil.<Entity>getParameter(0, Entity.class));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("createBundle").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        // "createBundle" must be a function from the typed name to the bundle to select; whatever
        // it returns replaces the current choice.
        getInfo().setBundle(((_FunctionTypes._return_P1_E0<Entity, String>) getTemplateParameters().get("createBundle")).invoke(FormInputs.value(SelectBundleStep_HtmlTemplateComponent.this, "name", String.class)));
        // The refresh rebuilds the radios, whose checked flag is taken from getInfo, so they show
        // the bundle just stored.
        Widget.addCommandResponseSafe(SelectBundleStep_HtmlTemplateComponent.this, HtmlTemplate.refresh(SelectBundleStep_HtmlTemplateComponent.this));
      }
    }));
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    FormInputs.open(this, "selectBundle", null, builderContext);
    builderContext.appendIndent();
    builderContext.append("<p>Choose a bundle:</p>");
    builderContext.appendNewLine();
    // An empty "bundles" renders only the heading, the name box and the Create button.
    for (Entity bundle : (Iterable<Entity>) getTemplateParameters().get("bundles")) {
      builderContext.appendIndent();
      builderContext.append("<label><input type=\"radio\" name=\"");
      // Every radio gets the same name, so they form one group and the browser keeps at most one
      // checked.
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(getFullLabeledInputName("bundle"))));
      builderContext.append("\" cn=\"");
      builderContext.append(getRefPath("bundle"));
      builderContext.append("\" p0=\"");
      // p0 carries the bundle id, escaped for the attribute; the change handler reads it back as
      // parameter 0.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(bundle)));
      builderContext.append("\"");
      // When info holds no bundle yet, no radio is checked.
      if (EntityOperations.equals(bundle, getInfo().getBundle())) {
        builderContext.append(" checked=\"checked\"");
      }
      builderContext.append("/>");
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(bundle, "name", String.class, null)));
      builderContext.append("</label><br/>");
      builderContext.appendNewLine();
    }
    // The create handler reads this "name" input through FormInputs.value.
    FormInputs.text(this, "name", "New bundle", null, builderContext);
    FormInputs.button(this, "createBundle", "Create", builderContext);
    FormInputs.close(builderContext);
  }

  private ProjectCustomFieldMasterInfo getInfo() {
    // A wizard-supplied "info" always wins, so the step writes into the wizard's shared state
    // rather than its own.
    ProjectCustomFieldMasterInfo info = (ProjectCustomFieldMasterInfo) getTemplateParameters().get("info");
    if (info != null) {
      return info;
    }
    if (ownInfo == null) {
      ownInfo = new ProjectCustomFieldMasterInfo();
    }
    return ownInfo;
  }
}
