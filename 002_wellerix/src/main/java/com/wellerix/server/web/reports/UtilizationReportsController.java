/*
 * Serves the cluster utilization report through three page handlers and three JSON data handlers,
 * all built on loadContext. loadContext reads the cluster, its first YARN and first Impala service
 * and their report settings in one read-only transaction begun for rollback. After closing that
 * transaction, it picks a configuration and a time range. getPage turns the context into a data
 * source URL that points at the matching data handler and carries the chosen configuration name
 * and range, then chooses the overview, YARN or Impala template. Each data handler rebuilds the
 * same context per request and writes UtilizationReportsHelper's result as JSON. The YARN data
 * also gets the scheduler type, looked up in a transaction of its own.
 */
package com.wellerix.server.web.reports;

import com.wellerix.cmf.BelongsTo;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.cdhclient.common.yarn.SchedulerType;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.reports.TimePeriodType;
import com.wellerix.reports.TimeRange;
import com.wellerix.reports.UtilizationReportConfig;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.config.CommonConfigOperation;
import com.wellerix.server.web.cmon.BaseCmonController;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.reports.components.UtilizationReportsHelper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * The cluster utilization report: the overview, YARN and Impala pages under
 * {@code clusters/{clusterId}/utilization/}, and the JSON data each page loads from its data
 * source URL. The report is chosen by a configuration (by name) and a day range ("start" and
 * "end", as the pages' date picker sets them).
 */
@Controller
@RequestMapping("/*")
@BelongsTo(value = ProductState.Feature.OPERATIONAL_REPORTS)
public class UtilizationReportsController extends BaseCmonController {

  /**
   * Shared prefix of every mapping. {clusterId} binds to the clusterId PathVariable of each
   * handler.
   */
  private static final String URL_PREFIX = "clusters/{clusterId}/utilization/";

  private final UtilizationReportsHelper helper;

  /**
   * Handed to the helper on each data request.
   */
  @Autowired
  private CurrentUserManager currentUserManager;

  /**
   * One schedule of a utilization report, listed in {@link UtilizationReport#getSchedules()}.
   * Nothing in the server fills it in yet; it is a bean so that the report's JSON form holds the
   * list.
   */
  public static class UtilizationReportSchedule {
  }

  @Autowired
  public UtilizationReportsController(UtilizationReportsHelper helper) {
    this.helper = helper;
  }

  /** The configuration used when none is chosen: every hour of the working days, by pool. */
  public static UtilizationReportConfig getDefaultConfig() {
    return UtilizationReportsHelper.getDefaultConfig();
  }

  @RequestMapping(URL_PREFIX + "overview")
  public ModelAndView getOverviewPage(@PathVariable long clusterId,
      @RequestParam(value = "configName", required = false) String configName,
      @RequestParam(value = "start", required = false) String start,
      @RequestParam(value = "end", required = false) String end) {
    // The page handlers differ only in the tab name. getPage also uses the tab to build the data
    // handler's path, tab + "Data".
    return getPage("overview", clusterId, configName, start, end);
  }

  @RequestMapping(URL_PREFIX + "yarn")
  public ModelAndView getYarnPage(@PathVariable long clusterId,
      @RequestParam(value = "configName", required = false) String configName,
      @RequestParam(value = "start", required = false) String start,
      @RequestParam(value = "end", required = false) String end) {
    return getPage("yarn", clusterId, configName, start, end);
  }

  @RequestMapping(URL_PREFIX + "impala")
  public ModelAndView getImpalaPage(@PathVariable long clusterId,
      @RequestParam(value = "configName", required = false) String configName,
      @RequestParam(value = "start", required = false) String start,
      @RequestParam(value = "end", required = false) String end) {
    return getPage("impala", clusterId, configName, start, end);
  }

  /**
   * The data behind the pages, as JSON. Written with the Avro-aware mapper, since the report
   * holds the monitoring server's histogram records.
   */
  @RequestMapping(URL_PREFIX + "overviewData")
  public void getOverviewData(@PathVariable long clusterId,
      @RequestParam(value = "configName", required = false) String configName,
      @RequestParam(value = "start", required = false) String start,
      @RequestParam(value = "end", required = false) String end,
      HttpServletResponse response) throws IOException {
    // The two booleans tell the helper whether loadContext found a YARN service and an Impala
    // service in the cluster.
    ReportContext ctx = loadContext(clusterId, configName, start, end);
    writeJackson2JsonToHttpResponse(helper.getOverviewData(ctx.config, ctx.timeRange, false,
        ctx.clusterName, newTimeSeriesQueryService(), currentUserManager,
        ctx.yarnService != null, ctx.impalaService != null), response, null);
  }

  @RequestMapping(URL_PREFIX + "yarnData")
  public void getYarnData(@PathVariable long clusterId,
      @RequestParam(value = "configName", required = false) String configName,
      @RequestParam(value = "start", required = false) String start,
      @RequestParam(value = "end", required = false) String end,
      @RequestParam(value = "tenantName", required = false) String tenantName,
      HttpServletResponse response) throws IOException {
    ReportContext ctx = loadContext(clusterId, configName, start, end);
    // tenantName is optional and is passed on unchanged, as null when the request omits it.
    UtilizationReport report = helper.getYarnData(ctx.clusterName, tenantName, ctx.config,
        ctx.timeRange, false, newTimeSeriesQueryService(), currentUserManager);
    // The page shows fair-share and contention tabs or a capacity tab by scheduler.
    report.setSchedulerType(getYarnSchedulerType(clusterId));
    writeJackson2JsonToHttpResponse(report, response, null);
  }

  @RequestMapping(URL_PREFIX + "impalaData")
  public void getImpalaData(@PathVariable long clusterId,
      @RequestParam(value = "configName", required = false) String configName,
      @RequestParam(value = "start", required = false) String start,
      @RequestParam(value = "end", required = false) String end,
      @RequestParam(value = "tenantName", required = false) String tenantName,
      HttpServletResponse response) throws IOException {
    ReportContext ctx = loadContext(clusterId, configName, start, end);
    // Without an Impala service, the helper receives a null service name.
    String impalaName = ctx.impalaService == null ? null : ctx.impalaService.getName();
    writeJackson2JsonToHttpResponse(helper.getImpalaData(ctx.clusterName, impalaName,
        tenantName, ctx.config, ctx.timeRange, false, newTimeSeriesQueryService(),
        currentUserManager), response, null);
  }

  /**
   * The scheduler of the cluster's YARN service, read from the ResourceManager role config
   * group (its default depends on the group's release), or null when the cluster or the service
   * is missing, or the scheduler class is not one YARN names.
   */
  @VisibleForTesting
  public SchedulerType getYarnSchedulerType(long clusterId) {
    // This entity manager is separate from loadContext's, so this call runs its own transaction.
    // The finally block closes it on every exit, including the three early null returns.
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbCluster cluster = cmfEM.findCluster(clusterId);
      if (cluster == null) {
        return null;
      }
      // Only the first YARN service and its first ResourceManager config group are consulted. Any
      // others are ignored.
      DbService yarn = Iterables.getFirst(
          cmfEM.findServicesInClusterByType(cluster, YarnServiceHandler.SERVICE_TYPE), null);
      if (yarn == null) {
        return null;
      }
      DbRoleConfigGroup group = Iterables.getFirst(yarn.getRoleConfigGroups(
          YarnServiceHandler.RoleNames.RESOURCEMANAGER.name()), null);
      if (group == null) {
        return null;
      }
      // A stored value that fails to parse raises ParamParseException, which is logged and turned
      // into a null result.
      String schedulerClass = YarnParams.RM_SCHEDULER_CLASS.extractFromStringMap(
          group.getConfigsMap(), group.getConfigRelease());
      return toSchedulerType(schedulerClass);
    } catch (ParamParseException e) {
      LOG.warn("Cannot read the YARN scheduler of cluster " + clusterId, e);
      return null;
    } finally {
      cmfEM.close();
    }
  }

  /** FairScheduler, CapacityScheduler or FifoScheduler, by the class's simple name. */
  private static SchedulerType toSchedulerType(String schedulerClass) {
    if (schedulerClass == null) {
      return null;
    }
    // lastIndexOf returns -1 when there is no dot, so the whole string is compared. For example,
    // "a.b.FairScheduler" gives "FairScheduler", and a bare "FairScheduler" stays as it is. The
    // match is exact and case-sensitive.
    String simpleName = schedulerClass.substring(schedulerClass.lastIndexOf('.') + 1);
    if ("FairScheduler".equals(simpleName)) {
      return SchedulerType.FAIR;
    }
    if ("CapacityScheduler".equals(simpleName)) {
      return SchedulerType.CAPACITY;
    }
    if ("FifoScheduler".equals(simpleName)) {
      return SchedulerType.FIFO;
    }
    return null;
  }

  /** What a page or its data needs: the cluster, its services, the configuration and range. */
  private static class ReportContext {
    DbCluster cluster;
    String clusterName;
    DbService yarnService;
    DbService impalaService;
    /**
     * Both flags stay false when the matching service is absent or its setting cannot be read.
     */
    boolean isContainerMetricCollectionEnabled;
    boolean isAdmissionControlEnabled;
    List<UtilizationReportConfig> configs;
    UtilizationReportConfig config;
    TimeRange timeRange;
  }

  private ReportContext loadContext(long clusterId, String configName, String start,
      String end) {
    ReportContext ctx = new ReportContext();
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      ctx.cluster = validateCluster(cmfEM, clusterId);
      // Read while the entity manager is open: the pages use them after it is closed.
      ctx.clusterName = ctx.cluster.getName();
      ctx.cluster.getDisplayName();
      // Only the first service of each type is kept. The field is null when the cluster has none.
      ctx.yarnService = Iterables.getFirst(
          cmfEM.findServicesInClusterByType(ctx.cluster, YarnServiceHandler.SERVICE_TYPE), null);
      ctx.impalaService = Iterables.getFirst(
          cmfEM.findServicesInClusterByType(ctx.cluster, ImpalaServiceHandler.SERVICE_TYPE),
          null);
      // One try covers both settings. A parse failure on the YARN setting therefore also leaves
      // the Impala flag unread and false, and the request goes on with whatever flags were set
      // before the failure.
      try {
        if (ctx.yarnService != null) {
          ctx.isContainerMetricCollectionEnabled =
              MonitoringParams.CM_ENABLE_CONTAINER_USAGE_METRICS_COLLECTION.extract(
                  ctx.yarnService);
        }
        if (ctx.impalaService != null) {
          ctx.isAdmissionControlEnabled = ImpalaParams.ADMISSION_CONTROL_ENABLED
              .extractFromStringMap(ctx.impalaService.getServiceConfigsMap(),
                  ctx.impalaService.getServiceVersion());
        }
      } catch (ParamParseException e) {
        LOG.warn("Cannot read the utilization report settings of cluster " + clusterId, e);
      }
    } finally {
      cmfEM.close();
    }

    // The steps from here on use no entity manager. The configurations come from
    // UtilizationReportConfig's default JSON, not from the cluster.
    ctx.configs = UtilizationReportConfig.getConfigsFromJson(
        UtilizationReportConfig.getDefaultConfigsJson());
    // An empty list would have no first configuration for the no-name case below, so the default
    // configuration is added.
    if (ctx.configs.isEmpty()) {
      ctx.configs.add(getDefaultConfig());
    }
    // With no name, the first configuration is used. A name is compared exactly against every
    // configuration without stopping, so among duplicate names the last one wins, and with no
    // match config stays null.
    if (configName == null) {
      ctx.config = ctx.configs.get(0);
    } else {
      for (UtilizationReportConfig config : ctx.configs) {
        if (configName.equals(config.getName())) {
          ctx.config = config;
        }
      }
    }

    // When isValid rejects the start and end pair, including when both are missing, the range
    // falls back to the past 30 days, inclusive. getPage writes the chosen range back into the
    // data URL, so the data request sees the same range.
    TimeRange timeRange = new TimeRange();
    timeRange.setStart(start);
    timeRange.setEnd(end);
    ctx.timeRange = timeRange.isValid()
        ? timeRange : TimeRange.from(TimePeriodType.PAST_30_DAYS_INCLUSIVE);
    return ctx;
  }

  private ModelAndView getPage(String tab, long clusterId, String configName, String start,
      String end) {
    ReportContext ctx = loadContext(clusterId, configName, start, end);
    if (ctx.config == null) {
      // A configuration asked for by name that does not exist.
      return JamonModelAndView.of(
          new UtilizationNoConfigPage().makeRenderer(ctx.cluster, ctx.timeRange));
    }

    // Insertion order fixes the query parameter order: configName, start, end. For tab "yarn", the
    // URL targets the yarnData mapping with these three parameters, so the page's data request
    // rebuilds the same context.
    Map<String, String> params = Maps.newLinkedHashMap();
    params.put("configName", ctx.config.getName());
    params.put("start", ctx.timeRange.getStart());
    params.put("end", ctx.timeRange.getEnd());
    String dataSourceUrl = CmfPath.buildGetUrl(
        CmfPath.UtilizationReport.buildGetUrl(ctx.cluster, tab + "Data"), params);

    // The Impala page links to the Impala service's admission control setting. The link is null
    // without an Impala service.
    if ("impala".equals(tab)) {
      String configureImpalaUrl = ctx.impalaService == null ? null
          : CmfPath.Service.getConfigPathWithQuery(ctx.impalaService,
              ImpalaParams.ADMISSION_CONTROL_ENABLED.getTemplateName());
      return JamonModelAndView.of(new UtilizationImpalaPage().makeRenderer(ctx.cluster,
          ctx.yarnService, ctx.impalaService, ctx.isContainerMetricCollectionEnabled,
          ctx.isAdmissionControlEnabled, ctx.timeRange, dataSourceUrl, configureImpalaUrl,
          ctx.configs, ctx.config));
    }

    // The overview and YARN pages share a link to the YARN utilization report settings. The link
    // is null without a YARN service.
    String configureYarnUrl = ctx.yarnService == null ? null
        : CmfPath.GenericConfig.buildUrlForOperation(ctx.yarnService,
            CommonConfigOperation.YARN_UTILIZATION_REPORT_SETTINGS);
    if ("yarn".equals(tab)) {
      return JamonModelAndView.of(new UtilizationYarnPage().makeRenderer(ctx.cluster,
          ctx.yarnService, ctx.impalaService, ctx.isContainerMetricCollectionEnabled,
          ctx.isAdmissionControlEnabled, ctx.timeRange, dataSourceUrl, configureYarnUrl,
          ctx.configs, ctx.config));
    }
    // Any tab other than "impala" or "yarn" gets the overview page. Of the three mappings, only
    // the overview one passes such a tab.
    return JamonModelAndView.of(new UtilizationOverviewPage().makeRenderer(ctx.cluster,
        ctx.yarnService, ctx.impalaService, ctx.isContainerMetricCollectionEnabled,
        ctx.isAdmissionControlEnabled, ctx.timeRange, dataSourceUrl, configureYarnUrl,
        ctx.configs, ctx.config));
  }
}
