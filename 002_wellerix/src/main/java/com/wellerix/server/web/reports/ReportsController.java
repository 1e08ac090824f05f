/*
 * Serves the operational reports pages: a per-cluster listing of available reports, plus handlers
 * that build each report for one service. Disk usage and user access reports query the Headlamp
 * client. MR usage queries the activity monitoring nozzle wrapper. YARN application, Impala query
 * and HBase reports are built from time-series views, and for CSV they redirect to the time series
 * API. Each handler loads its service through getService, builds a model, then chooses CSV, Excel
 * or an HTML page from ReportFormat. Routes without a nameservice segment delegate to the
 * nameservice variant with null.
 */
package com.wellerix.server.web.reports;

import com.wellerix.cmf.BelongsTo;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Work;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DatabaseExecutor;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.NozzleIPCWrapper;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.WorkAggregatesConfig;
import com.wellerix.cmon.components.ViewFactory;
import com.wellerix.cmon.components.WorkAggregateMetricSchemaGenerator;
import com.wellerix.cmon.firehose.MetricSelector;
import com.wellerix.cmon.firehose.nozzle.AvroMRUsageRequest;
import com.wellerix.headlamp.api.AccessSearchRequest;
import com.wellerix.headlamp.api.AccessSearchResponse;
import com.wellerix.headlamp.api.DiskGraphValue;
import com.wellerix.headlamp.api.DiskUsageType;
import com.wellerix.headlamp.api.GetSummaryRequest;
import com.wellerix.headlamp.api.HeadlampOperationException;
import com.wellerix.headlamp.api.HeadlampService;
import com.wellerix.headlamp.api.HistoricalDiskUsageRequest;
import com.wellerix.headlamp.api.HistoricalDiskUsageResult;
import com.wellerix.headlamp.api.ListWatchedDirectoriesRequest;
import com.wellerix.headlamp.api.ListWatchedDirectoriesResult;
import com.wellerix.headlamp.api.SummaryMap;
import com.wellerix.reports.AccessSearchReportSpec;
import com.wellerix.reports.CurrentDiskUsageModel;
import com.wellerix.reports.CurrentDiskUsageReportSpec;
import com.wellerix.reports.HdfsCannedQueryReportSpec;
import com.wellerix.reports.HistoricalDiskUsageModel;
import com.wellerix.reports.HistoricalDiskUsageReportSpec;
import com.wellerix.reports.MRUsageReportGroupBy;
import com.wellerix.reports.MRUsageReportModel;
import com.wellerix.reports.MRUsageReportSpec;
import com.wellerix.reports.ReportCategory;
import com.wellerix.reports.ReportFormat;
import com.wellerix.reports.ReportGroupBy;
import com.wellerix.reports.ReportSpec;
import com.wellerix.reports.TimeAggregation;
import com.wellerix.reports.TimePeriodType;
import com.wellerix.reports.TimeRange;
import com.wellerix.reports.TimeSeriesReportSpec;
import com.wellerix.reports.UserAccessModel;
import com.wellerix.server.web.cmf.AuthScopeContext;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.view.View;
import com.wellerix.server.web.cmf.view.ViewBinder;
import com.wellerix.server.web.cmon.BaseCmonController;
import com.wellerix.server.web.common.Csv;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.ExcelView;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.headlamp.HeadlampController;
import com.wellerix.server.web.headlamp.hdfs.FileSearchModel;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import javax.servlet.http.HttpSession;

import org.apache.thrift.TException;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller for reports.
 */
@Controller
@RequestMapping(value = "/*")
@BelongsTo(value = ProductState.Feature.OPERATIONAL_REPORTS)
public class ReportsController extends HeadlampController {

  /**
   * Path template for report URLs that carry a nameservice segment; WITHOUT_NS_PREFIX below is the
   * same shape without that segment.
   */
  private static final String WITH_NS_PREFIX =
      "services/{serviceId}/nameservices/{nameservice}/reports/";
  private static final String WITHOUT_NS_PREFIX =
      "services/{serviceId}/reports/";
  /**
   * These message keys serve two purposes: getReports uses them for the listing entries of the two
   * HBase reports, and the HBase handlers pass them as titles. The listing and the report page
   * therefore show the same label.
   */
  private static final String HTABLES_LABEL = "label.reports.htables";
  private static final String HNAMESPACES_LABEL = "label.reports.hnamespaces";
  /**
   * Null target used by HBase specs, whose view is chosen by entity type rather than by a
   * work-aggregate target. NO_NAMESERVICE is the null passed to ViewBinder for time-series pages,
   * which have no nameservice.
   */
  private static final TimeSeriesEntityType NO_AGGREGATION_TARGET = null;
  private static final String NO_NAMESERVICE = null;
  // Always use the desired rollup
  private static final boolean MUST_USE_DESIRED_ROLLUP = true;

  /**
   * Builds both the work-aggregate and the HBase views. The tsquery of the first plot in the view
   * also becomes the CSV redirect target.
   */
  @Autowired
  private ViewFactory viewFactory;

  /**
   * Opens its own entity manager and begins a read-only, rollback-only transaction. The manager is
   * closed in finally even when validateService throws, so every call releases what it opened. The
   * returned entity is used by callers after the manager is closed.
   */
  private DbService getService(long serviceId) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService service = validateService(cmfEM, serviceId);
      // Touch the cluster so it is loaded before the entity manager closes.
      DbCluster cluster = service.getCluster();
      // The name itself is discarded. Handlers later call service.getCluster() for rendering,
      // after the manager has closed.
      cluster.getDisplayName();
      return service;
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Used only to log the nozzle query trace in recentJobs.
   */
  private static final Logger LOG = LoggerFactory
      .getLogger(ReportsController.class);

