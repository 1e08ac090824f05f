/*
 * Serves the events search page and its JSON endpoints: rendering the page, listing filter
 * definitions in sorted order, running an event query, and reading or saving recently used filter
 * strings. The page render and the query each open their own entity manager and start a
 * transaction that is read-only and rolled back. Each then looks up the first event server role
 * and closes the manager in a finally block. The query turns its expected failures into error
 * messages on the response instead of throwing, and records its own latency in a histogram. Recent
 * filters are stored under one user setting key through the injected transaction manager.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.filter.Filter;
import com.wellerix.filter.FilterDefinition;
import com.wellerix.filter.FilterDefinitionComparator;
import com.wellerix.server.cmf.UserSettingTransactionManager;
import com.wellerix.server.web.cmf.events.EventSearchPage;
import com.wellerix.server.web.cmon.BaseCmonController;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.JsonResponse;
import com.wellerix.server.web.common.RecentQueriesHelper;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.common.TimeControlParameters;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Histogram;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.type.TypeReference;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller for the events display page.
 */
@Controller
@RequestMapping("/*")
public class EventsController extends BaseCmonController {

  protected static final Logger LOG =
    LoggerFactory.getLogger(EventsController.class);

  /**
   * Wraps LOG with a five-minute Duration; the query endpoint sends its repeated
   * connection-failure warnings here rather than to LOG directly.
   */
  protected static final Logger THROTTLING_LOGGER =
    new ThrottlingLogger(LOG, Duration.standardMinutes(5));

  /**
   * Kept as a String because an annotation defaultValue must be a compile-time string constant; it
   * is the page size query uses when the client sends no limit.
   */
  private static final String DEFAULT_EVENT_QUERY_LIMIT_STR = "40";

  @Autowired
  @VisibleForTesting
  UserSettingTransactionManager txnManager;

  /**
   * The same setting key is used by both recent-filter endpoints, so what updateRecentFilters
   * saves is what getRecentFilters reads back.
   */
  private static final String EVENT_SEARCH_LIST_FILTERS =
      UserSettingsEnum.EVENT_SEARCH_LIST_FILTERS.toString();

  /**
   * Display the events page.
   */
  @RequestMapping("events")
  public ModelAndView eventsPage(HttpSession session,
                                 TimeControlParameters tcParams) {

    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();

      TimeControlModel timeControlModel = new TimeControlModel(session,
          TimeControlModel.Mode.INTERACTIVE, tcParams);
      timeControlModel.setShowRange(true);

      String eventServerLogsUrl = null;
      List<DbRole> eventServers = cmfEM.findRolesByType(
          "MGMT", MgmtServiceHandler.RoleNames.EVENTSERVER.name());
      // With no event server role (null or empty list) the logs URL stays null and the page
      // renders without it; with several roles only the first is used.
      if (eventServers != null && eventServers.size() > 0) {
        eventServerLogsUrl = CmfPath.LogSearch.logTailUrl(eventServers.get(0),
            getRoleHandler(eventServers.get(0)));
      }

      return JamonModelAndView.of(new EventSearchPage().makeRenderer(
          timeControlModel, eventServerLogsUrl));
    } finally {
      cmfEM.close();
    }
  }

  @RequestMapping("events/filters")
  @ResponseBody
  public JsonResponse<List<FilterDefinition>> eventsFilters() {
    // Copying into a new list lets the sort run without reordering the collection the DAO
    // returned.
    List<FilterDefinition> sortedFilters = Lists
      .newArrayList(eventDao.eventFilters());
    Collections.sort(sortedFilters, new FilterDefinitionComparator());
    return new JsonResponse<List<FilterDefinition>>("OK", sortedFilters);
  }

  /**
   * One histogram per controller class, fed the latency of each query call in milliseconds.
   */
  private final Histogram queryHistogram =
      Metrics.newHistogram(EventsController.class, "query");

  /**
   * Query for events.
   */
  @RequestMapping("events/query")
  @ResponseBody
  public EventQueriesResponse query(
      @RequestParam(value = "filters", defaultValue = "[]") String rawFilters,
      @RequestParam(value="startTime", required=true) Long startTime,
      @RequestParam(value="endTime", required=true) Long endTime,
      @RequestParam(value="offset", defaultValue="0") Integer offset,
      @RequestParam(value = "limit",
          defaultValue = DEFAULT_EVENT_QUERY_LIMIT_STR) Integer limit) {
    Instant queryMethodStart = Instant.now();

    EventQueriesResponse response = new EventQueriesResponse();
    // rawFilters defaults to "[]", so a missing parameter gives an empty filter list. Parsing runs
    // before the try, so a parse failure is not turned into an error message by the handlers
    // below.
    List<Filter> filters = JsonUtil.valueFromString(
        new TypeReference<List<Filter>>() {}, rawFilters);

    String eventServerUrl = null;
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      // The URL is resolved before querying so the unreachable-server message can include it; if
      // no event server exists it is null in that message.
      eventServerUrl = getEventServerUrl(cmfEM);
      response.setEvents(eventDao.findEvents(cmfEM, filters, startTime, endTime,
          offset, limit));
    } catch (MessageException e) {
      // The exception text goes to the client as is, and unlike the two cases below it is not
      // logged.
      response.setErrors(ImmutableList.of(e.getMessage()));
    } catch (IOException e) {
      THROTTLING_LOGGER.warn("Exception querying events", e);
      response.setErrors(ImmutableList.of(
          I18n.t("message.eventServerUnreachable", eventServerUrl)));
    } catch (MgmtServiceLocatorException e) {
      THROTTLING_LOGGER.warn("Exception querying events", e);
      response.setErrors(ImmutableList.of(
          I18n.t("message.eventServerConnectionInformationUnavailable")));
    } finally {
      cmfEM.close();
    }

    // A null end instant in Joda means now, so this spans from method entry, including filter
    // parsing, to this point. Handled failures are timed as well, but an unhandled exception skips
    // the update.
    Duration queryLatency = new Duration(queryMethodStart, null);
    queryHistogram.update(queryLatency.getMillis());
    if (LOG.isDebugEnabled()) {
      LOG.debug("Serving events query took " + queryLatency.getMillis() + " ms");
    }

    return response;
  }

  /**
   * Same role lookup as eventsPage, but it yields the first event server's status path rather than
   * its log tail URL; null when there is none.
   */
  private String getEventServerUrl(CmfEntityManager cmfEM) {
    String eventServerUrl = null;
    List<DbRole> eventServers = cmfEM.findRolesByType(
        "MGMT", MgmtServiceHandler.RoleNames.EVENTSERVER.name());
    if (eventServers != null && eventServers.size() > 0) {
      eventServerUrl = CmfPath.to(CmfPath.Type.STATUS, eventServers.get(0));
    }

    return eventServerUrl;
  }

  @RequestMapping("recentFilters")
  @ResponseBody
  public List<String> getRecentFilters() {
    return new RecentQueriesHelper(txnManager).get(EVENT_SEARCH_LIST_FILTERS);
  }

  @RequestMapping(value = "updateRecentFilters", method = RequestMethod.POST)
  @ResponseBody
  public void updateRecentFilters(
      @RequestParam(value = "filters", defaultValue = "") String filters) {
    // An empty or missing filter string returns early, so a blank entry is never stored.
    if (StringUtils.isEmpty(filters)) {
      return;
    }
    // Adds the string to the list kept under the events key, with 10 passed as the size argument.
    new RecentQueriesHelper(txnManager).update(EVENT_SEARCH_LIST_FILTERS,
        filters,
        10);
  }
}
