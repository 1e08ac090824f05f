package com.wellerix.cmf.event.query;

import java.io.Reader;

import org.apache.lucene.analysis.KeywordTokenizer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.ReusableAnalyzerBase;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.util.Version;

/**
 * An analyzer that lower cases the field and returns it as a single keyword
 * without any splitting.
 */
public class LowerCaseKeywordAnalyzer extends ReusableAnalyzerBase {
  private final Version version;

  /**
   * The version controls LowerCaseFilter behaviour for every stream.
   */
  public LowerCaseKeywordAnalyzer(Version version) {
    this.version = version;
  }

  @Override
  protected TokenStreamComponents createComponents(String fieldName,
      Reader reader) {

    // By default KeywordTokenizer tokenizes entire input as a single token
    final Tokenizer source = new KeywordTokenizer(reader);
    // The whole value becomes one token, so a query must match the full lowercased value exactly.
    return new TokenStreamComponents(source, new LowerCaseFilter(version, source));
  }

}
