/*
 * Renders a "did you mean" hint for the current issue search and handles the hint's actions.
 * Before rendering, the component asks LegacyConvertUtil for a converted form of the search held
 * in the "filterData" parameter and counts that form's matches. It may also look up similar saved
 * searches. The fields match, convertedQuery, similarSearches and matchedQuery are filled in that
 * step and then read by renderTemplate and the event handlers. If the count is nonzero, the
 * component renders a link to the converted query. Otherwise, when similar searches exist, it
 * offers them with "set as context" and "never suggest" actions.
 */
package jetbrains.charisma.smartui.workspace;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.parser.search.LegacyConvertUtil;
import jetbrains.charisma.smartui.parser.search.ParseResult;
import jetbrains.charisma.smartui.parser.search.RequestBuilder;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.charisma.user.profile.ProfileCheckBox;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class DidYouMean_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Result of getCountAfterConvert: 0 means no converted-query hint, any nonzero value shows the
   * converted link, and only positive values add the issue-count sentence.
   */
  private int match;
  /**
   * Assigned only in getCountAfterConvert, and only together with a count; it is read for the link
   * text and href when match is nonzero.
   */
  private String convertedQuery;
  /**
   * Filled only by the before-render handler when the count is 0 and its other conditions hold;
   * read by renderTemplate and by getmatchedQueriesData for the combobox items.
   */
  private Iterable<Entity> similarSearches;
  /**
   * Starts as the first similar search; the populator registered in renderTemplate overwrites it
   * with the entity posted from the matchedQueries combobox, and setContext redirects to whatever
   * it holds.
   */
  private Entity matchedQuery;
  /**
   * The constructors differ only in which of action controller, parent and parameters they pass
   * on.
   */
  public DidYouMean_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public DidYouMean_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public DidYouMean_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public DidYouMean_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Parentless constructors fall back to the template name "DidYouMean".
   */
  public DidYouMean_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "DidYouMean", templateParameters);
  }

  public DidYouMean_HtmlTemplateComponent() {
    super(null, null, "DidYouMean");
  }

  /**
   * Registers the before-render handler and three widget handlers; each handler is keyed by the
   * event name of its widget, so a widget name here must match a name used in renderTemplate.
   */
  @Override
  protected void initEventHandlers() {
    // Prepares all state that renderTemplate reads, so the template output depends on this handler
    // having run for the current request.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Computed before the saved-search check because that check needs match == 0.
        match = getCountAfterConvert();
        // Missing filterData yields no folder instead of a cast on null.
        Entity watchFolder = (getTemplateParameters().get("filterData") == null ? null : ((FilterData) getTemplateParameters().get("filterData")).getFolder());
        // A hidden special folder counts the same as no folder, so suggestions still appear there.
        boolean noWF = EntityOperations.equals(watchFolder, null) || SpecialFolders.isHidden(watchFolder);
        // suggest similar saved searches only when the converted query finds nothing and no visible folder is selected
        if (match == 0 && noWF && getTemplateParameters().get("filterData") != null && !PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "disableDidYouMeanForSearches", Boolean.class, null)) {
          // Similar searches are looked up from the parsed filter of the current search, not from
          // its raw text.
          similarSearches = SpecialFolders.getSimilarSavedSearches(((FilterData) getTemplateParameters().get("filterData")).getFilter());
          // The first similar search is the default selection shown before the user picks another.
          matchedQuery = QueryOperations.<Entity>getFirst(similarSearches);
        }
      }
    };
    // "Never suggest" stores the profile flag that the before-render check tests, so later renders
    // skip saved-search suggestions; the reply is JavaScript evaluated on the client.
    addEventHandler(new TemplateEventHandler(getWidget("neverSuggest").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "disableDidYouMeanForSearches", true, Boolean.class);
        // Link to the user's profile page, with a "highlight" parameter carrying the field name of
        // the profile checkbox bean.
        final String url = UrlUtil.getHtmlTemplateUri("User", "userLogin", new QueryParameter("highlight", ((ProfileCheckBox) ServiceLocator.getBean("enableDidYouMeanForSearches")).getFieldName(), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))));
        DidYouMean_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            // The URL is spliced between two JavaScript string concatenations and escaped with
            // stringLiteral, so quotes in it cannot end the script string.
            builderContext.append("Webr.event.PopupMessage.SYSTEM.show(\"You have disabled similar search suggestions. <br/><a href=\" + \"");
            builderContext.append(JsStringUtil.stringLiteral(url));
            builderContext.append("\" + \">Enable it in your Profile</a>.\");");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            // Clicking the supposeClose widget on the client hides the hint box without a server
            // re-render.
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "supposeClose"))));
            builderContext.append("\", [])).click();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, DidYouMean_HtmlTemplateComponent.this)));
      }
    }));
    // Redirects to the URL of matchedQuery with no query text, so a choice made in the combobox,
    // once posted into matchedQuery, decides the target.
    addEventHandler(new TemplateEventHandler(getWidget("setContext").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(DidYouMean_HtmlTemplateComponent.this, BaseHtmlTemplate.redirect(DidYouMean_HtmlTemplateComponent.this, SpecialFolders.getUrl(matchedQuery, null)));
      }
    }));
    // The client's Load event passes "prefix" and "skip", but getmatchedQueriesData returns the
    // whole list whatever their values.
    addEventHandler(new TemplateEventHandler(getWidget("matchedQueries").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        final String data = getmatchedQueriesData(ControllerOperations.getEventParameter("prefix", String.class), ControllerOperations.getEventParameter("skip", Integer.class));
        DidYouMean_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  /**
   * The executor created here supplies the transaction sessions used by getCountAfterConvert and
   * getmatchedQueriesData.
   */
  @Override
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  /**
   * Emits an outer div, with an id taken from the "id" parameter or the default labeled name. The
   * div holds one of two boxes: the converted-query link when match is nonzero, or the
   * saved-search offer when similarSearches is not empty. It is otherwise empty.
   */
  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("didYouMean"));
    // The refresh id is set before the hidden check so the element can still be found and
    // refreshed even if it is rendered hidden.
    setRefreshElementId(id);
    // When tryRenderHidden returns true it has written the output itself, and nothing more may be
    // appended.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("didYouMean"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("didYouMean"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // The converted query wins over saved searches; the else branch is reached only when match is
    // 0.
    if (match != 0) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("supposeResults"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("supposeResults"))));
      builderContext.append("\"");
      builderContext.append(" class=\"suppose\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("supposeClose"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("supposeClose"))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html("Hide"));
      builderContext.append("\"");
      builderContext.append(" class=\"suppose-east\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("&times;");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The close link above is rendered in both boxes so that the neverSuggest script can find
      // and click supposeClose.
      builderContext.append("Did you mean <a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("convertedLink"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("convertedLink"))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html("Click to get suggested search results"));
      builderContext.append("\"");
      builderContext.append(" class=\"suppose-link\"");
      builderContext.append(" href=\"");
      // filterData is non-null here because getCountAfterConvert returns 0 when it is missing, so
      // a nonzero match implies it exists.
      builderContext.append(HtmlStringUtil.html(SpecialFolders.getUrl(((FilterData) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"))).getFolder(), convertedQuery)));
      builderContext.append("\">&quot;");
      builderContext.append(HtmlStringUtil.html(convertedQuery));
      builderContext.append("&quot;</a>?");
      builderContext.appendNewLine();
      // For match 1 this writes "It matches 1 issue."; for match 3 it writes "It matches 3
      // issues."
      if (match > 0) {
        builderContext.appendIndent();
        builderContext.append(" It matches ");
        builderContext.append(HtmlStringUtil.html(match));
        builderContext.append(" issue");
        builderContext.append(HtmlStringUtil.html(match > 1 ? "s" : ""));
        builderContext.append(".");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    } else if (!QueryOperations.isEmpty(similarSearches)) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("supposeResults"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("supposeResults"))));
      builderContext.append("\"");
      builderContext.append(" class=\"suppose\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("supposeClose"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("supposeClose"))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html("Hide"));
      builderContext.append("\"");
      builderContext.append(" class=\"suppose-east\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("&times;");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();

      // Skipping one and finding more means at least two similar searches, which get a combobox;
      // exactly one is shown as a plain quoted name.
      if (!QueryOperations.isEmpty(QueryOperations.<Entity>skip(similarSearches, 1))) {
        builderContext.appendIndent();


        builderContext.appendIndent();
        // The clickable label shows the current choice with an ellipsis; its onclick calls the
        // client function regCC2 with the element and event.
        builderContext.append("<div class=\"regCC\" onclick=\"");
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("return regCC2(this, event);");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.append("\"><span class=\"suppose-combo suppose-link suppose-more\">");
        // A search with no name shows "<noname>", and HTML escaping makes the angle brackets
        // display literally.
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(matchedQuery, "name", String.class, "<noname>")));
        builderContext.append("&hellip;</span></div>");
        builderContext.appendNewLine();
        // Binds matchedQuery to the posted matchedQueries input, so a submitted selection is
        // written back into matchedQuery by the populator before setContext reads it. The returned
        // value supplies the combobox's _valueId.
        final Entity value = builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(matchedQuery, new ValuePopulator() {
          public void populate(BoundValue boundValue, ITemplateComponentProvider provider) {
            BoundValue<Entity> typedValue = (BoundValue<Entity>) boundValue;
            matchedQuery = typedValue.getParameterValue(Entity.class);
          }
        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("matchedQueries"), true), false);
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("matchedQueries"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("matchedQueries"))));
        builderContext.append("\"");
        builderContext.append(" class=\"combobox bind\" _valueId=\"");
        // _valueId carries the string form of the bound entity so the client combobox knows its
        // current selection.
        builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
        builderContext.append("\"></div>");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<span class=\"suppose-combo\">&quot;");
        builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(matchedQuery, "name", String.class, "<noname>")));
        builderContext.append("&quot;</span>");
        builderContext.appendNewLine();
      }

      // The saved-search box closes with the "set as context" and "never suggest" actions, whose
      // clicks go to the handlers registered in initEventHandlers.
      builderContext.appendIndent();
      builderContext.append(" matches with your search query. ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("setContext"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("setContext"))));
      builderContext.append("\"");
      builderContext.append(" class=\"suppose-link\"");
      builderContext.append(">Set it as a context?</span>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("neverSuggest"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("neverSuggest"))));
      builderContext.append("\"");
      builderContext.append(" class=\"suppose-setting\"");
      builderContext.append(" href=\"javascript:void(0)\">Never suggest</a>");
      builderContext.appendNewLine();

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

  /**
   * Counts issues matched by the converted form of the current search. It returns 0 when there is
   * no filterData or filter, when no converted form exists, when that form has parse errors, or
   * when its text is empty or equal to the entered query.
   */
  private int getCountAfterConvert() {
    ITransactionExecutor exec = executor;
    TransientStoreSession session = exec.getThreadSession();
    boolean needStartSession;
    // The thread's session is reused only when it is the executor's own; otherwise a new one is
    // opened here and closed in the finally block.
    if (session == null || session != exec.getSession()) {
      session = exec.prolog();
      needStartSession = true;
    } else {
      needStartSession = false;
    }
    try {
      if (needStartSession) {
        exec.start();
      }
      // This early return still passes through the finally block, so a session opened above is
      // closed.
      if ((FilterData) getTemplateParameters().get("filterData") == null) {
        return 0;
      }

      ParseResult lastFilter = ((FilterData) getTemplateParameters().get("filterData")).getFilter();
      int countAfterQueryConvert = 0;

      if (lastFilter != null) {
        String query = lastFilter.getInputQuery();
        // The conversion takes both the filter and the folder, so the same text can yield
        // different suggestions in different folders.
        ParseResult converted = LegacyConvertUtil.getDidYouMean(((FilterData) getTemplateParameters().get("filterData")).getFilter(), ((FilterData) getTemplateParameters().get("filterData")).getFolder());

        if (converted != null) {
          String newQuery = converted.getInputQuery();

          // count only for an error-free converted query that differs from the entered one
          if (Sequence.fromIterable(converted.getParseErrors(((FilterData) getTemplateParameters().get("filterData")).getContext(), ((FilterData) getTemplateParameters().get("filterData")).getUser())).isEmpty() &&
              (notEqual(newQuery, query)) && newQuery != null && newQuery.length() > 0) {
            // The count runs on a request built from the converted parse result, the filter
            // context and the filter's user. The secure() step sits between them.
            countAfterQueryConvert = QueryOperations.roughCount(new RequestBuilder(converted, ((FilterData) getTemplateParameters().get("filterData")).getContext()).me(((FilterData) getTemplateParameters().get("filterData")).getUser()).secure().issues());
            // The converted text is kept only after a successful count, so the link never shows a
            // query that was not counted.
            convertedQuery = newQuery;
          }
        }

      }
      return countAfterQueryConvert;

    } catch (Throwable ex) {
      if (needStartSession) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      // The session is closed only if this method opened it; a reused session stays owned by its
      // caller.
      if (needStartSession) {
        exec.epilog(session);
      }
    }
  }

  /**
   * Builds JavaScript that fills the matchedQueries combobox: an array of {text, id, empty}
   * entries followed by a call to the widget's update. The transaction handling matches
   * getCountAfterConvert.
   */
  public String getmatchedQueriesData(String prefix, Integer skip) {
    ITransactionExecutor exec = executor;
    TransientStoreSession session = exec.getThreadSession();
    boolean needStartSession;
    if (session == null || session != exec.getSession()) {
      session = exec.prolog();
      needStartSession = true;
    } else {
      needStartSession = false;
    }
    try {
      if (needStartSession) {
        exec.start();
      }
      // Reads the list stored by the before-render handler, so it relies on the component keeping
      // that state until the Load event arrives.
      Iterable<Entity> records = similarSearches;
      final boolean remote = false;
      final int step = 20;

      final int size = QueryOperations.getSize(records);
      // Mutable wrappers let the builder closure read the bounds; with from 0 and to equal to the
      // size, the whole list is emitted.
      final Wrappers._int to = new Wrappers._int(size);
      final Wrappers._int from = new Wrappers._int(0);

      final String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("var a = [");

          boolean first = true;
          _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity query) {
              return PrimitiveAssociationSemantics.get(query, "name", String.class, "<noname>");
            }
          };
          // take(skip(records, 0), size - 0) covers every record; for three saved searches this
          // writes three comma-separated entries, with a comma before every entry after the first.
          for (Object r : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(records, from.value), to.value - from.value))) {
            if (!first) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{text: \"");
            // Names are escaped as JavaScript string content, and unnamed searches appear as
            // "<noname>".
            builderContext.append(JsStringUtil.stringLiteral(renderer.invoke((Entity) r)));
            builderContext.append("\", id: \"");
            // The id is the entity's string form from typeConvertManager, which lets a selection
            // be posted back and converted into an entity.
            builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) r)));
            builderContext.append("\", empty: false}");
          }

          builderContext.append("];");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          // The array is handed to the client object of the matchedQueries widget, located by its
          // widget id.
          builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "matchedQueries"))));
          builderContext.append("\", []).update(a);");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this);
      return data;
    } catch (Throwable ex) {
      if (needStartSession) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (needStartSession) {
        exec.epilog(session);
      }
    }
  }

  /**
   * Null-safe inequality: (null, null) gives false, (null, "a") gives true, ("a", "a") gives false
   * and ("a", "b") gives true.
   */
  private static boolean notEqual(Object a, Object b) {
    return a != null ? !a.equals(b) : b != null;
  }
}
