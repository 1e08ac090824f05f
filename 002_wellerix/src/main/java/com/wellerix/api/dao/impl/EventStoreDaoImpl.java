/*
 * Turns FIQL event queries into event store queries and converts the results into API models.
 * makeEventQuery maps each parsed constraint to a builder clause or to one of two time windows.
 * runQuery gets a query proxy from the locator, runs the query and always closes the proxy.
 * executeQuery and fetchEvent both build a query, pass it to runQuery and map the result through
 * modelFactory.
 */
package com.wellerix.api.dao.impl;

import com.wellerix.api.ApiUtils;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.EventStoreDao;
import com.wellerix.api.dao.EventStoreDaoQuery;
import com.wellerix.api.dao.EventUtil;
import com.wellerix.api.fiql.FIQLParser;
import com.wellerix.api.fiql.FIQLParserException;
import com.wellerix.api.fiql.SearchComparator;
import com.wellerix.api.fiql.SearchConstraint;
import com.wellerix.api.fiql.SearchTree;
import com.wellerix.api.model.ApiEvent;
import com.wellerix.api.model.ApiEventCategory;
import com.wellerix.api.model.ApiEventQueryResult;
import com.wellerix.api.model.ApiEventSeverity;
import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.EventAttribute;
import com.wellerix.cmf.event.SystemTag;
import com.wellerix.cmf.event.query.EventQuery;
import com.wellerix.cmf.event.query.EventStoreQueryAPI;
import com.wellerix.cmf.event.query.QueryBuilder;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmon.MgmtServiceLocator;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.Arrays;
import java.util.NoSuchElementException;

import org.apache.lucene.queryParser.QueryParser;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the <code>EventStoreDao</code> interface.
 */
public class EventStoreDaoImpl implements EventStoreDao {

  private static final Logger LOG = LoggerFactory.getLogger(EventStoreDaoImpl.class);

  private final ApiModelFactory modelFactory;
  /**
   * Supplies a new event store query proxy for each runQuery call.
   */
  private final MgmtServiceLocator mgmtServiceLocator;

  /**
   * Utility class to parse timestamps from FIQL.
   */
  private static class FIQLTimeWindow {

    /**
     * Epoch milliseconds; 0 means the bound is not set yet.
     */
    long low;
    long high;

    /**
     * Constraints on one property accumulate into a single window. An upper bound fills an unset
     * low with 1, and a lower bound fills an unset high with now. So ge=T alone gives [T, now],
     * and ge=T with le=U gives [T, U] in either order: a bound that is already set is not
     * overwritten. Any other comparator, such as !=, throws.
     */
    public FIQLTimeWindow parse(SearchConstraint sc) {
      long millis = ApiUtils.newDateFromString(sc.getValue()).getTime();
      switch (sc.getComparator()) {
      case EQUALS:
        low = high = millis;
        break;
      case LESS_THAN:
      case LESS_OR_EQUALS:
        high = millis;
        if (low == 0) {
          low = 1;
        }
        break;
      case GREATER_THAN:
      case GREATER_OR_EQUALS:
        if (high == 0) {
          high = new Instant().getMillis();
        }
        low = millis;
        break;
      default:
        throw new IllegalArgumentException(String.format("'Unsupported comparator '%s' for '%s'.",
            sc.toString(), sc.getProperty()));
      }
      return this;
    }
  }

  /**
   * Builds the locator and the model factory from the service data provider.
   */
  public EventStoreDaoImpl(DAOFactory daoFactory, ServiceDataProvider sdp) {
    this.mgmtServiceLocator = new MgmtServiceLocator(
        sdp.getEntityManagerFactory(), sdp.getServiceHandlerRegistry());
    this.modelFactory = new ApiModelFactory(daoFactory, sdp);
  }

  @VisibleForTesting
  EventStoreDaoImpl(DAOFactory daoFactory, MgmtServiceLocator mgmtServiceLocator) {
    this.mgmtServiceLocator = mgmtServiceLocator;
    this.modelFactory = new ApiModelFactory(daoFactory, null);
  }

  /**
   * Runs the given query against the Event Store and returns its result.
   */
  private EventStoreQueryAPI.QueryResult runQuery(EventQuery query) {
    // queryAPI stays null until a proxy is obtained, so finally closes only a real proxy. A close
    // failure is only logged, so it does not replace the result or an earlier exception.
    EventStoreQueryAPI queryAPI = null;
    try {
      LOG.debug("Running Lucene query: " + query.getLuceneQuery().toString());
      queryAPI = mgmtServiceLocator.getEventStoreQueryProxy();
      return queryAPI.doQuery(query);
    } catch (IOException ioe) {
      throw new RuntimeException(ioe);
    } finally {
      if (queryAPI != null) {
        try {
          queryAPI.closeQueryAPI();
        } catch (IOException ioe) {
          LOG.warn("Error closing event store proxy.", ioe);
        }
      }
    }
  }

