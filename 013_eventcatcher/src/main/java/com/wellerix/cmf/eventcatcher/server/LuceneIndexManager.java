package com.wellerix.cmf.eventcatcher.server;

import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.query.EventStoreQueryAPI;
import com.wellerix.enterprise.EnterpriseService;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.search.Query;

/**
 * Base class used to make writes and reads to the Lucene indexes.
 */
public abstract class LuceneIndexManager extends EnterpriseService {

  /**
   * The name is handed to EnterpriseService unchanged.
   */
  public LuceneIndexManager(String name) {
    super(name);
  }

  /**
   * Runs a query against the index maintained by this index manager.
   *
   * @param query the query to run
   * @param numResults how many results to return
   * @param descending sort descending if true, ascending if false
   * @return the results from the query, along with some extra information
   * @throws IOException if there's a problem running this query
   */
  public abstract EventStoreQueryAPI.QueryResult runQuery(Query query,
      int numResults, boolean descending) throws IOException;

  /**
   * Subclasses must return every distinct indexed term for the field; callers may rely on this for
   * listing attribute values.
   */
  public abstract List<String> getAllTermsForField(String field)
      throws IOException;
  public abstract void writeEvent(Event event) throws IOException;
  public abstract void flush() throws IOException;
  /**
   * Makes recent writes visible to later queries without waiting for the normal refresh.
   */
  public abstract void forceUpdateView() throws IOException;
  public abstract int getNumEvents() throws IOException;
  public abstract long getMaxEventCapacity();
}
