package com.wellerix.cmf.event.query;

import org.apache.lucene.search.BooleanQuery;
import org.joda.time.Interval;

/**
 * A search for <code>Event</code> objects.
 */
public class EventQuery {

  /**
   * These are timestamps in ms. Zeros are ignored.
   */
  private final long persistLower, persistUpper, createLower, createUpper;
  private final int firstResultIndex;
  private final BooleanQuery luceneQuery;
  private final int maxResults;
  private final boolean timeSortedDescending;

  // Automatically returns false if both bounds are zero.
  public boolean hasPersistanceInterval() {
    // The range counts as absent only when both bounds are zero; a lower bound of 0 with an upper
    // bound of 5000 still counts as a range.
    return !(persistLower == 0 && persistUpper == 0);
  }

  /**
   * The interval is built even when both bounds are zero, which gives 0..0. Callers decide through
   * hasPersistanceInterval.
   */
  public Interval getPersistenceInterval() {
    return new Interval(persistLower, persistUpper);
  }

  /**
   * A Joda Interval throws if the end is before the start, so lower must be no greater than upper.
   */
  public Interval getCreationInterval() {
    return new Interval(createLower, createUpper);
  }

  // Automatically returns false if both bounds are zero.
  public boolean hasCreationInterval() {
    return !(createLower == 0 && createUpper == 0);
  }

  /**
   * Return the query for Lucene. Use <code>Object.toString()</code> to get
   * a string representation that can be parsed by a <code>QueryParser</code>.
   *
   * @return The query for Lucene.
   */
  public BooleanQuery getLuceneQuery() {
    return luceneQuery;
  }

  /**
   * Constructs a search for <code>Event</code> objects.
   *
   * @param query          The query to run against the full text index of the
   *                       events.
   * @param persistLower   The earliest TS (in ms) of the events range. Zero
   *                       means that we do not search by this field.
   * @param persistUpper   The latest TS (in ms) of the events range. Zero
   *                       means that we do not search by this field.
   * @param createLower    The earliest TS (in ms) of the events range. Zero
   *                       means that we do not search by this field.
   * @param createUpper    The latest TS (in ms) of the events range. Zero
   *                       means that we do not search by this field.
   * @param firstResult    The index of the first result when rows begins at
   *                       zero.
   * @param maxResults     The maximum number of results to return.
   * @param timeSortedDescending
   *                       True if the results should be put in order of
   *                       descending sequence number where the sequence
   *                       number is based on the creation TS in descending
   *                       order.
   */

  public EventQuery(BooleanQuery query, long persistLower, long persistUpper,
                    long createLower, long createUpper, int firstResult,
                    int maxResults, boolean timeSortedDescending) {
    // Cloning the query keeps later changes to the caller's query out of this immutable query.
    this.luceneQuery = (BooleanQuery) query.clone();
    this.persistLower = persistLower;
    this.persistUpper = persistUpper;
    this.createLower = createLower;
    this.createUpper = createUpper;
    this.firstResultIndex = firstResult;
    this.maxResults = maxResults;
    this.timeSortedDescending = timeSortedDescending;
  }

  public int getMaxResults() {
    return maxResults;
  }

  public int getFirstResultIndex() {
    return firstResultIndex;
  }

  public boolean isTimeSortedDescending() {
    return timeSortedDescending;
  }

  /**
   * These shared queries are built once, so they must not be changed through getLuceneQuery.
   */
  public static final EventQuery GET_ALL_QUERY =
      new QueryBuilder().build();

  public static final EventQuery GET_OLDEST_QUERY =
      new QueryBuilder().setMaxResults(1)
          .build();

  /**
   * Sorting descending with a limit of one returns the newest event. GET_OLDEST_QUERY relies on
   * the default ascending order.
   */
  public static final EventQuery GET_NEWEST_QUERY =
      new QueryBuilder().setTimeSortedDescending(true)
          .setMaxResults(1)
          .build();

  public static final EventQuery newPersistTimerangeQuery(long lowerMs,
                                                          long upperMs) {
    return new QueryBuilder().setPersistInterval(lowerMs, upperMs)
        .build();
  }

  public static final EventQuery newCreateTimerangeQuery(long lowerMs,
                                                         long upperMs) {
    return new QueryBuilder().setCreateInterval(lowerMs, upperMs)
        .build();
  }

}
