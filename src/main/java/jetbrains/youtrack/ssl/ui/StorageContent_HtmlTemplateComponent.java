/*
 * Renders the entries of the "storage" entity passed as a template parameter as an HTML fragment
 * and lets the user pick one to rename. A div is always written. When the storage has entries, the
 * div also holds a table whose header is the storage's entry display name plus " alias", with one
 * link per entry showing the entry's name. defineRowCss gives each row a CSS class: "outline" for
 * entries in newEntries, and otherwise a stripe driven by the odd flag, which beforeRender resets.
 * A click on a link passes that row's entity to the "onEdit" closure parameter. Every
 * state-touching method runs its body through the same transaction executor pattern.
 */
package jetbrains.youtrack.ssl.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;
import java.util.Set;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.ssl.keystore.StorageImpl;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class StorageContent_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Stripe parity of the last non-highlighted row. It is reset to true before each render, so
   * isOdd flips it first to false, and the first plain row gets "".
   */
  private Boolean odd;
  /**
   * Entries to highlight with "outline"; null means no row is highlighted.
   */
  private Set<Entity> newEntries;

  public StorageContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public StorageContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public StorageContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public StorageContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public StorageContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "StorageContent", templateParameters);
  }

  public StorageContent_HtmlTemplateComponent() {
    super(null, null, "StorageContent");
  }

  @Override
  protected void initEventHandlers() {
    // Resetting before each render makes the striping start the same way on every refresh, however
    // many rows the previous render had.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext builderContext) {
        StorageContent_HtmlTemplateComponent.this.odd = true;
      }
    };
    // Parameter 0 is read back from the p0 attribute written on each link and converted to an
    // Entity. If "onEdit" was not supplied, the invoke call throws a NullPointerException.
    addEventHandler(new TemplateEventHandler(getWidget("renameLink").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        ((_FunctionTypes._void_P1_E0<Entity>)StorageContent_HtmlTemplateComponent.this.getTemplateParameters().get("onEdit")).invoke(HtmlComponentUtil.getParameter(0, Entity.class));
      }
    }));
  }

  @Override
  protected void createExecutor() {
    // All of the helper methods below take their sessions and transactions from this executor.
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void initTemplateProperties() {
    // Each initialization clears any highlight until setNewEntryAliases is called again.
    newEntries = null;
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("content"));
    this.setRefreshElementId(id);
    // When the component is rendered hidden, no markup is emitted here at all.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("content"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("content"))));builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // With no entries only the empty div is written, and no table or header appears.
    if (!(QueryOperations.isEmpty(AssociationSemantics.<Entity>getToMany(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("storage")), "entries")))) {
      builderContext.appendIndent();
      builderContext.append("<table");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("storageTable"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("storageTable"))));builderContext.append("\"");
      builderContext.append(" class=\"table\"");
      builderContext.append(" style=\"border-collapse: separate\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<thead");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<tr");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<th");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      // The header text comes from the storage's persistent class, is HTML-escaped, and has "
      // alias" appended.
      builderContext.append(HtmlStringUtil.html(DnqUtils.<StorageImpl>getPersistentClassInstance(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("storage")), "Storage").entryDisplayName(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("storage")))));
      builderContext.append(" alias");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</th>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</thead>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<tbody");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("f"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("f"))));builderContext.append("\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // Entries are rendered in the order the "entries" association returns them.
      for (Entity entry : AssociationSemantics.<Entity>getToMany(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("storage")), "entries")) {
        builderContext.appendIndent();
        builderContext.append("<tr");
        builderContext.append(" class=\"");
        // defineRowCss is called exactly once per row. Because isOdd changes state, an extra or
        // skipped call would shift the striping of every later row.
        builderContext.append(((StorageContent_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).defineRowCss(entry));
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<td");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("renameLink"));
        builderContext.append("\"");
        // The entry's string form from typeConvertManager is stored in p0 so the click handler can
        // turn it back into the same entity.
        builderContext.append(" p0=\"");builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(entry)));builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        // Passing the entry into checkId keeps the link ids of different rows distinct.
        builderContext.append(" id=\"");builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("renameLink"), entry)));builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        // A missing name falls back to null before escaping.
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(entry, "name", String.class, null)));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</tr>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tbody>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</table>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Sets which entries are highlighted with "outline" on the next render.
   */
  public void setNewEntryAliases(final Set<Entity> newEntries) {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession threadSession = transactionExecutor.getThreadSession();
    // Reuse the current session if it already belongs to the executor, otherwise open one
    boolean useExecutor;
    if (null != threadSession && threadSession == transactionExecutor.getSession()) {
      useExecutor = false;
    } else {
      threadSession = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      this.newEntries = newEntries;
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExecutor) {
        // Only a session opened by prolog is closed here; a reused thread session is left for its
        // owner.
        transactionExecutor.epilog(threadSession);
      }
    }
  }

  /**
   * Clears the highlight so every row is striped again on the next render.
   */
  public void resetNew() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession threadSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (null != threadSession && threadSession == transactionExecutor.getSession()) {
      useExecutor = false;
    } else {
      threadSession = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      newEntries = null;
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(threadSession);
      }
    }
  }

  private boolean isNew(final Entity entry) {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession threadSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (null != threadSession && threadSession == transactionExecutor.getSession()) {
      useExecutor = false;
    } else {
      threadSession = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      // Always false while newEntries is null. Otherwise it checks membership through
      // QueryOperations.contains.
      return newEntries != null && QueryOperations.contains(newEntries, entry);
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(threadSession);
      }
    }
  }

  // Flips the row parity and returns the new value
  private boolean isOdd() {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession threadSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (null != threadSession && threadSession == transactionExecutor.getSession()) {
      useExecutor = false;
    } else {
      threadSession = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      // Starting from true, successive calls return false, true, false, and so on.
      odd = !(odd);
      return odd;
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(threadSession);
      }
    }
  }

  /**
   * Highlighted rows return before isOdd runs, so they do not advance the stripe. For example,
   * with rows A (new), B and C, the classes are "outline", "" and "odd".
   */
  private String defineRowCss(final Entity entry) {
    ITransactionExecutor transactionExecutor = executor;
    TransientStoreSession threadSession = transactionExecutor.getThreadSession();
    boolean useExecutor;
    if (null != threadSession && threadSession == transactionExecutor.getSession()) {
      useExecutor = false;
    } else {
      threadSession = transactionExecutor.prolog();
      useExecutor = true;
    }
    try {
      if (useExecutor) {
        transactionExecutor.start();
      }
      // The highlight takes priority over striping.
      if (isNew(entry)) {
        return "outline";
      } else if (isOdd()) {
        return "odd";
      } else {
        return "";
      }
    } catch (Throwable ex) {
      if (useExecutor) {
        transactionExecutor.handleException(ex);
        throw new DoNothingException();
      } else {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException)ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    } finally {
      if (useExecutor) {
        transactionExecutor.epilog(threadSession);
      }
    }
  }
}
