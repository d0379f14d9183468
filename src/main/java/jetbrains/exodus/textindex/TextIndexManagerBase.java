/*
 * Abstract base for a text-index manager that runs its indexing work as jobs on a pooled
 * job-processor thread and uses Lucene to parse search queries and tokenize text. Public calls
 * such as indexDocument, deleteDocument, clearIndex and reindex create job objects, and push sends
 * each IndexingJob through transactionalDecoratorJob, or parks it in pendingIndexingJobs while
 * indexing is suspended so resumeIndexing can replay it. beforeProcessingJobInternal opens a
 * thread-local transaction on textStore, and afterProcessingJobInternal commits it when few jobs
 * remain or ten seconds have passed since the last commit. Searches preprocess the query string,
 * parse it into a cached Lucene Query, and pass it to the subclass's getSearchResults. The stemmer
 * setters keep the query and text analyzers on the same language set.
 */
package jetbrains.exodus.textindex;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jetbrains.exodus.core.dataStructures.Pair;
import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.core.dataStructures.SoftLongObjectCache;
import jetbrains.exodus.core.dataStructures.SoftObjectCache;
import jetbrains.exodus.core.dataStructures.StablePriorityQueue;
import jetbrains.exodus.core.dataStructures.hash.HashSet;
import jetbrains.exodus.core.execution.DecoratorJob;
import jetbrains.exodus.core.execution.DelegatingJobProcessor;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.core.execution.JobProcessor;
import jetbrains.exodus.core.execution.JobProcessorExceptionHandler;
import jetbrains.exodus.core.execution.LatchJob;
import jetbrains.exodus.core.execution.ThreadJobProcessor;
import jetbrains.exodus.core.execution.ThreadJobProcessorPool;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityId;
import jetbrains.exodus.database.EntityIterable;
import jetbrains.exodus.database.LightweightPersistentStore;
import jetbrains.exodus.database.PersistentEntityStoreImpl;
import jetbrains.exodus.database.StoreSession;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.impl.iterate.EntitiesOfTypeIterable;
import jetbrains.exodus.database.impl.iterate.EntityIterableBase;
import jetbrains.exodus.database.persistence.DataEnvironment;
import jetbrains.exodus.database.persistence.TransactionDescriptor;
import jetbrains.exodus.database.persistence.exceptions.PhysicalLayerException;
import jetbrains.exodus.textindex.analyzing.GenericAnalyzer;
import jetbrains.exodus.textindex.async.AddDocumentJob;
import jetbrains.exodus.textindex.async.ClearIndexJob;
import jetbrains.exodus.textindex.async.DeleteDocumentJob;
import jetbrains.exodus.textindex.async.IndexingJob;
import jetbrains.exodus.textindex.async.QueueDeletionOfObsoleteDocuments;
import jetbrains.exodus.textindex.async.QueueUnindexedDocumentsJob;
import jetbrains.exodus.textindex.async.ReindexJob;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.util.Version;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TextIndexManagerBase extends DelegatingJobProcessor<ThreadJobProcessor> implements TextIndexManager {

    /**
     * Shared logger, keyed by the TextIndexManager interface class and used by the static log
     * helpers below.
     */
    public static final Log log = LogFactory.getLog(TextIndexManager.class);
    public static final Version LUCENE_VERSION = Version.LUCENE_35;
    /**
     * Compared with the stored internal-version setting in the constructor; any other stored value
     * clears the index environment.
     */
    private static final int INTERNAL_VERSION = 1;
    private static final int QUERY_CACHE_SIZE = 1024;
    private static final int ENTITY_ID_CACHE_SIZE = 4096;
    /**
     * Milliseconds, not ticks: afterProcessingJobInternal compares it with a
     * System.currentTimeMillis difference, so a long queue still commits at least every ten
     * seconds.
     */
    private static final int TICKS_BETWEEN_COMMITS = 10000;
    @NotNull
    @NonNls
    public static final String TEXT_INDEX_MANAGER_THREAD_NAME = "TextIndexManager";
    @NotNull
    @NonNls
    private static final String TEXT_INDEX_VERSION = "Text Index Version";
    @NotNull
    @NonNls
    private static final String TEXT_INDEX_VERSION_INTERNAL = "Text Index Version Internal";
    /**
     * Name of a system property; when it is set to true, the constructor skips both version checks
     * and never clears the environment.
     */
    @NotNull
    @NonNls
    private static final String IGNORE_TEXT_INDEX_VERSION = "jetbrains.dnq.ignoreTextIndexVersion";
    @NotNull
    @NonNls
    public static final String ENTIRE_DOCUMENT_FIELD = "entire_doc";
    /**
     * The one list instance returned by getOffsets for every empty text or query.
     */
    private static final List<int[]> EMPTY_OFFSETS = new ArrayList<int[]>();

    @NotNull
    protected final TextIndexMetaData textIndexMetaData;
    @NotNull
    protected final PersistentEntityStoreImpl store;
    @NotNull
    protected final TransientEntityStore transientStore;
    @NotNull
    protected final DecoratorJob transactionalDecoratorJob;
    @NotNull
    protected final LightweightPersistentStore textStore;

    /**
     * Recomputed after each job from the processor's pending count; when true, the next job starts
     * only after a one-second sleep.
     */
    private boolean queueWasEmpty;
    /**
     * Holds indexing jobs, with their priorities, that were pushed while suspended; its monitor
     * also guards isSuspended.
     */
    private final StablePriorityQueue<Priority, IndexingJob> pendingIndexingJobs;
    private boolean isSuspended;
    @NotNull
    private final SoftObjectCache<QueryCacheKey, Query> queriesCache;
    @NotNull
    private final SoftLongObjectCache<EntityId> entityIdCache;
    /**
     * Thread-local, so a commit called from any thread other than the one that opened the
     * transaction finds null and does nothing.
     */
    private final ThreadLocal<TransactionDescriptor> txn;
    /**
     * Time of the last successful commit; starting at 0 makes the first time-based check in
     * afterProcessingJobInternal pass.
     */
    private long lastCommitTicks;
    /**
     * queryAnalyzer tokenizes query strings, and textAnalyzer, built with the true flag, tokenizes
     * document text in getOffsets; addRemoveAnalyzerLanguage always changes both together.
     */
    private final GenericAnalyzer queryAnalyzer;
    private final GenericAnalyzer textAnalyzer;

    /**
     * Each flag records whether its language is currently added to both analyzers, which lets the
     * setters ignore calls that change nothing.
     */
    private boolean stemRussian;
    private boolean stemGerman;
    private boolean stemFrench;
    private boolean stemSpanish;
    private boolean stemPortuguese;
    private boolean stemItalian;
    private boolean stemDutch;
    private boolean stemFinnish;
    private boolean stemSwedish;
    private boolean stemNorwegian;
    private boolean stemDanish;
    private boolean stemCzech;
    private boolean stemGreek;
    private boolean stemLatvian;
    private boolean stemArabic;

    protected TextIndexManagerBase(@NotNull DataEnvironment environment,
                                   @NotNull TextIndexMetaData metaData,
                                   @NotNull PersistentEntityStoreImpl store,
                                   @NotNull TransientEntityStore transientStore,
                                   @NotNull DecoratorJob transactionalDecoratorJob) {
        // Job execution is delegated to the pooled processor registered under
        // TEXT_INDEX_MANAGER_THREAD_NAME.
        super(ThreadJobProcessorPool.getOrCreateJobProcessor(TEXT_INDEX_MANAGER_THREAD_NAME));
        textIndexMetaData = metaData;
        this.store = store;
        this.transientStore = transientStore;
        this.transactionalDecoratorJob = transactionalDecoratorJob;
        queueWasEmpty = true;
        pendingIndexingJobs = new StablePriorityQueue<Priority, IndexingJob>();
        queriesCache = new SoftObjectCache<QueryCacheKey, Query>(QUERY_CACHE_SIZE);
        entityIdCache = new SoftLongObjectCache<EntityId>(ENTITY_ID_CACHE_SIZE);
        queryAnalyzer = new GenericAnalyzer();
        textAnalyzer = new GenericAnalyzer(true);
        txn = new ThreadLocal<TransactionDescriptor>();
        lastCommitTicks = 0;

        // Boolean.getBoolean is true only when the system property holds the text true, so a
        // missing property keeps the version checks on.
        if (!Boolean.getBoolean(IGNORE_TEXT_INDEX_VERSION)) {
            final String version = store.getSetting(TEXT_INDEX_VERSION);
            final String versionLabel = metaData.getVersionLabel();
            // The label match ignores case, and a missing setting counts as a mismatch, so the
            // first start with an empty store clears the environment and records the label.
            if (version == null || !version.equalsIgnoreCase(versionLabel)) {
                environment.clear();
                store.setSetting(TEXT_INDEX_VERSION, versionLabel);
            } else {
                // The -1 default stands for a missing or non-numeric setting: parseInt throws on
                // null or bad text, the exception is swallowed, and -1 never equals
                // INTERNAL_VERSION, so the environment is cleared.
                int currentInternalVersion = -1;
                try {
                    currentInternalVersion =
                            Integer.parseInt(store.getSetting(TEXT_INDEX_VERSION_INTERNAL));
                } catch (NumberFormatException e) {}
                if (currentInternalVersion != TextIndexManagerBase.INTERNAL_VERSION) {
                    environment.clear();
                    store.setSetting(TEXT_INDEX_VERSION_INTERNAL,
                            Integer.toString(TextIndexManagerBase.INTERNAL_VERSION));
                }
            }
        }

        // Created after any clear above, so the store opens on the emptied environment.
        textStore = new LightweightPersistentStore(environment, "text index for " + store.getName());
    }

    @Override
    public void init() {
        // The handler is installed before start so failures in the first queued jobs are logged
        // too.
        setExceptionHandler(new JobProcessorExceptionHandler() {
            public void handle(JobProcessor processor, Job job, Throwable t) {
                logError(t.getLocalizedMessage(), t);
            }
        });
        start();
        // Runs after start; the two jobs created here are not kept, since creating one with this
        // manager is the whole call.
        queueUnindexedDocuments();
        new QueueDeletionOfObsoleteDocuments(this);
        logDebug("Inited successfully.");
    }

    @Override
    public void close() {
        logInfo("Closing...");
        // Resuming first hands jobs parked during suspension to the processor before finish is
        // called.
        if (isSuspended()) {
            resumeIndexing();
        }
        finish();
        // hitRate is a fraction, so 0.25 is logged as 25.0%.
        logInfo("Queries cache hit rate: ", queriesCache.hitRate() * 100.0, "%");
        logInfo("EntityId cache hit rate: ", entityIdCache.hitRate() * 100.0, "%");
    }

    @Override
    public long getStoreSize() {
        return textStore.getStoreSize();
    }

    @Override
    public void clearIndex() {
        new ClearIndexJob(this);
    }

    public void reindex() {
        new ReindexJob(this);
    }

    @Override
    public void queueUnindexedDocuments() {
        new QueueUnindexedDocumentsJob(this);
    }

    @Override
    public void indexDocument(@NotNull final EntityId id, boolean forceReindexing) {
        try {
            if (forceReindexing || !isIndexed(id)) {
                new AddDocumentJob(TextIndexManagerBase.this, id);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void deleteDocument(@NotNull EntityId id) {
        try {
            new DeleteDocumentJob(this, id);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    @NotNull
    public EntityIterable searchFor(@Nullable String queryString) {
        return searchFor(queryString, null);
    }

    @Override
    @NotNull
    public EntityIterable searchFor(@Nullable String queryString, @Nullable String entityType) {
        return searchFor(queryString, entityType, ENTIRE_DOCUMENT_FIELD);
    }

    @SuppressWarnings({"ConstantConditions"})
    @Override
    @NotNull
    public EntityIterable searchFor(@Nullable String queryString,
                                    @Nullable String entityType,
                                    @NotNull String field) {
        if (queryString != null && queryString.length() > 0) {
            try {
                final int entityTypeId = entityType == null ? -1 : store.getEntityTypeId(entityType, false);
                final Query query = getQuery(queryString, field, entityTypeId);
                // When the parsed query prints as an empty string and a type is known, every
                // entity of that type is returned instead of running a search.
                if (StringUtils.isEmpty(query.toString()) && entityTypeId >= 0) {
                    return new EntitiesOfTypeIterable(store, entityTypeId);
                }
                return getSearchResults(query, entityTypeId);
            } catch (Exception e) {
                logError(e.getLocalizedMessage(), e);
                // catchException always throws, so the empty result below is reached only for a
                // null or empty query string.
                catchException(e);
            }
        }
        return EntityIterableBase.EMPTY;
    }

    @Override
    public int pendingDocs() {
        int pendingJobs = pendingJobs();

        synchronized (pendingIndexingJobs) {
            pendingJobs += pendingIndexingJobs.size();
        }
        return pendingJobs;
    }

    @Override
    public void waitForPendingDocs() {
        // The latch is released only when this lowest-priority job actually runs on the processor
        // thread; 1000 is passed on to waitForLatchJob.
        waitForLatchJob(new LatchJob() {
            protected void execute() throws Throwable {
                release();
            }
        }, 1000, Priority.lowest);
    }

    @Override
    public void suspendIndexing() {
        // The transaction is thread-local, so the commit has to run on the processor thread:
        // directly when already on it, or otherwise through a highest-priority job. That job is
        // not an IndexingJob, so push never parks it.
        if (delegate.isCurrentThread()) {
            commit();
        } else {
            new Job(this, Priority.highest) {
                protected void execute() throws Throwable {
                    TextIndexManagerBase.this.commit();
                }
            };
        }
        synchronized (pendingIndexingJobs) {
            isSuspended = true;
        }
    }

    @Override
    public void resumeIndexing() {
        // The flag is cleared before draining, and the parked jobs go to the private push
        // overload, which takes IndexingJob and so is chosen over push(Job, Priority), so they
        // reach the decorator in priority order. Each job is peeked, pushed and only then popped.
        synchronized (pendingIndexingJobs) {
            isSuspended = false;
            Pair<Priority, IndexingJob> pair;
            while ((pair = pendingIndexingJobs.peekPair()) != null) {
                push(pair.getSecond(), pair.getFirst());
                pendingIndexingJobs.pop();
            }
        }
    }

    @Override
    public boolean isSuspended() {
        boolean isSuspended;
        synchronized (pendingIndexingJobs) {
            isSuspended = this.isSuspended;
        }
        return isSuspended;
    }

    @Override
    @NotNull
    public List<int[]> getOffsets(@NotNull String text, @NotNull String query) {
        if (text.length() == 0 || query.length() == 0) {
            return EMPTY_OFFSETS;
        }
        try {
            final List<int[]> result = new ArrayList<int[]>();
            final Set<String> words = new HashSet<String>();
            // The query uses a fresh token stream and the text a reusable one; both are closed in
            // finally blocks even when tokenizing fails.
            final TokenStream queryStream = queryAnalyzer.tokenStream("", new StringReader(query));
            try {
                while (queryStream.incrementToken()) {
                    words.add(queryStream.getAttribute(CharTermAttribute.class).toString());
                }
            } finally {
                queryStream.close();
            }
            final TokenStream textStream = textAnalyzer.reusableTokenStream("", new StringReader(text));
            try {
                while (textStream.incrementToken()) {
                    final String term = textStream.getAttribute(CharTermAttribute.class).toString();
                    if (words.contains(term)) {
                        final OffsetAttribute offset = textStream.getAttribute(OffsetAttribute.class);
                        result.add(new int[]{offset.startOffset(), offset.endOffset()});
                    }
                }
            } finally {
                textStream.close();
            }
            return result;
        } catch (Exception e) {
            // The cause is logged without its stack trace and rethrown, wrapped when it is a
            // checked exception.
            logError(e.getLocalizedMessage(), null);
            //noinspection InstanceofCatchParameter,ProhibitedExceptionThrown
            throw (RuntimeException) ((e instanceof RuntimeException) ? e : new RuntimeException(e));
        }
    }

    @Override
    public boolean getUseRussianStemmer() {
        return stemRussian;
    }

    /**
     * Every stemmer setter follows this pattern: the language is added or removed only when the
     * flag changes, so repeated calls with the same value do nothing.
     */
    @Override
    public void setUseRussianStemmer(boolean stemming) {
        if (stemRussian != stemming) {
            addRemoveAnalyzerLanguage(stemming, "Russian");
            stemRussian = stemming;
        }
    }

    @Override
    public boolean getUseGermanStemmer() {
        return stemGerman;
    }

    @Override
    public void setUseGermanStemmer(boolean stemming) {
        if (stemGerman != stemming) {
            addRemoveAnalyzerLanguage(stemming, "German");
            stemGerman = stemming;
        }
    }

    @Override
    public boolean getUseFrenchStemmer() {
        return stemFrench;
    }

    @Override
    public void setUseFrenchStemmer(boolean stemming) {
        if (stemFrench != stemming) {
            addRemoveAnalyzerLanguage(stemming, "French");
            stemFrench = stemming;
        }
    }

    @Override
    public boolean getUseSpanishStemmer() {
        return stemSpanish;
    }

    @Override
    public void setUseSpanishStemmer(boolean stemming) {
        if (stemSpanish != stemming) {
            addRemoveAnalyzerLanguage(stemming, "Spanish");
            stemSpanish = stemming;
        }
    }

    @Override
    public boolean getUsePortugueseStemmer() {
        return stemPortuguese;
    }

    @Override
    public void setUsePortugueseStemmer(boolean stemming) {
        if (stemPortuguese != stemming) {
            addRemoveAnalyzerLanguage(stemming, "Portuguese");
            stemPortuguese = stemming;
        }
    }

    @Override
    public boolean getUseItalianStemmer() {
        return stemItalian;
    }

    @Override
    public void setUseItalianStemmer(boolean stemming) {
        if (stemItalian != stemming) {
            addRemoveAnalyzerLanguage(stemming, "Italian");
            stemItalian = stemming;
        }
    }

    @Override
    public boolean getUseDutchStemmer() {
        return stemDutch;
    }

    @Override
    public void setUseDutchStemmer(boolean stemming) {
        if (stemDutch != stemming) {
            addRemoveAnalyzerLanguage(stemming, "Dutch");
            stemDutch = stemming;
        }
    }

    @Override
    public boolean getUseFinnishStemmer() {
        return stemFinnish;
    }

    @Override
    public void setUseFinishStemmer(boolean stemming) {
        if (stemFinnish != stemming) {
            addRemoveAnalyzerLanguage(stemming, "Finnish");
            stemFinnish = stemming;
        }
    }

    @Override
    public boolean getUseSwedishStemmer() {
        return stemSwedish;
    }

    @Override
    public void setUseSwedishStemmer(boolean stemming) {
        if (stemSwedish != stemming) {
            addRemoveAnalyzerLanguage(stemming, "Swedish");
            stemSwedish = stemming;
        }
    }

    @Override
    public boolean getUseNorwegianStemmer() {
        return stemNorwegian;
    }

    @Override
    public void setUseNorwegianStemmer(boolean stemming) {
        if (stemNorwegian != stemming) {
            addRemoveAnalyzerLanguage(stemming, "Norwegian");
            stemNorwegian = stemming;
        }
    }

    @Override
    public boolean getUseDanishStemmer() {
        return stemDanish;
    }

    @Override
    public void setUseDanishStemmer(boolean stemming) {
        if (stemDanish != stemming) {
            addRemoveAnalyzerLanguage(stemming, "Danish");
            stemDanish = stemming;
        }
    }

    @Override
    public boolean getUseCzechStemmer() {
        return stemCzech;
    }

    @Override
    public void setUseCzechStemmer(boolean stemming) {
        if (stemCzech != stemming) {
            addRemoveAnalyzerLanguage(stemming, "Czech");
            stemCzech = stemming;
        }
    }

    @Override
    public boolean getUseGreekStemmer() {
        return stemGreek;
    }

    @Override
    public void setUseGreekStemmer(boolean stemming) {
        if (stemGreek != stemming) {
            addRemoveAnalyzerLanguage(stemming, "Greek");
            stemGreek = stemming;
        }
    }

    @Override
    public boolean getUseLatvianStemmer() {
        return stemLatvian;
    }

    @Override
    public void setUseLatvianStemmer(boolean stemming) {
        if (stemLatvian != stemming) {
            addRemoveAnalyzerLanguage(stemming, "Latvian");
            stemLatvian = stemming;
        }
    }

    @Override
    public boolean getUseArabicStemmer() {
        return stemArabic;
    }

    @Override
    public void setUseArabicStemmer(boolean stemming) {
        if (stemArabic != stemming) {
            addRemoveAnalyzerLanguage(stemming, "Arabic");
            stemArabic = stemming;
        }
    }

    public TextIndexMetaData getMetaData() {
        return textIndexMetaData;
    }

    /**
     * Throws a RuntimeException when there is no metadata or the entity's type has no entry, so
     * callers never get null.
     */
    public TextIndexEntityMetaData getEntityMetaData(@NotNull Entity entity) {
        final TextIndexMetaData metaData = getMetaData();
        if (metaData == null) {
            throw new RuntimeException("There is no text index metadata.");
        }
        final String entityType = entity.getType();
        final TextIndexEntityMetaData entityMetaData = metaData.getEntityMetaData(entityType);
        if (entityMetaData == null) {
            throw new RuntimeException("No text index metadata for entity type " + entityType);
        }
        return entityMetaData;
    }

    public PersistentEntityStoreImpl getPersistentStore() {
        return store;
    }

    public TransientEntityStore getTransientStore() {
        return transientStore;
    }

    public GenericAnalyzer getQueryAnalyzer() {
        return queryAnalyzer;
    }

    public GenericAnalyzer getTextAnalyzer() {
        return textAnalyzer;
    }

    @Nullable
    public EntityId getCachedEntityId(final long docId) {
        synchronized (entityIdCache) {
            return entityIdCache.tryKey(docId);
        }
    }

    public void cacheEntityId(final long docId, @NotNull final EntityId id) {
        synchronized (entityIdCache) {
            // The first EntityId cached for a document id is kept; later calls for the same id
            // leave it unchanged.
            if (entityIdCache.getObject(docId) == null) {
                entityIdCache.cacheObject(docId, id);
            }
        }
    }

    public void clearEntityIdCache() {
        synchronized (entityIdCache) {
            entityIdCache.clear();
        }
    }

    @Override
    protected boolean push(Job job, Priority priority) {
        if (!(job instanceof IndexingJob)) {
            return super.push(job, priority);
        }
        final IndexingJob indexingJob = (IndexingJob) job;
        synchronized (pendingIndexingJobs) {
            if (isSuspended) {
                return pendingIndexingJobs.push(priority, indexingJob) == null;
            }
        }
        // Reached only when not suspended; the decorator is called outside the lock.
        return push(indexingJob, priority);
    }

    private boolean push(IndexingJob job, Priority priority) {
        // Wraps the job with transactionalDecoratorJob at the given priority and reports whether
        // the wrapper was queued.
        return transactionalDecoratorJob.newDecoratorJob(job, priority).wasQueued();
    }

    public void beforeProcessingJobInternal() {
        // After a job that left the queue empty, the next job waits one second; an interrupt is
        // only logged, and the transaction is still opened.
        if (queueWasEmpty) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                logError(e.getLocalizedMessage(), e);
            }
        }
        // Reuses this thread's open transaction if one exists, so several jobs can share it until
        // a commit.
        beginTransaction();
    }

    public void afterProcessingJobInternal() {
        final int pendingJobs = pendingJobs();
        // For example, with 50 jobs pending and the last commit 4000 ms ago, no commit happens and
        // the transaction carries into the next job; with 2 pending, it commits at once.
        if (pendingJobs < 3 || (System.currentTimeMillis() - lastCommitTicks) > TICKS_BETWEEN_COMMITS) {
            commit();
        }
        queueWasEmpty = pendingJobs == 0;
    }

    @Override
    protected void processorStarted() {
        super.processorStarted();
        // Both hooks commit any transaction left open on the processor thread at start and finish.
        commit();
    }

    @Override
    protected void processorFinished() {
        super.processorFinished();
        commit();
    }

    public final void clearIndexImpl() throws Exception {
        // The open transaction is committed, and the thread-local cleared, before the subclass
        // clears the index.
        commit();
        doClearIndex();
    }

    @Override
    public abstract long totalDocs();

    protected abstract void doClearIndex() throws Exception;

    public abstract void indexDocumentImpl(@NotNull Entity entity,
                                           @NotNull TextIndexEntityMetaData metaData) throws Exception;

    public abstract void deleteDocumentImpl(@NotNull EntityId id) throws Exception;

    public abstract void queueDeletionOfObsoleteDocuments(@NotNull StoreSession session) throws Exception;

    protected abstract boolean isIndexed(@NotNull EntityId id) throws Exception;

    protected abstract void beforeCommit() throws Exception;

    protected abstract void afterCommit() throws Exception;

    protected abstract EntityIterable getSearchResults(@NotNull Query query, int entityTypeId) throws IOException;

    /**
     * Never returns normally: a RuntimeException is rethrown as is, and anything else is wrapped.
     */
    public static void catchException(@NotNull Exception e) {
        //noinspection InstanceofCatchParameter,ProhibitedExceptionThrown
        throw (e instanceof RuntimeException) ? (RuntimeException) e : new RuntimeException(e);
    }

    public static void logInfo(String message, Object... parameters) {
        log.info(createMessage(message, parameters));
    }

    public static void logDebug(String message, Object... parameters) {
        // The message is built only when debug logging is enabled.
        if (log.isDebugEnabled()) {
            log.debug(createMessage(message, parameters));
        }
    }

    public static void logError(String message, Throwable e) {
        if (e != null) {
            log.error(message, e);
        } else {
            log.error(message);
        }
    }

    protected Query getQuery(@NotNull String queryString,
                             @NotNull final String field,
                             final int entityTypeId) {
        // The preprocessed string, not the caller's, forms the cache key, so queries that
        // preprocess to the same text share an entry.
        queryString = preProcessQueryString(queryString);
        Query query;
        final QueryCacheKey cacheKey = new QueryCacheKey(entityTypeId, queryString, field);
        synchronized (queriesCache) {
            query = queriesCache.tryKey(cacheKey);
        }
        if (query == null) {
            // A new parser is built for each cache miss; leading wildcards are allowed, and terms
            // without an operator are joined by AND.
            final QueryParser queryParser = new QueryParser(LUCENE_VERSION, field, queryAnalyzer);
            queryParser.setAllowLeadingWildcard(true);
            queryParser.setDefaultOperator(QueryParser.Operator.AND);
            try {
                query = queryParser.parse(queryString);
                // A prefix or wildcard result is parsed again with dots, or failing those
                // underscores, turned into spaces, e.g. "foo.b*" becomes "foo b*"; only one of the
                // two characters is replaced.
                if (query instanceof PrefixQuery || query instanceof WildcardQuery) {
                    if (queryString.indexOf('.') >= 0) {
                        query = queryParser.parse(queryString.replace('.', ' '));
                    } else if (queryString.indexOf('_') >= 0) {
                        query = queryParser.parse(queryString.replace('_', ' '));
                    }
                }
            } catch (ParseException e) {
                // On a parse error, brackets, parentheses and colons become spaces and parsing is
                // retried. The retry cannot loop, because the stripped string has none of those
                // characters, and it caches under the stripped key.
                if (queryString.indexOf('(') >= 0 || queryString.indexOf(')') >= 0 ||
                        queryString.indexOf(':') >= 0 || queryString.indexOf('[') >= 0 ||
                        queryString.indexOf(']') >= 0) {
                    queryString = queryString.replace('(', ' ').replace(')', ' ').replace(':', ' ').
                            replace('[', ' ').replace(']', ' ');
                    return getQuery(queryString, field, entityTypeId);
                }
                logInfo("Failed to parse: " + queryString, e);
                // Any other unparseable string becomes a single term query on the whole string.
                query = new TermQuery(new Term(field, queryString));
            }
            synchronized (queriesCache) {
                // Another thread may have cached this key meanwhile; the first stored query wins.
                if (queriesCache.getObject(cacheKey) == null) {
                    queriesCache.cacheObject(cacheKey, query);
                }
            }
        }
        return query;
    }

    protected TransactionDescriptor getTransaction() {
        return txn.get();
    }

    protected void beginTransaction() {
        // One transaction per thread; a failure to begin is logged and rethrown.
        if (txn.get() == null) {
            try {
                txn.set(textStore.getEnvironment().beginTransaction());
            } catch (PhysicalLayerException e) {
                logError("Failed to begin transaction", e);
                throw e;
            }
        }
    }

    private void commit() {
        // Runs beforeCommit, commit and afterCommit in that order, then records the time. The
        // finally clears the thread-local even on failure, so the next beginTransaction starts a
        // fresh transaction; with no transaction open, nothing happens.
        final TransactionDescriptor txn = this.txn.get();
        if (txn != null) {
            try {
                beforeCommit();
                txn.commit();
                afterCommit();
                lastCommitTicks = System.currentTimeMillis();
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                this.txn.set(null);
            }
        }
    }

    private void addRemoveAnalyzerLanguage(boolean stemming, @NotNull String language) {
        if (stemming) {
            queryAnalyzer.addLanguage(language);
            textAnalyzer.addLanguage(language);
        } else {
            queryAnalyzer.removeLanguage(language);
            textAnalyzer.removeLanguage(language);
        }
    }

    private static String preProcessQueryString(@NotNull String queryString) {
        // Exclamation marks become spaces and backslashes become forward slashes before any
        // parsing.
        String result = queryString.replace('!', ' ');
        result = result.replace('\\', '/');
        // Without quotes, a trailing colon is dropped, and a string with '?' or ':' becomes an OR
        // of three forms, e.g. "a:b" becomes (a:b) || "a b" || (a b). With quotes, colons just
        // become spaces.
        if (result.indexOf('\"') < 0) {
            final int length = result.length();
            if (length > 0 && result.charAt(length - 1) == ':') {
                result = result.substring(0, length - 1);
            }
            if (result.indexOf('?') >= 0 || result.indexOf(':') >= 0) {
                final String withoutColon = result.replace(':', ' ');
                result = '(' + result + ") || \"" + withoutColon + "\" || (" + withoutColon.replace('?', ' ') + ')';
            }
        } else {
            result = result.replace(':', ' ');
        }
        return result;
    }

    /**
     * Appends each parameter after the message with no separator, so ("rate: ", 25.0, "%") gives
     * "rate: 25.0%".
     */
    private static String createMessage(final String message, final Object... parameters) {
        final StringBuilder msg = new StringBuilder();
        msg.append(message);
        for (final Object parameter : parameters) {
            msg.append(parameter);
        }
        return msg.toString();
    }

    /**
     * Cache key for parsed queries; field and query string compare without regard to case, while
     * the entity type must match exactly.
     */
    private static final class QueryCacheKey {

        private final int entityType;
        @NotNull
        private final String queryString;
        @NotNull
        private final String field;
        private final int hc;

        private QueryCacheKey(final int entityType, @NotNull final String queryString, @NotNull final String field) {
            this.entityType = entityType;
            this.queryString = queryString;
            this.field = field;
            // The hash is computed once from the lower-cased strings plus the type id, so keys
            // that are equal ignoring case also hash equally.
            hc = queryString.toLowerCase().hashCode() + field.toLowerCase().hashCode() + this.entityType;
        }

        @SuppressWarnings({"RedundantIfStatement"})
        @Override
        public boolean equals(Object o) {
            final QueryCacheKey that = (QueryCacheKey) o;
            if (entityType != that.entityType) {
                return false;
            }
            if (field.equalsIgnoreCase(that.field) && queryString.equalsIgnoreCase(that.queryString)) {
                return true;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return hc;
        }
    }
}
