/*
 * Splits field text into tokens at whitespace and lowercases each token, building the
 * tokenizer-filter chain per field through createComponents.
 */
package com.wellerix.cmf.event.query;

import java.io.Reader;

import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.ReusableAnalyzerBase;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.WhitespaceTokenizer;
import org.apache.lucene.util.Version;

/**
 * An {@link Analyzer} that will do whitespace tokenization and downcase the
 * result.
 */
public class LowerCaseWhitespaceAnalyzer extends ReusableAnalyzerBase {
  private final Version version;

  public LowerCaseWhitespaceAnalyzer(Version version) {
    this.version = version;
  }

  @Override
  protected TokenStreamComponents createComponents(String fieldName,
      Reader reader) {
    // The lowercase filter wraps this same tokenizer, so "Job_42 Started" yields the terms job_42
    // and started.
    final Tokenizer source = new WhitespaceTokenizer(version, reader);
    return new TokenStreamComponents(source, new LowerCaseFilter(version, source));
  }

}
