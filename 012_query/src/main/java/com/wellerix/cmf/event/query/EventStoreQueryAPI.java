package com.wellerix.cmf.event.query;

import com.wellerix.cmf.event.Event;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * API for getting the events from the store.
 */
public interface EventStoreQueryAPI {

  /**
   * Result of a query. Contains the total number of results ignoring any pagination that
   * could return smaller sets of the results and the actual subset of events.
   */
  public static class QueryResult {
    private final int totalResults;
    private final List<Event> events;

    /**
     * Copies the list so later changes to the caller's list do not affect the result. Total may
     * exceed the number of events when the results are paged.
     */
    public QueryResult(int total, List<Event> events) {
      Preconditions.checkNotNull(events);
      // A negative total fails with IllegalArgumentException.
      Preconditions.checkArgument(total >= 0);
      this.totalResults = total;
      this.events = Lists.newArrayList(events);
    }

    public int getTotalResults() {
      return totalResults;
    }

    public List<Event> getEvents() {
      return events;
    }

    public static QueryResult emptyResult() {
      return new QueryResult(0, new ArrayList<Event>());
    }
  }

  /**
   * @throws IOException
   */
  QueryResult doQuery(EventQuery query) throws IOException;

  /**
   * @throws IOException
   */
  List<String> getAllValuesForAttribute(String attributeName) throws IOException;

  /**
   * Stops using this query API
   *
   * @throws IOException
   */
  void closeQueryAPI() throws IOException;

}
