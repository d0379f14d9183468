/*
 * Builds a full-text index of issues next to the persistent store and keeps it in step with what
 * sessions write. start() creates the index manager with the issue metadata and the job decorator,
 * publishes it as a bean, attaches a store listener whose flushed callback reindexes or deletes
 * documents, and calls init() last. The metadata gives the one indexed type, "Issue", the fields
 * whose texts come from the extractors in ISSUE_FIELDS, and comment changes reach the index
 * through their issue. Indexing jobs run inside TransactionalIndexingJob, between the manager's
 * before and after steps and inside a store session of their own.
 */
package jetbrains.charisma.main;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientSessionImpl;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.core.execution.DecoratorJob;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityChangeType;
import jetbrains.exodus.database.PersistentEntityStoreImpl;
import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.database.TransientStoreSessionListener;
import jetbrains.exodus.database.persistence.FileDataEnvironment;
import jetbrains.exodus.textindex.FieldTextExtractor;
import jetbrains.exodus.textindex.TextIndexEntityMetaData;
import jetbrains.exodus.textindex.TextIndexManagerBase;
import jetbrains.exodus.textindex.TextIndexMetaData;
import jetbrains.exodus.textindex.impl.TextIndexManagerImpl;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * The text index's part of the start: the full-text index of issues (summary, description and the
 * texts of their comments) in <database.dir>/textindex, bean "textIndexManager", kept up to date with
 * the issues and comments each session writes to the store (at every flush, a commit's included).
 */
public class TextIndexSetup {
  /**
   * Insertion-ordered, so the field names and the version label list the fields in the order they
   * are put below: summary, description, comments. The label is built from these keys, so adding,
   * removing or renaming a field changes the label the metadata reports.
   */
  private static final Map<String, FieldTextExtractor> ISSUE_FIELDS = new LinkedHashMap<String, FieldTextExtractor>();

  static {
    ISSUE_FIELDS.put("summary", new FieldTextExtractor() {
      public String getText(Entity issue) {
        // The default is null, so an issue without a summary gives null text for this field.
        return PrimitiveAssociationSemantics.get(issue, "summary", String.class, null);
      }
    });
    ISSUE_FIELDS.put("description", new FieldTextExtractor() {
      public String getText(Entity issue) {
        return PrimitiveAssociationSemantics.getBlobAsString(issue, "description");
      }
    });
    ISSUE_FIELDS.put("comments", new FieldTextExtractor() {
      public String getText(Entity issue) {
        StringBuilder texts = new StringBuilder();
        // Each comment's text is followed by a newline so the last word of one comment does not
        // run into the first word of the next. Comments with null text are skipped, and an issue
        // with no comments gives "". For two comments "a" and "b" the field text is "a\nb\n".
        for (Entity comment : Sequence.fromIterable(AssociationSemantics.getToMany(issue, "comments"))) {
          String text = PrimitiveAssociationSemantics.getBlobAsString(comment, "text");
          if (text != null) {
            texts.append(text).append('\n');
          }
        }
        return texts.toString();
      }
    });
  }

  public TextIndexSetup() {
  }

  public static void start() {
    PersistentEntityStoreImpl store = (PersistentEntityStoreImpl) ServiceLocator.getBean("persistentEntityStore");
    final TextIndexManagerImpl textIndexManager = new TextIndexManagerImpl(new FileDataEnvironment(new File(store.getLocation(), "textindex")), new IssueTextIndexMetaData(), store, new TransactionalIndexingJob());
    ServiceLocator.setBean("textIndexManager", textIndexManager);
    store.getTransientStore().addListener(new TransientStoreSessionListener() {
      public void beforeFlush(Set<TransientEntityChange> changes) {
      }

      public void beforeFlushAfterConstraintsCheck(Set<TransientEntityChange> changes) {
      }

      public void commited(Set<TransientEntityChange> changes) {
      }

      public void flushed(Set<TransientEntityChange> changes) {
        for (TransientEntityChange change : changes) {
          Entity entity = change.getTransientEntity();
          if ("IssueComment".equals(entity.getType())) {
            // a comment's text is a field of its issue's document
            Entity issue = AssociationSemantics.getToOne(entity, "issue");
            // A comment with no issue link is ignored. A removed comment also goes through this
            // branch, so it reindexes its issue rather than deleting any document.
            if (issue != null) {
              textIndexManager.indexDocument(issue.getId(), true);
            }
          } else if (textIndexManager.getMetaData().getEntityMetaData(entity.getType()) != null) {
            // Only types the metadata knows get here, which at present means "Issue": a removal
            // deletes its document and any other change type reindexes it.
            if (change.getChangeType() == EntityChangeType.REMOVE) {
              textIndexManager.deleteDocument(entity.getId());
            } else {
              textIndexManager.indexDocument(entity.getId(), true);
            }
          }
        }
      }
    });
    textIndexManager.init();
  }

  /**
   * Serves as both the index metadata and its single entity metadata, so getEntityMetaData hands
   * back this object for "Issue" and null for every other type, which the flush listener reads as
   * not indexed.
   */
  private static class IssueTextIndexMetaData implements TextIndexMetaData, TextIndexEntityMetaData {
    private IssueTextIndexMetaData() {
    }

    public String getVersionLabel() {
      // With the current map the label is "Issue: [summary, description, comments]", from the key
      // set's toString.
      return "Issue: " + ISSUE_FIELDS.keySet();
    }

    public TextIndexEntityMetaData getEntityMetaData(String entityType) {
      return ("Issue".equals(entityType) ?
        this :
        null
      );
    }

    public TextIndexMetaData.RemoveWikiFunction getRemoveWikiFunction() {
      return new TextIndexMetaData.RemoveWikiFunction() {
        // Tags such as {color}, {color:red} or {color:#ff0000} each become a space, while the text
        // between them is kept.
        public String removeWiki(String text) {
          // the other marks of the wiki markup are punctuation, which the analyzer drops anyway
          return text.replaceAll("\\{color(:[#\\w]+)?\\}", " ");
        }
      };
    }

    public String[] getFieldNames() {
      return ISSUE_FIELDS.keySet().toArray(new String[ISSUE_FIELDS.size()]);
    }

    public FieldTextExtractor getFieldTextExtractor(String fieldName) {
      // Null for any name that is not a key of the map.
      return ISSUE_FIELDS.get(fieldName);
    }
  }

  /**
   * Runs an indexing job between the manager's steps that open and commit the index's transaction,
   * in an entity-store session of its own from which the job reads the entity.
   */
  private static class TransactionalIndexingJob extends DecoratorJob {
    private TransactionalIndexingJob() {
    }

    private TransactionalIndexingJob(Job job) {
      super(job);
    }

    /**
     * Each call wraps the given job in a new decorator, queues that decorator at the given
     * priority and returns it.
     */
    public DecoratorJob newDecoratorJob(Job job, Priority priority) {
      TransactionalIndexingJob result = new TransactionalIndexingJob(job);
      result.queue(priority);
      return result;
    }

    protected void execute() throws Throwable {
      // The cast requires the job's processor to be the text index manager.
      TextIndexManagerBase textIndexManager = (TextIndexManagerBase) getProcessor();
      textIndexManager.beforeProcessingJobInternal();
      // The session opens after the manager's before step and is aborted first in the finally
      // block, so the after step always follows the session's end, even when the job throws.
      TransientSessionImpl session = textIndexManager.getPersistentStore().getTransientStore().beginSession();
      try {
        super.execute();
      } finally {
        // Aborted, not committed, so nothing changed in this session is written to the store.
        session.abort();
        textIndexManager.afterProcessingJobInternal();
      }
    }
  }
}