  /**
   * Runs the lookup inside AuthScopeContext.privilegedMode, using the caller's open entity
   * manager. Returns the first Headlamp server role, or null when the list is empty; reports only
   * checks the result for null.
   */
  private DbRole getHeadlampRole(final CmfEntityManager cmfEM) {
    return AuthScopeContext.privilegedMode(new Supplier<DbRole>() {
      @Override
      public DbRole get() {
        MgmtServiceHandler mgmt =
            getServiceHandlerRegistry().getMgmtHandler();
        List<DbRole> roles = mgmt.getHeadlampServers(cmfEM);
        return Iterables.getFirst(roles, null);
      }
    });
  }

  /**
   * List all reports in the cluster.
   */
  @RequestMapping(value = "clusters/{clusterId}/reports",
      method = RequestMethod.GET)
  public ModelAndView reports(@PathVariable long clusterId)
      throws IOException {
    // Opens a dedicated read-only manager and closes it in finally. The cluster is validated
    // before anything is read from it.
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbCluster cluster = validateCluster(cmfEM, clusterId);
      List<DbService> services = cmfEM.findServicesInCluster(cluster);
      // Groups services by type in a HashMultimap. getReports can then ask for "YARN" and receive
      // an empty collection rather than null when the cluster has no such service.
      Multimap<String, DbService> servicesByType = HashMultimap.create();
      for (DbService service : services) {
        servicesByType.put(service.getServiceType(), service);
      }
      // Headlamp presence gates every current and historical disk usage entry and the HDFS canned
      // query entry in the listing.
      boolean headlampIsPresent = getHeadlampRole(cmfEM) != null;
      return JamonModelAndView.of(new ReportsView().makeRenderer(cluster,
          servicesByType,
          getReports(cluster, servicesByType, headlampIsPresent),
          getServiceHandlerRegistry()));
    } finally {
      cmfEM.close();
    }
  }

  @RequestMapping(value = "services/{serviceId}/nameservices/{nameservice}" +
      "/reports/currentDiskUsage", method = RequestMethod.GET)
  public ModelAndView currentDiskUsage(@PathVariable long serviceId,
      @PathVariable String nameservice,
      @RequestParam(value = "groupBy", required = true,
          defaultValue = "USER") ReportGroupBy groupBy,
      @RequestParam(value = "format", required = true,
          defaultValue = "DEFAULT") ReportFormat format)
      throws TException, HeadlampOperationException {
    // The spec is built from groupBy alone and is used only by the HTML page.
    CurrentDiskUsageReportSpec reportSpec =
        new CurrentDiskUsageReportSpec(groupBy);
    String errorMsg = null;
    DbService service = getService(serviceId);
    CurrentDiskUsageModel currentDiskUsageModel = null;
    Instant indexTimestamp;
    // USER and GROUP both come from the per user/group pair summary, and the model picks the
    // grouping. Any other groupBy, such as DIRECTORY from the listing, reads the watched
    // directories instead. Both branches take indexTimestamp from the Headlamp response.
    if (groupBy == ReportGroupBy.USER || groupBy == ReportGroupBy.GROUP) {
      SummaryMap summaryMap =
          getUserGroupPairSummary(service.getName(), nameservice);
      indexTimestamp = new Instant(summaryMap.getIndexTimestamp());
      currentDiskUsageModel = new CurrentDiskUsageModel(service, nameservice,
          summaryMap, groupBy);
    } else {
      ListWatchedDirectoriesRequest req = new ListWatchedDirectoriesRequest();
      req.setHdfsName(service.getName());
      req.setNameservice(nameservice);
      ListWatchedDirectoriesResult resp =
          createHeadlampClient().listWatchedDirectories(req);
      indexTimestamp = new Instant(resp.getIndexTimestamp());
      currentDiskUsageModel = new CurrentDiskUsageModel(service, nameservice,
          resp.getWatchedDirectories(), groupBy);
    }

    // CSV and XLS both use the model's CSV data. DEFAULT, or any other value, renders the HTML
    // page with the spec and the index timestamp.
    switch (format) {
      case CSV:
        return JamonModelAndView.of(
            new Csv().makeRenderer(currentDiskUsageModel.getCSVData()),
            "text/csv");
      case XLS:
        return new ModelAndView(
            new ExcelView(currentDiskUsageModel.getCSVData().getData(),
                "currentDiskUsage"));
      default:
        return JamonModelAndView.of(
            new CurrentDiskUsage().makeRenderer(service.getCluster(), service,
                nameservice, reportSpec, currentDiskUsageModel, errorMsg,
                indexTimestamp));
    }
  }

  /**
   * Current disk usage report for a service without a nameservice.
   */
  @RequestMapping(value = "services/{serviceId}/reports/currentDiskUsage",
    method = RequestMethod.GET)
  public ModelAndView currentDiskUsage(@PathVariable long serviceId,
      @RequestParam(value = "groupBy", required = true,
          defaultValue = "USER") ReportGroupBy groupBy,
      @RequestParam(value = "format", required = true,
          defaultValue = "DEFAULT") ReportFormat format)
      throws TException, HeadlampOperationException {
    // A null nameservice reaches the Headlamp requests unchanged through setNameservice.
    return currentDiskUsage(serviceId, null, groupBy, format);
  }

  @RequestMapping(value = "services/{serviceId}/nameservices/{nameservice}" +
      "/reports/historicalDiskUsage", method = RequestMethod.GET)
  public ModelAndView historicalDiskUsage(@PathVariable long serviceId,
      @PathVariable String nameservice,
      @RequestParam(value = "groupBy", required = true,
          defaultValue = "USER")
      ReportGroupBy groupBy,
      @RequestParam(value = "format", required = true,
          defaultValue = "DEFAULT")
      ReportFormat format,
      @RequestParam(value = "timeAggregation", required = false,
          defaultValue = "DAILY")
      TimeAggregation timeAggregation,
      @RequestParam(value = "diskGraphValue", required = false,
          defaultValue = "RAW_BYTES")
      DiskGraphValue diskGraphValue,
      @RequestParam(value = "limit", required = false,
          defaultValue = "10")
      int limit,
      @ModelAttribute TimeRange timeRange)
      throws TException, HeadlampOperationException {
    // The spec keeps the raw TimeRange. Dates are only computed by getStartDate and getEndDate
    // below, which may throw a RuntimeException on bad input.
    HistoricalDiskUsageReportSpec reportSpec =
        new HistoricalDiskUsageReportSpec(groupBy, timeRange, timeAggregation,
        diskGraphValue, limit);
    DbService service = getService(serviceId);
    String errorMsg = null;
    HistoricalDiskUsageRequest request = new HistoricalDiskUsageRequest();
    Instant startDate = null;
    Instant endDate = null;
    try {
      startDate = reportSpec.getTimeRange().getStartDate();
      endDate = reportSpec.getTimeRange().getEndDate();
    } catch (RuntimeException e) {
      // The exception message becomes the page error. It is replaced by the localized date-format
      // message when the cause is a ParseException.
      errorMsg = e.getMessage();
      if (e.getCause() instanceof ParseException) {
        errorMsg = I18n.t("label.dateFormatErrorMessage");
      }
      // As a fallback start and end date are derived with the default
      // specification of TimeRange: TimePeriodType.PAST_30_DAYS
      reportSpec =
          new HistoricalDiskUsageReportSpec(groupBy,
          TimePeriodType.PAST_30_DAYS, timeAggregation, diskGraphValue, limit);
      // These fallback calls are outside the try, so an exception here propagates to the caller.
      startDate = reportSpec.getTimeRange().getStartDate();
      endDate = reportSpec.getTimeRange().getEndDate();
    }

    // Headlamp works with seconds, not ms
    request.setStartDate(startDate.getMillis() / 1000);
    // Integer division truncates: an end date of 1,700,000,000,999 ms becomes 1,700,000,000 s,
    // losing the last 999 ms.
    request.setEndDate(endDate.getMillis() / 1000);
    // The time unit comes from the timeAggregation parameter. The fallback spec is built with that
    // same value, so the request and the page agree.
    request.setTimeUnit(timeAggregation.toHistogramTimeUnit());
    DiskUsageType usageType = null;
    // Maps the report grouping onto the Headlamp usage type. Anything other than GROUP or USER,
    // including DIRECTORY, becomes DIRECTORY.
    if (reportSpec.getGroupBy() == ReportGroupBy.GROUP) {
      usageType = DiskUsageType.GROUP;
    } else if (reportSpec.getGroupBy() == ReportGroupBy.USER) {
      usageType = DiskUsageType.USER;
    } else {
      usageType = DiskUsageType.DIRECTORY;
    }
    request.setUsageType(usageType);
    request.setHdfsName(service.getName());
    request.setNameservice(nameservice);

    HistoricalDiskUsageResult diskUsage  =
        createHeadlampClient().getHistoricalDiskUsage2(request);

    Instant indexTimestamp = new Instant(diskUsage.getIndexTimestamp());

    // Exactly one entry sets the notEnoughForPlotting message and overwrites any date-format error
    // set above. Zero entries leave errorMsg as it was.
    if (diskUsage.getEntriesSize() == 1) {
      errorMsg = I18n.t("message.headlamp.notEnoughForPlotting");
    }
    // The model receives diskGraphValue and timeAggregation, so CSV and XLS output reflect them as
    // well as the page does.
    HistoricalDiskUsageModel historicalDiskUsageModel =
        new HistoricalDiskUsageModel(service.getName(), nameservice,
                diskUsage, diskGraphValue, timeAggregation);

    switch (format) {
      case CSV:
        return JamonModelAndView.of(
            new Csv().makeRenderer(historicalDiskUsageModel.getCSVData()),
            "text/csv");
      case XLS:
        return new ModelAndView(
            new ExcelView(historicalDiskUsageModel.getCSVData().getData(),
                "historicalDiskUsage"));
      default:
        // limit is passed to the page separately, in addition to being inside the spec.
        return JamonModelAndView.of(
            new HistoricalDiskUsage().makeRenderer(service.getCluster(),
                service, nameservice, reportSpec, historicalDiskUsageModel,
                errorMsg, indexTimestamp, limit));
    }
  }

  /**
   * Historical disk usage report for a service without a nameservice.
   */
  @RequestMapping(value = "services/{serviceId}/reports/historicalDiskUsage",
      method = RequestMethod.GET)
  public ModelAndView historicalDiskUsage(@PathVariable long serviceId,
      @RequestParam(value = "groupBy", required = true,
          defaultValue = "USER")
      ReportGroupBy groupBy,
      @RequestParam(value = "format", required = true,
          defaultValue = "DEFAULT")
      ReportFormat format,
      @RequestParam(value = "timeAggregation", required = false,
          defaultValue = "DAILY")
      TimeAggregation timeAggregation,
      @RequestParam(value = "diskGraphValue", required = false,
          defaultValue = "RAW_BYTES")
      DiskGraphValue diskGraphValue,
      @RequestParam(value = "limit", required = false, defaultValue = "10")
      int limit,
      @ModelAttribute TimeRange timeRange)
      throws TException, HeadlampOperationException {
    // Forwards with a null nameservice, which ends up in the Headlamp request.
    return historicalDiskUsage(serviceId, null, groupBy, format, timeAggregation,
        diskGraphValue, limit, timeRange);
  }

  @RequestMapping(value = "services/{serviceId}/nameservices/{nameservice}" +
      "/reports/userAccess", method = RequestMethod.GET)
  public ModelAndView userAccess(@PathVariable long serviceId,
      @PathVariable String nameservice,
      @RequestParam(value = "userName", required = true)
      String userName,
      @RequestParam(value = "directoryName", required = false,
          defaultValue = "/")
      String directoryName,
      @RequestParam(value = "format", required = true,
          defaultValue = "DEFAULT")
      ReportFormat format)
      throws TException, HeadlampOperationException {
    // This report builds no spec and has no HTML page of its own.
    DbService service = getService(serviceId);
    AccessSearchRequest request = new AccessSearchRequest();
    request.setHdfsName(service.getName());
    request.setNameservice(nameservice);
    request.setUserName(userName);
    // directoryName defaults to "/" when the parameter is absent.
    request.setDirectoryName(directoryName);

    AccessSearchResponse response  = createHeadlampClient().accessSearch(
        request);
    UserAccessModel userAccessModel =
        new UserAccessModel(service.getName(), nameservice, response);

    // Only XLS has its own branch. DEFAULT and CSV both return CSV as text/csv.
    switch (format) {
      case XLS:
        return new ModelAndView(
            new ExcelView(userAccessModel.getCSVData().getData(),
                          "userAccess"));
      default:
        return JamonModelAndView.of(new Csv().makeRenderer(userAccessModel.getCSVData()),
            "text/csv");
    }
  }

  /**
   * User access report for a service without a nameservice.
   */
  @RequestMapping(value = "services/{serviceId}/reports/userAccess",
      method = RequestMethod.GET)
  public ModelAndView userAccess(@PathVariable long serviceId,
      @RequestParam(value = "userName", required = true)
      String userName,
      @RequestParam(value = "directoryName", required = false,
          defaultValue = "/")
      String directoryName,
      @RequestParam(value = "format", required = true,
          defaultValue = "DEFAULT")
      ReportFormat format)
      throws TException, HeadlampOperationException {
    // Forwards with a null nameservice.
    return userAccess(serviceId, null, userName, directoryName, format);
  }

  // Authorities that may see the HDFS directory usage report.
  private static final Set<String> BROWSE_DATA_AUTHORITIES =
      ImmutableSet.of("ROLE_ADMIN", "AUTH_BDR_ADMIN");

  /**
   * Returns at most one spec, the directory usage report. It is added only when the current user
   * holds ROLE_ADMIN or AUTH_BDR_ADMIN for this cluster; otherwise the list is empty. A new list
   * is built on every call.
   */
  public static List<HdfsCannedQueryReportSpec> getAllHdfsCannedQueryReportSpecs(
          DbCluster cluster) {
    List<HdfsCannedQueryReportSpec> reports = Lists.newArrayList();
    if (CurrentUser.hasAnyAuthorityForCluster(cluster, BROWSE_DATA_AUTHORITIES)) {
      reports.add(new HdfsCannedQueryReportSpec(FileSearchModel.QueryId.CURRENT_DIRS, "label.fileSearch.directoryUsageReport"));
    }
    return reports;
  }

  /**
   * A fixed list of eleven canned queries in fixed order, with no authority check and no cluster
   * argument. A fresh list is returned per call, so callers may modify it.
   */
  public static List<HdfsCannedQueryReportSpec> getLinkableHdfsCannedQueryReportSpecs() {
    List<HdfsCannedQueryReportSpec> reports = Lists.newArrayList();
    reports.add(new HdfsCannedQueryReportSpec(FileSearchModel.QueryId.LARGE_FILES));
    reports.add(new HdfsCannedQueryReportSpec(FileSearchModel.QueryId.LARGE_DIRS));
    reports.add(new HdfsCannedQueryReportSpec(FileSearchModel.QueryId.OWNED_BY_USER));
    reports.add(new HdfsCannedQueryReportSpec(FileSearchModel.QueryId.OWNED_BY_GROUP));
    reports.add(new HdfsCannedQueryReportSpec(FileSearchModel.QueryId.LARGEST_NON_RECENT_FILES));
    reports.add(new HdfsCannedQueryReportSpec(FileSearchModel.QueryId.LARGEST_NON_RECENT_DIRS));
    reports.add(new HdfsCannedQueryReportSpec(FileSearchModel.QueryId.UNDER_REPLICATED_FILES));
    reports.add(new HdfsCannedQueryReportSpec(FileSearchModel.QueryId.OVERPOPULATED_DIRS));
    reports.add(new HdfsCannedQueryReportSpec(FileSearchModel.QueryId.DIRS_WITH_QUOTAS));
    reports.add(new HdfsCannedQueryReportSpec(FileSearchModel.QueryId.DIRS_WATCHED));
    reports.add(new HdfsCannedQueryReportSpec(FileSearchModel.QueryId.ADVANCED));

    return reports;
  }

  /**
   * Builds the flat report list in display order, then groups it with categorizeReports. Category
   * order in the result follows the first appearance of each category in this list.
   */
  private Map<ReportCategory, List<ReportSpec>> getReports(DbCluster
      cluster, Multimap<String, DbService> servicesByType, boolean headlampIsPresent) {
    List<ReportSpec> allReports = Lists.newArrayList();

    // If there is a Headlamp, we can report data from HDFS fsimages
    if (headlampIsPresent) {
      allReports.add(new CurrentDiskUsageReportSpec(ReportGroupBy.USER));
      allReports.add(new CurrentDiskUsageReportSpec(ReportGroupBy.GROUP));
      allReports.add(new CurrentDiskUsageReportSpec(ReportGroupBy.DIRECTORY));
      // Ten matches the default of the historical handlers' limit parameter, so a listed report
      // opened without a limit shows the same count.
      int defaultLimit = 10;
      allReports.add(new HistoricalDiskUsageReportSpec(ReportGroupBy.USER,
          TimePeriodType.PAST_30_DAYS, TimeAggregation.DAILY,
          DiskGraphValue.RAW_BYTES, defaultLimit));
      allReports.add(new HistoricalDiskUsageReportSpec(ReportGroupBy.GROUP,
          TimePeriodType.PAST_30_DAYS, TimeAggregation.DAILY,
          DiskGraphValue.RAW_BYTES, defaultLimit));
      allReports.add(new HistoricalDiskUsageReportSpec(ReportGroupBy.DIRECTORY,
          TimePeriodType.PAST_30_DAYS, TimeAggregation.DAILY,
          DiskGraphValue.RAW_BYTES, defaultLimit));
      allReports.addAll(getAllHdfsCannedQueryReportSpecs(cluster));
    }
    // There is always a daily per-user MR usage report
    allReports.add(new MRUsageReportSpec(MRUsageReportGroupBy.USER,
        TimeAggregation.DAILY, TimePeriodType.PAST_7_DAYS));
    // There is always a user access report
    allReports.add(new AccessSearchReportSpec());

    // Add reports for the relevant aggregates.
    List<WorkAggregatesConfig> configs =
        WorkAggregateMetricSchemaGenerator.getConfiguredWorkAggregates(
          new DatabaseExecutor(getEntityManagerFactory()));
    // Collect the aggregation targets of this cluster's work aggregates,
    // separately for applications and for queries.
    SortedSet<TimeSeriesEntityType> applicationAggregationTargets =
      Sets.newTreeSet(TimeSeriesEntityType.CATEGORY_COMPARATOR);
    // A TreeSet keeps only one of any targets the comparator ranks equal. Repeated targets across
    // configs therefore produce a single listing entry, iterated in comparator order.
    SortedSet<TimeSeriesEntityType> queryAggregationTargets =
      Sets.newTreeSet(TimeSeriesEntityType.CATEGORY_COMPARATOR);
    // Configurations for every cluster are returned. Those lacking a work type or cluster id, or
    // belonging to another cluster, are skipped.
    for (WorkAggregatesConfig config : configs) {
      if (config.getWorkType() == null ||
        config.getClusterId() == null ||
        !config.getClusterId().equals(cluster.getId())) {
        continue;
      }
      if (config.getWorkType().equals(Work.WorkType.IMPALA_QUERY)) { // queries
        // A YARN_POOL target of the queries is listed with the applications,
        // labelled as IMPALA_QUERY; the other targets are query reports.
        for (TimeSeriesEntityType target : config.getAggregationTargets()) {
          if (target.equals(MonitoringTypes.YARN_POOL_ENTITY_TYPE)) {
            // The IMPALA_QUERY entry comes back to yarnApplicationsReport as groupBy. That handler
            // maps it to a YARN_POOL view with the IMPALA_QUERY work type.
            applicationAggregationTargets.add(
              MonitoringTypes.IMPALA_QUERY_ENTITY_TYPE);
          } else {
            queryAggregationTargets.add(target);
          }
        }
      } else { // applications
        // Every work type other than IMPALA_QUERY contributes all of its targets to the
        // application reports unchanged.
        applicationAggregationTargets.addAll(config.getAggregationTargets());
      }
    }

    // The cluster-wide target gets no entry. YARN_POOL_USER is reached only through the USER swap
    // in yarnApplicationsReport when there is more than one cluster.
    for (TimeSeriesEntityType aggregationTarget : applicationAggregationTargets) {
      if (!aggregationTarget.equals(MonitoringTypes.CLUSTER_ENTITY_TYPE) &&
        // No report for aggregates by YARN pool and user
        !aggregationTarget.equals(MonitoringTypes.YARN_POOL_USER_ENTITY_TYPE)) {
        allReports.add(new TimeSeriesReportSpec(ReportCategory.YARN_APPLICATIONS,
          aggregationTarget, TimeAggregation.DAILY,
          TimeRange.from(TimePeriodType.PAST_7_DAYS), "yarnApplications"));
      }
    }
    for (TimeSeriesEntityType aggregationTarget : queryAggregationTargets) {
      if (!aggregationTarget.equals(MonitoringTypes.CLUSTER_ENTITY_TYPE) &&
        // No report for aggregates by Impala pool and user
        !aggregationTarget.equals(MonitoringTypes.IMPALA_POOL_USER_ENTITY_TYPE) &&
        // Only show YARN pool aggregates if the cluster has YARN
        (servicesByType.get("YARN").size() > 0 ||
         !aggregationTarget.equals(MonitoringTypes.YARN_POOL_ENTITY_TYPE))) {
        allReports.add(new TimeSeriesReportSpec(ReportCategory.IMPALA_QUERIES,
          aggregationTarget, TimeAggregation.DAILY,
          TimeRange.from(TimePeriodType.PAST_7_DAYS), "impalaQuery"));
      }
    }

    // Both HBase entries are listed whenever the cluster version is at least 5. Whether an HBase
    // service is present is not checked here.
    if (cluster.getVersion() >= 5L) {
      allReports.add(new TimeSeriesReportSpec(ReportCategory.HBASE,
          NO_AGGREGATION_TARGET,
          TimeAggregation.DAILY,
          TimeRange.from(TimePeriodType.PAST_7_DAYS),
          "htables", HTABLES_LABEL));
      allReports.add(new TimeSeriesReportSpec(ReportCategory.HBASE,
          NO_AGGREGATION_TARGET,
          TimeAggregation.DAILY,
          TimeRange.from(TimePeriodType.PAST_7_DAYS),
          "hnamespaces", HNAMESPACES_LABEL));
    }
    return categorizeReports(allReports);
  }

  /*
   * Categorize the reports. This builds a map from ReportCategory to the
   * reports in each category.
   */
  private Map<ReportCategory, List<ReportSpec>> categorizeReports(List<ReportSpec> allReports) {
    // An insertion-ordered map keeps categories in first-seen order, and each list keeps the input
    // order. For example, [a in X, b in Y, c in X] becomes {X: [a, c], Y: [b]}.
    Map<ReportCategory, List<ReportSpec>> ret = Maps.newLinkedHashMap();
    for (ReportSpec rs : allReports) {
      if (!ret.containsKey(rs.getCategory())) {
        ret.put(rs.getCategory(), Lists.<ReportSpec> newArrayList());
      }
      ret.get(rs.getCategory()).add(rs);
    }
    return ret;
  }

  /**
   * Creates a new Headlamp client per call. The nameservice may be null when the route has no
   * nameservice segment.
   */
  private SummaryMap getUserGroupPairSummary(String serviceName, String nameservice)
      throws TException, HeadlampOperationException {
    HeadlampService.Iface client = createHeadlampClient();
    GetSummaryRequest request = new GetSummaryRequest();
    request.setHdfsName(serviceName);
    request.setNameservice(nameservice);
    return client.getPerUserGroupPairSummary2(request);
  }

  @RequestMapping(value = "services/{serviceId}/reports/mrUsage",
      method = RequestMethod.GET)
  public ModelAndView recentJobs(HttpSession session,
      @PathVariable long serviceId,
      @RequestParam(value = "groupBy", required = false,
          defaultValue = "USER") MRUsageReportGroupBy groupBy,
      @RequestParam(value = "timeAggregation", required = false,
          defaultValue = "DAILY") TimeAggregation timeAggregation,
      @RequestParam(value = "format", required = true,
          defaultValue = "DEFAULT") ReportFormat format,
      @ModelAttribute TimeRange timeRange)
      throws Exception {
    // Tracing is switched on from the session before the nozzle call. It is checked again after
    // the call to decide whether to log the trace.
    NozzleIPCWrapper.setQueryTracingEnabled(session);
    String errorMsg = null;
    DbService service = getService(serviceId);
    // Enum.valueOf matches by constant name. It throws IllegalArgumentException before any request
    // is sent if the web TimeAggregation constant has no equally named nozzle constant.
    com.wellerix.cmon.firehose.nozzle.TimeAggregation cmonTimeAgg =
        com.wellerix.cmon.firehose.nozzle.TimeAggregation.valueOf(
        timeAggregation.name());
    // The nozzle grouping metric is always USER, whatever groupBy is. groupBy only reaches the
    // spec and, through it, the model.
    MetricSelector groupByMetric =
        new MetricSelector(MetricEnum.USER.getUniqueMetricId());
    MRUsageReportSpec reportSpec = new MRUsageReportSpec(groupBy,
        timeAggregation, timeRange);
    Instant startDate = null;
    Instant endDate = null;
    try {
      startDate = reportSpec.getTimeRange().getStartDate();
      endDate = reportSpec.getTimeRange().getEndDate();
    } catch (RuntimeException e) {
      errorMsg = e.getMessage();
      if (e.getCause() instanceof ParseException) {
        errorMsg = I18n.t("label.dateFormatErrorMessage");
      }
      // The fallback here is LAST_WEEK, unlike PAST_30_DAYS for historical disk usage. The
      // fallback dates below are outside the try.
      reportSpec = new MRUsageReportSpec(groupBy, timeAggregation,
          TimePeriodType.LAST_WEEK);
      startDate = reportSpec.getTimeRange().getStartDate();
      endDate = reportSpec.getTimeRange().getEndDate();
    }
    AvroMRUsageRequest request = new AvroMRUsageRequest();
    request.setGroupByMetric(groupByMetric.toAvro());
    request.setTimeAggregation(cmonTimeAgg);
    // The nozzle request takes milliseconds directly, with no division to seconds as in the
    // Headlamp request.
    request.setStartTime(startDate.getMillis());
    request.setEndTime(endDate.getMillis());
    request.setMrServiceName(service.getName());
    NozzleIPCWrapper.DisplayMRUsageSummarization summary;
    try {
      summary = getActivityMonitoringNozzleIPCWrapper()
          .getMRUsageSummary(request);
    } catch (Exception e) {
      // This may throw its own exception for an unavailable firehose. If it returns normally, the
      // original exception is rethrown; the method declares Exception, which allows the rethrow.
      BaseCmonController.throwFirehoseUnavailableIfAppropriate(e);
      // Otherwise rethrow the original exception.
      throw e;
    }
    MRUsageReportModel model = new MRUsageReportModel(reportSpec, summary);
    // The trace is logged only when tracing was enabled from the session at the start of the
    // request.
    if (NozzleIPCWrapper.getQueryTracingEnabled()) {
      LOG.info(NozzleIPCWrapper.TRACE_COLLECTOR.toPrettyString());
    }
    switch (format) {
      case CSV:
        return JamonModelAndView.of(
            new Csv().makeRenderer(model.getCSVData()), "text/csv");
      case XLS:
        return new ModelAndView(
            new ExcelView(model.getCSVData().getData(), "mrUsage"));
      default:
        return JamonModelAndView.of(
            new MRUsage().makeRenderer(service.getCluster(), service, model,
                errorMsg));
    }
  }

  @RequestMapping(value = "services/{serviceId}/reports/yarnApplications",
      method = RequestMethod.GET)
  public ModelAndView yarnApplicationsReport(@PathVariable long serviceId,
      @RequestParam(value = "groupBy", required = true,
          defaultValue = "USER") String groupBy,
      @RequestParam(value = "timeAggregation", required = false,
          defaultValue = "DAILY") TimeAggregation timeAggregation,
      @RequestParam(value = "format", required = true,
          defaultValue = "DEFAULT") ReportFormat format,
      @ModelAttribute TimeRange timeRange) {
    DbService service = getService(serviceId);
    // getService is followed by a non-null check and a type check. A non-YARN service fails with
    // IllegalArgumentException before any view is built.
    Preconditions.checkNotNull(service);
    Preconditions.checkArgument(
      service.getServiceType().equals("YARN"));

    String errorMessage = null; // set on an invalid time range or a failed redirect
    // An invalid range is replaced by PAST_7_DAYS before the view and spec are built, and the page
    // receives the date-format message.
    if (!timeRange.isValid()) {
      timeRange = TimeRange.from(TimePeriodType.PAST_7_DAYS); //use default
      errorMessage = I18n.t("label.dateFormatErrorMessage");
    }

    TimeSeriesEntityType aggregationTarget = TimeSeriesEntityType
      .fromString(groupBy);
    // The rollup is derived from the enum's string form, for example DAILY becomes the rollup
    // named by "DAILY".
    LDBTimeSeriesRollup desiredRollup = LDBTimeSeriesRollup
      .safeFromString(timeAggregation.toString());
    View view;

    // If groupBy is IMPALA_QUERY, use the Impala query aggregates by
    // YARN_POOL instead.
    if (aggregationTarget.equals(MonitoringTypes.IMPALA_QUERY_ENTITY_TYPE)) {
      // The spec below still records IMPALA_QUERY as the target, while the view is built for
      // YARN_POOL with the IMPALA_QUERY work type.
      view = viewFactory.getWorkAggregatesReportView(service,
        MonitoringTypes.YARN_POOL_ENTITY_TYPE,
        Work.WorkType.IMPALA_QUERY, desiredRollup,
        MUST_USE_DESIRED_ROLLUP);
    } else if (aggregationTarget.equals(MonitoringTypes.USER_ENTITY_TYPE) &&
        hasMoreThanOneCluster()) {
      // With more than one cluster, aggregate users per YARN pool instead
      aggregationTarget = MonitoringTypes.YARN_POOL_USER_ENTITY_TYPE;
      // hasMoreThanOneCluster is evaluated only when the target is USER, because of the
      // short-circuit &&. The swapped target also goes into the spec.
      view = viewFactory.getWorkAggregatesReportView(service,
          aggregationTarget, Work.WorkType.YARN_APPLICATION,
          desiredRollup, MUST_USE_DESIRED_ROLLUP);
    } else {
      view = viewFactory.getWorkAggregatesReportView(service, aggregationTarget,
          Work.WorkType.YARN_APPLICATION, desiredRollup,
          MUST_USE_DESIRED_ROLLUP);
    }

    // For csv, redirect to the time series API. This happens after the time
    // range has been checked, so the redirect never uses a bad time range.
    if (format.equals(ReportFormat.CSV)) {
      try {
        // get(0) on an empty plot list throws IndexOutOfBoundsException, which is a
        // RuntimeException, so the catch turns it into an error message. Any failure here falls
        // through to the HTML page instead of redirecting.
        return redirectTo(CmfPath.buildTimeSeriesApiPath(
            view.getPlots().get(0).getTsquery(),
            timeAggregation, timeRange));
      } catch (RuntimeException e) {
        errorMessage = e.getMessage();
        if (e.getCause() instanceof ParseException) {
          errorMessage = I18n.t("label.dateFormatErrorMessage");
        }
      }
    }

    // The spec carries the possibly swapped target and the possibly defaulted range, so the page
    // shows what was actually queried.
    TimeSeriesReportSpec spec =
        new TimeSeriesReportSpec(ReportCategory.YARN_APPLICATIONS,
        aggregationTarget,
        timeAggregation,
        timeRange,
        "yarnApplications");

    TimeSeriesReport page = new TimeSeriesReport();
    // The context is built without a nameservice because this report is per service.
    Map<String, String> context = new ViewBinder().getContext(
        service, NO_NAMESERVICE);
    return JamonModelAndView.of(
        page.makeRenderer(service.getCluster(), service, spec, view,
                errorMessage, context));
  }

  @RequestMapping(value = "services/{serviceId}/reports/impalaQuery",
      method = RequestMethod.GET)
  public ModelAndView impalaQueriesReport(@PathVariable long serviceId,
      @RequestParam(value = "groupBy", required = true,
          defaultValue = "USER") String groupBy,
      @RequestParam(value = "timeAggregation", required = false,
          defaultValue = "DAILY") TimeAggregation timeAggregation,
      @RequestParam(value = "format", required = true,
          defaultValue = "DEFAULT") ReportFormat format,
      @ModelAttribute TimeRange timeRange) {
    DbService service = getService(serviceId);
    // Same checks as the YARN handler, but the service must be of type IMPALA.
    Preconditions.checkNotNull(service);
    Preconditions.checkArgument(
      service.getServiceType().equals("IMPALA"));

    String errorMessage = null; // set on an invalid time range or a failed redirect
    if (!timeRange.isValid()) {
      timeRange = TimeRange.from(TimePeriodType.PAST_7_DAYS); //use default
      errorMessage = I18n.t("label.dateFormatErrorMessage");
    }

    TimeSeriesEntityType aggregationTarget = TimeSeriesEntityType
      .fromString(groupBy);
    // The swap happens before the view is built, so both the view and the spec use
    // IMPALA_POOL_USER. Unlike the YARN handler, no IMPALA_QUERY mapping exists here.
    if (aggregationTarget.equals(MonitoringTypes.USER_ENTITY_TYPE) &&
      hasMoreThanOneCluster()) {
      // With more than one cluster, aggregate users per Impala pool instead
      aggregationTarget = MonitoringTypes.IMPALA_POOL_USER_ENTITY_TYPE;
    }
    LDBTimeSeriesRollup desiredRollup = LDBTimeSeriesRollup
      .safeFromString(timeAggregation.toString());
    // The work type is always IMPALA_QUERY here, whatever the target.
    View view = viewFactory.getWorkAggregatesReportView(service, aggregationTarget,
      Work.WorkType.IMPALA_QUERY, desiredRollup,
      MUST_USE_DESIRED_ROLLUP);

    // For csv, redirect to the time series API. This happens after the time
    // range has been checked, so the redirect never uses a bad time range.
    if (format.equals(ReportFormat.CSV)) {
      try {
        // As in the YARN handler, a failed redirect, including an empty plot list, falls through
        // to the HTML page with the message set.
        return redirectTo(CmfPath.buildTimeSeriesApiPath(
            view.getPlots().get(0).getTsquery(),
            timeAggregation, timeRange));
      } catch (RuntimeException e) {
        errorMessage = e.getMessage();
        if (e.getCause() instanceof ParseException) {
          errorMessage = I18n.t("label.dateFormatErrorMessage");
        }
      }
    }

    TimeSeriesReportSpec spec =
      new TimeSeriesReportSpec(ReportCategory.IMPALA_QUERIES,
      aggregationTarget,
      timeAggregation,
      timeRange,
      "impalaQuery");

    TimeSeriesReport page = new TimeSeriesReport();
    Map<String, String> context = new ViewBinder().getContext(
        service, NO_NAMESERVICE);
    return JamonModelAndView.of(
        page.makeRenderer(service.getCluster(), service, spec, view,
                errorMessage, context));
  }

  @RequestMapping(value="services/{serviceId}/reports/hnamespaces",
      method=RequestMethod.GET)
  public ModelAndView getHNamespacesReport(@PathVariable long serviceId,
      @RequestParam(value = "timeAggregation", required = false,
          defaultValue = "DAILY") TimeAggregation timeAggregation,
      @RequestParam(value = "format", required = true,
          defaultValue = "DEFAULT") ReportFormat format,
      @ModelAttribute TimeRange timeRange)  {
    // Passes the namespace entity type, its path segment and its title key. These are the same
    // values getReports lists for this report.
    return getHBaseReport(serviceId, timeAggregation, format, timeRange,
        MonitoringTypes.HNAMESPACE_ENTITY_TYPE,
        "hnamespaces", HNAMESPACES_LABEL);
  }

  @RequestMapping(value="services/{serviceId}/reports/htables",
      method=RequestMethod.GET)
  public ModelAndView getHTablesReport(@PathVariable long serviceId,
      @RequestParam(value = "timeAggregation", required = false,
          defaultValue = "DAILY") TimeAggregation timeAggregation,
      @RequestParam(value = "format", required = true,
          defaultValue = "DEFAULT") ReportFormat format,
      @ModelAttribute TimeRange timeRange)  {
    // Passes the table entity type, its path segment and its title key. These are the same values
    // getReports lists for this report.
    return getHBaseReport(serviceId, timeAggregation, format, timeRange,
        MonitoringTypes.HTABLE_ENTITY_TYPE,
        "htables", HTABLES_LABEL);
  }

  /*
   * Get an HBase timeseries-based report.
   */
  private ModelAndView getHBaseReport(long serviceId,
      TimeAggregation timeAggregation,
      ReportFormat format,
      TimeRange inputTimeRange,
      TimeSeriesEntityType entityType,
      String cmfPath,
      String titleResourceId) {
    // All arguments must be non-null; any null throws NullPointerException before the service is
    // loaded.
    Preconditions.checkNotNull(timeAggregation);
    Preconditions.checkNotNull(format);
    Preconditions.checkNotNull(inputTimeRange);
    Preconditions.checkNotNull(entityType);
    Preconditions.checkNotNull(cmfPath);
    Preconditions.checkNotNull(titleResourceId);

    // This will throw if the service doesn't exist
    DbService service = getService(serviceId);
    LDBTimeSeriesRollup desiredRollup = LDBTimeSeriesRollup
        .safeFromString(timeAggregation.toString());

    // The view depends only on entity type, service name and rollup, so it can be built before the
    // time range is checked.
    View view = viewFactory.getHBaseReportView(entityType,
        service.getName(), desiredRollup,
        MUST_USE_DESIRED_ROLLUP);
    String errorMessage = null;
    TimeRange timeRange = inputTimeRange;
    if (!timeRange.isValid()) {
      timeRange = TimeRange.from(TimePeriodType.PAST_7_DAYS);
      errorMessage = I18n.t("label.dateFormatErrorMessage");
    }

    // For csv, redirect to the time series API. This happens after the time
    // range has been checked, so the redirect never uses a bad time range.
    try {
      // Here the try also wraps the format check. A failed redirect, including an empty plot list,
      // renders the page with the error message.
      if (format.equals(ReportFormat.CSV)) {
        return redirectTo(CmfPath.buildTimeSeriesApiPath(
            view.getPlots().get(0).getTsquery(),
            timeAggregation, timeRange));
      }
    } catch (RuntimeException e) {
      errorMessage = e.getMessage();
      if (e.getCause() instanceof ParseException) {
        errorMessage = I18n.t("label.dateFormatErrorMessage");
      }
    }

    // The spec uses the path segment and title key supplied by the caller, with no aggregation
    // target.
    TimeSeriesReportSpec spec = new TimeSeriesReportSpec(ReportCategory.HBASE,
        NO_AGGREGATION_TARGET,
        timeAggregation,
        timeRange,
        cmfPath,
        titleResourceId);

    TimeSeriesReport page = new TimeSeriesReport();
    Map<String, String> context = new ViewBinder().getContext(
        service, NO_NAMESERVICE);
    return JamonModelAndView.of(
        page.makeRenderer(service.getCluster(), service, spec, view,
                          errorMessage, context));
  }

  // Is the "mode" a directory?
  public static boolean isDir(int mode) {
    // Tests the single 0x4000 bit: a mode of 0x4000 gives true, while a mode of 0x8000 gives 0
    // after masking and so false.
    return 0 != (mode & 0x4000);
  }

  // Does the CMF deployment have more than one cluster?
  private boolean hasMoreThanOneCluster() {
    // Opens a separate read-only manager on each call and closes it in finally. It counts every
    // cluster known to the server, not only the service's own cluster.
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      return cmfEM.findAllClusters().size() > 1;
    } finally {
      cmfEM.close();
    }
  }
}
