package com.wellerix.cmf.eventcatcher.server;

import com.wellerix.cmf.event.EventAttribute;
import com.wellerix.cmf.event.SystemTag;
import com.google.common.annotations.VisibleForTesting;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.Version;

/**
 * Query parser that turns range queries on numeric event fields into numeric range queries.
 */
public class EventQueryParser extends QueryParser {

  public EventQueryParser(Version matchVersion, String defaultField,
           Analyzer analyzer) {
    super(matchVersion, defaultField, analyzer);
  }

  /**
   * A field is numeric if it is a LONG event attribute or the persist-timestamp system tag.
   * Unknown names are treated as text.
   */
  @VisibleForTesting
  protected static boolean isNumericField(String field) {
    // Test for event attribute
    EventAttribute attr = EventAttribute.safeAttribute(field);
    if ((attr != null)
        && (attr.getFieldType() == EventAttribute.AttributeFieldType.LONG)) {
      return true;
    }

    // Test for system tag
    return SystemTag.PERSIST_TIMESTAMP.getTagName().equals(field);
  }

  @Override
  protected Query getRangeQuery(String field, String part1, String part2, boolean inclusive) {
    // Numeric values are indexed as trie terms, so a plain term range would compare them as
    // strings; for example "9" sorts after "10".
    if (isNumericField(field)) {
      // Numeric fields need a numeric range query; "*" means an open bound, which the parser
      // hands over as null.
      long minValue = (part1 == null || "*".equals(part1)) ? Long.MIN_VALUE : Long.parseLong(part1);
      long maxValue = (part2 == null || "*".equals(part2)) ? Long.MAX_VALUE : Long.parseLong(part2);
      return NumericRangeQuery.newLongRange(field, minValue, maxValue, inclusive, inclusive);
    } else {
      return super.newRangeQuery(field, part1, part2, inclusive);
    }
  }
}
