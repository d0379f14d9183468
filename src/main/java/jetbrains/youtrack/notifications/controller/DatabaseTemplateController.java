/*
 * Moves notification template text between DefaultNotificationTemplate entities and other places.
 * loadTemplatesFromDbTo copies each entity's content, as returned by
 * DefaultNotificationTemplateImpl.getContent, into a Freemarker configuration keyed by
 * freemarkerId. reloadDefaultTemplatesToDB overwrites stored default content with the file
 * contents read by the defaultNotificationTemplateLoader bean. resetAllTemplatesToDefault,
 * savePersistentTemplate and resetPersistentTemplate drop or attach custom templates. findDefault
 * locates one entity by freemarkerId for the per-id methods. Old content is written to the
 * loader's "templates" log before it is overwritten or reset.
 */
package jetbrains.youtrack.notifications.controller;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.backports.LinkedList;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.persistence.DefaultNotificationTemplateImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DatabaseTemplateController {
  protected static Log log = LogFactory.getLog(DatabaseTemplateController.class);

  public void loadTemplatesFromDbTo(final NotificationFreemarkerConfiguration configuration) {
    if (log.isInfoEnabled()) {
      log.info("Loading notification templates and components from database to Freemarker configuration...");
    }
    // A mutable holder is needed because the anonymous transaction body can only capture final
    // variables; it counts entities pushed to the configuration.
    final Wrappers._int count = new Wrappers._int(0);
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        for (Entity template : Sequence.fromIterable(QueryOperations.queryGetAll("DefaultNotificationTemplate"))) {
          // The Freemarker id is the entity's freemarkerId property, and the loaded text is
          // whatever getContent returns for that entity.
          configuration.load(PrimitiveAssociationSemantics.get(template, "freemarkerId", String.class, null), (((DefaultNotificationTemplateImpl) DnqUtils.getPersistentClassInstance(template, "DefaultNotificationTemplate"))).getContent(template));
          count.value++;
        }
      }
    });
    if (log.isInfoEnabled()) {
      log.info("Loaded " + count.value + " notification templates and components to Freemarker configuration");
    }
  }

  public Iterable<String> reloadDefaultTemplatesToDB() throws IOException {
    // Files are read before the transaction starts, so an IOException from a missing or empty file
    // is thrown before any entity is touched.
    final Map<String, String> contents = ((DefaultNotificationTemplateLoader) ServiceLocator.getBean("defaultNotificationTemplateLoader")).readTemplateContents();
    final List<String> updated = ListSequence.fromList(new LinkedList<String>());

    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Only entities whose id exists in the file map and whose stored content differs are
        // changed; ids absent from the files are left alone. Example: with files for A and B,
        // entities A, B and C, and only B's text changed, the result is [B].
        for (Entity template : Sequence.fromIterable(QueryOperations.queryGetAll("DefaultNotificationTemplate"))) {
          String id = PrimitiveAssociationSemantics.get(template, "freemarkerId", String.class, null);
          if (MapSequence.fromMap(contents).containsKey(id)) {
            String contentCandidate = MapSequence.fromMap(contents).get(id);
            if (!(PrimitiveAssociationSemantics.getBlobAsString(template, "content").equals(contentCandidate))) {
              // The previous content is logged before setBlob replaces it, so the old text stays
              // recoverable from the template log.
              DatabaseTemplateController.this.log(id, PrimitiveAssociationSemantics.getBlobAsString(template, "content"), "Updated default template");
              PrimitiveAssociationSemantics.setBlob(template, "content", contentCandidate);
              ListSequence.fromList(updated).addElement(id);
            }
          }

        }
      }
    });

    return updated;
  }

  /**
   * Resets only templates that have a custom template linked which is not already removed; the
   * content logged for each is the one getContent returns before deleteCustomTemplate runs.
   * Returns the ids that were reset, in query order.
   */
  public Iterable<String> resetAllTemplatesToDefault() {
    final List<String> reseted = ListSequence.fromList(new LinkedList<String>());
    return _Txn.eval(new _FunctionTypes._return_P0_E0<List<String>>() {
      public List<String> invoke() {
        for (Entity template : Sequence.fromIterable(QueryOperations.queryGetAll("DefaultNotificationTemplate"))) {
          if (!(EntityOperations.equals(AssociationSemantics.getToOne(template, "customNotificationTemplate"), null)) && !(EntityOperations.isRemoved(AssociationSemantics.getToOne(template, "customNotificationTemplate")))) {
            String id = PrimitiveAssociationSemantics.get(template, "freemarkerId", String.class, null);
            DatabaseTemplateController.this.log(id, (((DefaultNotificationTemplateImpl) DnqUtils.getPersistentClassInstance(template, "DefaultNotificationTemplate")).getContent(template)), "Reset to default");
            (((DefaultNotificationTemplateImpl) DnqUtils.getPersistentClassInstance(template, "DefaultNotificationTemplate"))).deleteCustomTemplate(template);
            ListSequence.fromList(reseted).addElement(id);
          }
        }
        return reseted;
      }
    });
  }

  /**
   * Writes a banner with the message, the template id, the old content and a closing rule line to
   * the shared "templates" log.
   */
  private void log(String id, String content, String message) {
    DefaultNotificationTemplateLoader.templateLog.info("---------------------" + message + "---------------------");
    DefaultNotificationTemplateLoader.templateLog.info("Template " + id + " old content:");
    DefaultNotificationTemplateLoader.templateLog.info(content);
    DefaultNotificationTemplateLoader.templateLog.info("----------------------------------------------------------------------------");
  }


  public String getPersistentTemplateContent(String id) {
    // findDefault is called twice, once to get the persistent class instance and once as the
    // entity argument.
    return (((DefaultNotificationTemplateImpl) DnqUtils.getPersistentClassInstance(findDefault(id), "DefaultNotificationTemplate"))).getContent(findDefault(id));
  }

  public void savePersistentTemplate(final String id, final String content) {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        (((DefaultNotificationTemplateImpl) DnqUtils.getPersistentClassInstance(findDefault(id), "DefaultNotificationTemplate"))).addCustomTemplate(content, findDefault(id));
      }
    });
  }

  public void resetPersistentTemplate(final String id) {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        (((DefaultNotificationTemplateImpl) DnqUtils.getPersistentClassInstance(findDefault(id), "DefaultNotificationTemplate"))).deleteCustomTemplate(findDefault(id));
      }
    });
  }

  public Entity findDefault(String id) {
    // Queries by freemarkerId and takes the first match, so if several entities share an id only
    // one is ever used.
    return QueryOperations.getFirst(QueryOperations.query(null, "DefaultNotificationTemplate", new PropertyEqual("freemarkerId", id)));
  }
}
