package com.wellerix.server.web.cmf.charts;

import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.tsquery.Metric;
import com.wellerix.cmf.tsquery.QueryBuilder;
import com.wellerix.cmf.tsquery.QueryException;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDensityPlotsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesHistogramsResponse;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.UserSettingTransactionManager;
import com.wellerix.server.cmf.tsquery.TimeSeriesQueryService;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.cmf.AutoCompleter;
import com.wellerix.server.web.cmf.MetricAutoCompleter;
import com.wellerix.server.web.cmf.TsqueryAutoCompleter;
import com.wellerix.server.web.cmf.TypeaheadCompletion;
import com.wellerix.server.web.cmf.UserSettingsEnum;
import com.wellerix.server.web.cmf.impala.components.ImpalaDao;
import com.wellerix.server.web.cmf.yarn.components.YarnDao;
import com.wellerix.server.web.cmon.BaseCmonController;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.RecentQueriesHelper;
import com.wellerix.server.web.common.charts.include.TimeSeriesResponse;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpSession;

import org.codehaus.jackson.type.TypeReference;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Front End Controller for ER and HM related queries.
 */
@Controller
@RequestMapping("/*")
public class TimeSeriesQueryController extends BaseCmonController {
  /**
   * Repeats of the same log message are held back for 30 minutes.
   */
  public static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));
  private static final int MAX_TIME_SERIES_LOCALE_CACHE_SIZE = 5;
  private static final int TIME_SERIES_LOCALE_CACHE_CONCURRENCY_LEVEL = 1;

  @Autowired
  @VisibleForTesting
  UserSettingTransactionManager txnManager;

  @Autowired
  @VisibleForTesting
  ImpalaDao impalaDao;

  @Autowired
  @VisibleForTesting
  YarnDao yarnDao;

  @Autowired
  @VisibleForTesting
  CurrentUserManager currentUserMgr;

  /**
   * The user setting key associated with recent ER/HM queries.
   */
  private static final String CHARTS_RECENT_TSQUERIES
    = UserSettingsEnum.CHARTS_RECENT_TSQUERIES.toString();

  private LocaleToMetricTypeaheadMap localeToMetricTypeaheadMap;
  private AutoCompleter autoCompleter;
  private AutoCompleter metricAutoCompleter;

  @PostConstruct
  public void initialize() {
    // The cache holds typeahead data for at most 5 locales. A concurrency level of 1 means one
    // internal segment, which fits a cache this small.
    CacheBuilder<Object, Object> typeaheadCacheBuilder = CacheBuilder.newBuilder()
      .maximumSize(MAX_TIME_SERIES_LOCALE_CACHE_SIZE)
      .concurrencyLevel(TIME_SERIES_LOCALE_CACHE_CONCURRENCY_LEVEL);
    // The asMap view puts the size limit into effect, so entries for the least recently used
    // locales are evicted.
    localeToMetricTypeaheadMap = new LocaleToMetricTypeaheadMap(typeaheadCacheBuilder.<java.util.Locale, List<TypeaheadMetricInfo>>build().asMap());
    autoCompleter = new TsqueryAutoCompleter(localeToMetricTypeaheadMap, impalaDao, yarnDao);
    // Filter metadata for both DAOs is taken once, at startup, in the locale current at that
    // moment. Later requests in other locales still get that metadata.
    metricAutoCompleter = new MetricAutoCompleter(localeToMetricTypeaheadMap,
        impalaDao.getFilterMetadata(I18n.getLocale().toString()),
        yarnDao.getFilterMetadata(I18n.getLocale().toString()));
  }

  /**
   * Return a list of TypeaheadCompletions based on partial input of a metric name.
   */
  @RequestMapping("charts/metricTypeahead")
  @ResponseBody
  public List<TypeaheadCompletion> getMetricCompletions(
                @RequestParam(value = "query",  required = true) String query,
                @RequestParam(value = "limit",  required = true) int limit) {
    // The cursor is placed at the end of the input, so completions are always for the last token
    // typed.
    return metricAutoCompleter.getCompletions(query, query.length(), limit);
  }

  /**
   * Return a list of TypeaheadCompletions based on partial input of a tsquery attribute name.
   */
  @RequestMapping("charts/attributeTypeahead")
  @ResponseBody
  public List<TypeaheadCompletion> getAttributeCompletions(
                @RequestParam(value = "query",  required = true) String query,
                @RequestParam(value = "limit",  required = true) int limit) {
    // Precede the query with a select clause, so that it resembles a tsquery and can be entered into the tsquery library
    query = "SELECT * WHERE " + query;
    // The cursor indexes the prefixed string, so it already counts the 15 characters of "SELECT *
    // WHERE ".
    int cursor = query.length();
    List<TypeaheadCompletion> completions = autoCompleter.getCompletions(query, cursor, limit);
    return completions;
  }

  /**
   * Return a list of TypeaheadCompletions based on partial input.
   */
  @RequestMapping("charts/typeahead")
  @ResponseBody
  public List<TypeaheadCompletion> getCompletions(
                @RequestParam(value = "query",  required = true) String query,
                @RequestParam(value = "cursor", required = false, defaultValue = "0") int cursor,
                @RequestParam(value = "limit",  required = true) int limit) {
    // The default cursor of 0 puts the cursor at the start of the input, not at its end.
    return autoCompleter.getCompletions(query, cursor, limit);
  }

  /**
   * Signature for querying a set of tsqueries for histogram data.
   * @return  TimeSeriesHistogramsResponse containing histogram data.
   */
  @RequestMapping("charts/histograms")
  @ResponseBody
  public TimeSeriesHistogramsResponse queryTimeSeriesHistograms(
      HttpSession session,
      @RequestParam(value = "queries",  required = true)         String queriesJSON,
      @RequestParam(value = "updateRecent", required = false, defaultValue = "false") boolean updateRecent,
      @RequestParam(value = "startTime",    required = true)     long startTime,
      @RequestParam(value = "endTime",      required = true)     long endTime,
      @RequestParam(value = "desiredRollup", required = false,
          defaultValue = "RAW") String desiredRollup,
      @RequestParam(value = "mustUseDesiredRollup", required = false,
          defaultValue = "false") boolean mustUseDesiredRollup)
      throws IOException
  {

    // Parses the JSON array of queries. Malformed JSON surfaces as the declared IOException.
    List<TimeSeriesQueryService.Query> queries = JsonUtil.valueFromString(
        new TypeReference<List<TimeSeriesQueryService.Query>>() {}, queriesJSON);

    // Fixture queries are answered with generated data.
    if (TimeSeriesResponseFixture.isFixtureQuery(queries)) {
      // Fixture queries return before the query service is called and before the recent-queries
      // update. Generated results therefore never appear in a user's recent list.
      return TimeSeriesResponseFixture.generateHistogramData(queries);
    }

    TimeSeriesQueryService queryService = newTimeSeriesQueryService();
    TimeSeriesHistogramsResponse ret =
        queryService.queryTimeSeriesHistograms(
            queries, startTime, endTime, desiredRollup,
            mustUseDesiredRollup, currentUserMgr.getUsername(),
            currentUserMgr.hasAuthority("ROLE_ADMIN"));

    // Only the tsquery of the first query is recorded. The list of recent queries is capped at 10
    // entries. The update runs only after the query service returns, so a query that throws is
    // never saved as recent.
    if (updateRecent && !queries.isEmpty()) { // TODO: what if only the first query is being used? we may need to break up query bar
      new RecentQueriesHelper(txnManager).update(CHARTS_RECENT_TSQUERIES, queries.get(0).getTsquery(), 10);
    }
    return ret;
  }

  /**
   * Signature for querying a set of tsqueries for time series data.
   * @return  TimeSeriesResponse containing data in JSON format.
   */
  @RequestMapping("charts/heatmaps")
  @ResponseBody
  public List<TimeSeriesResponse> queryTimeSeriesHeatmaps(
      HttpSession session,
      @RequestParam(value = "queries",  required = true)          String queriesJSON,
      @RequestParam(value = "updateRecent", required = false, defaultValue = "false") boolean updateRecent,
      @RequestParam(value = "startTime",     required = true)     long startTime,
      @RequestParam(value = "endTime",       required = true)     long endTime,
      @RequestParam(value = "desiredRollup", required = false, defaultValue = "RAW") String desiredRollup,
      @RequestParam(value = "mustUseDesiredRollup", required = false,
        defaultValue = "false") boolean mustUseDesiredRollup)
      throws IOException {
    // The heatmap limit is read fresh on every request, so a change to the parameter applies
    // without a restart. The cast to int below truncates any value that does not fit in an int.
    long streamsPerQueryLimit = AppContext.getBeanByClass(ScmParamTrackerStore.class)
      .get(ScmParams.STREAMS_PER_HEATMAP_LIMIT);

    List<TimeSeriesResponse> responses = queryTimeSeriesHelper(queriesJSON,
      updateRecent, startTime, endTime, desiredRollup, mustUseDesiredRollup,
      (int)streamsPerQueryLimit, false, false);

    for (TimeSeriesResponse response : responses) {
      for (TimeSeriesResponse.TimeSeries ts : response.getTimeSeries()) {
        // A heatmap intends to represent only a single point in time.
        // Thus we should truncate all time series data to only the
        // last value, if there is time series data.
        if (ts.getData().size() > 1) {
          // Keep only the last point, so a series of 60 points becomes a list holding only point
          // 60. Series with zero or one point are left as they are.
          ts.setData(Lists.newArrayList(Iterables.getLast(ts.getData())));
        }

        // Strip scalar-to-stream functions from the tsquery, and warn
        // when the result is a stream, since only its last value is shown.
        try {
          String tsquery = ts.getMetadata().getTsquery();
          // Runs for every series, whether or not its data was cut down above. The metadata
          // tsquery is overwritten, so the client sees the converted query and not the one it
          // sent.
          String convertedTsquery = QueryBuilder.removeScalarToStreamFunctionsWhereNecessary(tsquery);
          ts.getMetadata().setTsquery(convertedTsquery);

          // A STREAM return type means the query produced many values but the heatmap shows only
          // the last one. The warning is added once for each such series, so one response can hold
          // the same warning several times.
          if (ts.getMetadata().getReturnType().equals(Metric.DataType.STREAM.toString())) {
            response.getWarnings().add(I18n.t("common.error.tsquery.implicitLastFunction", response.getTsquery()));
          }
        } catch (QueryException e) {
          // Attach this to the response object as an error
          response.getErrors().add(I18n.t("error.internalError"));
        }
      }
    }

    return responses;
  }

  /**
   * Signature for querying a set of tsqueries for time series data.
   * @return  TimeSeriesResponse containing data in JSON format.
   */
  @RequestMapping("charts/timeSeries")
  @ResponseBody
  public List<TimeSeriesResponse> queryTimeSeries(
      HttpSession session,
      @RequestParam(value = "queries",  required = true) String queriesJSON,
      @RequestParam(value = "updateRecent", required = false, defaultValue = "false") boolean updateRecent,
      @RequestParam(value = "startTime",     required = true)     long startTime,
      @RequestParam(value = "endTime",       required = true)     long endTime,
      @RequestParam(value = "desiredRollup", required = false, defaultValue = "RAW") String desiredRollup,
      @RequestParam(value = "mustUseDesiredRollup", required = false,
        defaultValue = "false") boolean mustUseDesiredRollup,
      @RequestParam(value = "returnFilteredOutStreams", required = false,
        defaultValue = "false") boolean returnFilteredOutStreams,
      @RequestParam(value = "returnImpliedStreams", required = false,
        defaultValue = "false") boolean returnImpliedStreams,
      @RequestParam(value = "chartType", required = false,
        defaultValue = "line") String chartType)
      throws IOException {
    // Read before the chartType checks so that every path leaves with a limit set. The value is
    // stored as a long and narrowed to int here.
    Integer streamsPerQueryLimit = AppContext.getBeanByClass(ScmParamTrackerStore.class)
      .get(ScmParams.STREAMS_PER_LINE_LIMIT).intValue();

    // Stream limit for line, stacked-area and bar charts, and for any chartType that matches none
    // of the listed types. The limit was already read from STREAMS_PER_LINE_LIMIT above, so an
    // unknown or misspelled chartType keeps that value and is never rejected.
    if (chartType.equalsIgnoreCase(Plot.ChartType.LINE.toString()) ||
    		chartType.equalsIgnoreCase(Plot.ChartType.STACKAREA.toString()) ||
    			chartType.equalsIgnoreCase(Plot.ChartType.BAR.toString())) {
      streamsPerQueryLimit = AppContext.getBeanByClass(ScmParamTrackerStore.class)
        .get(ScmParams.STREAMS_PER_LINE_LIMIT).intValue();
    } else if (chartType.equalsIgnoreCase(Plot.ChartType.SCATTER.toString())) {
      streamsPerQueryLimit = AppContext.getBeanByClass(ScmParamTrackerStore.class)
        .get(ScmParams.STREAMS_PER_SCATTER_LIMIT).intValue();
    } else if (chartType.equalsIgnoreCase(Plot.ChartType.TABLE.toString())) {
      streamsPerQueryLimit = AppContext.getBeanByClass(ScmParamTrackerStore.class)
        .get(ScmParams.STREAMS_PER_TABLE_LIMIT).intValue();
    }

    return queryTimeSeriesHelper(queriesJSON, updateRecent, startTime, endTime, desiredRollup, mustUseDesiredRollup,
      streamsPerQueryLimit, returnFilteredOutStreams, returnImpliedStreams);
  }

  /**
   * Shared body of the time series and heatmap endpoints. The result list is returned as is, and
   * the heatmap caller changes its entries in place.
   */
  private List<TimeSeriesResponse> queryTimeSeriesHelper(String queriesJSON,
    boolean updateRecent, long startTime, long endTime,
    String desiredRollup, boolean mustUseDesiredRollup, int streamLimit,
    boolean returnFilteredOutStreams, boolean returnImpliedStreams) throws IOException {

    List<TimeSeriesQueryService.Query> queries = JsonUtil.valueFromString(
      new TypeReference<List<TimeSeriesQueryService.Query>>() {}, queriesJSON);

    // Fixture queries are answered with generated data.
    if (TimeSeriesResponseFixture.isFixtureQuery(queries)) {
      // Fixture data is built from the requested time range alone. The stream limit and rollup
      // settings have no effect on it.
      return TimeSeriesResponseFixture.generateData(queries, startTime, endTime);
    }

    TimeSeriesQueryService queryService = newTimeSeriesQueryService();
    List<TimeSeriesResponse> controllerResponse =
      queryService.queryTimeSeries(queries, startTime, endTime, desiredRollup, mustUseDesiredRollup, streamLimit,
        returnFilteredOutStreams, returnImpliedStreams, currentUserMgr.getUsername(),
        currentUserMgr.hasAuthority("ROLE_ADMIN"));

    // Same rule as the other endpoints: only the first query is recorded, up to 10 recent entries,
    // and only after a successful query.
    if (updateRecent && !queries.isEmpty()) { // TODO: what if only the first query is being used? we may need to break up query bar
      new RecentQueriesHelper(txnManager).update(
          CHARTS_RECENT_TSQUERIES, queries.get(0).getTsquery(), 10);
    }
    return controllerResponse;
  }

  /**
   * Return all of the ER/HM recent queries stored in the user settings.
   */
  @RequestMapping(value = "charts/recentTsqueries", method = RequestMethod.GET)
  @ResponseBody
  public List<String> getRecentTsqueries() {
    // Reads the list stored under the same user setting key that the query endpoints update.
    return new RecentQueriesHelper(txnManager).get(CHARTS_RECENT_TSQUERIES);
  }

   /**
   * Signature for querying a set of tsqueries for density plot data.
   * @return  TimeSeriesDensityPlotsResponse containing density plot data.
   */
  @RequestMapping("charts/densityPlots")
  @ResponseBody
  public TimeSeriesDensityPlotsResponse queryTimeSeriesDensityPlots(
      HttpSession session,
      @RequestParam(value = "queries",  required = true)         String queriesJSON,
      @RequestParam(value = "updateRecent", required = false, defaultValue = "false") boolean updateRecent,
      @RequestParam(value = "startTime",    required = true)     long startTime,
      @RequestParam(value = "endTime",      required = true)     long endTime,
      @RequestParam(value = "desiredRollup", required = false,
          defaultValue = "RAW") String desiredRollup,
      @RequestParam(value = "mustUseDesiredRollup", required = false,
          defaultValue = "false") boolean mustUseDesiredRollup)
      throws IOException
  {
    List<TimeSeriesQueryService.Query> queries = JsonUtil.valueFromString(
        new TypeReference<List<TimeSeriesQueryService.Query>>() {}, queriesJSON);

    // Fixture queries are answered with generated data.
    if (TimeSeriesResponseFixture.isFixtureQuery(queries)) {
      // Returns early, so fixture density plots skip both the query service and the recent-queries
      // update.
      return TimeSeriesResponseFixture.generateDensityPlotData(queries, startTime, endTime);
    }

    TimeSeriesQueryService queryService = newTimeSeriesQueryService();
    TimeSeriesDensityPlotsResponse ret
        = queryService.queryTimeSeriesDensityPlots(queries, startTime, endTime, desiredRollup,
          mustUseDesiredRollup, currentUserMgr.getUsername(), currentUserMgr.hasAuthority("ROLE_ADMIN"));

    // Only the first tsquery is recorded, with a cap of 10 recent entries.
    if (updateRecent && !queries.isEmpty()) { // TODO: what if only the first query is being used? we may need to break up query bar
      new RecentQueriesHelper(txnManager).update(
          CHARTS_RECENT_TSQUERIES, queries.get(0).getTsquery(), 10);
    }
    return ret;
  }

}
