/*
 * Renders and handles the settings panel. One handler watches the switch, and two handlers for
 * each entry of ROLES watch the chooser and its create link. getSettings creates the settings
 * entity the first time a handler writes, while rendering only reads the link. renderTemplate
 * registers the dialog children "cfd" and "fdpd" and reuses their instances from the previous
 * render, and the handlers look these children up by name. Handlers that change which fields are
 * listed call refresh to render again.
 */
package jetbrains.youtrack.timetracking.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.customfields.complex.common.CustomFieldConverters;
import jetbrains.charisma.customfields.ui.FormInputs;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.smartui.problem.Problem;
import jetbrains.charisma.smartui.problem.ProblemSolution;
import jetbrains.charisma.smartui.problem.ProblemsDialog_HtmlTemplateComponent;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.periodField.IntegerToPeriodConverter;
import jetbrains.youtrack.timetracking.persistence.TimeTrackingSettingsImpl;

import webr.framework.textBuilder.TBuilderContext;

/**
 * A project's time tracking (parameter "project"): the switch and the choosers of the spent-time
 * and estimate fields among the project's period fields, each saved as it changes, with "Create
 * field" beside each chooser opening the create-field dialog "cfd" for that role. Enabling while the
 * estimate is an integer field asks through the problems dialog "fdpd" to convert it first.
 */
