/*
 * Serves the Impala query monitoring UI over Spring MVC: HTML pages for a service's query search,
 * a single query's details and best practices, plus JSON endpoints that those pages call for
 * executing and completed query lists, typeahead completions, recent filters, chart views,
 * cancellation and profile downloads. All Impala data comes from the injected ImpalaDao, while
 * each handler that needs CMF database entities opens its own CmfEntityManager, begins a read-only
 * rollback transaction, and closes it in a finally block. Query lists are post-processed by
 * extendResponse, which wraps every returned ImpalaQuery in an ExtendedImpalaQuery that carries
 * its frontend host's name, status-page URL and an OPEN or COMPLETED status. Several endpoints
 * time themselves and record the milliseconds in Yammer histograms.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.api.dao.impl.WorkDaoHelper;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbUserSettingDao;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmon.ImpalaHumanize;
import com.wellerix.cmon.components.ViewFactory;
import com.wellerix.cmon.firehose.ImpalaQuery;
import com.wellerix.cmon.firehose.nozzle.AvroFilterMetadata;
import com.wellerix.cmon.firehose.nozzle.AvroImpalaRuntimeProfile;
import com.wellerix.cmon.firehose.nozzle.GetImpalaQueryProfilesResponse;
import com.wellerix.cmon.firehose.nozzle.GetStoredWorkInfoResponse;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.impala.thrift.TRuntimeProfileTree;
import com.wellerix.ipe.model.impala.ImpalaHumanizer;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.wellerix.ipe.rules.ImpalaRuntimeProfile;
import com.wellerix.ipe.util.ImpalaRuntimeProfileUtils;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.UserSettingTransactionManager;
import com.wellerix.server.web.cmf.charts.Plot;
import com.wellerix.server.web.cmf.impala.ImpalaGetProfileResponse;
import com.wellerix.server.web.cmf.impala.ImpalaHostCache;
import com.wellerix.server.web.cmf.impala.ImpalaQueriesSearchAccessDeniedPage;
import com.wellerix.server.web.cmf.impala.ImpalaQueriesSearchPage;
import com.wellerix.server.web.cmf.impala.ImpalaQueryDetailsPage;
import com.wellerix.server.web.cmf.impala.ImpalaQueryDetailsUnavailablePage;
import com.wellerix.server.web.cmf.impala.ProfileFormat;
import com.wellerix.server.web.cmf.impala.components.ImpalaDao;
import com.wellerix.server.web.cmf.view.View;
import com.wellerix.server.web.cmf.view.ViewBinder;
import com.wellerix.server.web.cmf.work.WorkDaoResponse;
import com.wellerix.server.web.cmon.BaseCmonController;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.JsonResponse;
import com.wellerix.server.web.common.RecentQueriesHelper;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.common.TimeControlParameters;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Histogram;

import java.io.IOException;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.avro.AvroRemoteException;
import org.apache.commons.lang.StringUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller for the Impala query monitoring UI pages: searching for Impala
 * queries, viewing details for a single Impala query, and Impala best practices.
 */
@Controller
@RequestMapping("/*")
public class ImpalaController extends BaseCmonController {
  /**
   * Used for error logging of failed cancellations and profile downloads and for debug timing of
   * successful cancellations.
   */
  protected static final Logger LOG =
    LoggerFactory.getLogger(ImpalaController.class);

  protected static final Logger THROTTLING_LOGGER =
    new ThrottlingLogger(LOG, Duration.standardMinutes(5));

  /**
   * Package-visible so tests can set it; each recent-filters request builds a RecentQueriesHelper
   * from it to read or write the user's filter history.
   */
  @Autowired
  @VisibleForTesting
  UserSettingTransactionManager txnManager;

  @Autowired
  private CurrentUserManager currentUserMgr;

  /**
   * Single source of Impala data for this controller: work visibility, filter metadata,
   * completions, executing and completed query lists, cancellation, profiles and stored-query
   * info.
   */
  @Autowired
  private ImpalaDao impalaDao;

