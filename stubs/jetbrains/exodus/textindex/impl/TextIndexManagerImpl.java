// Stand-in for the text index's Lucene implementation (the maker's text-index library is not published), over Lucene 3.6.
package jetbrains.exodus.textindex.impl;

import java.io.IOException;
import jetbrains.exodus.core.execution.DecoratorJob;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityId;
import jetbrains.exodus.database.EntityIterable;
import jetbrains.exodus.database.PersistentEntityId;
import jetbrains.exodus.database.PersistentEntityStoreImpl;
import jetbrains.exodus.database.StoreSession;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.persistence.FileDataEnvironment;
import jetbrains.exodus.textindex.TextIndexEntityMetaData;
import jetbrains.exodus.textindex.TextIndexManagerBase;
import jetbrains.exodus.textindex.TextIndexMetaData;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * A Lucene index in the environment's folder: one document per entity, holding its id, each indexed
 * field and all of them together (ENTIRE_DOCUMENT_FIELD). Jobs write on the manager's thread; a
 * commit of the manager's transaction commits the writer and moves searches to the new state.
 */
public class TextIndexManagerImpl extends TextIndexManagerBase {
  private static final String ID_FIELD = "_entityId";
  private final IndexWriter writer;
  // the reader searches use; it holds one reference of its own until it is replaced
  private IndexReader reader;

  public TextIndexManagerImpl(FileDataEnvironment environment, TextIndexMetaData metaData, PersistentEntityStoreImpl store, DecoratorJob transactionalDecoratorJob) {
    super(environment, metaData, store, store.getTransientStore(), transactionalDecoratorJob);
    try {
      Directory directory = FSDirectory.open(environment.getDir());
      writer = new IndexWriter(directory, new IndexWriterConfig(LUCENE_VERSION, getTextAnalyzer()));
      writer.commit();
      reader = IndexReader.open(directory);
    } catch (IOException e) {
      throw new RuntimeException("Cannot open the text index in " + environment.getDir(), e);
    }
  }

  public static EntityId getDocumentEntityId(Document document) {
    return PersistentEntityId.fromString(document.get(ID_FIELD));
  }

  public synchronized IndexSearcherReference getEmployedIndexSearcherReference() {
    final IndexReader employed = reader;
    employed.incRef();
    return new IndexSearcherReference() {
      private final IndexSearcher searcher = new IndexSearcher(employed);

      public IndexSearcher get() {
        return searcher;
      }

      public void dismiss() {
        try {
          employed.decRef();
        } catch (IOException e) {
          logError(e.getLocalizedMessage(), e);
        }
      }
    };
  }

  /**
   * Entities of the entity's type whose indexed text is like the entity's, best first.
   */
  public EntityIterable searchSimilar(Entity entity) {
    return new SimilarResultsEntityIterable(this, entity);
  }

  public long totalDocs() {
    IndexSearcherReference ref = getEmployedIndexSearcherReference();
    try {
      return ref.get().getIndexReader().numDocs();
    } finally {
      ref.dismiss();
    }
  }

  protected void doClearIndex() throws Exception {
    writer.deleteAll();
    writer.commit();
    afterCommit();
  }

  public void indexDocumentImpl(Entity entity, TextIndexEntityMetaData metaData) throws Exception {
    Document document = new Document();
    document.add(new Field(ID_FIELD, entity.getId().toString(), Field.Store.YES, Field.Index.NOT_ANALYZED_NO_NORMS));
    StringBuilder entire = new StringBuilder();
    for (String name : metaData.getFieldNames()) {
      String text = metaData.getFieldTextExtractor(name).getText(entity);
      if (text != null && text.length() > 0) {
        document.add(new Field(name, text, Field.Store.NO, Field.Index.ANALYZED));
        entire.append(text).append('\n');
      }
    }
    document.add(new Field(ENTIRE_DOCUMENT_FIELD, entire.toString(), Field.Store.NO, Field.Index.ANALYZED));
    writer.updateDocument(idTerm(entity.getId()), document);
  }

  public void deleteDocumentImpl(EntityId id) throws Exception {
    writer.deleteDocuments(idTerm(id));
  }

  public void queueDeletionOfObsoleteDocuments(StoreSession session) throws Exception {
    IndexSearcherReference ref = getEmployedIndexSearcherReference();
    try {
      IndexReader documents = ref.get().getIndexReader();
      for (int i = 0; i < documents.maxDoc(); i++) {
        if (!documents.isDeleted(i)) {
          EntityId id = getDocumentEntityId(documents.document(i));
          if (id != null && ((TransientStoreSession) session).getEntity(id) == null) {
            deleteDocument(id);
          }
        }
      }
    } finally {
      ref.dismiss();
    }
  }

  protected boolean isIndexed(EntityId id) throws Exception {
    IndexSearcherReference ref = getEmployedIndexSearcherReference();
    try {
      TermDocs docs = ref.get().getIndexReader().termDocs(idTerm(id));
      try {
        return docs.next();
      } finally {
        docs.close();
      }
    } finally {
      ref.dismiss();
    }
  }

  protected void beforeCommit() throws Exception {
    writer.commit();
  }

  protected void afterCommit() throws Exception {
    IndexReader changed = IndexReader.openIfChanged(reader);
    if (changed != null) {
      IndexReader replaced;
      synchronized (this) {
        replaced = reader;
        reader = changed;
      }
      replaced.decRef();
    }
  }

  protected EntityIterable getSearchResults(Query query, int entityTypeId) throws IOException {
    return new SearchResultsEntityIterable(this, query, entityTypeId);
  }

  /**
   * After the jobs due at finish() and the last commit, the writer and the reader are closed, so the
   * index can be opened again.
   */
  protected void processorFinished() {
    super.processorFinished();
    try {
      writer.close();
      synchronized (this) {
        reader.decRef();
      }
    } catch (IOException e) {
      logError(e.getLocalizedMessage(), e);
    }
  }

  private static Term idTerm(EntityId id) {
    return new Term(ID_FIELD, id.toString());
  }
}
