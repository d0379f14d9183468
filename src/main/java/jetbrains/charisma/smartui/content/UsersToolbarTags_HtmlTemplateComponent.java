/*
 * Renders a user toolbar fragment: a span holding a tag button and an empty combobox div, and
 * answers the combobox's Load event with a JavaScript snippet listing the user's tags.
 * renderTemplate writes the markup. initEventHandlers routes the Load event to
 * gettoolbarUserWatchFoldersComboData, which reads the tags through getTags and returns script
 * text that the handler sends back as an eval response. Both data methods run through the executor
 * set in createExecutor. They reuse the thread's session when it is the executor's own, and
 * otherwise open and close a transaction themselves. The "user" template parameter controls which
 * tags are listed.
 */
package jetbrains.charisma.smartui.content;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class UsersToolbarTags_HtmlTemplateComponent extends TemplateComponent {
  public UsersToolbarTags_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super((TemplateActionController) null, parentTemplateComponent, templateName, templateParameters);
  }
  public UsersToolbarTags_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super((TemplateActionController) null, parentTemplateComponent, templateName);
  }
  public UsersToolbarTags_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public UsersToolbarTags_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Uses the fixed template name "UsersToolbarTags", with no action controller and no parent
   * component.
   */
  public UsersToolbarTags_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super((TemplateActionController) null, (TemplateComponent) null, "UsersToolbarTags", templateParameters);
  }
  /**
   * Same defaults as the map constructor, but without template parameters.
   */
  public UsersToolbarTags_HtmlTemplateComponent() {
    super((TemplateActionController) null, (TemplateComponent) null, "UsersToolbarTags");
  }
  /**
   * Registers one handler, for the combobox's Load event, so the combobox can ask for its entries
   * after the page has rendered.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("toolbarUserWatchFoldersCombo").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = gettoolbarUserWatchFoldersComboData(ControllerOperations.getEventParameter("prefix", String.class), ControllerOperations.getEventParameter("skip", Integer.class));
        // The generated script goes back as an eval response, so the client runs it rather than
        // inserting it as markup.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    })
    );
  }
  /**
   * getTags and gettoolbarUserWatchFoldersComboData both read this executor field, so it must be
   * set before either one runs.
   */
  protected void createExecutor() {

    executor = new InheritTransactionExecutor();
  }
  protected void renderTemplate(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The "id" request parameter takes priority; if it is absent, the labeled input name of
    // "userToolbarTags" is used as the default.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userToolbarTags"));
    // This runs before tryRenderHidden, so the refresh id is recorded even when the hidden path
    // returns early.
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    // append start tag
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("userToolbarTags"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    // add attribute id
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userToolbarTags"))));
    builderContext.append("\"");

    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // tags

    builderContext.appendIndent();
    // The button's id matters beyond this tag, because the combobox's bid attribute below is built
    // from the same "tagsButton" input name.
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("tagsButton"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    // add attribute id
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tagsButton"))));
    builderContext.append("\"");

    // add fixed attribute class
    builderContext.append(" class=\"sb-btn sb-btn-wide sb-border-right3\"");


    // add fixed attribute href
    builderContext.append(" href=\"javascript:void(0)\"");

    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();

    builderContext.append("<span class=\"sb-toolbar-ico sb-tag-ico\"></span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();

    // The combobox's current value is read with getParameterStringWithPost under the combo's
    // labeled input name. It is then registered as an input value of this component, and it feeds
    // the _valueId attribute.
    Entity value = builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("toolbarUserWatchFoldersCombo"), true), false);

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("toolbarUserWatchFoldersCombo"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    // add attribute id
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("toolbarUserWatchFoldersCombo"))));
    builderContext.append("\"");

    // add fixed attribute class
    builderContext.append(" class=\"combobox bind\"");

    // add attribute _valueId
    builderContext.append(" _valueId=\"");
    // TypeConverterUtil turns the entity into its string form, and the result is HTML-escaped
    // because it sits inside an attribute.
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
    builderContext.append("\"");

    // add attribute bid
    builderContext.append(" bid=\"");
    // bid holds the HTML component id of the tags button, which ties this combobox to the button
    // rendered above.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getHtmlComponentId(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("tagsButton"))));
    builderContext.append("\"");

    // The div is left empty here; its entries come from the script that the Load handler returns,
    // which calls update on this widget.
    builderContext.append(">");

    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</span>");
    builderContext.appendNewLine();
  }
  /**
   * Returns the IssueTag entities visible to the "user" template parameter that also pass the
   * isNotUnpinned check.
   */
  private Iterable<Entity> getTags() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // If the thread already holds the executor's session, the method joins it. Otherwise prolog
    // opens a session, start begins work in it, and the finally block closes it with epilog.
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }

      // Permissions are applied to the full IssueTag query first, and the pin filter then narrows
      // that permitted set.
      return Sequence.fromIterable(IssueTagImpl.applyPermissions((Entity) getTemplateParameters().get("user"), QueryOperations.queryGetAll("IssueTag"))).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(it, "WatchFolder")).isNotUnpinned((Entity) getTemplateParameters().get("user"), it);
        }
      });

    } catch (Throwable ex) {
      // handleException and DoNothingException are used only when this method owns the
      // transaction. A joined caller instead gets unchecked exceptions as they are, and checked
      // ones wrapped in RuntimeException.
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
   * Builds a script that assigns an array of {text, id, empty} objects to a and passes it to the
   * combobox widget's update.
   */
  public String gettoolbarUserWatchFoldersComboData(String prefix, Integer skip) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      final Iterable<Entity> records = getTags();
      boolean remote = false;
      int step = 20;
      int size = QueryOperations.getSize(records);
      // The bounds are wrapped because the anonymous builder below can only capture final
      // variables. With from at 0 and to at size, skip(0) followed by take(size) covers every tag;
      // for 7 tags, take(7 - 0) emits all 7.
      final Wrappers._int to = new Wrappers._int(size);
      final Wrappers._int from = new Wrappers._int(0);

      String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var a = [");
          boolean first = true;
          _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity wf) {
              // The tag's "name" is used as the display text, and "<noname>" is the fallback.
              return PrimitiveAssociationSemantics.get(wf, "name", String.class, "<noname>");
            }
          };
          for (Entity tag : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, from.value), to.value - from.value))) {
            // The first flag puts commas only between entries, so three tags give {…},{…},{…} and
            // no tags give an empty array.
            if (!first) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{text: \"");
            // Both text and id go through JsStringUtil.stringLiteral because they are written
            // inside double-quoted JavaScript strings.
            builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(tag)));
            builderContext.append("\", id: \"");
            // The id is the entity's string form from the typeConvertManager bean. It is the same
            // kind of value the combobox receives as _valueId during rendering.
            builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(tag)));
            builderContext.append("\", empty: false}");
          }
          builderContext.append("];");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          // The widget is looked up by the combobox's widget id, with an empty array as the second
          // argument, and its update is called with the array.
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "toolbarUserWatchFoldersCombo"))));
          builderContext.append("\", []).update(a)");
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this);
      return data;

    } catch (Throwable ex) {
      // Exceptions are handled the same way as in getTags: the executor handles them only when
      // this method opened the transaction.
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
}
