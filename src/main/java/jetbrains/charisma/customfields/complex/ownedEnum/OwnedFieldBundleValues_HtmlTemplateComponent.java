/*
 * Renders an HTML panel that lists the fields held by the entity passed as the "bundle" template
 * parameter, showing name, owner and description, plus editing links when the user may edit.
 * onEnter fills in defaults for the "canCopy" and "canMerge" flags and registers a listener on the
 * bundle with the events multiplexer; onDestroy removes that same listener. The handler installed
 * by initEventHandlers recomputes the editable flag, the row-striping flag and the list of
 * inaccessible fields, and renderTemplate reads that shared state while writing markup into the
 * builder context. isOdd and isEditable read or change that state inside the component's
 * transaction executor, opening a session only when the current thread lacks the executor's own.
 */
package jetbrains.charisma.customfields.complex.ownedEnum;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.charisma.customfields.complex.common.JobUtil;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InlineClassIdMap;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Keeps per-render state in fields: the handler fills them from the bundle, and renderTemplate and
 * the accessors below read them.
 */
public class OwnedFieldBundleValues_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Row-striping toggle: the handler resets it to true, and isOdd flips it once per table row
   * before returning it.
   */
  private boolean odd;
  /**
   * Result of JobUtil.getEditableAndListen for the bundle. It decides whether the add, copy,
   * merge, edit and delete links appear, and whether the table has a fourth column.
   */
  private boolean editable;
  /**
   * Fields of the bundle that are rendered greyed out: they get a plain name instead of an edit
   * link, and an inert "Delete" label instead of a delete link.
   */
  private Iterable<Entity> notAccessibleFields;
  /**
   * Listener registered for the bundle in onEnter. It is kept in a field so onDestroy can remove
   * exactly the instance that was added.
   */
  private IEntityListener<Entity> bundleListener;

  /**
   * The six constructors differ only in which of action controller, parent component, template
   * name and parameters they take; anything not taken is passed on as null.
   */
  public OwnedFieldBundleValues_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public OwnedFieldBundleValues_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public OwnedFieldBundleValues_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public OwnedFieldBundleValues_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a template name argument, the fixed name "OwnedFieldBundleValues" is used.
   */
  public OwnedFieldBundleValues_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "OwnedFieldBundleValues", templateParameters);
  }

  public OwnedFieldBundleValues_HtmlTemplateComponent() {
    super(null, null, "OwnedFieldBundleValues");
  }

  /**
   * Installs the before-render handler that prepares the three state fields that renderTemplate
   * reads.
   */
  @Override
  protected void initEventHandlers() {
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext builderContext) {
        // Both the bundle and this component are passed to JobUtil, and the returned flag gates
        // every editing control rendered below.
        OwnedFieldBundleValues_HtmlTemplateComponent.this.editable = JobUtil.getEditableAndListen((Entity) OwnedFieldBundleValues_HtmlTemplateComponent.this.getTemplateParameters().get("bundle"), OwnedFieldBundleValues_HtmlTemplateComponent.this);
        // Resetting to true makes each render stripe the same way: the first isOdd call flips it
        // to false, so the first row gets no "odd" class and the second row does.
        OwnedFieldBundleValues_HtmlTemplateComponent.this.odd = true;
        // Fetched once per render, so each row's membership test checks this one iterable rather
        // than querying JobUtil again.
        OwnedFieldBundleValues_HtmlTemplateComponent.this.notAccessibleFields = JobUtil.getNotAccessibleFields((Entity) OwnedFieldBundleValues_HtmlTemplateComponent.this.getTemplateParameters().get("bundle"));
      }
    };
  }

  @Override
  protected void createExecutor() {
    // isOdd and isEditable wrap their work in this executor's prolog, start and epilog calls.
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void onEnter() {
    // renderTemplate casts "canCopy" and "canMerge" to Boolean and unboxes them in if conditions.
    // A missing entry would then throw NullPointerException, so both default to false here.
    if (getTemplateParameters().get("canMerge") == null) {
      getTemplateParameters().put("canMerge", false);
    }
    if (getTemplateParameters().get("canCopy") == null) {
      getTemplateParameters().put("canCopy", false);
    }
    // The listener is created from this component and the bundle, then stored so the removal in
    // onDestroy can find it.
    bundleListener = JobUtil.createBundleListener(this, (Entity) getTemplateParameters().get("bundle"));
    EventsMultiplexer.getInstance().addListener((Entity) getTemplateParameters().get("bundle"), bundleListener);
  }

  @Override
  protected void onDestroy() {
    try {
      // Removal is attempted only when a bundle is present; with no bundle there is nothing to
      // unregister.
      if (!EntityOperations.equals((Entity) getTemplateParameters().get("bundle"), null)) {
        EventsMultiplexer.removeListenerSafe((Entity) getTemplateParameters().get("bundle"), bundleListener);
      }
    } finally {
      // The finally block lets the parent's teardown run even if removing the listener throws.
      super.onDestroy();
    }
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // An explicit "id" parameter takes precedence; otherwise the id falls back to the full labeled
    // input name of "ownedFieldValues". The same value becomes the refresh element id.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ownedFieldValues"));
    setRefreshElementId(id);
    // When tryRenderHidden reports true, it has already handled output for this id, and none of
    // the panel below is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    // The outer div carries the "ownedFieldValues" ref path as its cn attribute, the template
    // parameter attributes and the HTML-escaped checked id.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ownedFieldValues"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ownedFieldValues"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // A bundle with no "children" gets a note paragraph instead of a table. Any non-empty bundle
    // gets the action bar and the table.
    if (QueryOperations.isEmpty(AssociationSemantics.getToMany((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "children"))) {
      builderContext.appendIndent();
      builderContext.append("<p class=\"note\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("Bundle has no fields. ");
      builderContext.appendNewLine();
      // A user who cannot edit sees only the "Bundle has no fields." sentence.
      if (editable) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewField"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewField"))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Add new value</a>");
        builderContext.appendNewLine();
        // Joins the sentence according to the flags. With canCopy and canMerge both true it reads
        // "Add new value , copy value from another bundle or merge this bundle to another bundle".
        // With only canCopy true it reads "Add new value or copy value from another bundle".
        if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("canCopy")) {
          if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("canMerge")) {
            builderContext.appendIndent();
            builderContext.append(", ");
            builderContext.appendNewLine();
          } else {
            builderContext.appendIndent();
            builderContext.append("or");
            builderContext.appendNewLine();
          }
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("copyValuesFromBundle"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("copyValuesFromBundle"))));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">copy value</a>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("from another bundle");
          builderContext.appendNewLine();
        }
        // The merge link is always preceded by "or", whether or not the copy link came before it.
        if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("canMerge")) {
          builderContext.appendIndent();
          builderContext.append("or");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("merge"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("merge"))));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">merge </a>");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("this bundle to another bundle");
          builderContext.appendNewLine();
        }
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</p>");
      builderContext.appendNewLine();
    } else {
      // For a non-empty bundle the links sit above the table, separated by "|"; each has a title
      // attribute except the add link.
      if (editable) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createNewField2"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createNewField2"))));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">Add value</a>");
        builderContext.appendNewLine();
        // Copy and merge links use the cn names "copyValuesFromBundle2" and "merge2". That keeps
        // their ref paths and ids distinct from the links in the empty-bundle note.
        if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("canCopy")) {
          builderContext.appendIndent();
          builderContext.append("|");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("copyValuesFromBundle2"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("copyValuesFromBundle2"))));
          builderContext.append("\"");
          builderContext.append(" title=\"");
          builderContext.append(HtmlStringUtil.html("Copy fields from another bundle"));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">Copy value</a>");
          builderContext.appendNewLine();
        }
        if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("canMerge")) {
          builderContext.appendIndent();
          builderContext.append("|");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("<a");
          builderContext.append(" cn=\"");
          builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("merge2"));
          builderContext.append("\"");
          HtmlComponentUtil.addTemplateParamAttributes(builderContext);
          builderContext.append(" id=\"");
          builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("merge2"))));
          builderContext.append("\"");
          builderContext.append(" title=\"");
          builderContext.append(HtmlStringUtil.html("Merge to another bundle"));
          builderContext.append("\"");
          builderContext.append(" href=\"javascript:void(0)\">Merge</a>");
          builderContext.appendNewLine();
        }
      }
      builderContext.appendIndent();
      builderContext.append("<table class=\"table ");
      // The table's second CSS class comes from InlineClassIdMap for a fixed key, not from a
      // literal class name.
      builderContext.append(InlineClassIdMap.getInstance().getId("OwnedFieldBundleValues_k6cfd1_b0b0a0a0a0"));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The first three columns are spanned together. A fourth col with a 13% width is added only
      // when editable, matching the extra header and delete cell.
      builderContext.append("<col span=\"3\"/>");
      builderContext.appendNewLine();
      if (editable) {
        builderContext.appendIndent();
        builderContext.append("<col width=\"13%\"/>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      builderContext.append("<tr>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th>Name</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>Owner</th>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<th>Description</th>");
      builderContext.appendNewLine();
      // An empty header heads the action column, which exists only for editable users.
      if (editable) {
        builderContext.appendIndent();
        builderContext.append("<th>&nbsp;</th>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      // Rows come from OwnedFieldBundleImpl.getSorted for the bundle, so the table follows that
      // order rather than the raw "children" order.
      for (Entity field : ((OwnedFieldBundleImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"), "OwnedFieldBundle")).getSorted((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("bundle"))) {
        builderContext.appendIndent();
        builderContext.append("<tr class=\"");
        // isOdd changes state on each call, so it is called exactly once per row. Rows 1, 2, 3 get
        // classes "", "odd", "".
        if (((OwnedFieldBundleValues_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isOdd()) {
          builderContext.append("odd");
        }
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td><table");
        builderContext.append(" class=\"table-inner\"");
        builderContext.append("><tr");
        builderContext.append("><td");
        builderContext.append(">");
        // An editable user sees either a greyed name for an inaccessible field or an edit link
        // coloured by getMyColor. A non-editable user gets the escaped name as plain text.
        if (editable) {
          builderContext.appendIndent();
          builderContext.append("");
          // The field is checked against notAccessibleFields, which the handler filled before this
          // render.
          if (QueryOperations.contains(((OwnedFieldBundleValues_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).notAccessibleFields, field)) {
            builderContext.appendIndent();
            builderContext.append("<span");
            builderContext.append(" class=\"lightText\"");
            builderContext.append(">");
            builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(field, "name", String.class, null)));
            builderContext.append("</span>");
            builderContext.appendNewLine();
          } else {
            builderContext.appendIndent();
            if (editable) {
              builderContext.appendIndent();
              builderContext.append("<a");
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("edit"));
              builderContext.append("\"");
              // p0 holds the field converted to a string by the "typeConvertManager" bean,
              // HTML-escaped, so the edit link identifies the row's field.
              builderContext.append(" p0=\"");
              builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(field)));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");
              // checkId receives the field as well as the "edit" input name, unlike the
              // bundle-level links, which pass only the name.
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("edit"), field)));
              builderContext.append("\"");
              builderContext.append(" class=\"");
              // The link's CSS class is whatever FieldImpl.getMyColor returns for the field.
              builderContext.append(((FieldImpl) DnqUtils.getPersistentClassInstance(field, "Field")).getMyColor(field));
              builderContext.append("\"");
              builderContext.append(" href=\"javascript:void(0)\">");
              builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(field, "name", String.class, null)));
              builderContext.append("</a>");
              builderContext.appendNewLine();
            } else {
              builderContext.appendIndent();
              builderContext.append("<span");
              builderContext.append(" class=\"");
              builderContext.append(((FieldImpl) DnqUtils.getPersistentClassInstance(field, "Field")).getMyColor(field));
              builderContext.append("\"");
              builderContext.append(">");
              builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(field, "name", String.class, null)));
              builderContext.append("</span>");
              builderContext.appendNewLine();
            }
            builderContext.appendNewLine();
          }
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(field, "name", String.class, null)));
          builderContext.appendNewLine();
        }
        // Closes the inner table that wraps the name cell in every branch.
        builderContext.append("</td></tr></table></td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td class=\"");
        // A field with no owner gets the "lightText" class and the words "no owner". Otherwise its
        // owner's escaped fullName is shown.
        if (EntityOperations.equals(AssociationSemantics.getToOne(field, "owner"), null)) {
          builderContext.append("lightText");
        }
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        if (!EntityOperations.equals(AssociationSemantics.getToOne(field, "owner"), null)) {
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "owner"), "fullName", String.class, null)));
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append("no owner");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<td class=\"");
        // A null or zero-length description gets the "lightText" class and the words "no
        // description". The isEmpty and isNotEmpty helpers below treat both cases the same way.
        if (isEmpty(PrimitiveAssociationSemantics.get(field, "description", String.class, null))) {
          builderContext.append("lightText");
        }
        builderContext.append("\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        if (isNotEmpty(PrimitiveAssociationSemantics.get(field, "description", String.class, null))) {
          builderContext.appendIndent();
          builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(field, "description", String.class, "<no description>")));
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append("no description");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        // The delete cell appears only for editable users, keeping the row's cell count equal to
        // the header's.
        if (editable) {
          builderContext.appendIndent();
          builderContext.append("<td align=\"right\">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          // An inaccessible field shows an inert "Delete" span, so its row keeps the same layout
          // without an action.
          if (QueryOperations.contains(((OwnedFieldBundleValues_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).notAccessibleFields, field)) {
            builderContext.appendIndent();
            builderContext.append("<span");
            builderContext.append(" class=\"lightText\"");
            builderContext.append(">Delete</span>");
            builderContext.appendNewLine();
          } else {
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("delete"));
            builderContext.append("\"");
            // The delete link passes the converted field as p0 and the converted field name as p1.
            // Its checkId call also receives both.
            builderContext.append(" p0=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(field)));
            builderContext.append("\"");
            builderContext.append(" p1=\"");
            builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(PrimitiveAssociationSemantics.get(field, "name", String.class, null))));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("delete"), field, PrimitiveAssociationSemantics.get(field, "name", String.class, null))));
            builderContext.append("\"");
            builderContext.append(" href=\"javascript:void(0)\">Delete</a>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</td>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
    }
    // These two decreaseIndent and close pairs end the content div and then the outer panel div,
    // undoing the two increaseIndent calls made after opening them.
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
   * Flips the striping flag and returns the new value. If the thread has no session, or one other
   * than the executor's, it opens one with prolog and start and closes it in finally with epilog.
   * Otherwise it runs inside the current session.
   */
  private boolean isOdd() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // The flip comes before the return, so with odd reset to true the first call returns false.
      odd = !odd;
      return odd;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Returns the flag set by the before-render handler, using the same session handling as isOdd.
   * It does not recompute editability.
   */
  public boolean isEditable() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) {
        exec.start();
      }
      return editable;
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * True for null or a zero-length string. A string holding only spaces counts as non-empty.
   */
  public static boolean isEmpty(String str) {
    return str == null || str.length() == 0;
  }

  /**
   * Exact negation of isEmpty: true only for a non-null string with at least one character.
   */
  public static boolean isNotEmpty(String str) {
    return str != null && str.length() > 0;
  }
}
