package com.wellerix.cmf.eventcatcher.server;

import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.EventAttribute;
import com.wellerix.cmf.event.SystemTag;
import com.wellerix.cmf.event.query.EventQuery;
import com.wellerix.cmf.event.query.EventStoreQueryAPI;
import com.wellerix.enterprise.EnterpriseServiceException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.joda.time.Interval;

/**
 * Runs {@link EventQuery}s against the index: the query's boolean query, limited to its creation
 * and persistence time ranges (bounds included), sorted by creation time and paged. A query
 * returns at most maxEventsPerQuery events.
 */
public class EventsQueryer extends com.wellerix.enterprise.EnterpriseService {

  private final LuceneIndexManager indexManager;
  private final int maxEventsPerQuery;
  /** Address of the server's web UI that the events are shown in; reported in the state. */
  private final String frontendUrl;
  private final AtomicLong numQueries = new AtomicLong();

  public EventsQueryer(LuceneIndexManager indexManager, int maxEventsPerQuery,
      String frontendUrl) {
    super("Events Queryer");
    this.indexManager = indexManager;
    this.maxEventsPerQuery = maxEventsPerQuery;
    this.frontendUrl = frontendUrl;
  }

  public EventStoreQueryAPI.QueryResult query(EventQuery eventQuery) throws IOException {
    numQueries.incrementAndGet();
    BooleanQuery query = (BooleanQuery) eventQuery.getLuceneQuery().clone();
    if (eventQuery.hasCreationInterval()) {
      query.add(range(EventAttribute.CREATE_TIMESTAMP.name(), eventQuery.getCreationInterval()),
          BooleanClause.Occur.MUST);
    }
    if (eventQuery.hasPersistanceInterval()) {
      query.add(range(SystemTag.PERSIST_TIMESTAMP.getTagName(),
          eventQuery.getPersistenceInterval()), BooleanClause.Occur.MUST);
    }
    if (!hasPositiveClause(query)) {
      // A query of only NOT clauses (or of none) matches nothing by itself.
      query.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
    }

    int first = Math.max(0, eventQuery.getFirstResultIndex());
    int max = Math.min(Math.max(0, eventQuery.getMaxResults()), maxEventsPerQuery);
    EventStoreQueryAPI.QueryResult result = indexManager.runQuery(query,
        (int) Math.min((long) first + max, Integer.MAX_VALUE),
        eventQuery.isTimeSortedDescending());
    List<Event> events = result.getEvents();
    List<Event> page = first >= events.size()
        ? events.subList(0, 0) : events.subList(first, Math.min(events.size(), first + max));
    return new EventStoreQueryAPI.QueryResult(result.getTotalResults(), page);
  }

  private static Query range(String field, Interval interval) {
    return NumericRangeQuery.newLongRange(field, interval.getStartMillis(),
        interval.getEndMillis(), true, true);
  }

  private static boolean hasPositiveClause(BooleanQuery query) {
    for (BooleanClause clause : query.getClauses()) {
      if (clause.getOccur() != BooleanClause.Occur.MUST_NOT) {
        return true;
      }
    }
    return false;
  }

  public List<String> getAllTermsForField(String field) throws IOException {
    return indexManager.getAllTermsForField(field);
  }

  @Override
  protected void startService() throws EnterpriseServiceException {
    // Nothing to do: queries run on the callers' threads.
  }

  @Override
  protected void stopService() throws EnterpriseServiceException {
    // Nothing to do
  }

  @Override
  public void reportState(PrintWriter writer) {
    writer.println("Queries run: " + numQueries.get() + "<br/>");
    writer.println("Max events per query: " + maxEventsPerQuery + "<br/>");
    writer.println("Frontend URL: " + frontendUrl + "<br/>");
  }
}
