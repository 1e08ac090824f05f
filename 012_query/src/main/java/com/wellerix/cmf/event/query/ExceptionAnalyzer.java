package com.wellerix.cmf.event.query;

import java.io.IOException;
import java.io.Reader;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.ReusableAnalyzerBase;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.util.Version;

/**
 * An {@link Analyzer} for {@link EventAttribute#EXCEPTION_TYPES} fields.
 * These fields contain a set of java exception types by fully-qualified class
 * name. This analyzer lowercases the field and also indexes the class name
 * alone, so a class in org.apache.hadoop.fs such as DiskChecker will be
 * indexed as:
 *
 * org.apache.hadoop.fs.diskchecker
 * diskchecker
 *
 * This will allow searching the exception types field for "DiskChecker" and
 * return an event that indicates an exception of
 * "org.apache.hadoop.fs.DiskChecker".
 */
public class ExceptionAnalyzer extends ReusableAnalyzerBase {
  private final Version version;

  /**
   * The version is passed to LowerCaseFilter on every stream this analyzer creates.
   */
  public ExceptionAnalyzer(Version version) {
    this.version = version;
  }

  @Override
  protected TokenStreamComponents createComponents(String fieldName,
      Reader reader) {
    final Tokenizer source = new ExceptionTokenizer(reader);
    // Lowercasing runs after tokenizing, so both the full name and the short class name are
    // matched case-insensitively.
    return new TokenStreamComponents(source, new LowerCaseFilter(version, source));
  }

  private static class ExceptionTokenizer extends ReusableTokenizerBase {

    private ExceptionTokenizer(Reader in) {
      super(in);
    }

    @Override
    protected void loadTokens() throws IOException {
      // Reads the whole field into one string, so a value is never split on whitespace.
      String inputStr = IOUtils.toString(input);
      if (StringUtils.isBlank(inputStr)) {
        return;
      }

      // The full input always goes in first, even when it has no dot.
      tokens.add(inputStr);

      // Parse the substring after the last '.'
      String[] parts = StringUtils.split(inputStr, '.');
      // Input with no dot, or only a single segment such as "Foo" or ".Foo", adds no second token
      // and so is not indexed twice.
      if (parts == null || parts.length <= 1) {
        return;
      }
      tokens.add(parts[parts.length - 1]);
    }

  }

}