  @Autowired
  private ViewFactory viewFactory;

  /**
   * User-setting keys. The filters key holds the recent-filter history shared by
   * updateRecentFilters and getRecentFilters; the attributes key holds a JSON list read when the
   * search page is rendered.
   */
  private static final String IMPALA_QUERIES_LIST_FILTERS =
      UserSettingsEnum.IMPALA_QUERIES_LIST_FILTERS.toString();
  private static final String IMPALA_QUERIES_SELECTED_ATTRIBUTES =
      UserSettingsEnum.IMPALA_QUERIES_SELECTED_ATTRIBUTES.toString();
  /**
   * Kept as a String because an annotation's defaultValue must be a compile-time String constant;
   * both list endpoints use it, so an omitted limit means 1000 rows.
   */
  private static final String DEFAULT_QUERIES_LIMIT_STR = "1000";

  /**
   * Latency histograms updated by the endpoints below; the true argument asks Yammer Metrics for a
   * biased, exponentially decaying sample, so recent requests weigh more in the percentiles.
   */
  private final Histogram executingQueriesQueryHistogram =
      Metrics.newHistogram(ImpalaController.class,"executingQueriesQueryDuration", true);
  private final Histogram completedQueriesQueryHistogram =
      Metrics.newHistogram(ImpalaController.class,"completedQueriesQueryDuration", true);
  private final Histogram queryDetailsQueryHistogram =
      Metrics.newHistogram(ImpalaController.class,"queryDetailsQueryDuration", true);
  private final Histogram cancelQueryDurationHistogram =
      Metrics.newHistogram(ImpalaController.class, "cancelQueryDuration", true);
  private final Histogram getStoredQueryInfoDurationHistogram =
      Metrics.newHistogram(ImpalaController.class,"storedQueryInfoDuration", true);

  /**
   * Integer.getInteger reads a JVM system property and falls back to 450 by 225 pixels when it is
   * unset or not a number; every plot built in getQueriesView uses these sizes.
   */
  private static final int IMPALA_CHARTS_WIDTH = Integer.getInteger(
      "com.wellerix.server.web.cmf.ImpalaController.CHARTS_WIDTH", 450);
  private static final int IMPALA_CHARTS_HEIGHT = Integer.getInteger(
      "com.wellerix.server.web.cmf.ImpalaController.CHARTS_HEIGHT", 225);

