/*
 * Runs a modal dialog for replacing the application logo, keeping a metadata entity, a submit
 * callback, and two logo entities between requests. showDlg stores the entity and callback, copies
 * the entity's "logo" association into both initialImage and selectedImage, then loads and shows
 * the dialog. Picking a file fires the input's change handler, which turns an image upload into a
 * new persistent image resized to 125 by 25 and re-renders the preview. OK calls submit, which
 * passes the selection to the callback only when it differs from the initial logo. Cancel and
 * close call dismiss, which deletes an unsubmitted upload. The seven non-constructor methods from
 * dismiss down share one transaction-joining wrapper built on the executor from createExecutor.
 */
package jetbrains.charisma.installation;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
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
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.files.PersistentImageFileImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.fileupload.disk.DiskFileItem;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class ChangeAppLogoDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Metadata entity given to showDlg; getImageSrc asks it for the logo URL whenever no image is
   * selected.
   */
  private Entity amd;
  /**
   * Callback from showDlg that submit calls with the chosen image; it stays null until init has
   * run.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> onSubmit;
  /**
   * Image shown in the preview and handed to onSubmit. It equals initialImage until a file is
   * uploaded and can be null when the metadata has no logo.
   */
  private Entity selectedImage;
  /**
   * Logo linked to the metadata when the dialog opened; clearSelectedImage never deletes it, and
   * submit compares against it to detect a change.
   */
  private Entity initialImage;

  /**
   * The constructors differ only in which controller, parent, name and parameters reach
   * TemplateComponent; the missing ones are passed as null.
   */
  public ChangeAppLogoDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ChangeAppLogoDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ChangeAppLogoDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ChangeAppLogoDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Both no-parent forms use the fixed template name "ChangeAppLogoDialog".
   */
  public ChangeAppLogoDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ChangeAppLogoDialog", templateParameters);
  }

  public ChangeAppLogoDialog_HtmlTemplateComponent() {
    super(null, null, "ChangeAppLogoDialog");
  }

  /**
   * Binds browser events to methods; close, Cancel and the "methodCall_dismiss" path all end in
   * dismiss, and OK and "methodCall_submit" both end in submit.
   */
  @Override
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("closeLogoUploadDlg").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        ChangeAppLogoDialog_HtmlTemplateComponent.this.dismiss();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("submit").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        ChangeAppLogoDialog_HtmlTemplateComponent.this.submit();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("dismiss").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        ChangeAppLogoDialog_HtmlTemplateComponent.this.dismiss();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("logoFileInput").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        // Reads the uploaded file posted under the file input's widget id. When no file came with
        // the request the item is null and the handler does nothing, not even a refresh.
        DiskFileItem item = ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("logoFileInput")).getWidgetId(), DiskFileItem.class);
        if (item != null) {
          // Only the declared MIME type is checked. For example "image/png" takes this branch,
          // while "application/pdf" gets the client-side error message instead.
          if (item.getContentType().startsWith("image/")) {
            // Deletes the earlier unsubmitted upload before replacing it. After uploading A and
            // then B, A is removed unless it is the initial logo.
            clearSelectedImage();
            // Builds a persistent image from the upload; the next line resizes it to the same 125
            // by 25 that the img tag and the help text use.
            selectedImage = PersistentImageFileImpl.constructor(item);
            ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(selectedImage, "PersistentFile")).resize(125, 25, selectedImage);
          } else {
            // Sends JavaScript that finds the file input's client object by widget id and
            // highlights it with an error text. The id is emitted through
            // JsStringUtil.stringLiteral so it is quoted and escaped as a JS string.
            addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              @Override
              public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.appendIndent();
                builderContext.append("cr.findGlobal(\"");
                builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "logoFileInput"))));
                builderContext.append("\", []).highlight(\"Selected file is not an image\");");
                builderContext.appendNewLine();
                builderContext.appendNewLine();
              }
            }, false, ChangeAppLogoDialog_HtmlTemplateComponent.this)));
          }
          // Runs after either branch, so the preview redraws with the new image or stays on the
          // previous one after a rejected file.
          Widget.addCommandResponseSafe(ChangeAppLogoDialog_HtmlTemplateComponent.this, HtmlTemplate.refresh(ChangeAppLogoDialog_HtmlTemplateComponent.this));
        }
      }
    }));
    // Event paths that let client code call dismiss and submit by name, apart from the buttons.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_dismiss")) {
      @Override
      public void handle() {
        ChangeAppLogoDialog_HtmlTemplateComponent.this.dismiss();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_submit")) {
      @Override
      public void handle() {
        ChangeAppLogoDialog_HtmlTemplateComponent.this.submit();
      }
    });
  }

  @Override
  protected void createExecutor() {
    // Executor read by every transaction wrapper below; its session decides whether a method joins
    // an open transaction or opens its own.
    this.executor = new InheritTransactionExecutor();
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Element id comes from the "id" parameter and defaults to the full labeled name of
    // logoUploadDialog. It also becomes the refresh target, so HtmlTemplate.refresh replaces this
    // element.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("logoUploadDialog"));
    setRefreshElementId(id);
    // When tryRenderHidden returns true, none of the markup below is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("logoUploadDialog"));
    builderContext.append("\"");
    // Adds the template parameter attributes to each tagged element, right after its cn reference
    // path.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id is passed through checkId, then HTML-escaped; the other widgets below follow the same
    // pattern.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("logoUploadDialog"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tools\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("getFocus"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialod-focus\"");
    builderContext.append(" href=\"javascript:void(0)\"></a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeLogoUploadDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeLogoUploadDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialog-close\"");
    builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Change logo</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("changeLogoPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("changeLogoPanel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nullLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nullLabel"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<img src=\"");
    // Preview source comes from getImageSrc on the current component, cast to this class. It is
    // the stored logo URL when nothing is selected, otherwise the selected file's URL.
    builderContext.append(HtmlStringUtil.html((((ChangeAppLogoDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getImageSrc())));
    builderContext.append("\"");
    builderContext.append(" width=\"");
    // Fixed 125 by 25 display size, the same dimensions the upload is resized to in the change
    // handler.
    builderContext.append(HtmlStringUtil.html(125));
    builderContext.append("\"");
    builderContext.append(" height=\"");
    builderContext.append(HtmlStringUtil.html(25));
    builderContext.append("\"");
    builderContext.append(" alt=\"");
    builderContext.append(HtmlStringUtil.html("Current application logo"));
    builderContext.append("\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input type=\"file\"");
    builderContext.append(" name=\"");
    // The name is the full labeled input name of logoFileInput, passed through
    // getParameterStringWithPost and escaped. The change handler reads the upload by this widget's
    // id.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("logoFileInput"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("logoFileInput"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("logoFileInput"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    // Registers the file input's post parameter name with the component, with no bound value.
    builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("logoFileInput"), true), false);
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The help text's size figures are rendered from the same 125 and 25 constants.
    builderContext.append("You can upload a JPG, GIF or PNG file. Your picture will be automatically resized to ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<b>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append(HtmlStringUtil.html(125));
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append(" x ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append(HtmlStringUtil.html(25));
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append(" pixels");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</b>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // OK button; its click handler calls submit.
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("submit"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("submit"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">OK</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Cancel button; its click handler calls dismiss.
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("dismiss"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dismiss"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Cancel</button>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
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
   * Deletes any unsubmitted upload, then hides the dialog, leaving the stored logo unchanged.
   */
  public void dismiss() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean tranCreated;
    // Same session on this thread means a caller already holds the transaction, so this call joins
    // it and skips start and epilog. Otherwise prolog opens a new one that this method owns.
    if (tran != null && tran == exec.getSession()) {
      tranCreated = false;
    } else {
      tran = exec.prolog();
      tranCreated = true;
    }
    try {
      if (tranCreated) {
        exec.start();
      }
      // Clearing must precede hiding so a candidate uploaded in this dialog is removed before it
      // closes.
      clearSelectedImage();
      hideDlg();
    } catch (Throwable ex) {
      if (tranCreated) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        throw (ex instanceof RuntimeException ? (RuntimeException) ex : new RuntimeException(ex));
      }
    } finally {
      // epilog closes only a transaction that prolog opened here.
      if (tranCreated) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Reports the new logo through onSubmit and hides the dialog; the submitted upload is not
   * deleted.
   */
  public void submit() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean tranCreated;
    if (tran != null && tran == exec.getSession()) {
      tranCreated = false;
    } else {
      tran = exec.prolog();
      tranCreated = true;
    }
    try {
      if (tranCreated) {
        exec.start();
      }
      // The callback runs only on a real change. Initial L with selected L, or both null, skips
      // it; initial L with upload U calls onSubmit(U).
      if (!EntityOperations.equals(initialImage, selectedImage)) {
        onSubmit.invoke(selectedImage);
      }
      // Hides the dialog whether or not the callback ran.
      hideDlg();
    } catch (Throwable ex) {
      if (tranCreated) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        throw (ex instanceof RuntimeException ? (RuntimeException) ex : new RuntimeException(ex));
      }
    } finally {
      if (tranCreated) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Opens the dialog for the given metadata entity and sets the callback that submit will use.
   */
  public void showDlg(final Entity amd, final _FunctionTypes._void_P1_E0<? super Entity> onLogoSubmit) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean tranCreated;
    if (tran != null && tran == exec.getSession()) {
      tranCreated = false;
    } else {
      tran = exec.prolog();
      tranCreated = true;
    }
    try {
      if (tranCreated) {
        exec.start();
      }
      // init must run before the load and refresh, because rendering reads amd and selectedImage
      // through getImageSrc.
      init(amd, onLogoSubmit);
      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
      // Turns the dialog element visible after the template load has been queued.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("logoUploadDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("logoUploadDialog")).getWidgetId(), true));
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    } catch (Throwable ex) {
      if (tranCreated) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        throw (ex instanceof RuntimeException ? (RuntimeException) ex : new RuntimeException(ex));
      }
    } finally {
      if (tranCreated) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Queues an unload of the template and hides the dialog element. Fields are left as they are
   * until the next init.
   */
  private void hideDlg() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean tranCreated;
    if (tran != null && tran == exec.getSession()) {
      tranCreated = false;
    } else {
      tran = exec.prolog();
      tranCreated = true;
    }
    try {
      if (tranCreated) {
        exec.start();
      }
      Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("logoUploadDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("logoUploadDialog")).getWidgetId(), false));
    } catch (Throwable ex) {
      if (tranCreated) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        throw (ex instanceof RuntimeException ? (RuntimeException) ex : new RuntimeException(ex));
      }
    } finally {
      if (tranCreated) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Resets the dialog's state for a new session of use; both image fields start as the current
   * logo.
   */
  private void init(final Entity amd, final _FunctionTypes._void_P1_E0<? super Entity> onSubmit) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean tranCreated;
    if (tran != null && tran == exec.getSession()) {
      tranCreated = false;
    } else {
      tran = exec.prolog();
      tranCreated = true;
    }
    try {
      if (tranCreated) {
        exec.start();
      }
      this.amd = amd;
      this.onSubmit = onSubmit;
      // Reads the to-one "logo" link of the metadata entity, which may be null.
      initialImage = AssociationSemantics.getToOne(amd, "logo");
      selectedImage = initialImage;
    } catch (Throwable ex) {
      if (tranCreated) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        throw (ex instanceof RuntimeException ? (RuntimeException) ex : new RuntimeException(ex));
      }
    } finally {
      if (tranCreated) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Deletes the current selection only when it is a new upload, never the initial logo. The field
   * itself is not reset here.
   */
  private void clearSelectedImage() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean tranCreated;
    if (tran != null && tran == exec.getSession()) {
      tranCreated = false;
    } else {
      tran = exec.prolog();
      tranCreated = true;
    }
    try {
      if (tranCreated) {
        exec.start();
      }
      // For example, initial L with selected L, or selected null, deletes nothing, while selected
      // U with U different from L removes U.
      if (!(EntityOperations.equals(selectedImage, null)) && !(EntityOperations.equals(initialImage, selectedImage))) {
        EntityOperations.remove(selectedImage);
      }
    } catch (Throwable ex) {
      if (tranCreated) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        throw (ex instanceof RuntimeException ? (RuntimeException) ex : new RuntimeException(ex));
      }
    } finally {
      if (tranCreated) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Gives the preview URL from the selection state, inside the same transaction wrapper as the
   * other methods.
   */
  private String getImageSrc() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean tranCreated;
    if (tran != null && tran == exec.getSession()) {
      tranCreated = false;
    } else {
      tran = exec.prolog();
      tranCreated = true;
    }
    try {
      if (tranCreated) {
        exec.start();
      }
      // A null selection falls back to ApplicationMetaDataImpl.getLogoUrl for amd; otherwise the
      // URL of the selected persistent file is built. A fresh upload therefore shows before it is
      // submitted.
      return (EntityOperations.equals(selectedImage, null) ? ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(amd, "ApplicationMetaData")).getLogoUrl(amd) : UrlUtil.getPersistentFileUrl(selectedImage, null, null, true));
    } catch (Throwable ex) {
      if (tranCreated) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else {
        throw (ex instanceof RuntimeException ? (RuntimeException) ex : new RuntimeException(ex));
      }
    } finally {
      if (tranCreated) {
        exec.epilog(tran);
      }
    }
  }

}
