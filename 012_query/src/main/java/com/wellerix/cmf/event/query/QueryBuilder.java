package com.wellerix.cmf.event.query;

import com.wellerix.cmf.event.EventAttribute;
import com.wellerix.cmf.event.SystemTag;
import com.wellerix.filter.CompareType;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.joda.time.Interval;

/**
 * Builds an {@link EventQuery}: clauses on event attributes joined into one boolean query, the
 * creation and persistence time ranges, paging and sort order.
 * <p>
 * The query travels to the event server as the string form of its boolean query and is parsed
 * there again with the event analyzers ({@link QueryAnalyzerSettings}), so values are matched the
 * way the fields were indexed (mostly lowercased).
 */
public class QueryBuilder {

  /**
   * How a clause joins the query: AND must match, OR may match (at least one OR clause must
   * match when there is no AND clause), NOT must not match.
   */
  public static enum Operator {
    AND(BooleanClause.Occur.MUST),
    OR(BooleanClause.Occur.SHOULD),
    NOT(BooleanClause.Occur.MUST_NOT);

    private final BooleanClause.Occur occur;

    private Operator(BooleanClause.Occur occur) {
      this.occur = occur;
    }

    public BooleanClause.Occur getOccur() {
      return occur;
    }
  }

  private final BooleanQuery query;
  private long persistLower = 0;
  private long persistUpper = 0;
  private long createLower = 0;
  private long createUpper = 0;
  private int firstResultIndex = 0;
  private int maxResults = Integer.MAX_VALUE;
  private boolean timeSortedDescending = false;

  public QueryBuilder() {
    this(new BooleanQuery());
  }

  /**
   * Starts from (a copy of) the given query.
   */
  public QueryBuilder(BooleanQuery query) {
    this.query = (BooleanQuery) query.clone();
  }

  public QueryBuilder(EventAttribute attribute, String value, Operator op) {
    this();
    addTermClause(attribute, value, op);
  }

  /**
   * Events persisted between the bounds (ms); 0 and 0 mean no range.
   */
  public QueryBuilder setPersistInterval(long lowerMs, long upperMs) {
    this.persistLower = lowerMs;
    this.persistUpper = upperMs;
    return this;
  }

  public QueryBuilder setPersistInterval(Interval interval) {
    return setPersistInterval(interval.getStartMillis(), interval.getEndMillis());
  }

  /**
   * Events created between the bounds (ms); 0 and 0 mean no range.
   */
  public QueryBuilder setCreateInterval(long lowerMs, long upperMs) {
    this.createLower = lowerMs;
    this.createUpper = upperMs;
    return this;
  }

  public QueryBuilder setCreateInterval(Interval interval) {
    return setCreateInterval(interval.getStartMillis(), interval.getEndMillis());
  }

  public QueryBuilder setFirstResultIndex(int firstResultIndex) {
    this.firstResultIndex = firstResultIndex;
    return this;
  }

  public QueryBuilder setMaxResults(int maxResults) {
    this.maxResults = maxResults;
    return this;
  }

  public QueryBuilder setTimeSortedDescending(boolean timeSortedDescending) {
    this.timeSortedDescending = timeSortedDescending;
    return this;
  }

  /**
   * The field holds the value as one term. The value is query syntax: escape it
   * ({@link QueryParser#escape}) if it must be taken literally.
   */
  public QueryBuilder addTermClause(String field, String value, Operator op) {
    query.add(new TermQuery(new Term(field, value)), op.getOccur());
    return this;
  }

  public QueryBuilder addTermClause(EventAttribute attribute, String value, Operator op) {
    return addTermClause(attribute.name(), value, op);
  }

  /**
   * One sub-clause, joined by op, matching any of the values.
   */
  public QueryBuilder addTermClauseList(EventAttribute attribute, Collection<String> values,
      Operator op) {
    BooleanQuery anyOf = new BooleanQuery();
    for (String value : values) {
      anyOf.add(new TermQuery(new Term(attribute.name(), QueryParser.escape(value))),
          BooleanClause.Occur.SHOULD);
    }
    query.add(anyOf, op.getOccur());
    return this;
  }

  /**
   * The field holds the value as a phrase: the whole value, words in order.
   */
  public QueryBuilder addPhraseQuery(String field, String value, Operator op) {
    PhraseQuery phrase = new PhraseQuery();
    phrase.add(new Term(field, value));
    query.add(phrase, op.getOccur());
    return this;
  }

  public QueryBuilder addPhraseQuery(EventAttribute attribute, String value, Operator op) {
    return addPhraseQuery(attribute.name(), value, op);
  }

  /**
   * For free-text fields: each value is one sub-clause, joined by op, that matches when the field
   * holds every word of the value.
   */
  public QueryBuilder addKeywordClause(String field, List<String> values, Operator op) {
    for (String value : values) {
      BooleanQuery allWords = new BooleanQuery();
      for (String word : StringUtils.split(value)) {
        allWords.add(new TermQuery(new Term(field, QueryParser.escape(word))),
            BooleanClause.Occur.MUST);
      }
      if (allWords.clauses().size() > 0) {
        query.add(allWords, op.getOccur());
      }
    }
    return this;
  }

  /**
   * Compares a numeric attribute with the value: EQ, NE, LT, LTE, GT or GTE.
   */
  public QueryBuilder addNumericClause(EventAttribute attribute, long value,
      CompareType compareType) {
    String field = attribute.name();
    Query range;
    switch (compareType) {
      case EQ:
        range = NumericRangeQuery.newLongRange(field, value, value, true, true);
        break;
      case NE:
        // A query of only a MUST_NOT clause matches nothing: it is taken from all events.
        BooleanQuery notEqual = new BooleanQuery();
        notEqual.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        notEqual.add(NumericRangeQuery.newLongRange(field, value, value, true, true),
            BooleanClause.Occur.MUST_NOT);
        range = notEqual;
        break;
      case LT:
        range = NumericRangeQuery.newLongRange(field, null, value, false, false);
        break;
      case LTE:
        range = NumericRangeQuery.newLongRange(field, null, value, true, true);
        break;
      case GT:
        range = NumericRangeQuery.newLongRange(field, value, null, false, false);
        break;
      case GTE:
        range = NumericRangeQuery.newLongRange(field, value, null, true, true);
        break;
      default:
        throw new IllegalArgumentException("Unsupported compare type for " + field + ": "
            + compareType);
    }
    query.add(range, BooleanClause.Occur.MUST);
    return this;
  }

  /**
   * The event with the given event store id.
   */
  public QueryBuilder addUuidClause(String uuid, Operator op) {
    return addTermClause(SystemTag.UUID.getTagName(), uuid, op);
  }

  /**
   * The clauses of another builder as one clause of this one; its ranges and paging are not
   * used.
   */
  public QueryBuilder addSubQuery(QueryBuilder subQuery, Operator op) {
    query.add((BooleanQuery) subQuery.query.clone(), op.getOccur());
    return this;
  }

  public EventQuery build() {
    return new EventQuery(query, persistLower, persistUpper, createLower, createUpper,
        firstResultIndex, maxResults, timeSortedDescending);
  }
}
