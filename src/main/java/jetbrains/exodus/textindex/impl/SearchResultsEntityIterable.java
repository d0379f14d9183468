/*
 * Runs a Lucene query against the text index and exposes the matching entity ids as an entity
 * iterable. The handle string combines the base handle, the query text and, when it is
 * non-negative, the entity type id, so different queries or type filters get different handles.
 * getIteratorUnsafe borrows a searcher reference from the manager and asks for every hit. It maps
 * each hit's document to an entity id, keeps the ids of the requested type, sorts them and wraps
 * them in an EntityIdArrayIterator.
 */
package jetbrains.exodus.textindex.impl;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import jetbrains.exodus.database.EntityId;
import jetbrains.exodus.database.EntityIterableHandle;
import jetbrains.exodus.database.EntityIterator;
import jetbrains.exodus.database.impl.iterate.EntityIteratorBase;
import jetbrains.exodus.textindex.TextIndexManagerBase;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.jetbrains.annotations.NotNull;

final class SearchResultsEntityIterable extends HitsEntityIterableBase {

    @NotNull
    private final Query query;
    @NotNull
    private final String queryString;

    /**
     * A negative entityTypeId means no type filter, both in the handle and in the hit loop.
     */
    public SearchResultsEntityIterable(@NotNull final TextIndexManagerImpl textIndexManager, @NotNull final Query query, final int entityTypeId) {
        super(textIndexManager, entityTypeId);
        this.query = query;
        queryString = query.toString();
    }

    @NotNull
    protected EntityIterableHandle getHandleImpl() {
        return new HitsEntityIterableHandleBase(getStore()) {
            @Override
            public void getStringHandle(@NotNull final StringBuilder builder) {
                super.getStringHandle(builder);
                builder.append("-searchResults-");
                builder.append(query);
                // With type 3 the handle ends in "-3"; with a negative type the suffix is left
                // out.
                if (entityTypeId >= 0) {
                    builder.append('-');
                    builder.append(entityTypeId);
                }
            }
        };
    }

    @Override
    protected EntityIterator getIteratorUnsafe() throws IOException {
        // The reference is obtained before the try, so the finally block dismisses it on every
        // exit, including the early return and any exception.
        final IndexSearcherReference indexSearcherRef = textIndexManager.getEmployedIndexSearcherReference();
        try {
            final IndexSearcher indexSearcher = indexSearcherRef.get();
            if (indexSearcher == null) {
                TextIndexManagerBase.logError("IndexSearcher is null!", null);
                // A missing searcher is logged and gives an empty iterator instead of an
                // exception.
                return EntityIteratorBase.EMPTY;
            }
            // Using Integer.MAX_VALUE as the hit limit asks Lucene for every matching document.
            final TopDocs results = indexSearcher.search(query, Integer.MAX_VALUE);
            final int totalResults = results.totalHits;
            final ScoreDoc[] hits = results.scoreDocs;
            // The array is sized for all hits, and filtered-out hits leave its tail unused.
            // resultCount marks the filled prefix and is passed to the iterator.
            final EntityId[] result = new EntityId[totalResults];
            int resultCount = 0;
            for (int i = 0; i < totalResults; ++i) {
                final ScoreDoc hit = hits[i];
                final int doc = hit.doc;
                final Document d = indexSearcher.doc(doc);
                final EntityId nextId = TextIndexManagerImpl.getDocumentEntityId(d);
                // Documents whose entity id comes back null are skipped. With entityTypeId 2, an
                // id of type 5 is dropped and an id of type 2 is kept.
                if (nextId != null && (entityTypeId < 0 || nextId.getTypeId() == entityTypeId)) {
                    result[resultCount++] = nextId;
                }
            }
            // Only the filled prefix is sorted, using EntityId's own ordering, so results come out
            // in id order rather than score order.
            Arrays.sort(result, 0, resultCount, new Comparator<EntityId>() {
                @Override
                public int compare(final EntityId o1, final EntityId o2) {
                    return o1.compareTo(o2);
                }
            });
            return new EntityIdArrayIterator(this, result, resultCount);
        } finally {
            indexSearcherRef.dismiss();
        }
    }
}
