package com.wellerix.server.web.cmf;

import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.EventAttribute;
import com.wellerix.cmf.event.query.EventQuery;
import com.wellerix.cmf.event.query.EventStoreQueryAPI;
import com.wellerix.cmf.event.query.EventStoreQueryAPI.QueryResult;
import com.wellerix.cmf.event.query.QueryBuilder;
import com.wellerix.cmf.persist.DatabaseExecutor;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.server.cmf.clientprotocol.ClientProtocol;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManagerFactory;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

/**
 * Convenience methods for controllers that deal with Events.
 */
@Controller
@RequestMapping("/*")
public class EventControllerBase extends WebController {
  /**
   * Logger for lookup problems, such as a UUID query that matches more than one event.
   */
  private static final Logger LOG = LoggerFactory.getLogger(EventControllerBase.class);

  protected static final String SERVICES_BASE_URL = "/cmf/services/status";

  protected DatabaseExecutor databaseExecutor;

  protected MgmtServiceLocator serviceLocator;

  @VisibleForTesting
  void setServiceLocator(MgmtServiceLocator serviceLocator) {
    this.serviceLocator = serviceLocator;
  }

  @Override
  public void initialize(EntityManagerFactory emf, ServiceDataProvider sdp, ClientProtocol cp) {
    super.initialize(emf, sdp, cp);
    // Built from the same factory and registry given to the base controller, so queries reach the
    // event store of this deployment.
    serviceLocator = new MgmtServiceLocator(emf, sdp.getServiceHandlerRegistry());
    databaseExecutor = new DatabaseExecutor(emf);
  }

  /**
   * Find the newest event of the given event code and service name within the range of start
   * and end time.
   * 
   * @return null if no event would be found.
   */
  protected Event fetchMostRecentEventByCode(String eventCode, String serviceName,
      long startTime, long endTime) throws MgmtServiceLocatorException, IOException {
    // Both terms become query clauses, so a null code or service fails here before a proxy is
    // opened.
    Preconditions.checkNotNull(eventCode);
    Preconditions.checkNotNull(serviceName);
    // Equal times are allowed; a reversed range fails fast instead of quietly matching nothing.
    Preconditions.checkArgument(startTime <= endTime);

    // Descending time order with at most one result makes the single returned event the newest one
    // in the range.
    EventQuery query = new QueryBuilder()
        .setCreateInterval(startTime, endTime)
        .addTermClause(EventAttribute.EVENTCODE, eventCode, QueryBuilder.Operator.AND)
        .addTermClause(EventAttribute.SERVICE, serviceName, QueryBuilder.Operator.AND)
        .setMaxResults(1)
        .setTimeSortedDescending(true)
        .build();
    EventStoreQueryAPI queryAPI = serviceLocator.getEventStoreQueryProxy();
    try {
      QueryResult queryResult = queryAPI.doQuery(query);
      List<Event> events = queryResult.getEvents();
      // A null list and an empty list both mean no match, so callers only have to check for null.
      if (events == null || events.isEmpty()) {
        return null;
      } else {
        return events.get(0);
      }
    } finally {
      // The proxy comes from the locator for each call and is closed even when the query throws.
      queryAPI.closeQueryAPI();
    }
  }

  /**
   * Find the event with the given UUID.
   */
  protected Event fetchEvent(String eventId) throws MgmtServiceLocatorException,
      IOException {

    // No null check here: the id goes straight into the UUID clause.
    EventQuery query = new QueryBuilder().addUuidClause(eventId, QueryBuilder.Operator.AND)
        .build();

    EventStoreQueryAPI queryAPI = serviceLocator.getEventStoreQueryProxy();
    try {
      QueryResult queryResult = queryAPI.doQuery(query);
      List<Event> events = queryResult.getEvents();

      if (events == null || events.isEmpty()) {
        return null;
      }
      // A UUID should match at most one event; extra matches are logged and the first one is still
      // returned.
      if (events.size() > 1) {
        LOG.error("Events query returned " + events.size() + " for ID: " + eventId);
      }

      return events.get(0);
    } finally {
      // Closed in every case, the same as in the newest-event lookup.
      queryAPI.closeQueryAPI();
    }
  }

  /**
   * Get request parameters to send the time range [1 hour before
   * the event, the timestamp of the event] to the services page.
   * It also includes the timestamp of the event as a 
   * "marker time" for bookkeeping.
   */
  protected Map<String, Object> generateTimeParams(Event event) {
    Instant eventOccurred = new Instant(event.getTimestamp());
    final Map<String, Object> params = Maps.newLinkedHashMap();
    // For an event at 10:00 this gives startTime 09:00, with endTime and markerTime both 10:00,
    // all in epoch millis.
    Instant startTime = eventOccurred.minus(Duration.standardHours(1));
    params.put("startTime", startTime.getMillis());
    params.put("endTime", eventOccurred.getMillis());
    params.put("markerTime", eventOccurred.getMillis());
    return params;
  }

  /**
   * Create model and view to redirect to the services page with
   * the error to display.
   */
  protected ModelAndView errorModelAndView(String errorResourceStringKey,
      String errorResourceArg) {
    // The linked map keeps parameter order stable in the built URL.
    final Map<String, Object> args = Maps.newLinkedHashMap();
    args.put("redirectErrorKey", errorResourceStringKey);
    // The argument parameter is left out entirely when there is nothing to substitute.
    if (errorResourceArg != null) {
      args.put("redirectErrorArg", errorResourceArg);
    }

    return redirectTo(CmfPath.buildGetUrl(SERVICES_BASE_URL, args));
  }

  /**
   * Create model and view to redirect to the services page using
   * the parameters in the event.
   */
  protected ModelAndView defaultModelAndView(Event event) {
    return redirectTo(CmfPath.buildGetUrl(SERVICES_BASE_URL,
        generateTimeParams(event)));
  }
}
