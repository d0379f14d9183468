/*
 * Renders the admin panel of custom field prototypes: a header table, one reused row component per
 * prototype and one shared confirm dialog. While the component is live it listens for prototype
 * events through the events multiplexer bean, and a removal queues a refresh of the whole list.
 * onEnter registers the listener and onDestroy unregisters it, so the two must stay paired.
 */
package jetbrains.charisma.customfields.ui;

import java.util.HashMap;
import java.util.Map;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;

import webr.framework.textBuilder.TBuilderContext;

/**
 * The custom field prototypes in their order, a CustomField row each, and the confirm dialog "cd"
 * the rows ask through. The list is shown again when a prototype is removed.
 */
public class CustomFieldsList_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set in onEnter and kept so onDestroy can remove the same instance it added.
   */
  private EntityAdapter<Entity> prototypeListener;

  public CustomFieldsList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  @Override
  protected void onEnter() {
    prototypeListener = new EntityAdapter<Entity>() {
      @Override
      public void removedSync(Entity removed) {
        // Only removals are handled; the refresh command is queued for this list component, so
        // every row is rebuilt.
        Widget.addCommandResponseSafe(CustomFieldsList_HtmlTemplateComponent.this, HtmlTemplate.refresh(CustomFieldsList_HtmlTemplateComponent.this));
      }
    };
    ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).addListener("CustomFieldPrototype", prototypeListener);
  }

  @Override
  protected void onDestroy() {
    // The finally block makes super.onDestroy run even if removing the listener throws.
    try {
      ((EventsMultiplexerProxy) ServiceLocator.getBean("eventsMultiplexerProxy")).removeListener("CustomFieldPrototype", prototypeListener);
    } finally {
      super.onDestroy();
    }
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    FormInputs.openPanel(this, "customFields", "jt-panel", "Custom Fields", builderContext);
    builderContext.appendIndent();
    builderContext.append("<table class=\"sortable-title\"><tr><th></th><th>Name</th><th>Type</th><th>Defaults</th><th>Privacy</th><th>Visibility</th><th>Auto-attach</th><th>Projects</th><th></th></tr></table>");
    builderContext.appendNewLine();
    // Prototypes are read fresh on each render, ordered by their "ordinal" property.
    for (Entity prototype : QueryOperations.query(null, "CustomFieldPrototype", new SortByProperty(null, "ordinal", true))) {
      Map<String, Object> parameters = new HashMap<String, Object>();
      parameters.put("prototype", prototype);
      // The child name is derived from the prototype, so the same prototype maps to the same row
      // component across renders.
      String name = ParameterUtil.getParameterString("field", prototype);
      TemplateComponent row = builderContext.getOldChildTemplateComponent(name);
      // A row from the previous render is reused with new parameters so its widget state survives;
      // only a prototype new to the list gets a new component.
      if (row == null) {
        row = new CustomField_HtmlTemplateComponent(this, name, parameters);
      } else {
        row.setTemplateParameters(parameters);
      }
      addChildTemplateComponent(name, row);
      TemplateComponent.buildTemplateComponent(row, builderContext);
    }
    // The confirm dialog is looked up and reused the same way, under the fixed name "cd"; it is
    // built inside the panel, before the panel is closed.
    TemplateComponent dialog = builderContext.getOldChildTemplateComponent("cd");
    if (dialog == null) {
      dialog = new ConfirmDialog_HtmlTemplateComponent(this, "cd", new HashMap<String, Object>());
    }
    addChildTemplateComponent("cd", dialog);
    TemplateComponent.buildTemplateComponent(dialog, builderContext);
    FormInputs.closePanel(builderContext);
  }
}
