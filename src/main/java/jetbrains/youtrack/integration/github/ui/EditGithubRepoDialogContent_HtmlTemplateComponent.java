/*
 * Renders the content of a dialog for editing a GitHub repository entity passed as the "repo"
 * template parameter. The form has login and password inputs, a checkbox that reveals a separate
 * owner field, a nested "rs" repository selector, a hook checkbox, and a committers group
 * combobox. Each input is bound to a property of the repo, or to the ownerDiffers field, so posted
 * values are written back on submit. Event handlers keep the owner in step with the login, reset
 * the nested selector when credentials or owner change, and re-render the dialog when a checkbox
 * changes which sections appear. onEnter must run before rendering, because ownerDiffers decides
 * whether the owner field is rendered.
 */
package jetbrains.youtrack.integration.github.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.FakeTemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.github.persistence.GithubRepoImpl;
import jetbrains.youtrack.integration.github.rest.GitHubRest;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component whose state is the "repo" entity in its template parameters, plus one boolean
 * field that is not persisted on the entity.
 */
public class EditGithubRepoDialogContent_HtmlTemplateComponent extends TemplateComponent {

  /**
   * True when the repository owner is meant to differ from the login. onEnter sets it, the
   * checkbox populator updates it from posted form values, and the login change handler and save()
   * read it to decide whether repoOwnerName is overwritten with the login.
   */
  private boolean ownerDiffers;

