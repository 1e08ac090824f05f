package com.wellerix.server.web.cmf.search;

import java.util.List;

/**
 * Interface for searching the index.
 */
public interface SearchRepository {
  /**
   * Execute a query. Returns a maximum of limit documents.
   */
  List<SearchDocument> query(String query, int limit) throws QueryExecutionException;

  /**
   * Execute a query, matching entities with the given cluster ids.
   */
  List<SearchDocument> query(String query, List<Long> clusterIds, int limit)
      throws QueryExecutionException;

  /**
   * Wraps any parse or search failure, keeping the cause, so callers have a single exception to
   * handle.
   */
  public static class QueryExecutionException extends Exception {

    public QueryExecutionException(String string, Exception e) {
      super(string, e);
    }

  }
}
