/*
 * Routes each report type's five pages through one controller per page: register() stores the
 * type's settings and registers a Controller under getPageName for each kind, and every request on
 * it calls respond() with the request parameters. respond() turns guests away, then either handles
 * the edit form (show it, check it, build a bean, save, redirect) or finds the report by name and
 * serves the page, body, print view or export. Results are ResponseAction objects from html(),
 * status() and refuse(), run afterwards against the servlet response.
 */
package jetbrains.charisma.smartui.report;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.persistent.ReportImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.persistence.ReportCalculator;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.xc.JaxbAnnotationIntrospector;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import webr.framework.controller.BaseApplication;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.textBuilder.StreamBuilderContext;

/**
 * The pages of a report type, e.g. for "time": /TimeReport?name=<report name> (the report, which
 * also has it calculated anew in the background; folder=<folder id> and q=<query> name the issue
 * list it was opened from), /TimeReportBody (its body alone, perUser=true|false for time reports),
 * /TimeReportPrint (its print view, perUser as for the body), /TimeReportExport (its data as CSV)
 * and /TimeReportEdit (the form making a report; posted, it makes the report and shows it). The
 * reports are the logged-in user's own.
 */
public class ReportPages {
  /**
   * Kind suffixes for getPageName; PAGE is empty so the report page itself carries no suffix.
   */
  public static final String PAGE = "";
  public static final String BODY = "Body";
  public static final String PRINT = "Print";
  public static final String EXPORT = "Export";
  public static final String EDIT = "Edit";

  public ReportPages() {
  }

  /**
   * Registers the settings of a report type and its pages.
   */
  public static void register(ReportRenderingSettings settings) {
    ReportRenderingSettings.register(settings);
    // Five page names per type; the settings map is keyed by type, so registering a type again
    // replaces its settings there.
    for (String kind : new String[]{PAGE, BODY, PRINT, EXPORT, EDIT}) {
      BaseApplication.registerController(getPageName(settings.getType(), kind), new ReportPages.Controller(settings, kind));
    }
  }

  public static String getPageName(String type, String kind) {
    // Only the first character is upper-cased and an empty type throws
    // StringIndexOutOfBoundsException; type "cost" with EDIT gives "CostReportEdit".
    return Character.toUpperCase(type.charAt(0)) + type.substring(1) + "Report" + kind;
  }