  /**
   * Creates a child of another template component; passing null for the action controller leaves
   * the super constructor to take it from the parent side.
   */
  public EditGithubRepoDialogContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditGithubRepoDialogContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EditGithubRepoDialogContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditGithubRepoDialogContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Creates a top-level instance with no controller or parent, using the fixed template name
   * "EditGithubRepoDialogContent" and the given parameters.
   */
  public EditGithubRepoDialogContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditGithubRepoDialogContent", templateParameters);
  }

  /**
   * Same as the map constructor but without template parameters, so "repo" must be supplied before
   * rendering or onEnter will cast a missing value.
   */
  public EditGithubRepoDialogContent_HtmlTemplateComponent() {
    super(null, null, "EditGithubRepoDialogContent");
  }

  /**
   * Registers server-side handlers for client events. Widget names here ("login", "password",
   * "owner", "ownerIsTheSame", "isHookActive", "groupSelector") must match the labeled inputs
   * written by renderTemplate, or the events are never routed.
   */
  @Override
  protected void initEventHandlers() {

    // Login change: keeps repoOwnerName tied to the login while the user has not asked for another
    // owner.
    addEventHandler(new TemplateEventHandler(getWidget("login").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Only when ownerDiffers is false is the owner overwritten, so an owner typed into the
        // revealed owner field survives later login edits.
        if (!(ownerDiffers)) {
          PrimitiveAssociationSemantics.set(((Entity) EditGithubRepoDialogContent_HtmlTemplateComponent.this.getTemplateParameters().get("repo")), "repoOwnerName", PrimitiveAssociationSemantics.get(((Entity) EditGithubRepoDialogContent_HtmlTemplateComponent.this.getTemplateParameters().get("repo")), "login", String.class, null), String.class);
        }
        // Credentials changed, so the client-side repository selector is reset through a
        // JavaScript response instead of a full re-render.
        EditGithubRepoDialogContent_HtmlTemplateComponent.this.resetRepoSelector();
      }
    }));

    // A password change also invalidates what the nested selector shows, so it triggers the same
    // reset as a login change.
    addEventHandler(new TemplateEventHandler(getWidget("password").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EditGithubRepoDialogContent_HtmlTemplateComponent.this.resetRepoSelector();
      }
    }));

    // The owner field uses "valuechange" rather than "change". It exists only while ownerDiffers
    // is true, because renderTemplate emits it only then.
    addEventHandler(new TemplateEventHandler(getWidget("owner").getEventName("valuechange"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EditGithubRepoDialogContent_HtmlTemplateComponent.this.resetRepoSelector();
      }
    }));

    // The selectRepo widget belongs to the nested "rs" child, so the event name is looked up
    // through that child rather than through this component.
    addEventHandler(new TemplateEventHandler(FakeTemplateComponent.getChild(this, "rs").getWidget("selectRepo").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // getHookSettingsForRepo is given the repo entity. When it returns true, the dialog is
        // re-rendered and an info message warns that existing hook settings will be replaced. When
        // it returns false, no response is added.
        if (GitHubRest.getInstance().getHookSettingsForRepo(((Entity) EditGithubRepoDialogContent_HtmlTemplateComponent.this.getTemplateParameters().get("repo")))) {
          Widget.addCommandResponseSafe(EditGithubRepoDialogContent_HtmlTemplateComponent.this, HtmlTemplate.refresh(EditGithubRepoDialogContent_HtmlTemplateComponent.this));
          Widget.addCommandResponseSafe(EditGithubRepoDialogContent_HtmlTemplateComponent.this, BaseHtmlTemplate.showInfoMessage(EditGithubRepoDialogContent_HtmlTemplateComponent.this, "We've found that YouTrack service hook is already configured for this repository. Your changes will replace existing settings."));
        }
      }
    }));

    // The checkbox populator has already updated ownerDiffers by the time this runs, so a refresh
    // is enough to show or hide the owner field.
    addEventHandler(new TemplateEventHandler(getWidget("ownerIsTheSame").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(EditGithubRepoDialogContent_HtmlTemplateComponent.this, HtmlTemplate.refresh(EditGithubRepoDialogContent_HtmlTemplateComponent.this));
      }
    }));

    // Refreshing re-evaluates the repo's isHookActive property, which controls whether the
    // committers section is rendered.
    addEventHandler(new TemplateEventHandler(getWidget("isHookActive").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(EditGithubRepoDialogContent_HtmlTemplateComponent.this, HtmlTemplate.refresh(EditGithubRepoDialogContent_HtmlTemplateComponent.this));
      }
    }));

    // The combobox requests its options through a "Load" event. The group list comes back as a
    // JavaScript snippet that the client evaluates.
    addEventHandler(new TemplateEventHandler(getWidget("groupSelector").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // prefix and skip are read from the event parameters as String and Integer and passed
        // straight to getgroupSelectorData.
        String data = EditGithubRepoDialogContent_HtmlTemplateComponent.this.getgroupSelectorData(ControllerOperations.<String>getEventParameter("prefix", String.class), ControllerOperations.<Integer>getEventParameter("skip", Integer.class));
        EditGithubRepoDialogContent_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  /**
   * Each transactional method below reads this.executor, so it must be set here before any of them
   * run.
   */
  @Override
  protected void createExecutor() {

    // An inheriting executor lets the methods below join the request's existing session when there
    // is one, instead of always opening their own.
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * Runs before rendering and initialises ownerDiffers from the persisted repo.
   */
  @Override
  protected void onEnter() {

    // The repo is resolved to its GithubRepoImpl persistent class, and ownerDiffers is the
    // negation of isOwnerNameSameAsLogin for that entity. When the method reports that the owner
    // matches the login, ownerDiffers is false, so the checkbox renders unchecked and the owner
    // field is omitted.
    ownerDiffers = !(((GithubRepoImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("repo"), "GithubRepo")).isOwnerNameSameAsLogin((Entity) getTemplateParameters().get("repo")));
  }

  /**
   * Writes the dialog HTML through builderContext. Each increaseIndent is matched by a
   * decreaseIndent before its closing tag, so the nesting stays balanced.
   */
  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {

    // The element id comes from an explicit "id" parameter when one is given; otherwise it is the
    // full labeled name of "egroc".
    String id = ParameterUtil.<String>getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("egroc"));
    // Registering this id lets a later HtmlTemplate.refresh replace exactly this outer div.
    this.setRefreshElementId(id);
    // If the framework decides to render this component hidden, it writes its own placeholder and
    // nothing below is emitted.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("egroc"));
    builderContext.append("\"");
    // Adds the template-parameter attributes the client side uses to tie this element back to the
    // component, in the same way as for every labeled element below.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("egroc"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(" style=\"max-width: 50em\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("loginLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("loginLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.<String>getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login")));
    builderContext.append("\">GitHub Login</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The input name is the posted parameter name for "login", escaped for HTML. Submitting the
    // form uses this name to route the value back to the populator.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.<String>getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("login"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // registerInputValue receives both the stored login and the posted parameter and returns the
    // string to show. Its populator is kept for the submit phase.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<String>create(PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("repo")), "login", String.class, null), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<String> typedValue = (BoundValue<String>) boundValue;
        // On submit the posted string is written into the repo's login property.
        PrimitiveAssociationSemantics.set(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("repo")), "login", typedValue.<String>getParameterValue(String.class), String.class);
        // The binding records which entity id and property this input feeds, so a failure on that
        // field can be traced to this input.
        typedValue.addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("repo")).getId(), "login"));
      }
    }), ParameterUtil.<String>getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\"></div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Deferred script that moves keyboard focus to the login input once the page has loaded.
    builderContext.append("<script type=\"text/javascript\"");
    builderContext.append(LinkUtil.DEFER_STRING);
    builderContext.append(">");
    builderContext.appendIndent();
    builderContext.appendIndent();
    // The 30 ms timeout lets the widget be registered on the client before cr.findGlobal looks it
    // up.
    builderContext.append("window.setTimeout(function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("cr.findGlobal(\"");
    // The widget id is escaped as a JavaScript string literal because it is placed inside double
    // quotes in the generated script.
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "login"))));
    builderContext.append("\", []).focus();");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}, 30);");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.append("</script>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("passwordLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("passwordLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.<String>getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password")));
    builderContext.append("\">GitHub Password</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.<String>getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("password"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"password\" value=\"");
    // Same binding pattern as login but for the password property. The displayed value
    // additionally passes through ParameterUtil.wrapPasswordValue before HTML escaping.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.wrapPasswordValue(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<String>create(PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("repo")), "password", String.class, null), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<String> typedValue = (BoundValue<String>) boundValue;
        PrimitiveAssociationSemantics.set(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("repo")), "password", typedValue.<String>getParameterValue(String.class), String.class);
        typedValue.addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("repo")).getId(), "password"));
      }
    }), ParameterUtil.<String>getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password"), true), false))));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ownerIsTheSameLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ownerIsTheSameLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.<String>getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ownerIsTheSame")));
    // The label says "another owner", and the checkbox it labels is checked when ownerDiffers is
    // true, despite the input's name "ownerIsTheSame".
    builderContext.append("\">Show repositories for another owner</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.<String>getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ownerIsTheSame"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ownerIsTheSame"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ownerIsTheSame"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // This checkbox is bound to the ownerDiffers field rather than to an entity property. The
    // posted value, converted by InputUtil.toBoolean, decides whether "checked" is written.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(ownerDiffers, new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> typedValue = (BoundValue<Boolean>) boundValue;
        // On submit ownerDiffers takes the posted boolean. The click handler's refresh and save()
        // both rely on this having happened first.
        ownerDiffers = typedValue.getParameterValue(boolean.class);
      }
    }), ParameterUtil.<String>getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ownerIsTheSame"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The owner field exists only while ownerDiffers is true. When hidden, repoOwnerName is
    // instead kept equal to the login by the login handler and by save().
    if (ownerDiffers) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ownerLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ownerLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.<String>getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("owner")));
      builderContext.append("\">Repository Owner</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.<String>getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("owner"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("owner"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("owner"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"text\" value=\"");
      // Bound to the repo's repoOwnerName property, so an owner typed here is saved as is and
      // later login edits leave it alone while ownerDiffers stays true.
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<String>create(PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("repo")), "repoOwnerName", String.class, null), new ValuePopulator() {
        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
          BoundValue<String> typedValue = (BoundValue<String>) boundValue;
          PrimitiveAssociationSemantics.set(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("repo")), "repoOwnerName", typedValue.<String>getParameterValue(String.class), String.class);
          typedValue.addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("repo")).getId(), "repoOwnerName"));
        }
      }), ParameterUtil.<String>getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("owner"), true), false)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    {
      // Embeds the repository selector as child "rs", passing the same repo entity so both
      // components edit one object.
      final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("repo", (Entity) ((EditGithubRepoDialogContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("repo"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        final String childTemplateName = "rs";
        // A child from the previous render is reused and only given fresh parameters, which keeps
        // its state across refreshes.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          // The first render, or a render with no earlier child, creates a new selector attached
          // to this component.
          childTemplateComponent = new RepoSelector_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else
        {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        // Without a current component the selector is built standalone, and its parameters are set
        // after construction.
        childTemplateComponent = new RepoSelector_HtmlTemplateComponent();
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      // The ref name "rs" is what the selectRepo event lookup and resetRepoSelector use to find
      // this child.
      childTemplateComponent.setRefName("rs");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // Registering the child under its template name makes it the "old child" that the next
        // render reuses.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // Renders the child's HTML inline at this point, between the owner section and the hook
      // checkbox.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("isHookActiveLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isHookActiveLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.<String>getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isHookActive")));
    builderContext.append("\">Enable service hook</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.<String>getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isHookActive"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("isHookActive"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isHookActive"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // Bound to the repo's isHookActive Boolean. A posted value is read as a primitive boolean and
    // stored back as a Boolean.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<Boolean>create(PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("repo")), "isHookActive", Boolean.class, null), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> typedValue = (BoundValue<Boolean>) boundValue;
        PrimitiveAssociationSemantics.set(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("repo")), "isHookActive", typedValue.<Boolean>getParameterValue(boolean.class), Boolean.class);
        typedValue.addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("repo")).getId(), "isHookActive"));
      }
    }), ParameterUtil.<String>getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("isHookActive"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Reads isHookActive again after registration, so the committers section follows the value on
    // the entity.
    if (PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("repo")), "isHookActive", Boolean.class, null)) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupSelectorLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupSelectorLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.<String>getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupSelector")));
      builderContext.append("\">Committers</label>");
      builderContext.appendNewLine();
      // Binds the repo's single "committers" link. The bound value is the selected group entity,
      // or null when none is set.
      final Entity value = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<Entity>create(AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("repo")), "committers"), new ValuePopulator() {
        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
          BoundValue<Entity> typedValue = (BoundValue<Entity>) boundValue;
          DirectedAssociationSemantics.setToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("repo")), "committers", typedValue.<Entity>getParameterValue(Entity.class));
          typedValue.addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("repo")).getId(), "committers"));
        }
      }), ParameterUtil.<String>getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupSelector"), true), false);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("groupSelector"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupSelector"))));
      builderContext.append("\"");
      // _valueId carries the selected entity's converted id, or its null form, so the client
      // combobox knows the current selection.
      builderContext.append(" class=\"combobox\" _valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"inputWrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.<String>getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("groupSelector"))));
      builderContext.append("\" autocomplete=\"off\" class=\"");
      // With no group selected the inner input gets the "empty" class and an empty value;
      // otherwise it shows the group's name.
      if (EntityOperations.equals(value, null)) {
        builderContext.append("empty");
      }
      builderContext.append("\" value=\"");
      builderContext.append(HtmlStringUtil.html((EntityOperations.equals(value, null) ? "" : new _FunctionTypes._return_P1_E0<String, Entity>() {
        public String invoke(Entity it) {
          // A group with no stored name is displayed as "All Users", the default passed to the
          // property get. The same default is used in the option list.
          return PrimitiveAssociationSemantics.get(it, "name", String.class, "All Users");
        }
      }.invoke(value))));
      builderContext.append("\" valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a class=\"arrow\">&nbsp;</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The description text is wrapped in literal escaped quotes, so quotation marks appear on
      // screen.
      builderContext.append("<div class=\"jt-fieldset-descr\">&quot;Select YouTrack user group to search for committer. The group should be specified if you want to apply commands to issues from commit comments.&quot;</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Closes jt-panel-content and then the outer egroc div, balancing the two increaseIndent calls
    // at the start.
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
   * Builds the component tree without emitting HTML. It creates or reuses the "rs" child in the
   * same way renderTemplate does, so event routing to that child works even before a render.
   */
  @Override
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {

    // The child gets the same "repo" entity as this component.
    final Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("repo", (Entity) ((EditGithubRepoDialogContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("repo"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      final String childTemplateName = "rs";
      // Reuses the previous "rs" child when there is one and gives it the new parameters;
      // otherwise a new selector is created under this component.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new RepoSelector_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      // Registers the child so that later lookups by name, such as the "rs" lookup for the
      // selectRepo event, find it.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // With no current component the selector is created standalone through its map constructor.
      childTemplateComponent = new RepoSelector_HtmlTemplateComponent(childTemplateParameters);
    }
    // Recurses into the child so its own widgets and children are also built.
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  /**
   * Applies the owner rule inside a transaction: if ownerDiffers is false, repoOwnerName is set to
   * the login, so a repo saved without a separate owner always has owner equal to login.
   */
  public void save() {

    ITransactionExecutor transactionExecutor;
    TransientStoreSession transactionSession;
    boolean ownsTransaction;
    transactionExecutor = this.executor;
    transactionSession = transactionExecutor.getThreadSession();
    // When the executor's session is already bound to this thread, the method joins it and leaves
    // start and epilog to the code that opened it.
    if (transactionSession != null && transactionSession == transactionExecutor.getSession()) {
      ownsTransaction = false;
    } else
    {
      transactionSession = transactionExecutor.prolog();
      ownsTransaction = true;
    }
    try {
      // Only a transaction opened by this method is started here, and only that transaction is
      // closed in the finally block.
      if (ownsTransaction) {
        transactionExecutor.start();
      }
      {
        // Same rule as the login change handler, repeated here so the value also holds when the
        // login was set without a change event.
        if (!(ownerDiffers)) {
          PrimitiveAssociationSemantics.set(((Entity) getTemplateParameters().get("repo")), "repoOwnerName", PrimitiveAssociationSemantics.get(((Entity) getTemplateParameters().get("repo")), "login", String.class, null), String.class);
        }
      }
    } catch (Throwable ex) {
      // For a transaction it owns, the executor handles the error and DoNothingException is thrown
      // so the framework adds no further response.
      if (ownsTransaction) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else
      {
        // Inside a joined transaction the error propagates to the owner: runtime exceptions
        // unchanged, others wrapped in RuntimeException.
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      // epilog receives the session that prolog returned; it runs on success and failure alike.
      if (ownsTransaction) {
        transactionExecutor.epilog(transactionSession);
      }
    }
  }

  /**
   * Tells the client to reset the nested selectRepo widget, using the same join-or-own transaction
   * handling as save().
   */
  private void resetRepoSelector() {

    ITransactionExecutor transactionExecutor;
    TransientStoreSession transactionSession;
    boolean ownsTransaction;
    transactionExecutor = this.executor;
    transactionSession = transactionExecutor.getThreadSession();
    if (transactionSession != null && transactionSession == transactionExecutor.getSession()) {
      ownsTransaction = false;
    } else
    {
      transactionSession = transactionExecutor.prolog();
      ownsTransaction = true;
    }
    try {
      if (ownsTransaction) {
        transactionExecutor.start();
      }
      {
        // The script is built with this component as the current template component, so the
        // relative lookup of "rs" below resolves against this dialog.
        this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            // Resolves the selectRepo widget inside the "rs" child and emits a reset() call on it,
            // escaped as a JavaScript string literal.
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(TemplateComponent.<TemplateComponent>getChildTemplateComponent(builderContext.getCurrentTemplateComponent(), "rs"), "selectRepo"))));
            builderContext.append("\", []).reset();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, EditGithubRepoDialogContent_HtmlTemplateComponent.this)));
      }
    } catch (Throwable ex) {
      if (ownsTransaction) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else
      {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTransaction) {
        transactionExecutor.epilog(transactionSession);
      }
    }
  }

  /**
   * Builds the JavaScript that fills the committers combobox: an array named a holding one {text,
   * id, empty} object per user group, passed to the widget's update method.
   */
  public String getgroupSelectorData(String prefix, final Integer skip) {

    ITransactionExecutor transactionExecutor;
    TransientStoreSession transactionSession;
    boolean ownsTransaction;
    transactionExecutor = this.executor;
    transactionSession = transactionExecutor.getThreadSession();
    // Same join-or-own transaction handling as save(), so the group query runs inside a session
    // either way.
    if (transactionSession != null && transactionSession == transactionExecutor.getSession()) {
      ownsTransaction = false;
    } else
    {
      transactionSession = transactionExecutor.prolog();
      ownsTransaction = true;
    }
    try {
      if (ownsTransaction) {
        transactionExecutor.start();
      }
      {
        // Queries every UserGroup entity; no filter is applied to the query.
        final Iterable<Entity> records = QueryOperations.queryGetAll("UserGroup");
        final boolean remote = false;
        final int pageSize = 20;
        // from is 0 and to is the total count, so skip(0) then take(to - from) yields all groups.
        // With 3 groups that is skip 0, take 3.
        final Wrappers._int to = new Wrappers._int(QueryOperations.getSize(records));
        // Mutable int wrappers let the anonymous builder below read these bounds.
        final Wrappers._int from = new Wrappers._int(0);
        String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("var a = [");
            boolean first = true;
            _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
              public String invoke(Entity it) {
                return PrimitiveAssociationSemantics.get(it, "name", String.class, "All Users");
              }
            };
            // Commas go before every entry except the first. Three groups therefore give var a =
            // [{...},{...},{...}]; and zero groups give var a = [];.
            for (Entity r : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, from.value), to.value - from.value))) {
              if (!(first)) {
                builderContext.append(",");
              } else
              {
                first = false;
              }
              builderContext.append("{text: \"");
              // The text is the group name, or "All Users" when none is stored, escaped as a
              // JavaScript string literal.
              builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
              builderContext.append("\", id: \"");
              // The id is the entity converted by the typeConvertManager bean. The combobox
              // matches it against the _valueId written during rendering.
              builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\", empty: ");
              builderContext.append(String.valueOf(false));
              builderContext.append("}");
            }
            builderContext.append("];");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "groupSelector"))));
            // update(a) replaces the combobox's options on the client with the array just built.
            builderContext.append("\", []).update(a)");
            builderContext.append(";");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, EditGithubRepoDialogContent_HtmlTemplateComponent.this);
        // The returned string becomes an eval response in the Load handler. The finally block
        // still closes an owned transaction after this return.
        return data;
      }
    } catch (Throwable ex) {
      // Error handling matches save(): owned transactions are handled by the executor and end in
      // DoNothingException; joined ones rethrow.
      if (ownsTransaction) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else
      {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownsTransaction) {
        transactionExecutor.epilog(transactionSession);
      }
    }
  }
}
