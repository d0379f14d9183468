/*
 * Renders a users bundle's individuals and groups as an HTML form with add, remove, copy and merge
 * links. Before each render, a handler recomputes the editable flag through JobUtil, and
 * renderTemplate and renderMembers read that flag to decide which links appear. onEnter builds a
 * bundle listener with JobUtil and registers it with the events multiplexer, and onDestroy removes
 * it. Both calls therefore act on the same "bundle" template parameter.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.JobUtil;
import jetbrains.charisma.customfields.ui.FormInputs;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The users and groups of the user bundle "bundle" with links to add and remove them, to copy from
 * another bundle ("canCopy") and to merge into another ("canMerge"); the parent handles them, each
 * link passing the bundle (and the user or group). Shown again when the bundle changes; read-only
 * while the user may not edit the bundle or a job holds it.
 */
public class UserBundleValues_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Written only by the before-render handler, so it is false until the first render.
   */
  private boolean editable;
  /**
   * Kept so that onDestroy removes exactly the listener that onEnter registered.
   */
  private IEntityListener<Entity> bundleListener;

  public UserBundleValues_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public UserBundleValues_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UserBundleValues", templateParameters);
  }

  public UserBundleValues_HtmlTemplateComponent() {
    super(null, null, "UserBundleValues");
  }

  @Override
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext builderContext) {
        // Recomputed on every render, so the links follow the current permission and job state;
        // JobUtil receives this component as well as the bundle.
        editable = JobUtil.getEditableAndListen(getBundle(), UserBundleValues_HtmlTemplateComponent.this);
      }
    };
  }

  @Override
  protected void onEnter() {
    // The listener is created and registered on entry, and the field is set before registration so
    // onDestroy can find it.
    bundleListener = JobUtil.createBundleListener(this, getBundle());
    EventsMultiplexer.getInstance().addListener(getBundle(), bundleListener);
  }

  @Override
  protected void onDestroy() {
    EventsMultiplexer.removeListenerSafe(getBundle(), bundleListener);
  }

  public Boolean isEditable() {
    return editable;
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Iterable<Entity> individuals = AssociationSemantics.getToMany(getBundle(), "individuals");
    Iterable<Entity> groups = AssociationSemantics.getToMany(getBundle(), "groups");
    // The bundle counts as empty only when it has neither individuals nor groups.
    boolean empty = QueryOperations.isEmpty(individuals) && QueryOperations.isEmpty(groups);
    // The copy and merge action names differ by emptiness. An empty bundle uses
    // "copyValuesFromBundle" and "merge", a non-empty one "copyValuesFromBundle2" and "merge2", so
    // the parent can tell the two cases apart.
    String suffix = (empty ?
      "" :
      "2"
    );
    FormInputs.open(this, "values", null, builderContext);
    builderContext.appendIndent();
    builderContext.append("<p class=\"note\">");
    if (empty) {
      builderContext.append("Bundle has no users. ");
    }
    // canCopy and canMerge are cast to Boolean and unboxed, so both parameters must be present
    // whenever editable is true. Because the && short-circuits, they are not read when the bundle
    // is read-only.
    if (editable && (Boolean) getTemplateParameters().get("canCopy")) {
      FormInputs.link(this, "copyValuesFromBundle" + suffix, "Copy from another bundle", builderContext);
      builderContext.append(" ");
    }
    if (editable && (Boolean) getTemplateParameters().get("canMerge")) {
      FormInputs.link(this, "merge" + suffix, "Merge into another bundle", builderContext);
    }
    builderContext.append("</p>");
    builderContext.appendNewLine();
    // Individuals render before groups. The kind "Individual" yields "removeIndividualLink", plus
    // "addIndividualLink" or, when there are none, "addIndividualWhenEmptyLink".
    renderMembers("Users", "Individual", "Add user", individuals, builderContext);
    renderMembers("Groups", "Group", "Add group", groups, builderContext);
    FormInputs.close(builderContext);
  }

  /**
   * The users or groups, each with its remove link, and the add link ("add<kind>Link", or
   * "add<kind>WhenEmptyLink" when there are none).
   */
  private void renderMembers(String title, String kind, String addText, Iterable<Entity> members, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<h4>");
    builderContext.append(title);
    builderContext.append("</h4>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<ul>");
    for (Entity member : members) {
      builderContext.append("<li>");
      // A User member shows its visible name; any other member shows its "name" property. Either
      // text passes through HtmlStringUtil.html before it is appended.
      builderContext.append(HtmlStringUtil.html((DnqUtils._instanceOf(member, "User") ?
        ((UserImpl) DnqUtils.getPersistentClassInstance(member, "User")).getVisibleName(member) :
        PrimitiveAssociationSemantics.get(member, "name", String.class, null)
      )));
      if (editable) {
        builderContext.append(" ");
        // Each remove link carries both the bundle and the member, so the handler knows which link
        // to drop.
        FormInputs.link(this, "remove" + kind + "Link", "Remove", builderContext, getBundle(), member);
      }
      builderContext.append("</li>");
    }
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    if (editable) {
      builderContext.appendIndent();
      // For example, with no groups the link is "addGroupWhenEmptyLink"; with at least one it is
      // "addGroupLink".
      FormInputs.link(this, "add" + kind + (QueryOperations.isEmpty(members) ?
        "WhenEmptyLink" :
        "Link"
      ), addText, builderContext, getBundle());
      builderContext.appendNewLine();
    }
  }

  private Entity getBundle() {
    // The bundle is read from the "bundle" template parameter on every call rather than stored, so
    // listener setup, removal and rendering each fetch it afresh.
    return (Entity) getTemplateParameters().get("bundle");
  }
}
