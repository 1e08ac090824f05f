/*
 * Mutable query holder passed to EventStoreDao.executeQuery: a query string plus a paging window
 * that starts at offset 0 and holds up to 100 results.
 */
package com.wellerix.api.dao;

import com.google.common.base.MoreObjects;

public class EventStoreDaoQuery {

  /**
   * With the defaults, a query covers results 0 to 99; the setters do no range check, so zero or
   * negative values reach the executor unchanged.
   */
  private int maxResults = 100;
  private int resultOffset = 0;
  private String query;

  @Override
  public String toString() {
    // Guava renders this as EventStoreDaoQuery{maxResults=100, resultOffset=0, query=null} for a
    // fresh instance.
    return MoreObjects.toStringHelper(this)
      .add("maxResults", maxResults)
      .add("resultOffset", resultOffset)
      .add("query", query)
      .toString();
  }

  public int getMaxResults() {
    return maxResults;
  }
  public void setMaxResults(int maxResults) {
    this.maxResults = maxResults;
  }
  public int getResultOffset() {
    return resultOffset;
  }
  public void setResultOffset(int resultOffset) {
    this.resultOffset = resultOffset;
  }
  public String getQuery() {
    return query;
  }
  public void setQuery(String query) {
    this.query = query;
  }
}
