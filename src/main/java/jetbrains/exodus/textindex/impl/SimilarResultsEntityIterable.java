/*
 * Finds entities whose indexed text resembles that of a given entity, using Lucene's MoreLikeThis.
 * The constructor stores the entity's persistent id, and its type id becomes the filter. On
 * iteration the entity is fetched again through the transient store's thread session. Each field
 * named by its metadata is then extracted, stripped of wiki markup and turned into a like-query,
 * and these are OR-ed into a single query. Hits of the same type are returned in Lucene's score
 * order, and the searcher reference is dismissed in the finally block.
 */
package jetbrains.exodus.textindex.impl;

import java.io.IOException;
import java.io.StringReader;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityId;
import jetbrains.exodus.database.EntityIterableHandle;
import jetbrains.exodus.database.EntityIterator;
import jetbrains.exodus.database.PersistentEntityId;
import jetbrains.exodus.database.impl.iterate.EntityIteratorBase;
import jetbrains.exodus.textindex.FieldTextExtractor;
import jetbrains.exodus.textindex.TextIndexEntityMetaData;
import jetbrains.exodus.textindex.TextIndexManagerBase;
import jetbrains.exodus.textindex.TextIndexMetaData;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.similar.MoreLikeThis;
import org.jetbrains.annotations.NotNull;

final class SimilarResultsEntityIterable extends HitsEntityIterableBase {
    @NotNull
    private final PersistentEntityId id;

    /**
     * Both casts require entity.getId() to be a PersistentEntityId, otherwise a ClassCastException
     * is thrown. The type id passed to super restricts results to entities of the same type.
     */
    SimilarResultsEntityIterable(@NotNull final TextIndexManagerImpl textIndexManager, @NotNull final Entity entity) {
        super(textIndexManager, ((PersistentEntityId) entity.getId()).getTypeId());
        this.id = (PersistentEntityId) entity.getId();
    }

    @NotNull
    protected EntityIterableHandle getHandleImpl() {
        return new HitsEntityIterableHandleBase(getStore()) {
            @Override
            public void getStringHandle(@NotNull final StringBuilder builder) {
                super.getStringHandle(builder);
                builder.append("-similarResults-");
                // The handle is keyed by the source entity's id, so each entity gets its own
                // handle.
                id.toString(builder);
            }
        };
    }

    @Override
    protected EntityIterator getIteratorUnsafe() throws IOException {
        final TextIndexMetaData.RemoveWikiFunction removeWikiFunction = textIndexManager.getMetaData().getRemoveWikiFunction();
        // The entity is looked up by id in the current thread's session each time an iterator is
        // created, so its field text is read at iteration time.
        final Entity entity = textIndexManager.getTransientStore().getThreadSession().getEntity(id);
        final TextIndexEntityMetaData entityMetaData = textIndexManager.getEntityMetaData(entity);
        // The reference is taken before the try, so dismiss runs on every path, including the
        // null-searcher return and a missing extractor.
        final IndexSearcherReference indexSearcherRef = textIndexManager.getEmployedIndexSearcherReference();
        try {
            final IndexSearcher indexSearcher = indexSearcherRef.get();
            if (indexSearcher == null) {
                TextIndexManagerBase.logError("IndexSearcher is null!", null);
                return EntityIteratorBase.EMPTY;
            }
            final MoreLikeThis moreLikeThis = new MoreLikeThis(indexSearcher.getIndexReader());
            moreLikeThis.setAnalyzer(textIndexManager.getTextAnalyzer());
            // Setting minimum term frequency and document frequency to 1 lets a term that appears
            // once in the entity's text, or in only one indexed document, still count.
            // MoreLikeThis's defaults of 2 and 5 would drop such terms from short texts.
            moreLikeThis.setMinTermFreq(1);
            moreLikeThis.setMinDocFreq(1);
            final String[] fieldNames = entityMetaData.getFieldNames();
            moreLikeThis.setFieldNames(fieldNames);
            Query query = null;
            for (final String fieldName : fieldNames) {
                final FieldTextExtractor extractor = entityMetaData.getFieldTextExtractor(fieldName);
                // Every listed field must have an extractor; if one is missing, the whole
                // iteration aborts with a RuntimeException.
                if (extractor == null) {
                    throw new RuntimeException("No field text extractor for '" + fieldName + "'");
                }
                String fieldText = extractor.getText(entity);
                // A field with null or empty text adds no clause.
                if (fieldText != null && fieldText.length() != 0) {
                    fieldText = removeWikiFunction.removeWiki(fieldText);
                    // The first non-empty field gives a plain query. Each later field wraps the
                    // previous query and its own in a BooleanQuery with SHOULD clauses, so fields
                    // a, b and c become ((a OR b) OR c) and a match on any one of them is enough.
                    if (query == null) {
                        query = moreLikeThis.like(new StringReader(fieldText), fieldName);
                    } else {
                        final BooleanQuery compositeQuery = new BooleanQuery();
                        compositeQuery.add(query, BooleanClause.Occur.SHOULD);
                        compositeQuery.add(moreLikeThis.like(new StringReader(fieldText), fieldName), BooleanClause.Occur.SHOULD);
                        query = compositeQuery;
                    }
                }
            }
            // If every field was empty, the iterator is empty and no search runs.
            if (query == null) {
                return EntityIteratorBase.EMPTY;
            }
            final TopDocs results = indexSearcher.search(query, Integer.MAX_VALUE);
            final int totalResults = results.totalHits;
            final ScoreDoc[] hits = results.scoreDocs;
            final EntityId[] result = new EntityId[totalResults];
            int resultCount = 0;
            for (int i = 0; i < totalResults; ++i) {
                final ScoreDoc hit = hits[i];
                final int doc = hit.doc;
                final Document d = indexSearcher.doc(doc);
                final EntityId nextId = TextIndexManagerImpl.getDocumentEntityId(d);
                // The filter compares type ids exactly; there is no negative wildcard here, unlike
                // the plain search iterable.
                if (nextId != null && nextId.getTypeId() == entityTypeId) {
                    result[resultCount++] = nextId;
                }
            }
            // No sort is applied here, so ids keep the order of Lucene's scoreDocs, which is best
            // score first.
            return new EntityIdArrayIterator(this, result, resultCount);
        } finally {
            indexSearcherRef.dismiss();
        }
    }
}
