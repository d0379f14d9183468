// Stand-in for the text index's interface (the maker's text-index library is not published).
package jetbrains.exodus.textindex;

import java.util.List;
import jetbrains.exodus.database.EntityId;
import jetbrains.exodus.database.EntityIterable;

public interface TextIndexManager {
  void init();

  void close();

  /**
   * {start, end} character offsets of the words of text that the query's words match.
   */
  List<int[]> getOffsets(String text, String query);

  long getStoreSize();

  void clearIndex();

  void queueUnindexedDocuments();

  void indexDocument(EntityId id, boolean forceReindexing);

  void deleteDocument(EntityId id);

  EntityIterable searchFor(String queryString);

  EntityIterable searchFor(String queryString, String entityType);

  EntityIterable searchFor(String queryString, String entityType, String field);

  int pendingDocs();

  void waitForPendingDocs();

  void suspendIndexing();

  void resumeIndexing();

  boolean isSuspended();

  long totalDocs();

  boolean getUseRussianStemmer();

  void setUseRussianStemmer(boolean stemming);

  boolean getUseGermanStemmer();

  void setUseGermanStemmer(boolean stemming);

  boolean getUseFrenchStemmer();

  void setUseFrenchStemmer(boolean stemming);

  boolean getUseSpanishStemmer();

  void setUseSpanishStemmer(boolean stemming);

  boolean getUsePortugueseStemmer();

  void setUsePortugueseStemmer(boolean stemming);

  boolean getUseItalianStemmer();

  void setUseItalianStemmer(boolean stemming);

  boolean getUseDutchStemmer();

  void setUseDutchStemmer(boolean stemming);

  boolean getUseFinnishStemmer();

  void setUseFinishStemmer(boolean stemming);

  boolean getUseSwedishStemmer();

  void setUseSwedishStemmer(boolean stemming);

  boolean getUseNorwegianStemmer();

  void setUseNorwegianStemmer(boolean stemming);

  boolean getUseDanishStemmer();

  void setUseDanishStemmer(boolean stemming);

  boolean getUseCzechStemmer();

  void setUseCzechStemmer(boolean stemming);

  boolean getUseGreekStemmer();

  void setUseGreekStemmer(boolean stemming);

  boolean getUseLatvianStemmer();

  void setUseLatvianStemmer(boolean stemming);

  boolean getUseArabicStemmer();

  void setUseArabicStemmer(boolean stemming);
}
