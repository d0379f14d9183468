/*
 * Provides a "Move Change" dialog that reattaches a TeamCity change entity to another issue picked
 * by its id. showDlg stores the change, loads the projects visibly mapped on the change's server,
 * and then loads, shows and focuses the dialog. While the user types, checkAndSuggestIssueId sends
 * back suggestions of issues the user may update. It also validates the bound targetIssueId. Move
 * validates the id again, refuses a link that already exists, creates the new TeamcityChange,
 * hands the old change to the "detachHandler" template parameter, commits and hides the dialog.
 * Each action method runs through the LongTransactionExecutor set in createExecutor and shares the
 * change, projects and targetIssueId fields.
 */
package jetbrains.charisma.teamcity.ui.changes;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.buildServer.server.rest.data.Issues;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.IssueService;
import jetbrains.charisma.teamcity.persistence.TCIntegrationMethods;
import jetbrains.charisma.teamcity.persistence.TeamcityChangeImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.LongTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.queries.And;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SelectTargetIssueDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The change being moved, set only by showDlg; move reads its "id" property and "server" link
   * for the duplicate check and passes it on to TeamcityChangeImpl.constructor and the detach
   * handler.
   */
  private Entity change;
  private Iterable<Issues> candidates;
  /**
   * Projects visibly mapped on the change's server, filled by showDlg; checkAndSuggestIssueId
   * passes them to IssueService.getIssueSuggestions to scope the suggestions.
   */
  private Iterable<Entity> projects;
  private _FunctionTypes._return_P1_E0<? extends Boolean, ? super Entity> callback;
  /**
   * Raw text of the target issue input, written by the ValuePopulator registered in
   * renderTemplate; checkTargetIssueId trims it before resolving it to an issue.
   */
  private String targetIssueId;

  /**
   * Nested form: no action controller of its own, attached to the given parent under the given
   * template name.
   */
  public SelectTargetIssueDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SelectTargetIssueDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level form with an action controller and no parent component.
   */
  public SelectTargetIssueDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SelectTargetIssueDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name "SelectTargetIssueDialog", with neither action controller nor
   * parent.
   */
  public SelectTargetIssueDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectTargetIssueDialog", templateParameters);
  }

  public SelectTargetIssueDialog_HtmlTemplateComponent() {
    super(null, null, "SelectTargetIssueDialog");
  }




  /**
   * Binds three event paths to the private actions; the names given to getEventPath here are the
   * ones the client must send for move, cancel and the suggest request.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_move")) {
      public void handle() {

        move();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      public void handle() {

        cancel();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_checkAndSuggestIssueId")) {
      public void handle() {

        // The caret position arrives as an Integer and is unboxed into the int parameter, so a
        // missing "__param__caretPos" would raise a NullPointerException before the method body
        // runs.
        checkAndSuggestIssueId(ControllerOperations.<String>getEventParameter("__param__query", String.class), ControllerOperations.<Integer>getEventParameter("__param__caretPos", Integer.class));
      }
    });
  }

  /**
   * Each action method below compares the thread's current session with this executor's session to
   * decide whether to open its own transaction.
   */
  protected void createExecutor() {
    this.executor = new LongTransactionExecutor();
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {

    // The dialog's element id is the "id" request parameter, falling back to the full labeled
    // input name of "dialog"; it becomes the refresh element id, so a later refresh replaces this
    // outer div.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dialog"));
    setRefreshElementId(id);
    // When tryRenderHidden returns true, nothing else is emitted for this render.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    // Every widget element below follows the same pattern: cn carries the component's ref path for
    // the name, and id is the checkId result with the labeled input name as default, HTML-escaped.
    builderContext.append("<div");
    builderContext.append(" cn=\"");

    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("dialog"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");

    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("dialog"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {

      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-tools\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {

        // Tool bar with two empty anchors, one for focus and one for closing; href
        // javascript:void(0) keeps a click from navigating away.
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

        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeDialog"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");

        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeDialog"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-dialog-close\"");
        builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // Fixed title text; the rest of the body is a centre area holding the input and a south area
      // holding the buttons.
      builderContext.append("<div class=\"jt-panel-title\">Move Change</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-bl-wrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {

        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {

          builderContext.appendIndent();
          builderContext.append("<div");
          builderContext.append(" class=\"jt-panel\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {

            builderContext.appendIndent();
            builderContext.append("<div class=\"jt-panel-content\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            {

              builderContext.appendIndent();
              // Field wrapper marked as required; it holds only the label, the text input and the
              // description line.
              builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
              builderContext.append(">");
              builderContext.appendNewLine();
              builderContext.increaseIndent();
              {

                builderContext.appendIndent();
                builderContext.append("<label");
                builderContext.append(" cn=\"");

                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("targetIssueIdLabel"));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");

                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("targetIssueIdLabel"))));
                builderContext.append("\"");
                builderContext.append(" for=\"");
                // The label's for attribute uses the same "id" parameter lookup, with the
                // "targetIssueId" labeled name as default, that the input's id takes below.
                builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("targetIssueId")));
                builderContext.append("\">Select target issue</label>");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                builderContext.append("<input");
                builderContext.append(" name=\"");
                // The name attribute is the posted parameter name for "targetIssueId", so the
                // submitted text comes back under this key.
                builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("targetIssueId"))));
                builderContext.append("\"");
                builderContext.append(" cn=\"");

                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("targetIssueId"));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");

                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("targetIssueId"))));
                builderContext.append("\"");
                builderContext.append(" class=\"jt-input\"");
                builderContext.append(" type=\"text\" value=\"");
                // The value shown comes from registerInputValue, given the current targetIssueId
                // and the posted parameter for this input; the populator copies the submitted
                // string back into targetIssueId, which checkTargetIssueId later reads.
                builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(targetIssueId, new ValuePopulator() {
                  public void populate(BoundValue value, ITemplateComponentProvider provider) {
                    BoundValue<String> stringValue = value;
                    SelectTargetIssueDialog_HtmlTemplateComponent.this.targetIssueId = stringValue.getParameterValue(String.class);
                  }
                }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("targetIssueId"), true), false)));
                builderContext.append("\"/>");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                builderContext.append("<div class=\"jt-fieldset-descr\">The change will be attached to this issue</div>");
                builderContext.appendNewLine();
              }
              builderContext.decreaseIndent();
              builderContext.appendIndent();
              builderContext.append("</div>");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.appendNewLine();
              // Script lines go into the "__JAVASCRIPT_CONTENT__" block, not the markup stream:
              // they enable the input widget's watcher and set its delay to 250.
              builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
              builderContext.appendIndent();
              builderContext.append("cr.findGlobal(\"");
              // The widget id is written as a JavaScript string literal through JsStringUtil, so
              // any quotes in it are escaped within the cr.findGlobal call.
              builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "targetIssueId"))));
              builderContext.append("\", []).attachWatcher(true);");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("cr.findGlobal(\"");
              builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "targetIssueId"))));
              builderContext.append("\", []).setWatcherDelay(250);");
              builderContext.appendNewLine();
              builderContext.endContentBlock();
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // Right-aligned button bar; the buttons' ref paths are "move" and "cancel", matching the
        // names of the event paths bound in initEventHandlers.
        builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {

          builderContext.appendIndent();
          builderContext.append("<div");
          builderContext.append(" class=\"jt-panel\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {

            builderContext.appendIndent();
            builderContext.append("<div class=\"jt-panel-content\">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            {

              builderContext.appendIndent();
              builderContext.append("<button");
              builderContext.append(" cn=\"");

              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("move"));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");

              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("move"))));
              builderContext.append("\"");
              builderContext.append(" class=\"jt-button submit-btn\"");
              builderContext.append(">Move</button>");
              builderContext.appendNewLine();
              builderContext.appendIndent();
              builderContext.append("<button");
              builderContext.append(" cn=\"");

              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancel"));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");

              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancel"))));
              builderContext.append("\"");
              builderContext.append(" class=\"jt-button btn\"");
              builderContext.append(">Cancel</button>");
              builderContext.appendNewLine();
            }
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
          }
          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</div>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }


  private void move() {
    // Transaction pattern shared by every action method: useExec is true when the thread has no
    // session or one other than the executor's, and only then does the method call prolog, start
    // and epilog itself; otherwise it runs inside the caller's session.
    ITransactionExecutor __exec__ = this.executor;
    TransientStoreSession tran = __exec__.getThreadSession();
    boolean useExec = tran == null || tran != __exec__.getSession();
    if (useExec) {
      tran = __exec__.prolog();
    }
    try {
      if (useExec) {
        __exec__.start();
      }

      // An unknown id, or an issue the current user may not update, gets null back; the input is
      // already highlighted, so move just returns without committing.
      final Entity targetIssue = checkTargetIssueId();
      if (EntityOperations.equals(targetIssue, null)) {
        return;
      }
      // Duplicate check: looks for any TeamcityChange with the same "id" value and the same
      // "server" link whose "issue" is the target. For example, if change 42 from server S is
      // already attached to the target, the query is non-empty and an error message is shown
      // instead.
      boolean exists = !QueryOperations.isEmpty(QueryOperations.query(null, "TeamcityChange", new And(new And(new PropertyEqual("id", PrimitiveAssociationSemantics.get(change, "id", Long.class, null)), new LinkEqual("server", AssociationSemantics.getToOne(change, "server"))), new LinkEqual("issue", targetIssue))));
      if (exists) {
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(SelectTargetIssueDialog_HtmlTemplateComponent.this, "Target issue is already associated with the change"));
        return;
      }
      // The new link is created before the detach handler runs, so the handler receives the
      // original change after the target issue has been given its own.
      TeamcityChangeImpl.constructor(targetIssue, change);
      ((_FunctionTypes._void_P1_E0)getTemplateParameters().get("detachHandler")).invoke(change);
      // intermediateCommit stores the new link and whatever the detach handler changed before the
      // dialog is hidden; cancel instead calls intermediateAbort.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      hide();
    } catch (Throwable ex) {
      if (useExec) {
        __exec__.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        __exec__.epilog(tran);
      }
    }
  }

  private void cancel() {
    ITransactionExecutor __exec__ = this.executor;
    TransientStoreSession tran = __exec__.getThreadSession();
    boolean useExec = tran == null || tran != __exec__.getSession();
    if (useExec) {
      tran = __exec__.prolog();
    }
    try {
      if (useExec) {
        __exec__.start();
      }

      // Discards whatever the current session holds uncommitted before closing, so nothing typed
      // or staged in the dialog is kept.
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      hide();
    } catch (Throwable ex) {
      if (useExec) {
        __exec__.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        __exec__.epilog(tran);
      }
    }
  }

  private void hide() {
    ITransactionExecutor __exec__ = this.executor;
    TransientStoreSession tran = __exec__.getThreadSession();
    boolean useExec = tran == null || tran != __exec__.getSession();
    if (useExec) {
      tran = __exec__.prolog();
    }
    try {
      if (useExec) {
        __exec__.start();
      }

      // Sends a command making the dialog widget invisible, and then one that unloads this
      // template; move and cancel both close the dialog this way.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("dialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("dialog")).getWidgetId(), false));
      Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
    } catch (Throwable ex) {
      if (useExec) {
        __exec__.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        __exec__.epilog(tran);
      }
    }
  }

  /**
   * Entry point called by the owner of the dialog; it must run before move, because move reads the
   * change stored here.
   */
  public void showDlg(Entity change) {
    ITransactionExecutor __exec__ = this.executor;
    TransientStoreSession tran = __exec__.getThreadSession();
    boolean useExec = tran == null || tran != __exec__.getSession();
    if (useExec) {
      tran = __exec__.prolog();
    }
    try {
      if (useExec) {
        __exec__.start();
      }

      // Aborts pending changes first, so state left in the session by an earlier opening is not
      // carried into this one.
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      this.change = change;
      // The mapped projects are taken from the change's server, so suggestions are limited to that
      // server's visible projects.
      Entity server = AssociationSemantics.getToOne(this.change, "server");
      projects = TCIntegrationMethods.getVisiblyMappedProjects(server);
    
      // Queues three commands in this order: load the template, show the dialog widget, then focus
      // the issue id input.
      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("dialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("dialog")).getWidgetId(), true));
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("targetIssueId")), HtmlTextComponent.focus(getWidget(ParameterUtil.getParameterString("targetIssueId")).getWidgetId()));
    } catch (Throwable ex) {
      if (useExec) {
        __exec__.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        __exec__.epilog(tran);
      }
    }
  }

  private void checkAndSuggestIssueId(String query, int caretPos) {
    ITransactionExecutor __exec__ = this.executor;
    TransientStoreSession tran = __exec__.getThreadSession();
    boolean useExec = tran == null || tran != __exec__.getSession();
    if (useExec) {
      tran = __exec__.prolog();
    }
    try {
      if (useExec) {
        __exec__.start();
      }

      // The user and the "currentIssue" parameter are read once into final locals so the
      // suggestion filter below can capture them.
      final Entity user = CurrentUserResidence.getResident();
      final Entity current = (Entity)getTemplateParameters().get("currentIssue");
      // Suggestions are scoped to the stored projects and filtered so each offered issue is
      // updatable by the user and differs from the current issue; with a null currentIssue,
      // notEquals lets every non-null issue through.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("targetIssueId")), HtmlTextComponent.suggest(getWidget(ParameterUtil.getParameterString("targetIssueId")).getWidgetId(), query, caretPos, IssueService.getIssueSuggestions(query, projects, new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
        public Boolean invoke(Entity issue) {
          return ((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(OperationImpl.UPDATE.get(), user, issue) && SelectTargetIssueDialog_HtmlTemplateComponent.notEquals(issue, current);
        }
      })));
      // Validates the bound targetIssueId rather than the query string and only uses the highlight
      // side effect; the returned issue is discarded.
      checkTargetIssueId();
    } catch (Throwable ex) {
      if (useExec) {
        __exec__.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExec) {
        __exec__.epilog(tran);
      }
    }
  }

  private Entity checkTargetIssueId() {
    ITransactionExecutor __exec__ = this.executor;
    TransientStoreSession tran = __exec__.getThreadSession();
    boolean useExec = tran == null || tran != __exec__.getSession();
    if (useExec) {
      tran = __exec__.prolog();
    }
    try {
      if (useExec) {
        __exec__.start();
      }

      // trim leaves null as null, so an input that was never posted goes to IssueImpl.fromId as
      // null; surrounding spaces are removed before the lookup.
      final Entity issue = IssueImpl.fromId(trim(targetIssueId));
      // Two rejection cases share one outcome: no issue for the id, or an issue the current user
      // lacks UPDATE access to.
      if (EntityOperations.equals(issue, null) || !(((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(OperationImpl.UPDATE.get(), CurrentUserResidence.getResident(), issue))) {
        // Highlights the input with the text "Select target issue" and returns null, which move
        // treats as a signal to stop.
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("targetIssueId")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("targetIssueId")).getWidgetId(), "Select target issue"));
        return null;
      }
      return issue;
    } catch (Throwable __throwable__) {
      if (useExec) {
        __exec__.handleException(__throwable__);
        throw new DoNothingException();
      } else {
        if (__throwable__ instanceof RuntimeException) {
          throw (RuntimeException)__throwable__;
        } else {
          throw new RuntimeException(__throwable__);
        }
      }
    } finally {
      if (useExec) {
        __exec__.epilog(tran);
      }
    }
  }

  /**
   * Null-safe inequality: both null gives false, only o1 null gives true, otherwise the result is
   * the negation of o1.equals(o2).
   */
  private static boolean notEquals(Object o1, Object o2) {
    return o1 != null ? !o1.equals(o2) : o1 != o2;
  }

  /**
   * Returns null unchanged; any other string loses its leading and trailing whitespace.
   */
  public static String trim(String str) {

    return str == null ? null : str.trim();
  }
}