  /**
   * Parses the FIQL query from the EventStoreDaoQuery and converts it into an equivalent query
   * for the internal query API.
   */
  private EventQuery makeEventQuery(EventStoreDaoQuery query) {
    // A null query asks for all events; no sorting or paging is applied.
    if (query == null) {
      return EventQuery.GET_ALL_QUERY;
    }

    // Build the query object to use to fetch events from the event store.
    QueryBuilder builder = new QueryBuilder();
    // Newest events first, with paging taken from the request.
    builder.setTimeSortedDescending(true);
    builder.setMaxResults(query.getMaxResults());
    builder.setFirstResultIndex(query.getResultOffset());

    SearchTree tree;
    try {
      tree = new FIQLParser().parse(query.getQuery());
    } catch (FIQLParserException e) {
      throw new IllegalArgumentException("Invalid event query syntax: '" + query.getQuery() + "'. "
          + e.getMessage());
    }

    FIQLTimeWindow timeReceived = new FIQLTimeWindow();
    FIQLTimeWindow timeOccurred = new FIQLTimeWindow();

    // Property names match ignoring case. id, content, category, severity and attributes.* accept
    // only == or !=; an unknown property throws.
    for (SearchConstraint sc : tree.getConstraints()) {
      String prop = sc.getProperty();
      String value = sc.getValue();

      if ("id".equalsIgnoreCase(prop)) {
        builder.addUuidClause(value, getEqualityOperator(sc));
      } else if ("content".equalsIgnoreCase(prop)) {
        builder.addKeywordClause(SystemTag.CATCH_ALL.getTagName(), Arrays.asList(value),
            getEqualityOperator(sc));
      } else if ("category".equalsIgnoreCase(prop)) {
        // category is uppercased before lookup, while severity is passed as given.
        ApiEventCategory category = ApiEventCategory.fromString(value.toUpperCase());
        builder.addTermClause(EventAttribute.CATEGORY, EventUtil.mapEventCategory(category).name(),
            getEqualityOperator(sc));
      } else if ("severity".equalsIgnoreCase(prop)) {
        ApiEventSeverity severity = ApiEventSeverity.fromString(value);
        builder.addTermClause(EventAttribute.SEVERITY, EventUtil.mapEventSeverity(severity).name(),
            getEqualityOperator(sc));
      } else if ("timeOccurred".equalsIgnoreCase(prop)) {
        timeOccurred.parse(sc);
      } else if ("timeReceived".equalsIgnoreCase(prop)) {
        timeReceived.parse(sc);
      } else if ("alert".equalsIgnoreCase(prop)) {
        QueryBuilder.Operator op = QueryBuilder.Operator.AND;
        // XOR flips to NOT when the value and the comparator disagree. alert==false gives
        // false^true, so NOT excludes alert events; alert!=false gives false^false, so AND keeps
        // only alert events.
        if (Boolean.parseBoolean(value) ^ sc.getComparator() == SearchComparator.EQUALS) {
          op = QueryBuilder.Operator.NOT;
        }
        builder.addTermClause(EventAttribute.ALERT, Boolean.toString(true), op);
      } else if (prop.toLowerCase().startsWith("attributes.")) {
        String attr = prop.substring("attributes.".length());
        try {
          // A name matching an EventAttribute ignoring case is replaced by its canonical name;
          // otherwise the raw suffix is used.
          EventAttribute ea = EventAttribute.valueOf(attr.toUpperCase());
          attr = ea.name();
        } catch (IllegalArgumentException ie) {
          // not a known attribute; use the name as given
        }
        // The value is one term of the query that the event store parses: its query syntax and
        // blanks are escaped, while the wildcards * and ? keep their meaning.
        String term = QueryParser.escape(value).replace("\\*", "*").replace("\\?", "?")
            .replaceAll("(\\s)", "\\\\$1");
        builder.addTermClause(attr, term, getEqualityOperator(sc));
      } else {
        throw new IllegalArgumentException("Unknown search property '" + prop + "'.");
      }
    }
    // A window with no constraints passes low and high as 0.
    builder.setPersistInterval(timeReceived.low, timeReceived.high);
    builder.setCreateInterval(timeOccurred.low, timeOccurred.high);
    return builder.build();
  }

  /**
   * Maps == to AND and != to NOT; any other comparator throws.
   */
  private QueryBuilder.Operator getEqualityOperator(SearchConstraint sc) {
    SearchComparator cmp = sc.getComparator();
    switch (cmp) {
    case EQUALS:
      return QueryBuilder.Operator.AND;
    case NOT_EQUALS:
      return QueryBuilder.Operator.NOT;
    default:
      throw new IllegalArgumentException(String.format(
          "Unsupported comparator '%s' for '%s'. Only '%s' and '%s' are accepted.", cmp,
          sc.getProperty(), SearchComparator.EQUALS.toString(), SearchComparator.NOT_EQUALS.toString()));
    }
  }

  @Override
  public ApiEventQueryResult executeQuery(EventStoreDaoQuery query) {
    EventQuery eventQuery = makeEventQuery(query);
    EventStoreQueryAPI.QueryResult result = runQuery(eventQuery);
    return modelFactory.newEventQueryResult(result);
  }

  @Override
  public ApiEvent fetchEvent(String uuid) {
    // Matches a single event by UUID. Zero results throw NoSuchElementException; otherwise the
    // first event returned is used.
    EventQuery query = new QueryBuilder().addUuidClause(uuid, QueryBuilder.Operator.AND).build();
    EventStoreQueryAPI.QueryResult result = runQuery(query);
    if (result.getTotalResults() == 0) {
      throw new NoSuchElementException(String.format("Event '%s' does not exist", uuid));
    }
    return modelFactory.newEvent(result.getEvents().get(0));
  }

}
