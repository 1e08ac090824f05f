/*
 * Translates Avro RPC calls into calls on the event store's query and publish interfaces.
 * queryEvents parses the request's Lucene string, puts it in a BooleanQuery and hands it to
 * QueryBuilder along with the time intervals, paging and sort order. It then runs the query and
 * converts each returned event back to Avro. reportEvent wraps the Avro event and publishes it.
 * Parse errors and IOExceptions from either path reach the caller as AvroRemoteException.
 */
package com.wellerix.cmf.eventcatcher.server;

import com.wellerix.cmf.event.AvroEventWrapper;
import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.SystemTag;
import com.wellerix.cmf.event.avro.AvroEvent;
import com.wellerix.cmf.event.avro.AvroEventResponse;
import com.wellerix.cmf.event.avro.AvroEventsQuery;
import com.wellerix.cmf.event.avro.AvroInternalEventStoreAPI;
import com.wellerix.cmf.event.avro.AvroQueryResponse;
import com.wellerix.cmf.event.avro.AvroResponseCode;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmf.event.query.EventStoreQueryAPI;
import com.wellerix.cmf.event.query.QueryAnalyzerSettings;
import com.wellerix.cmf.event.query.QueryBuilder;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.avro.AvroRemoteException;
import org.apache.log4j.Logger;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.util.Version;

/**
 * An implementation for the AvroInternalEventStoreAPI. This class takes the
 * translator classes in the com.wellerix.cmf.event.avro package and plugs into
 * classes responsible for querying and publishing events.
 */
public class AvroInternalEventStoreAPIImpl implements AvroInternalEventStoreAPI {
  private static final Logger LOG = Logger
      .getLogger(AvroInternalEventStoreAPIImpl.class.getName());

  private final EventStorePublishAPI publishAPI;
  private final EventStoreQueryAPI queryAPI;

  public AvroInternalEventStoreAPIImpl(EventStorePublishAPI publishAPI,
      EventStoreQueryAPI queryAPI) {
    this.publishAPI = publishAPI;
    this.queryAPI = queryAPI;
  }

  @Override
  public AvroQueryResponse queryEvents(AvroEventsQuery avroQuery)
      throws AvroRemoteException {
    Query luceneQuery;

    // With no Lucene string, an empty BooleanQuery is used, so the interval, paging and sort
    // settings below are the only other inputs to the query.
    if (avroQuery.getLuceneQuery() != null) {
      try {
        String queryString = avroQuery.getLuceneQuery().toString();
        luceneQuery = parseStringQuery(queryString);

        // Ensure the query is of type BooleanQuery
        if (!(luceneQuery instanceof BooleanQuery)) {
          // Wrapping as one MUST clause keeps the same matches; for example, a lone TermQuery
          // host:a becomes +host:a.
          BooleanQuery tmp = new BooleanQuery();
          tmp.add(luceneQuery, BooleanClause.Occur.MUST);
          luceneQuery = tmp;
        }

      } catch (org.apache.lucene.queryParser.ParseException e) {
        // The raw query text is logged with the parse error, and the caller gets the error as an
        // AvroRemoteException.
        LOG.warn("Bad query: " + avroQuery.getLuceneQuery(), e);
        throw new AvroRemoteException(e);
      }
    } else {
      luceneQuery = new BooleanQuery();
    }

    // QueryBuilder takes only a BooleanQuery, so any other query type fails the call here.
    if (!(luceneQuery instanceof BooleanQuery)) {
      throw new AvroRemoteException(
          "Malformed query string (event store accepts only boolean queries): "
              + avroQuery.getLuceneQuery());
    }

    QueryBuilder query = new QueryBuilder((BooleanQuery) luceneQuery);
    query.setCreateInterval(avroQuery.getCreateRangeLower(), avroQuery
        .getCreateRangeUpper());
    query.setPersistInterval(avroQuery.getPersistRangeLower(), avroQuery
        .getPersistRangeUpper());
    query.setFirstResultIndex(avroQuery.getFirstResult());
    query.setMaxResults(avroQuery.getMaxResults());

    // The sort order is overridden only when the request sets it, so a null value leaves
    // QueryBuilder's own default in place.
    if (avroQuery.getTimeSortedDescending() != null) {
      query.setTimeSortedDescending(avroQuery.getTimeSortedDescending());
    }

    EventStoreQueryAPI.QueryResult result;
    try {
      // A store IOException is logged here, then passed back to the Avro caller as a remote
      // exception.
      result = queryAPI.doQuery(query.build());
    } catch (IOException ex) {
      LOG.error("Trouble executing query.", ex);
      throw new AvroRemoteException(ex);
    }
    List<AvroEvent> avroEvents = new ArrayList<AvroEvent>();
    for (Event event : result.getEvents()) {
      avroEvents.add(AvroEventWrapper.toAvroEvent(event));
    }

    AvroQueryResponse response = new AvroQueryResponse();
    response.setEvents(avroEvents);
    // The result count comes from getTotalResults, not from avroEvents.size().
    response.setNumResults(result.getTotalResults());
    response.setResponse(AvroResponseCode.SUCCESS);

    return response;
  }

  @Override
  public AvroEventResponse reportEvent(AvroEvent avroEvent)
      throws AvroRemoteException {
    try {
      // A false return from the publish API becomes TRY_AGAIN rather than an error, so the client
      // can resend. Only an IOException becomes a remote exception.
      boolean success = publishAPI.publishEvent(new AvroEventWrapper(avroEvent));
      AvroEventResponse ret = new AvroEventResponse();
      ret.setResponse(success ? AvroResponseCode.SUCCESS
          : AvroResponseCode.TRY_AGAIN);
      return ret;
    } catch (IOException ex) {
      LOG.error("Failed to write event", ex);
      throw new AvroRemoteException(ex);
    }
  }
  
  @Override
  public List<String>getAllValuesForAttribute(String attrName) throws AvroRemoteException {
    try {
      List<String> values = queryAPI.getAllValuesForAttribute(attrName.toString());
      // The values are copied into a new ArrayList, so the returned list is separate from the one
      // the query API returned.
      return new ArrayList<String>(values);
    } catch (IOException e) {
      throw new AvroRemoteException(e);
    }
  }

  @VisibleForTesting
  protected static Query parseStringQuery(String query)
      throws org.apache.lucene.queryParser.ParseException {
    // A new parser is built on each call. Terms with no field name search the catch-all tag field.
    // Lowercasing expanded terms makes wildcard, prefix, fuzzy and range terms match
    // lowercase-indexed text.
    QueryAnalyzerSettings settings = new QueryAnalyzerSettings();
    QueryParser parser = new EventQueryParser(Version.LUCENE_31,
        SystemTag.CATCH_ALL.getTagName(), settings.getDefaultAnalyzer());
    parser.setLowercaseExpandedTerms(true);

    return parser.parse(query);
  }
}