public class TimeTrackingSettings_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The settings' link of each chooser, the name the dialog proposes and the widget opening it.
   */
  private static final String[][] ROLES = {{"timeSpent", "Spent time", "createTimeSpent"}, {"estimate", "Estimate", "createEstimate"}};

  public TimeTrackingSettings_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  @Override
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("enabled").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The change goes through setEnabled instead of setting the property directly, so that the
        // integer-estimate check runs.
        setEnabled(FormInputs.value(TimeTrackingSettings_HtmlTemplateComponent.this, "enabled", boolean.class));
      }
    }));
    // role is final so that both anonymous handlers capture the row they were made for.
    for (final String[] role : ROLES) {
      addEventHandler(new TemplateEventHandler(getWidget(role[0]).getEventName("change"), new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          // The choice is saved as soon as it changes; no refresh follows.
          DirectedAssociationSemantics.setToOne(getSettings(), role[0], FormInputs.value(TimeTrackingSettings_HtmlTemplateComponent.this, role[0], Entity.class));
        }
      }));
      addEventHandler(new TemplateEventHandler(getWidget(role[2]).getEventName("click"), new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          ((CreateFieldDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(TimeTrackingSettings_HtmlTemplateComponent.this).get("cfd")).showDlg(new _FunctionTypes._void_P1_E0<Entity>() {
            public void invoke(Entity field) {
              DirectedAssociationSemantics.setToOne(getSettings(), role[0], field);
              // Refreshing is needed because the chooser's options are built at render time and
              // would not yet list the new field.
              refresh();
            }
          }, role[1]);
        }
      }));
    }
  }

  private Entity getProject() {
    // The parent must pass the project as the parameter "project".
    return (Entity) getTemplateParameters().get("project");
  }

  private Entity getSettings() {
    // Creates the settings on first use, so handlers never work on a missing settings entity.
    Entity settings = AssociationSemantics.getToOne(getProject(), "timeTrackingSettings");
    return (EntityOperations.equals(settings, null) ?
      TimeTrackingSettingsImpl.constructor(getProject()) :
      settings
    );
  }

  private void refresh() {
    // Queues a response that renders this component again.
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }

  /**
   * An integer estimate is converted to a period field before time tracking is enabled, as the
   * user chooses in the problems dialog; the page shows the settings again when it closes.
   */
  private void setEnabled(boolean enabled) {
    final Entity settings = getSettings();
    Entity estimate = AssociationSemantics.getToOne(settings, "estimate");
    // Disabling, or enabling with no estimate field, goes straight to the plain set at the end.
    if (enabled && !(EntityOperations.equals(estimate, null))) {
      Entity prototype = AssociationSemantics.getToOne(estimate, "prototype");
      CustomFieldType type = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype);
      // Compares the prototype's type by reference with the "integerFieldType" bean; any other
      // type skips the dialog.
      if (type == ServiceLocator.getBean("integerFieldType")) {
        String name = PrimitiveAssociationSemantics.get(prototype, "name", String.class, null);
        // Looks up the converter from the integer type to "period" and casts it to
        // IntegerToPeriodConverter.
        IntegerToPeriodConverter converter = (IntegerToPeriodConverter) ((CustomFieldConverters) ServiceLocator.getBean("customFieldConverters")).findConverter(type, "period");
        List<ProblemSolution> solutions = Arrays.<ProblemSolution>asList(new ConvertEstimateFieldSolution(settings, "Convert " + name + " to a period field, each number as that many minutes", estimate, converter));
        ((ProblemsDialog_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(this).get("fdpd")).show(Arrays.asList(new Problem("The estimate field " + name + " is an integer field, not a period field", solutions)), new _FunctionTypes._void_P1_E0<List<ProblemSolution>>() {
          public void invoke(List<ProblemSolution> chosen) {
            for (ProblemSolution solution : chosen) {
              solution.apply();
            }
            // Runs after the chosen solutions are applied; tracking is enabled even when the user
            // chooses none.
            PrimitiveAssociationSemantics.set(settings, "enabled", true, Boolean.class);
          }
        }, new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            refresh();
          }
        });
        // Returning skips the plain set, so enabled stays unchanged until the dialog is confirmed.
        return;
      }
    }
    PrimitiveAssociationSemantics.set(settings, "enabled", enabled, Boolean.class);
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Only reads the link here, so rendering alone never creates settings.
    Entity settings = AssociationSemantics.getToOne(getProject(), "timeTrackingSettings");
    FormInputs.openPanel(this, "timeTracking", "jt-panel", "Time Tracking", builderContext);
    FormInputs.checkbox(this, "enabled", "Enable time tracking", PrimitiveAssociationSemantics.get(settings, "enabled", Boolean.class, null), builderContext);
    for (String[] role : ROLES) {
      Entity current = AssociationSemantics.getToOne(settings, role[0]);
      // The key "" for no field matches the "No field" option that getFieldOptions puts first.
      FormInputs.select(this, role[0], role[1] + " field", getFieldOptions(current), (EntityOperations.equals(current, null) ?
        "" :
        current.toIdString()
      ), builderContext);
      builderContext.appendIndent();
      FormInputs.link(this, role[2], "Create field", builderContext);
      builderContext.appendNewLine();
    }
    // Reuses the dialog from the previous render when there is one; otherwise a new one is
    // created.
    TemplateComponent dialog = builderContext.getOldChildTemplateComponent("cfd");
    if (dialog == null) {
      Map<String, Object> parameters = new HashMap<String, Object>();
      parameters.put("project", getProject());
      // Unloaded until showDlg: its name input is bound to the prototype showDlg makes.
      parameters.put("hidden", true);
      dialog = new CreateFieldDialog_HtmlTemplateComponent(this, "cfd", parameters);
    }
    // Registered before it is built, so the click handler's lookup of "cfd" finds this instance.
    addChildTemplateComponent("cfd", dialog);
    TemplateComponent.buildTemplateComponent(dialog, builderContext);
    // The problems dialog follows the same reuse rule and takes no parameters.
    TemplateComponent problems = builderContext.getOldChildTemplateComponent("fdpd");
    if (problems == null) {
      problems = new ProblemsDialog_HtmlTemplateComponent(this, "fdpd", new HashMap<String, Object>());
    }
    addChildTemplateComponent("fdpd", problems);
    TemplateComponent.buildTemplateComponent(problems, builderContext);
    FormInputs.closePanel(builderContext);
  }

  /**
   * The project's period fields by id; the current field stays listed whatever its type, so that
   * an integer estimate shows until it is converted.
   */
  private Map<String, String> getFieldOptions(Entity current) {
    // LinkedHashMap keeps "No field" first and the fields in the project's sorted order.
    Map<String, String> options = new LinkedHashMap<String, String>();
    options.put("", "No field");
    for (Entity field : ((ProjectImpl) DnqUtils.getPersistentClassInstance(getProject(), "Project")).getSortedFields(getProject())) {
      Entity prototype = AssociationSemantics.getToOne(field, "prototype");
      // The type is compared by reference with the "periodFieldType" bean.
      if (((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype) == ServiceLocator.getBean("periodFieldType") || EntityOperations.equals(field, current)) {
        // Keys are id strings, matching the selected value rendered for the current field.
        options.put(field.toIdString(), PrimitiveAssociationSemantics.get(prototype, "name", String.class, null));
      }
    }
    return options;
  }
}