  /**
   * Renders the query search page for the service whose id is in the path, or an access-denied
   * page when the user's visibility setting for that service is NONE.
   */
  @RequestMapping("services/{serviceId}/queries")
  public ModelAndView queriesForService(HttpSession session,
      TimeControlParameters tcParams,
      @PathVariable Long serviceId) throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {

      // The transaction must be open before validateService and the user-setting lookups below use
      // the entity manager.
      cmfEM.beginForRollbackAndReadonly();

      DbService service = validateService(cmfEM, serviceId);
      ServiceHandler sh = getServiceHandler(service);

      // Admin status is passed to the visibility lookup, so admins and other users may get
      // different WorkListSetting values for the same service.
      boolean isAdmin =
          CurrentUser.hasAuthorityForService(service, "ROLE_ADMIN");
      String serviceName = service.getName();

      // Returning here skips building the time control, loading filter metadata and reading user
      // settings for users who may not list this service's queries.
      if (impalaDao.getWorkVisibilitySetting(isAdmin, serviceName) ==
          MonitoringParams.WorkListSetting.NONE) {
        // The user may not see queries of this service
        ImpalaQueriesSearchAccessDeniedPage accessDeniedPage =
            new ImpalaQueriesSearchAccessDeniedPage();
        return JamonModelAndView.of(accessDeniedPage.makeRenderer(service, sh));
      }

      // Interactive time control that shows a selectable range but no single-time marker, since
      // the search covers a window of time.
      TimeControlModel timeControlModel = new TimeControlModel(session,
          TimeControlModel.Mode.INTERACTIVE, tcParams);
      timeControlModel.setShowMarker(false);
      timeControlModel.setShowRange(true);

      ImpalaQueriesSearchPage page = new ImpalaQueriesSearchPage();
      page.setTimeControlModel(timeControlModel);

      // Filter metadata is fetched in the current locale so attribute display names appear in the
      // user's language.
      List<AvroFilterMetadata> filterMetadata =
          impalaDao.getFilterMetadata(I18n.getLocale().toString());

      // Reads the logged-in user's saved column choices, stored as a JSON string under the
      // selected-attributes key, and turns them into a list for the renderer.
      DbUser user = opsManager.getLoggedInUser(cmfEM);
      DbUserSettingDao dao = cmfEM.getUserSettingDao(user);
      String value = dao.get(IMPALA_QUERIES_SELECTED_ATTRIBUTES);
      List<String> userSelectedAttributes = JsonUtil.safeListFromString(value);

      return JamonModelAndView.of(page.makeRenderer(service, sh, filterMetadata,
          userSelectedAttributes));
    } finally {
      // Closing in finally releases the entity manager even when validateService or rendering
      // throws.
      cmfEM.close();
    }
  }

  /**
   * Typeahead for the filter box: the query text, cursor position (0 when omitted) and row limit
   * go to the DAO together with the current locale string.
   */
  @RequestMapping("impala/typeahead")
  @ResponseBody
  public List<TypeaheadCompletion>
  getCompletions(@RequestParam(value = "query", required = true) String query,
      @RequestParam(value = "cursor", required = false, defaultValue = "0") int cursor,
      @RequestParam(value = "limit", required = true) int limit)
          throws AvroRemoteException {

    return impalaDao.getCompletions(query, cursor, limit,
        I18n.getLocale().toString());
  }

  /**
   * OPEN marks results from the executing-queries endpoint and COMPLETED those from the
   * completed-queries endpoint.
   */
  static enum ExtendedImpalaQueryStatus { OPEN, COMPLETED };


  /**
   * Decorate an ImpalaQuery with the name and URL of the host serving as its
   * query coordinator, and with its status.
   */
  static class ExtendedImpalaQuery extends ImpalaQuery {
    /**
     * RUNNING doubles as the value compared against the Avro record's query state, so it must
     * match the state string the record uses.
     */
    private static final String RUNNING="RUNNING";
    private static final String WAITING="WAITING";
    private static final String COMPLETED="COMPLETED";

    private final String frontendHostName;
    private final String frontendHostURL;
    private final ExtendedImpalaQueryStatus status;

    public ExtendedImpalaQuery(ImpalaQuery impalaQuery,
                               String frontendHostName, String frontendHostURL, ExtendedImpalaQueryStatus status) {
      super(impalaQuery);
      this.frontendHostName = frontendHostName;
      this.frontendHostURL = frontendHostURL;
      this.status = status;
    }

    /**
     * COMPLETED wins whatever the record's query state; otherwise RUNNING is returned only when
     * the Avro state equals "RUNNING", and any other state, including null, yields WAITING, so an
     * OPEN query with a null state shows WAITING.
     */
    public String getStatusLabel() {
      if (isQueryCompleted()) {
        return COMPLETED;
      }
      else if (isQueryStateRunning()) {
        return RUNNING;
      }
      else {
        return WAITING;
      }
    }

    /**
     * @return true if the query is in the completed state.
     */
    private boolean isQueryCompleted() {
      return ExtendedImpalaQueryStatus.COMPLETED.equals(status);
    }

    /**
     * @return true if the query state of the underlying record is RUNNING.
     */
    private boolean isQueryStateRunning() {
      return RUNNING.equals(getAvroImpalaQuery().getQueryState());
    }

    public String getFrontendHostName() {
      return frontendHostName;
    }

    public String getFrontendHostURL() {
      return frontendHostURL;
    }
  }

  /**
   * Replaces the items of the response with queries decorated with the name
   * and URL of their frontend host and the given status.
   */
  private void extendResponse(CmfEntityManager cmfEM,
                              WorkDaoResponse<ImpalaQuery> response,
                              ExtendedImpalaQueryStatus status) {
    // Callers must pass an entity manager that is already open, which is why both list endpoints
    // create and begin one before calling this.
    Preconditions.checkNotNull(cmfEM);
    Preconditions.checkState(cmfEM.isOpen());

    // A null response or one with no items is left as it is.
    if (response != null && !response.getItems().isEmpty()) {
      ImpalaRelatedWorkLinkGenerator linkGenerator =
          new ImpalaRelatedWorkLinkGenerator();

      // Get set of host ids. We need to find the "frontend" impala hosts so that
      // we can generate the appropriate UI links for the queries.
      Set<String> hostIds = Sets.newHashSet();

      // Gathers the distinct non-null frontend host ids first so all hosts are fetched with one
      // findHostsByHostIds call rather than one lookup per query.
      for (ImpalaQuery query: response.getItems()) {
        String hostId = query.getFrontEndHostId();
        if (hostId != null) {
          hostIds.add(hostId);
        }
      }

      // Build map of hostId => DbHost to be used later
      Map<String, DbHost> hostID2host = Maps.newHashMap();
      // Indexing by host id lets the second pass resolve each query's host from the map without
      // touching the database again.
      for (DbHost host : cmfEM.findHostsByHostIds(Lists.newArrayList(hostIds))) {
        hostID2host.put(host.getHostId(), host);
      }

      List<ImpalaQuery> extendedQueries = Lists.newArrayList();

      for (ImpalaQuery query : response.getItems()) {
        DbHost host = null;
        String hostURL = null;
        String hostName = null;

        // Retrieve the "frontend" impala host for the given query
        if (query.getFrontEndHostId() != null) {
          // A query with no frontend host id, or whose id matched no host, keeps a null host name
          // and URL.
          host = hostID2host.get(query.getFrontEndHostId());
        }

        if (host != null) {
          // The URL points at the host's status page as built by CmfPath for the STATUS type.
          hostURL = CmfPath.to(CmfPath.Type.STATUS, host);
          hostName = host.getName();
        }

        // Populate the links to related work of the query
        linkGenerator.populateLinks(query);

        extendedQueries.add(new ExtendedImpalaQuery(query, hostName, hostURL, status));
      }

      // The decorated list replaces the original items in the same order, so paging and counts on
      // the response are untouched.
      response.setItems(extendedQueries);
    }
  }
  /**
   * Returns the executing queries matching the given filters.
   */
  @RequestMapping("impala/executingQueries")
  @ResponseBody
  public WorkDaoResponse<ImpalaQuery>
  executingQueriesQuery(@RequestParam(value = "filters", defaultValue = "") String filters,
      @RequestParam(value = "startTime", required = true) Long startTime,
      @RequestParam(value = "endTime", required = true) Long endTime,
      @RequestParam(value = "offset", defaultValue = "0") Integer offset,
      @RequestParam(value = "limit", defaultValue = DEFAULT_QUERIES_LIMIT_STR) Integer limit,
      @RequestParam(value = "serviceName", required = true) String serviceName)
          throws IOException {

    // Timing starts before the DAO call, so the histogram covers both the fetch and the host
    // decoration below.
    Instant methodStart = Instant.now();

    // WorkDaoHelper.NULL_YARN_SERVICE is passed where the DAO takes a YARN service, since these
    // are Impala queries.
    WorkDaoResponse<ImpalaQuery> response =
        impalaDao.findExecutingWorkItems(filters, startTime, endTime, offset, limit,
            I18n.getLocale().toString(), serviceName, WorkDaoHelper.NULL_YARN_SERVICE);

    CmfEntityManager cmfEM = createCmfEntityManager();

    try {
      cmfEM.beginForRollbackAndReadonly();
      extendResponse(cmfEM, response, ExtendedImpalaQueryStatus.OPEN);
    } finally {
      cmfEM.close();
    }

    // Joda treats a null end instant as now, so this is the time elapsed since methodStart.
    Duration queryLatency = new Duration(methodStart, null);
    executingQueriesQueryHistogram.update(queryLatency.getMillis());

    return response;
  }

  /**
   * Records a filter string in the user's recent-filter history under the filters key, passing 10
   * to the helper along with it.
   */
  @RequestMapping(value = "impala/updateRecentFilters", method = RequestMethod.POST)
  @ResponseBody
  public void updateRecentFilters(@RequestParam(value = "filters", defaultValue = "") String filters) {

    // Do not add empty filters as a recent search
    if (StringUtils.isEmpty(filters)) {
      // StringUtils.isEmpty is true for both null and "", so a blank search is never saved.
      return;
    }

    RecentQueriesHelper helper = new RecentQueriesHelper(txnManager);
    helper.update(IMPALA_QUERIES_LIST_FILTERS,
        filters,
        10);
  }

  /**
   * Returns the history stored by updateRecentFilters under the same setting key.
   */
  @RequestMapping("impala/recentFilters")
  @ResponseBody
  public List<String> getRecentFilters() {
    RecentQueriesHelper helper = new RecentQueriesHelper(txnManager);
    return helper.get(IMPALA_QUERIES_LIST_FILTERS);
  }

  /**
   * Returns the completed queries matching the given filters.
   */
  @RequestMapping("impala/completedQueries")
  @ResponseBody
  public WorkDaoResponse<ImpalaQuery>
  completedQueriesQuery(@RequestParam(value = "filters", defaultValue = "") String filters,
      @RequestParam(value = "startTime", required = true) Long startTime,
      @RequestParam(value = "endTime", required = true) Long endTime,
      @RequestParam(value = "offset", defaultValue = "0") Integer offset,
      @RequestParam(value = "limit", defaultValue = DEFAULT_QUERIES_LIMIT_STR) Integer limit,
      @RequestParam(value = "serviceName", required = true) String serviceName,
      @RequestParam(value = "histogramAttributes", required = true) List<String> histogramAttributes,
      @RequestParam(value = "encodedContinuationInfo", required = false) String continuationInfo)
          throws IOException {

    // Same flow as executingQueriesQuery, but the DAO also takes the attributes to build
    // histograms for and the optional encoded continuation info, and results are marked COMPLETED.
    Instant methodStart = Instant.now();

    WorkDaoResponse<ImpalaQuery> response =
      impalaDao.findCompletedWorkItems(filters, startTime, endTime, offset, limit,
          I18n.getLocale().toString(), serviceName, WorkDaoHelper.NULL_YARN_SERVICE,
          histogramAttributes, continuationInfo);

    CmfEntityManager cmfEM = createCmfEntityManager();

    try {
      cmfEM.beginForRollbackAndReadonly();
      extendResponse(cmfEM, response, ExtendedImpalaQueryStatus.COMPLETED);
    } finally {
      cmfEM.close();
    }

    // Null end instant means now, so this records the whole method's elapsed time.
    Duration queryLatency = new Duration(methodStart, null);
    completedQueriesQueryHistogram.update(queryLatency.getMillis());

    return response;
  }

  /**
   * Builds a chart view with one scatter plot per requested attribute whose filter metadata
   * supports charts, each plotting that attribute for the named service narrowed by the given
   * filters.
   */
  @RequestMapping("impala/queriesView")
  @ResponseBody
  public JsonResponse<View>
  getQueriesView(@RequestParam(value = "filters", defaultValue = "") String filters,
      @RequestParam(value = "serviceName", required = true) String serviceName,
      @RequestParam(value = "attributes", required = true) List<String> attributes) {

    // A non-empty filter is appended as an extra AND clause; for filters "query_duration > 10s"
    // this gives " and query_duration > 10s", and for "" the query has only the service condition.
    String queryFilter = "";
    if (!filters.isEmpty()) {
      queryFilter = " and " + filters;
    }

    // Maps attribute name to its metadata so each requested attribute can be looked up by name
    // below.
    Map<String, AvroFilterMetadata> attribute2Metadata = Maps.newHashMap();
    for (AvroFilterMetadata metadata : impalaDao.getFilterMetadata(I18n.getLocale().toString())) {
      attribute2Metadata.put(metadata.getName(), metadata);
    }

    List<Plot> plots = Lists.newArrayList();
    for (String attribute : attributes) {
      // An attribute with no entry in the metadata map yields null here.
      AvroFilterMetadata metadata = attribute2Metadata.get(attribute);

      // Attributes whose metadata the DAO says cannot be charted are skipped and produce no plot.
      if (!impalaDao.filterSupportsCharts(metadata)) {
        continue;
      }

      // From here metadata must be present, since its display name becomes the plot title; a null
      // throws NullPointerException.
      Preconditions.checkNotNull(metadata);

      // For attribute "query_duration" and no filters the tsquery reads "select query_duration
      // from IMPALA_QUERIES where service_name = $SERVICENAME", with $SERVICENAME left as a
      // placeholder in the string.
      plots.add(new Plot.Builder()
      .setTsquery(String.format("select %s from IMPALA_QUERIES where service_name = $SERVICENAME%s",
          attribute, queryFilter))
          .setTitle(metadata.getDisplayName())
          .setChartType(Plot.ChartType.SCATTER)
          .setWidth(IMPALA_CHARTS_WIDTH)
          .setHeight(IMPALA_CHARTS_HEIGHT)
          .build());
    }

    // Marked as not user-created because the plots are generated from the request.
    View view = new View.Builder()
        .setPlots(plots)
        .setUserCreated(false)
        .build();

    return new JsonResponse<View>("OK", view);
  }

  /**
   * Cancels a running query; only admins of the service may do so, and DAO failures come back as
   * an error response rather than an exception.
   */
  @RequestMapping(value = "impala/cancelQuery", method = RequestMethod.POST)
  @ResponseBody
  public CancelWorkResponse cancelQuery(@RequestParam(value = "queryId", required = true) String queryId,
      @RequestParam(value = "serviceName", required = true) String serviceName) throws IOException {

    // Only admins of the service may cancel its queries
    checkAdminAuthOnService(serviceName);

    // Timing starts after the admin check, so the histogram measures only the cancel call.
    Instant start = new Instant();

    CancelWorkResponse response = null;
    // Any exception from the DAO is logged and turned into an error response with a localized
    // message, so the client always receives a CancelWorkResponse.
    try {
      response = impalaDao.cancelQuery(queryId, serviceName);
    } catch (Exception e) {
      LOG.error("Error cancelling Impala query", e);
      response = CancelWorkResponse.createErrorResponse(I18n.t("impala.internalError"));
    }

    // Failed cancellations are recorded in the histogram as well as successful ones.
    Duration cancelDuration = new Duration(start, null);
    cancelQueryDurationHistogram.update(cancelDuration.getMillis());

    // The debug line is written only when the response carries no errors or warnings.
    if(LOG.isDebugEnabled() && (response.hasErrorsOrWarnings() == false)) {
      LOG.debug("Cancelling the query took " + cancelDuration.getMillis() + " ms");
    }

    return response;
  }

  /**
   * Renders the details page for one query, decoding its stored runtime profile into a tree, or
   * renders an unavailable page when the query or its profile is missing.
   */
  @RequestMapping("impala/queryDetails")
  public ModelAndView queryDetails(HttpSession httpSession,
      TimeControlParameters tcParams,
      @RequestParam(value = "queryId", required = true) String queryId,
      @RequestParam(value = "serviceName", required = false) String serviceName) throws Exception {

    // The histogram covers only the profile fetch, not the database work or decoding that follows.
    Instant methodStart = Instant.now();
    GetImpalaQueryProfilesResponse detailsResponse =
        impalaDao.getQueryProfiles(ImmutableList.of(queryId));
    Duration queryLatency = new Duration(methodStart, null);
    queryDetailsQueryHistogram.update(queryLatency.getMillis());

    CmfEntityManager cmfEM = createCmfEntityManager();

    try {
      cmfEM.beginForRollbackAndReadonly();

      // Details need exactly one query record and exactly one profile; any other count, such as
      // zero profiles for a known query, falls through to the unavailable page.
      if (detailsResponse.getQueries().size() == 1 &&
          detailsResponse.getProfiles().size() == 1) {
        // Prepare data and render page for results.
        String id =
            Iterables.getOnlyElement(detailsResponse.getQueries().values())
                .getQueryId();

        ImpalaQuery query = new ImpalaQuery(detailsResponse.getQueries()
            .get(id));
        // The service comes from the query record itself, so the optional serviceName parameter is
        // not used on this path.
        DbService service = cmfEM.findServiceByName(query.getServiceName());
        ServiceHandler sh = getServiceHandler(service);
        AvroImpalaRuntimeProfile avroProfile =
            detailsResponse.getProfiles().get(id);
        // Decoding runs in three steps: decompress the stored bytes, parse them into a Thrift
        // profile tree, then convert that into the tree model the page renders.
        byte[] decompressed = ImpalaRuntimeProfileUtils.decompressProfile(
            avroProfile.getCompressedRuntimeProfile().array());
        TRuntimeProfileTree thriftTree =
            ImpalaRuntimeProfile.generateThriftProfile(decompressed);
        ImpalaRuntimeProfileTree profileTree =
            ImpalaRuntimeProfileUtils.convertThriftProfileToTree(thriftTree);

        // Maps attribute name to localized filter metadata, which the page receives alongside the
        // profile.
        Map<String, AvroFilterMetadata> attribute2Metadata = Maps.newHashMap();
        for (AvroFilterMetadata metadata : impalaDao.getFilterMetadata(I18n.getLocale().toString())) {
          attribute2Metadata.put(metadata.getName(), metadata);
        }

        // Built from the frontend host id and the profile tree, and handed to the page together
        // with the tree.
        ImpalaHostCache hostCache = ImpalaHostCache.create(cmfEM,
            query.getFrontEndHostId(), profileTree);

        ImpalaHumanizer humanizer = new ImpalaHumanize();
        ImpalaQueryDetailsPage page = new ImpalaQueryDetailsPage();

        return JamonModelAndView.of(page.makeRenderer(service, sh, query,
            profileTree, hostCache, attribute2Metadata, humanizer));
      } else {
        // We don't have enough information to display anything. Render a page
        // that will tell the user why.
        DbService service = cmfEM.findServiceByName(serviceName);
        ServiceHandler sh = getServiceHandler(service);
        ImpalaQueryDetailsUnavailablePage detailsUnavailablePage =
            new ImpalaQueryDetailsUnavailablePage();
        return JamonModelAndView.of(detailsUnavailablePage.makeRenderer(
            service, sh));
      }
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Streams a query's profile as a file download, as a Thrift-encoded file or as text depending on
   * the format, which defaults to PRETTY_PRINT.
   */
  @RequestMapping("impala/downloadProfile")
  public void downloadProfile(HttpSession httpSession,
      @RequestParam(value = "queryId", required = true) String queryId,
      @RequestParam(value = "format", required = false, defaultValue = "PRETTY_PRINT") ProfileFormat profileFormat,
      HttpServletResponse response) throws Exception {

    // The header is set before the output stream is opened; THRIFT_ENCODED gets a .thrift filename
    // and every other format gets profile.txt.
    if (profileFormat.equals(ProfileFormat.THRIFT_ENCODED)) {
      response.setHeader("Content-Disposition", "attachment; filename=\"profile.thrift\"");
    } else {
      response.setHeader("Content-Disposition", "attachment; filename=\"profile.txt\"");
    }

    ServletOutputStream outputStream = null;
    try {
      outputStream = response.getOutputStream();
      ImpalaGetProfileResponse getProfileResponse = impalaDao.getFormattedProfile(queryId,
          profileFormat);
      // Text is encoded as UTF-8 when written to the servlet stream.
      PrintStream printer = new PrintStream(outputStream, false, "UTF-8");
      // When no profile came back, the DAO's error text is written to the file instead.
      if (getProfileResponse.getProfile() != null) {
        printer.print(getProfileResponse.getProfile());
      } else {
        // Print out the error message
        printer.print(getProfileResponse.getError());
      }
      outputStream.close();
    } catch (Exception ex) {
      // Any failure while fetching or writing marks the response as a server error and is logged.
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      LOG.error("Failed to send thrift Impala profile data.", ex);
    } finally {
      // The stream is closed in finally so it is released on failure too; a failure to close is
      // only logged.
      if (outputStream != null) {
        try {
          outputStream.close();
        } catch (Exception ex) {
          LOG.error("Failed to close OutputStream.", ex);
        }
      }
    }
  }

  @RequestMapping("services/{serviceId}/impala/storedQueryInfo")
  @ResponseBody
  public GetStoredWorkInfoResponse storedData() throws Exception {
    Instant start = new Instant();
    GetStoredWorkInfoResponse response = impalaDao.getStoredQueryInfo();
    Duration getStoredQueryInfoDuration = new Duration(start, null);
    getStoredQueryInfoDurationHistogram.update(getStoredQueryInfoDuration.getMillis());
    return response;
  }

  /**
   * Renders the best-practices page for the service, which fetches its chart view from the
   * bestPractices.json URL built below.
   */
  @RequestMapping("services/{serviceId}/bestPractices")
  public ModelAndView bestPracticesForService(HttpSession session,
      TimeControlParameters tcParams, @PathVariable Long serviceId) throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService service = validateService(cmfEM, serviceId);
      ServiceHandler sh = getServiceHandler(service);

      SimpleServiceViewPage page = new SimpleServiceViewPage();
      page.setSelectedPathType(CmfPath.Type.BEST_PRACTICES);
      final TimeControlModel timeControlModel =
          new TimeControlModel(session, TimeControlModel.Mode.INTERACTIVE,
              tcParams);
      // Shows the time range so the page's view can be read over a window of time.
      timeControlModel.setShowRange(true);
      page.setTimeControlModel(timeControlModel);
      page.setPageDescription(I18n.t("label.impalaBestPractices.description"));
      // Binds the view context to this service.
      page.setContext(new ViewBinder().getContext(service, null));
      page.setEnableTriggers(true);
      // Example filter text shown in the empty filter box.
      page.setFilterPlaceholderExample("query_duration > 10s");

      // Points at bestPracticesForServiceJson for the same service.
      String getViewUrl =
          CmfPath.Service.buildGetUrl(service, "bestPractices.json");
      return JamonModelAndView.of(page.makeRenderer(service, sh,
        I18n.t("label.impalaBestPractices"), getViewUrl));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Returns the predefined Impala best-practices view from the view factory, with the optional
   * filter passed through.
   */
  @RequestMapping(value = "services/{serviceId}/bestPractices.json",
      method = RequestMethod.GET)
  @ResponseBody
  public JsonResponse<View> bestPracticesForServiceJson(
      @PathVariable Long serviceId,
      @RequestParam(value = "filter", required = false) String filter) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      View view =
          viewFactory.getPredefinedViews().getImpalaBestPracticesView(filter);
      return new JsonResponse<View>("OK", view);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Throws an exception if the current user lacks admin authority on the
   * service.
   *
   * @param serviceName Service name or ID.
   */
  private void checkAdminAuthOnService(String serviceName) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService service = validateServiceByNameOrId(cmfEM, serviceName);
      verifyUserAnyAuth(service, "ROLE_ADMIN");
    } finally {
      cmfEM.close();
    }
  }
}
