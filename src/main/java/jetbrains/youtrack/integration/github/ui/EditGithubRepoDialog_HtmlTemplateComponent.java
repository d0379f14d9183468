/*
 * Edits the repository settings of one project for users allowed to update that project. onEnter
 * finds or makes the repository entity and keeps it in a field. Rendering passes that entity to
 * the child "content" and adds a Save button, whose click event runs save(). save() relies on the
 * field that onEnter set, and it depends on the child's save having run first.
 */
package jetbrains.youtrack.integration.github.ui;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.github.persistence.GithubRepoImpl;
import jetbrains.youtrack.integration.github.rest.GitHubRest;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The repository dialog of the project given as template parameter "project": its repository
 * link (made on first opening, linked to the project by the first Save) edited by the child
 * "content", and Save, which creates, edits or deletes the service hook as the hook switch says.
 */
public class EditGithubRepoDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Shared by onEnter, renderTemplate and save. It is null until onEnter runs, so save() depends
   * on that order.
   */
  private Entity repo;

  public EditGithubRepoDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  @Override
  protected void initEventHandlers() {

    // The handler is tied to the click event of the "save" widget, which is the button rendered
    // below with the "save" ref path.
    addEventHandler(new TemplateEventHandler(getWidget("save").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EditGithubRepoDialog_HtmlTemplateComponent.this.save();
      }
    }));
  }

  @Override
  public boolean doHasAccess(TBuilderContext builderContext) {
    Object project = getTemplateParameters().get("project");
    // Access is refused when "project" is missing or is not an Entity. Otherwise the current user
    // needs UPDATE_PROJECT on that project.
    return project instanceof Entity && ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.UPDATE_PROJECT.get(), (Entity) project, CurrentUserResidence.getResident());
  }

  @Override
  protected void onEnter() {
    Entity project = (Entity) getTemplateParameters().get("project");
    // Only the first GithubRepo whose project link equals this project is used. The result is null
    // when there is none.
    repo = QueryOperations.getFirst(QueryOperations.query(null, "GithubRepo", new LinkEqual("project", project)));
    if (EntityOperations.equals(repo, null)) {
      // the project is linked to its repository only when Save stores it
      repo = GithubRepoImpl.constructor(project);
      // Because the link is null until Save, a query by project will not find this new entity.
      // Reopening the dialog before saving therefore constructs another one.
      DirectedAssociationSemantics.setToOne(repo, "project", null);
    }
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Repository of ");
    // The project name defaults to null when unset, and it is escaped before output.
    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(((Entity) getTemplateParameters().get("project")), "name", String.class, null)));
    builderContext.append("</div>");
    builderContext.appendNewLine();
    final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("repo", repo);
    // An existing child from the previous build is reused. Only a newly made child receives the
    // map holding repo.
    TemplateComponent childTemplateComponent = builderContext.getOldChildTemplateComponent("content");
    if (childTemplateComponent == null) {
      childTemplateComponent = new EditGithubRepoDialogContent_HtmlTemplateComponent(this, "content", childTemplateParameters);
    }
    childTemplateComponent.setRefName("content");
    addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    // The cn attribute carries the "save" ref path that connects this button to the click handler
    // registered in initEventHandlers.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("save"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("save"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\" type=\"button\">Save</button>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Saves the dialog's content, then makes the service hook follow the hook switch: a hook not yet
   * made is created (with a new API key), one known by its id is edited, and a switched-off one is
   * deleted and forgotten.
   */
  public void save() {
    ((EditGithubRepoDialogContent_HtmlTemplateComponent) TemplateComponent.getChildTemplateComponent(this, "content")).save();
    // The link is set after the child has stored its fields and before the hook calls, which read
    // the repository entity.
    DirectedAssociationSemantics.setToOne(repo, "project", (Entity) getTemplateParameters().get("project"));
    ((GithubRepoImpl) DnqUtils.getPersistentClassInstance(repo, "GithubRepo")).createApiKeyIfNeeded(repo);
    if (PrimitiveAssociationSemantics.get(repo, "isHookActive", Boolean.class, null)) {
      // A hookId of 0 means no hook exists yet. Active with 0 calls createHook, and active with,
      // say, 57 calls updateHook. Inactive with 57 deletes the hook, and inactive with 0 does
      // nothing.
      if (PrimitiveAssociationSemantics.get(repo, "hookId", Integer.class, null) == 0) {
        GitHubRest.getInstance().createHook(repo);
      } else {
        GitHubRest.getInstance().updateHook(repo);
      }
    } else if (PrimitiveAssociationSemantics.get(repo, "hookId", Integer.class, null) != 0) {
      GitHubRest.getInstance().deleteHook(repo);
      // Resetting to 0 makes a later activation create a fresh hook instead of updating the
      // deleted one.
      PrimitiveAssociationSemantics.set(repo, "hookId", 0, Integer.class);
    }
    // This is reached only when every call above returns normally.
    Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, "Saved."));
  }
}
