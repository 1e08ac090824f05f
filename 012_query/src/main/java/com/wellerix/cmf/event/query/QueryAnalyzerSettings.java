/*
 * Picks a Lucene analyzer for each event field and decides which fields are indexed at all.
 * getDefaultAnalyzer builds a PerFieldAnalyzerWrapper with the keyword analyzer as fallback, then
 * routes the whitespace set, the standard set and the exception-types field to their own
 * analyzers. getIndexingType separately marks the fields in UNINDEXED_FIELDS as not indexed.
 */
package com.wellerix.cmf.event.query;

import com.wellerix.cmf.event.EventAttribute;
import com.wellerix.cmf.event.SystemTag;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Field;
import org.apache.lucene.util.Version;

/**
 * Defines the analyzers used to parse text from Cloudera Manager Events.
 */
public class QueryAnalyzerSettings {

  /**
   * These fields are parsed using {@link StandardAnalyzer}.
   */
  @VisibleForTesting
  static final ImmutableSet<String> STANDARD_FIELDS = ImmutableSet.of(
      SystemTag.CATCH_ALL.getTagName(), EventAttribute.ALERT_SUMMARY.name(),
      EventAttribute.ALERT_SUPPRESSION_REASON.name(),
      EventAttribute.COMMAND_RESULT.name(),
      EventAttribute.CONTENT.name(), EventAttribute.RACK_ID.name(),
      EventAttribute.HBASE_HBCK_RESULTS.name(),
      EventAttribute.HBASE_CANARY_ERRORS.name());

  /**
   * These fields are parsed using {@link LowerCaseWhitespaceAnalyzer}.
   */
  @VisibleForTesting
  static final ImmutableSet<String> WHITESPACE_FIELDS = ImmutableSet.of(
      EventAttribute.ACTIVITY_ID.name(), EventAttribute.ACTIVITY_NAME.name());

  /**
   * These fields are not indexed.
   */
  private static final ImmutableSet<String> UNINDEXED_FIELDS = ImmutableSet.of(
      EventAttribute.COMMAND_ARGS.name(), EventAttribute.DURATION.name(),
      EventAttribute.HBASE_CANARY_TABLE_RESULTS.name(),
      EventAttribute.HEALTH_TEST_RESULTS.name(),
      EventAttribute.MESSAGE_CODES.name(),
      EventAttribute.STACKTRACE.name(), EventAttribute.PATH.name(),
      EventAttribute.URL.name());

  /**
   * Gets the default analyzer for all attributes of events. Uses {@code
   * Version.LUCENE_31}.
   *
   * @return The default analyzer.
   */
  public Analyzer getDefaultAnalyzer() {
    // Pins the version to LUCENE_31; callers needing another version must use the overload.
    return getDefaultAnalyzer(Version.LUCENE_31);
  }

  public Analyzer getDefaultAnalyzer(Version version) {
    // Any field not registered below, such as an unknown attribute name, falls back to the keyword
    // analyzer, so its whole value becomes one lowercased term.
    PerFieldAnalyzerWrapper wrapper =
        new PerFieldAnalyzerWrapper(new LowerCaseKeywordAnalyzer(version));
    Analyzer standard = new StandardAnalyzer(version);
    Analyzer lowerCaseWhitespace = new LowerCaseWhitespaceAnalyzer(version);
    Analyzer exceptionAnalyzer = new ExceptionAnalyzer(version);
    // Each analyzer instance is shared by every field in its set; if a name appeared in both sets,
    // the later addAnalyzer call would replace the earlier one.
    addAnalyzerForSet(wrapper, WHITESPACE_FIELDS, lowerCaseWhitespace);
    addAnalyzerForSet(wrapper, STANDARD_FIELDS, standard);

    // Indexes both the full class name and the part after the last dot.
    wrapper.addAnalyzer(EventAttribute.EXCEPTION_TYPES.name(),
        exceptionAnalyzer);
    return wrapper;
  }

  private void addAnalyzerForSet(PerFieldAnalyzerWrapper wrapper,
      ImmutableSet<String> fields, Analyzer analyzer) {
    for (String field : fields) {
      wrapper.addAnalyzer(field, analyzer);
    }
  }

  public Field.Index getIndexingType(String field) {
    // Indexed fields skip norms, so field length does not affect scoring; DURATION gives NO, while
    // ACTIVITY_ID gives ANALYZED_NO_NORMS.
    return UNINDEXED_FIELDS.contains(field) ? Field.Index.NO : Field.Index.ANALYZED_NO_NORMS;
  }
}
