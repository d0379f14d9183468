/*
 * Renders one issue as an HTML fragment for release notes by filling a FreeMarker template with
 * the issue and two display flags. onEnter defaults the flags to false and creates a fresh data
 * holder. renderTemplate outputs nothing for a draft issue and otherwise appends the string from
 * render. render fills the template inside the executor's transaction, either joining the thread's
 * current session or opening its own.
 */
package jetbrains.charisma.smartui.releaseNotes;

import java.io.StringWriter;
import java.util.Map;

import freemarker.template.Template;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.controller.ContextualTemplateRenderer;
import jetbrains.youtrack.notifications.model.EntityFreemarkerWrapper;
import jetbrains.youtrack.notifications.model.FreemarkerData;
import jetbrains.youtrack.notifications.model.NullSafeRootSimpleHash;

import webr.framework.textBuilder.TBuilderContext;

public class CustomReleaseNotesIssueView_HtmlTemplateComponent  extends TemplateComponent {
  
  private ContextualTemplateRenderer renderer;
  /**
   * Holds the values handed to the template; it is only assigned in onEnter, so render needs
   * onEnter to have run first.
   */
  private FreemarkerData data;

  public CustomReleaseNotesIssueView_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String name, Map<String, Object> templateParameters) {
    this(null, parentTemplateComponent, name, templateParameters);
  }

  public CustomReleaseNotesIssueView_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String name) {
    super(null, parentTemplateComponent, name);
  }

  public CustomReleaseNotesIssueView_HtmlTemplateComponent(TemplateActionController templateActionController, String name, Map<String, Object> templateParameters) {
    this(templateActionController, null, name, templateParameters);
  }

  public CustomReleaseNotesIssueView_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String name, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, name, templateParameters);
  }

  public CustomReleaseNotesIssueView_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    this(null, null, "CustomReleaseNotesIssueView", templateParameters);
  }

  public CustomReleaseNotesIssueView_HtmlTemplateComponent() {
    super(null, null, "CustomReleaseNotesIssueView");
  }

  protected void createExecutor() {
    // render reads this executor to decide whether to join the thread's session or open a
    // transaction of its own.
    this.executor = new InheritTransactionExecutor();
  }

  protected void onEnter() {
    {
      // Only a missing (null) flag is replaced, so a flag passed explicitly, even as false, is
      // kept and render's Boolean casts always see a definite value.
      if (getTemplateParameters().get("showDescription") == null) {
        getTemplateParameters().put("showDescription", false);
      }
      if (getTemplateParameters().get("showComments") == null) {
        getTemplateParameters().put("showComments", false);
      }
    }
    renderer = new ContextualTemplateRenderer();
    data = new FreemarkerData();
  }

  protected void renderTemplate(Map<String, Object> ctx, TBuilderContext __builderContext) {

    // The issue parameter is looked up as its persistent class "Issue" and asked whether it is a
    // draft; a draft issue produces no output at all, not even the indent or newline.
    if (!((IssueImpl) DnqUtils.getPersistentClassInstance((jetbrains.exodus.database.Entity)__builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isDraft((jetbrains.exodus.database.Entity)__builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))) {
      __builderContext.appendIndent();__builderContext.append(((CustomReleaseNotesIssueView_HtmlTemplateComponent) __builderContext.getCurrentTemplateComponent()).render());__builderContext.appendNewLine();
    }

  }

  private String render() {
      

    
    ITransactionExecutor __transactionExecutor__ = this.executor;
    TransientStoreSession __currentThreadSession__ = __transactionExecutor__.getThreadSession();
    // reuse the thread's session if it belongs to this executor, otherwise open a new transaction
    boolean __transactionCreated__ = (__currentThreadSession__ == null || __currentThreadSession__ != __transactionExecutor__.getSession());
    if (__transactionCreated__) {
      // The session returned by prolog is kept in the same variable so that finally can hand it
      // back to epilog.
      __currentThreadSession__ = __transactionExecutor__.prolog();
    }
    try {
      if (__transactionCreated__) {
        __transactionExecutor__.start();
      }
      {
        // Parameters are copied into data on every call, so each render sees the current values; a
        // flag that is not a Boolean fails the cast and is handled by the catch below.
        data.set("issue", (jetbrains.exodus.database.Entity)this.getTemplateParameters().get("issue"));
        data.set("showDescription", (Boolean)this.getTemplateParameters().get("showDescription"));
        data.set("showComments", (Boolean)this.getTemplateParameters().get("showComments"));
        StringWriter sw = new StringWriter();
        // The root model wraps data's map with the entityFreemarkerWrapper bean, and the template
        // is fetched by file name from the templateConfiguration bean on each call.
        NullSafeRootSimpleHash rootWrapper = new NullSafeRootSimpleHash(data.getRootMap(), (EntityFreemarkerWrapper)ServiceLocator.getBean("entityFreemarkerWrapper"));
        TemplateConfiguration templateLoader = (TemplateConfiguration)ServiceLocator.getBean("templateConfiguration");
        Template template = templateLoader.getTemplate("release_notes_issue_view.ftl");
        template.process(rootWrapper, sw);
        return sw.toString();
      }
          
      
    }
    catch (Throwable ex) {
      // If this call opened the transaction, the executor handles the failure and
      // DoNothingException replaces it; if the session was joined, the error propagates, with
      // checked exceptions wrapped in RuntimeException, for the session's owner to handle.
      if (__transactionCreated__) {
        __transactionExecutor__.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      else {
        throw new RuntimeException(ex);
      }
    }
    finally {
      // epilog runs only for a transaction this call started, so a joined session is left for its
      // owner to finish.
      if (__transactionCreated__) {
        __transactionExecutor__.epilog(__currentThreadSession__);
      }
    }

  }
}
