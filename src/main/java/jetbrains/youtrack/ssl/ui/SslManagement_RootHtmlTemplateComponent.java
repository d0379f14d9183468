/*
 * Renders the admin page that lists every key storage by name, with a child component for each
 * storage's entries, plus an alias form for the entry being renamed. The field renamedEntry is the
 * page's only state. A child's onEdit callback sets it and refreshes the page, the form then
 * appears, and the rename or cancel handler clears it and refreshes again. The renaming itself is
 * left to StorageImpl.renameEntry, under a per-request transaction executor.
 */
package jetbrains.youtrack.ssl.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.customfields.ui.FormInputs;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.PerRequestTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.ssl.keystore.StorageImpl;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Page "SslManagement" (ADMIN_APP only): the key storages by name, each with its entries
 * (StorageContent); clicking an entry opens a form renaming it.
 */
public class SslManagement_RootHtmlTemplateComponent extends TemplateComponent {
  /**
   * The entry being renamed; null while the form is closed.
   */
  private Entity renamedEntry;

  public SslManagement_RootHtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Binds the clicks of the two form buttons; both handlers rely on renamedEntry having been set
   * by onEdit before the form was shown.
   */
  @Override
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("rename").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        // The storage is taken from the entry itself, so one handler serves entries of every
        // storage; renameEntry throws a LogicException for a blank or already used alias, and then
        // the next line is not reached and the form stays open.
        Entity storage = AssociationSemantics.getToOne(renamedEntry, "storage");
        ((StorageImpl) DnqUtils.getPersistentClassInstance(storage, "Storage")).renameEntry(renamedEntry, ControllerOperations.getLabeledInputValue(getWidget("alias").getWidgetId(), String.class), storage);
        // Reached only after a successful rename, so the form closes and the page is rendered
        // again with the new name.
        closeRenameForm();
      }
    }));
    // Cancel discards the typed alias; nothing is written to the storage.
    addEventHandler(new TemplateEventHandler(getWidget("cancelRename").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        closeRenameForm();
      }
    }));
  }

  @Override
  protected void createExecutor() {
    executor = new PerRequestTransactionExecutor();
  }

  @Override
  public boolean hasAccess(TBuilderContext builderContext) {
    // The current user's ADMIN_APP permission alone decides access.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP.get(), CurrentUserResidence.getResident());
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sslManagement"));
    // This id is also registered as the element to refresh, so the refresh commands issued below
    // replace this outer div.
    setRefreshElementId(id);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("sslManagement"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("sslManagement"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">SSL Key Storages</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The storages are queried once, sorted by name in ascending order; the empty check and the
    // loop both use this same query.
    Iterable<Entity> storages = QueryOperations.query(null, "Storage", new SortByProperty(null, "name", true));
    // With no storages a note is shown instead, and the loop below adds nothing.
    if (QueryOperations.isEmpty(storages)) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"infoNote\">There are no key storages.</div>");
      builderContext.appendNewLine();
    }
    for (Entity storage : storages) {
      builderContext.appendIndent();
      builderContext.append("<h3>");
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(storage, "name", String.class, null)));
      builderContext.append("</h3>");
      builderContext.appendNewLine();
      renderStorageContent(storage, builderContext);
    }
    // The form is rendered inside the panel after all the storages, and only while an entry is
    // being renamed.
    if (renamedEntry != null) {
      renderRenameForm(builderContext);
    }
    // The indent is decreased twice to close the content div and the panel div, in the reverse
    // order of opening.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * The storage's entries as the child named after the storage, kept between renderings.
   */
  private void renderStorageContent(Entity storage, TBuilderContext builderContext) {
    // The parameters are built afresh on each rendering, so a reused child gets the current
    // storage and callback.
    Map<String, Object> parameters = new HashMap<String, Object>();
    parameters.put("storage", storage);
    // The child calls this with the clicked entry; storing the entry and queueing a refresh of the
    // whole page makes the rename form appear.
    parameters.put("onEdit", new _FunctionTypes._void_P1_E0<Entity>() {
      @Override
      public void invoke(Entity entry) {
        renamedEntry = entry;
        Widget.addCommandResponseSafe(SslManagement_RootHtmlTemplateComponent.this, HtmlTemplate.refresh(SslManagement_RootHtmlTemplateComponent.this));
      }
    });
    String childName = ParameterUtil.getParameterString("storageContent", storage);
    // A child left from the previous rendering under this name is reused, keeping its state; a new
    // one is made only when none exists.
    TemplateComponent content = builderContext.getOldChildTemplateComponent(childName);
    if (content == null) {
      content = new StorageContent_HtmlTemplateComponent(this, childName, parameters);
    } else {
      content.setTemplateParameters(parameters);
    }
    content.setRefName(childName);
    addChildTemplateComponent(childName, content);
    // The child renders its entries into the same builder at this point, right after the storage's
    // heading.
    TemplateComponent.buildTemplateComponent(content, builderContext);
  }

  private void renderRenameForm(TBuilderContext builderContext) {
    // The label's wording depends on the storage: "certificate" for a trusted storage and "key"
    // otherwise, taken from entryDisplayName in lower case.
    Entity storage = AssociationSemantics.getToOne(renamedEntry, "storage");
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label for=\"");
    builderContext.append(HtmlStringUtil.html(getWidget("alias").getWidgetId()));
    builderContext.append("\">New ");
    builderContext.append(HtmlStringUtil.html(((StorageImpl) DnqUtils.getPersistentClassInstance(storage, "Storage")).entryDisplayName(storage).toLowerCase()));
    builderContext.append(" alias of ");
    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(renamedEntry, "name", String.class, null)));
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input type=\"text\" class=\"jt-input\" name=\"");
    // The input is named after the "alias" widget, which is the widget the rename handler reads
    // the new value from.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(getFullLabeledInputName("alias"))));
    builderContext.append("\" id=\"");
    builderContext.append(HtmlStringUtil.html(getWidget("alias").getWidgetId()));
    // The field starts with the current alias, so submitting it unchanged makes renameEntry return
    // without writing anything.
    builderContext.append("\" value=\"");
    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(renamedEntry, "name", String.class, null)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    // The button names match the widgets whose click events initEventHandlers binds.
    FormInputs.button(this, "rename", "Rename", builderContext);
    FormInputs.button(this, "cancelRename", "Cancel", builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  private void closeRenameForm() {
    // Clearing renamedEntry before the refresh makes the rendered page leave the form out.
    renamedEntry = null;
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }
}
