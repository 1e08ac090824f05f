package com.wellerix.cmf.eventcatcher.server;

import com.wellerix.cmf.event.query.EventQuery;
import com.wellerix.cmf.event.query.EventStoreQueryAPI;
import com.wellerix.cmf.event.query.QueryBuilder;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

/**
 * Wrapper around an {@link EventStoreQueryAPI} to ensure that all
 * {@link EventQuery}s that it consumes have gone through Avro RPC so that they
 * have been properly normalized. For now, Avro does this by converting a
 * BooleanQuery to a string and back again.
 */
public class NormalizingQueryAPI implements EventStoreQueryAPI {

  public NormalizingQueryAPI(EventStoreQueryAPI wrappedAPI) {
    this.wrappedAPI = wrappedAPI;
  }

  public final EventStoreQueryAPI wrappedAPI;

  @Override
  public void closeQueryAPI() throws IOException {
    wrappedAPI.closeQueryAPI();
  }

  @Override
  public QueryResult doQuery(EventQuery eventQuery) throws IOException {
    // A ParseException is rethrown unchecked because doQuery may only declare IOException.
    EventQuery query = null;
    try {
      query = fakeAvroRPC(eventQuery);
    } catch (ParseException e) {
      // TODO: too high level use of an exception.
      throw new RuntimeException("Parsing error:", e);
    }
    return wrappedAPI.doQuery(query);
  }

  @Override
  public List<String> getAllValuesForAttribute(String attributeName)
      throws IOException {
    return wrappedAPI.getAllValuesForAttribute(attributeName);
  }

  /**
   * Converts the BooleanQuery in eventQuery to an unescaped string, and
   * then to a BooleanQuery.
   */
  private static EventQuery fakeAvroRPC(EventQuery eventQuery)
      throws ParseException {
    // An empty string means no clauses, so a bare builder is used instead of parsing, since an
    // empty query string would not parse.
    String stringQuery = eventQuery.getLuceneQuery().toString();
    QueryBuilder builder = null;
    if (StringUtils.isEmpty(stringQuery)) {
      builder = new QueryBuilder();
    } else {
      Query query = AvroInternalEventStoreAPIImpl.parseStringQuery(stringQuery);
      // As the Avro endpoint does, a single term, phrase, wildcard or prefix query is wrapped
      // into a BooleanQuery.
      if (!(query instanceof BooleanQuery)) {
        BooleanQuery tmp = new BooleanQuery();
        tmp.add(query, BooleanClause.Occur.MUST);
        query = tmp;
      }
      builder = new QueryBuilder((BooleanQuery) query);
    }
    // Only the boolean query is round-tripped; paging, sort order and time intervals are copied
    // across unchanged.
    return builder.setFirstResultIndex(eventQuery.getFirstResultIndex())
        .setMaxResults(eventQuery.getMaxResults())
        .setTimeSortedDescending(eventQuery.isTimeSortedDescending())
        .setCreateInterval(eventQuery.getCreationInterval())
        .setPersistInterval(eventQuery.getPersistenceInterval())
        .build();
  }
}
