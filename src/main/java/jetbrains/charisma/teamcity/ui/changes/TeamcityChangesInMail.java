/*
 * Gives FreeMarker templates a method that renders an issue's CI changes panel into an HTML string
 * for notification mails. exec unwraps the first argument and queries the changes inside
 * _Txn.eval. It then fills the panel's parameters and renders the panel with ContentBuilder,
 * destroying the panel afterwards.
 */
package jetbrains.charisma.teamcity.ui.changes;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.utility.DeepUnwrap;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.teamcity.persistence.TCIntegrationMethods;
import jetbrains.exodus.core.util.StringHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

import webr.framework.textBuilder.TBuilderContext;

/**
 * The notification templates' method vcsChanges(issue): the CI changes panel of the issue as a
 * mail shows it (without actions), or nothing when the issue has no changes or is no issue (e.g.
 * the sample data of a preview).
 */
public class TeamcityChangesInMail implements TemplateMethodModelEx {
  public TeamcityChangesInMail() {
  }

  public Object exec(List arguments) throws TemplateModelException {
    // A missing argument becomes null and so falls into the non-entity case below.
    final Object issue = (arguments.isEmpty() ?
      null :
      DeepUnwrap.unwrap((TemplateModel) arguments.get(0))
    );
    if (!(issue instanceof Entity)) {
      return "";
    }
    return _Txn.eval(new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        Iterable<Entity> changes = TCIntegrationMethods.getChanges((Entity) issue);
        // Returning early skips building a panel when there is nothing to show.
        if (QueryOperations.isEmpty(changes)) {
          return "";
        }
        Map<String, Object> parameters = new StringHashMap<Object>();
        parameters.put("issue", issue);
        parameters.put("changes", changes);
        // Passes the panel the flag that marks this render as an e-mail notification.
        parameters.put("isEmailNotification", true);
        final TeamcityChanges_HtmlTemplateComponent panel = new TeamcityChanges_HtmlTemplateComponent(parameters);
        try {
          return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
            public void invoke(TBuilderContext builderContext) {
              TemplateComponent.buildTemplateComponent(panel, builderContext);
            }
          }, false);
        } finally {
          // Sits in finally so the panel is destroyed even when rendering throws.
          panel.destroy(0);
        }
      }
    });
  }
}