  /**
   * The page of the kind showing the report (none: the edit page).
   */
  public static String getUrl(String type, String kind, Entity report) {
    // The report's name, read with null as the default, is sent as the name parameter, converted
    // through the typeConvertManager bean.
    return webr.framework.url.UrlUtil.getHtmlTemplateUri(getPageName(type, kind), "name", new QueryParameter("name", PrimitiveAssociationSemantics.get(report, "name", String.class, null), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")));
  }

  private static ResponseAction respond(ReportRenderingSettings settings, String kind, Map<String, String[]> parameters) {
    Entity user = CurrentUserResidence.getResident();
    // Guests get a bare 403 on every kind, before any parameter is read.
    if (((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isGuest(user)) {
      return status(HttpServletResponse.SC_FORBIDDEN, null);
    }
    if (kind.equals(EDIT)) {
      // A submit through the form's Save button carries save; without it the request only shows
      // the empty form.
      if (parameter(parameters, "save") == null) {
        return html(settings.getEditTemplate());
      }
      String name = parameter(parameters, "name");
      // parameter() turns an empty field into null, so a blank name is refused as well.
      if (name == null) {
        return refuse("A report needs a name");
      }
      // A clash with an existing name is allowed only when it is the report being changed:
      // renaming "Weekly" to "Monthly" is refused while "Monthly" exists, saving "Weekly" under
      // its own name is not.
      if (!(name.equals(parameter(parameters, "report"))) && !(EntityOperations.equals(settings.find(name), null))) {
        return refuse("You already have a report named " + name);
      }
      ReportBean bean;
      try {
        // The exception comes from a from or to that is not a yyyy-MM-dd day, or from the mapper
        // failing to convert the values; its message is appended to the 400 text.
        bean = bean(parameters);
      } catch (IllegalArgumentException e) {
        return refuse("A day is written yyyy-MM-dd: " + e.getMessage());
      }
      // A 303 makes the browser load the saved report's page with a GET, so reloading it does not
      // post the form again.
      Entity report = settings.unmarshal(parameter(parameters, "report"), bean);
      return (EntityOperations.equals(report, null) ?
        status(HttpServletResponse.SC_NOT_FOUND, null) :
        status(HttpServletResponse.SC_SEE_OTHER, getUrl(settings.getType(), PAGE, report))
      );
    }
    // Every other kind needs the report; a missing name parameter reaches find as null.
    Entity report = settings.find(parameter(parameters, "name"));
    if (EntityOperations.equals(report, null)) {
      return status(HttpServletResponse.SC_NOT_FOUND, null);
    }
    if (kind.equals(PAGE)) {
      // Each visit to the report page asks for a calculation, with false as the second argument,
      // before the page is rendered.
      ReportCalculator.calculate(report, false);
      String folderId = parameter(parameters, "folder");
      // A folder parameter is looked up by id with IssueFolderImpl.findById; without one the
      // report's own folder link is used.
      return html(settings.getTemplate(report, (folderId == null ?
        AssociationSemantics.getToOne(report, "folder") :
        IssueFolderImpl.findById(folderId)
      ), parameter(parameters, "q")));
    } else if (kind.equals(BODY)) {
      return html(settings.getBodyTemplate(report, parameters));
    } else if (kind.equals(PRINT)) {
      // a print view needs data: the report page tells why there is none
      return (!(((ReportImpl) DnqUtils.getPersistentClassInstance(report, "Report")).hasSavedData(report)) ?
        status(HttpServletResponse.SC_SEE_OTHER, getUrl(settings.getType(), PAGE, report)) :
        html(settings.getPrintTemplate(report, parameters))
      );
    }
    // Only EXPORT is left by here, and the settings build its whole response.
    return settings.export(report);
  }

  private static String parameter(Map<String, String[]> parameters, String name) {
    String[] values = parameters.get(name);
    // Only the first value counts; an absent parameter, an empty array or an empty first value
    // give null.
    return (values == null || values.length == 0 || values[0].length() == 0 ?
      null :
      values[0]
    );
  }

  /**
   * The bean of the form's fields; the period from the start of its first day to the end of its
   * last, in the current user's time zone.
   */
  private static ReportBean bean(Map<String, String[]> parameters) {
    Map<String, Object> values = new HashMap<String, Object>();
    // Fields without a value are put as null, so the bean receives null rather than a missing key.
    for (String name : new String[]{"name", "query", "folderId", "groupBy", "xAxis", "yAxis", "xSortOrder", "ySortOrder"}) {
      values.put(name, parameter(parameters, name));
    }
    Entity user = CurrentUserResidence.getResident();
    // The user's time zone makes each day start at that user's local midnight.
    DateTimeFormatter days = DateTimeFormat.forPattern("yyyy-MM-dd").withZone(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getTimeZone(user));
    String from = parameter(parameters, "from");
    String to = parameter(parameters, "to");
    values.put("from", (from == null ?
      null :
      days.parseDateTime(from).getMillis()
    ));
    values.put("to", (to == null ?
      null :
      days.parseDateTime(to).plusDays(1).getMillis() - 1
    ));
    ObjectMapper mapper = new ObjectMapper();
    mapper.setAnnotationIntrospector(new JaxbAnnotationIntrospector());
    // The JAXB introspector makes Jackson match the map keys to ReportBean's properties by their
    // JAXB annotations.
    return mapper.convertValue(values, ReportBean.class);
  }

  private static ResponseAction html(final BaseTemplate template) {
    return new ResponseAction() {
      public void respond(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Rendering into memory first means a template failure throws before the content type or
        // any text is written.
        StreamBuilderContext builderContext = (StreamBuilderContext) StreamBuilderContext.create(false);
        template.render(builderContext, null);
        response.setContentType("text/html; charset=UTF-8");
        response.getWriter().write(builderContext.getText());
      }
    };
  }

  /**
   * The status alone, or a redirection to the location.
   */
  private static ResponseAction status(final int status, final String location) {
    return new ResponseAction() {
      public void respond(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Callers pass a location only together with 303.
        response.setStatus(status);
        if (location != null) {
          response.setHeader("Location", location);
        }
      }
    };
  }

  /**
   * A form that can't be taken: 400 with the reason.
   */
  private static ResponseAction refuse(final String message) {
    return new ResponseAction() {
      public void respond(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        response.setContentType("text/plain; charset=UTF-8");
        response.getWriter().write(message);
      }
    };
  }

  private static class Controller extends RootTemplateController {
    private final ReportRenderingSettings settings;
    private final String kind;

    private Controller(ReportRenderingSettings settings, String kind) {
      // The template name is the page name, "CostReportPrint" for type cost and PRINT.
      super(getPageName(settings.getType(), kind));
      this.settings = settings;
      this.kind = kind;
    }

    public ActionController createAction(String idParameterValue, String windowId) {
      return new ActionController(getTemplateName(), windowId, this) {
        protected ResponseAction doEnterAction() {
          // Entering and refreshing both run respond on the current request's parameters, so every
          // call is handled afresh.
          return respond(settings, kind, BaseApplication.getRequest().getParameterMap());
        }

        protected ResponseAction doRefreshAction() {
          return doEnterAction();
        }
      };
    }
  }
}
