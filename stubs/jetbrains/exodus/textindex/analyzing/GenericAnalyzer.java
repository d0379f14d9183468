// Stand-in for the text index's analyzer (the maker's text-index library is not published), over Lucene 3.6's own tokenizer, filters and stemmers.
package jetbrains.exodus.textindex.analyzing;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.StopFilter;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.ar.ArabicNormalizationFilter;
import org.apache.lucene.analysis.ar.ArabicStemFilter;
import org.apache.lucene.analysis.cz.CzechStemFilter;
import org.apache.lucene.analysis.el.GreekStemFilter;
import org.apache.lucene.analysis.lv.LatvianStemFilter;
import org.apache.lucene.analysis.snowball.SnowballFilter;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.standard.StandardFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.util.Version;

/**
 * Words of the standard tokenizer, lower-cased, without English stop words, stemmed by each added
 * language (Russian, German, French, Spanish, Portuguese, Italian, Dutch, Finnish, Swedish,
 * Norwegian, Danish, Czech, Greek, Latvian, Arabic). The analyzer of texts also gives the parts of
 * a word joined by '.' or '_' ("Main.java": "main.java", "main", "java") at the word's position, so
 * that a query for a part, or for the parts split at '.' or '_', finds the word.
 */
public final class GenericAnalyzer extends Analyzer {
  private static final Version VERSION = Version.LUCENE_35;
  private final boolean splitWords;
  private final Set<String> languages = new CopyOnWriteArraySet<String>();

  public GenericAnalyzer() {
    this(false);
  }

  public GenericAnalyzer(boolean splitWords) {
    this.splitWords = splitWords;
  }

  public void addLanguage(String language) {
    languages.add(language);
  }

  public void removeLanguage(String language) {
    languages.remove(language);
  }

  public TokenStream tokenStream(String fieldName, Reader reader) {
    TokenStream result = new StandardFilter(VERSION, new StandardTokenizer(VERSION, reader));
    if (splitWords) {
      result = new WordPartsFilter(result);
    }
    result = new StopFilter(VERSION, new LowerCaseFilter(VERSION, result), StandardAnalyzer.STOP_WORDS_SET);
    for (String language : languages) {
      result = stem(language, result);
    }
    return result;
  }

  private static TokenStream stem(String language, TokenStream input) {
    if ("Czech".equals(language)) {
      return new CzechStemFilter(input);
    }
    if ("Greek".equals(language)) {
      return new GreekStemFilter(input);
    }
    if ("Latvian".equals(language)) {
      return new LatvianStemFilter(input);
    }
    if ("Arabic".equals(language)) {
      return new ArabicStemFilter(new ArabicNormalizationFilter(input));
    }
    // the Snowball stemmers are named by their language
    return new SnowballFilter(input, language);
  }

  private static final class WordPartsFilter extends TokenFilter {
    private final CharTermAttribute term = addAttribute(CharTermAttribute.class);
    private final OffsetAttribute offset = addAttribute(OffsetAttribute.class);
    private final PositionIncrementAttribute position = addAttribute(PositionIncrementAttribute.class);
    // {start, end} offsets of the parts of the last word still to give
    private final ArrayDeque<int[]> parts = new ArrayDeque<int[]>();
    private String word;
    private int wordStart;

    private WordPartsFilter(TokenStream input) {
      super(input);
    }

    public boolean incrementToken() throws IOException {
      if (!parts.isEmpty()) {
        int[] part = parts.poll();
        clearAttributes();
        term.setEmpty().append(word, part[0], part[1]);
        offset.setOffset(wordStart + part[0], wordStart + part[1]);
        position.setPositionIncrement(0);
        return true;
      }
      if (!input.incrementToken()) {
        return false;
      }
      word = term.toString();
      wordStart = offset.startOffset();
      int start = 0;
      for (int i = 0; i <= word.length(); i++) {
        if (i == word.length() || word.charAt(i) == '.' || word.charAt(i) == '_') {
          if (i > start && (start > 0 || i < word.length())) {
            parts.add(new int[]{start, i});
          }
          start = i + 1;
        }
      }
      return true;
    }

    public void reset() throws IOException {
      super.reset();
      parts.clear();
    }
  }
}
