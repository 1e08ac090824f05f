/*
 * Serves the cluster and service status screens as a Spring MVC controller: the top navigation
 * services menu, service and role status pages, summary fragments requested with an explicit
 * timestamp, Flume metrics, client configuration downloads, time control updates and a redirect to
 * a service's web UI. Almost every handler opens a CmfEntityManager, starts a read-only
 * transaction that is rolled back, does its lookups, and closes the manager in a finally block;
 * only the client configuration download begins a normal transaction and commits it. Monitoring
 * data comes from the service monitoring nozzle wrapper, and a failed locator lookup yields an
 * empty Avro summary instead of an error, so pages show unknown statuses. The page-level time
 * range and marker live in the HTTP session through TimeControlModel, which both the status pages
 * and updateTimeControlRange read and write.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbUserSettingDao;
import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmf.protocol.firehose.status.HostStatus;
import com.wellerix.cmf.protocol.firehose.status.JobTrackerStatus;
import com.wellerix.cmf.protocol.firehose.status.NameNodeStatus;
import com.wellerix.cmf.protocol.firehose.status.ServerStatus;
import com.wellerix.cmf.service.ConnectorContext;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.flume.FlumeComponentsSummary;
import com.wellerix.cmf.service.flume.FlumeHealthProvider;
import com.wellerix.cmf.service.hdfs.HdfsConnector;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.zookeeper.ZooKeeperServiceHandler;
import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.cmon.components.ViewFactory;
import com.wellerix.cmon.firehose.nozzle.AvroHdfsSummary;
import com.wellerix.cmon.firehose.nozzle.AvroJobTrackerStatus;
import com.wellerix.cmon.firehose.nozzle.AvroMapredSummary;
import com.wellerix.cmon.firehose.nozzle.AvroNameNodeStatus;
import com.wellerix.cmon.firehose.nozzle.AvroServerStatus;
import com.wellerix.cmon.firehose.nozzle.AvroZooKeeperSummary;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.UserSettingTransactionManager;
import com.wellerix.server.web.cmf.conn.ConnectionStringGenerator;
import com.wellerix.server.web.cmf.conn.ImpalaConnectionStrings;
import com.wellerix.server.web.cmf.include.EntityLinkHelper;
import com.wellerix.server.web.cmf.include.GenericServiceSummary;
import com.wellerix.server.web.cmf.include.HdfsServiceSummary;
import com.wellerix.server.web.cmf.include.ImpalaServiceSummary;
import com.wellerix.server.web.cmf.include.MapredServiceSummary;
import com.wellerix.server.web.cmf.include.RoleInstanceSummary;
import com.wellerix.server.web.cmf.include.ServicesMenu;
import com.wellerix.server.web.cmf.include.ServicesMenuModel;
import com.wellerix.server.web.cmf.include.ZooKeeperServiceSummary;
import com.wellerix.server.web.cmf.menu.ClusterMenuBuilder;
import com.wellerix.server.web.cmf.menu.ServiceMenuBuilder;
import com.wellerix.server.web.cmf.view.View;
import com.wellerix.server.web.cmf.view.ViewUtils;
import com.wellerix.server.web.cmon.BaseCmonController;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.common.TimeControlParameters;
import com.wellerix.server.web.common.menu.MenuItem;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jamon.Renderer;
import org.joda.time.Instant;
import org.joda.time.Interval;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * Helpers such as createCmfEntityManager, validateService, getServiceHandler and the nozzle
 * wrapper accessors are inherited from BaseCmonController; every handler below relies on them for
 * entity lookup and monitoring access.
 */
@Controller
@RequestMapping("/*")
public class StatusController extends BaseCmonController {

  /**
   * Matches the last path segment of the getServiceClientConfig mapping, so other code can build
   * that URL from this constant.
   */
  public static final String CLIENT_CONFIG = "client-config";
  /**
   * Matches the last path segment of the Flume metrics page mapping.
   */
  public static final String FLUME_METRICS_PAGE = "flumeMetricsPage";
  /**
   * Matches the last path segment of the JSON Flume metrics tables mapping.
   */
  public static final String FLUME_METRICS_TABLES= "flumeMetricsTables";

  /**
   * Injected by Spring; package visibility lets tests in the same package replace it directly.
   */
  @Autowired
  @VisibleForTesting
  UserSettingTransactionManager txnManager;

  /**
   * Used by roleInstanceProcesses to check whether the current user holds every authority that a
   * role's config spec requires.
   */
  @Autowired
  private CurrentUserManager currentUserMgr;

  /**
   * Supplies the default status page views for services and roles; tests can swap it through
   * setViewFactory.
   */
  @Autowired
  private ViewFactory viewFactory;

  /**
   * Builds the top navigation services menu, but only the selected cluster gets a
   * ServicesMenuModel; other clusters are absent from the map. The selection is the requested
   * clusterId or, without one, the first cluster in Humanize order; with no clusters and no id the
   * map stays empty.
   */
  @RequestMapping("services/menu")
  public ModelAndView servicesMenu(@RequestParam(value = "clusterId", required = false) Long clusterId) {
    // The transaction is read-only and rolled back, so nothing here can persist; result stays null
    // only when an exception escapes, and then it is never returned.
    CmfEntityManager cmfEM = createCmfEntityManager();
    ModelAndView result = null;
    try {
      cmfEM.beginForRollbackAndReadonly();

      // Sorting first makes the default selection below the first cluster in display order, not in
      // database order.
      Collection<DbCluster> clusters = Humanize.sortClusters(cmfEM.findAllClusters());

      // Prepare the models for the services of each cluster.
      DbCluster selectedCluster = null;
      // If the lookup by id yields null, no cluster matches in the loop and the renderer receives
      // an empty model map.
      if (clusterId != null) {
        selectedCluster = cmfEM.findCluster(clusterId);
      } else if (!clusters.isEmpty()) {
        selectedCluster = clusters.iterator().next();
      }

      Map<Long, ServicesMenuModel> cluster2ServicesMenuModel = Maps.newHashMap();
      ClusterMenuBuilder menuBuilder = new ClusterMenuBuilder("Top Nav Menu");
      for (DbCluster cluster : clusters) {
        // Compares ids, not object references, so the selected cluster is matched even when the
        // two lookups return different instances for it.
        if (selectedCluster != null && cluster.getId().equals(selectedCluster.getId())) {
          List<DbService> services = Humanize.sortServices(cmfEM.findServicesInCluster(cluster));
          List<MenuItem> menuItems = menuBuilder.getLeftMenuItems(serviceProvider.getServiceHandlerRegistry(), cluster, services);

          // The parcel flag is stored in the model so the menu renderer can show parcel-related
          // items for this cluster.
          boolean usingParcels = ParcelHelpers.usingParcels(cluster);
          ServicesMenuModel model = new ServicesMenuModel(services, menuItems, usingParcels);
          cluster2ServicesMenuModel.put(cluster.getId(), model);
        }
      }

      // Get the management service and its NAVIGATORMETASERVER role, if they exist; otherwise, null
      DbService mgmtService = null;
      DbRole navigatorRole = null;
      //TODO: hard coded logic
      for (DbService service : cmfEM.findAllServices()) {
        if (service.getCluster() == null) {
          mgmtService = service;
          navigatorRole = Iterables.getOnlyElement(mgmtService.getRolesWithType(MgmtServiceHandler.RoleNames.NAVIGATORMETASERVER.name()), null);
        }
      }

      // The renderer receives every cluster, but a services model only for the selected one.
      result = JamonModelAndView.of(new ServicesMenu()
          .makeRenderer(clusters, mgmtService, navigatorRole, cluster2ServicesMenuModel));
    } finally {
      cmfEM.close();
    }
    return result;
  }

  /**
   * Generate status page for service.
   * @throws Exception
   */
  @RequestMapping("services/{serviceId}/status")
  public ModelAndView serviceStatus(HttpSession session, @PathVariable long serviceId,
      TimeControlParameters tcParams,
      @RequestParam(value = "key", required=false) String key,
      @RequestParam(value="defaultView", required=false, defaultValue="false") boolean useDefaultView)
      throws Exception {
    // mv and view are declared outside the try so the finally block can close the entity manager
    // before mv is returned.
    ModelAndView mv = null;
    View view = null;
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService service = validateService(cmfEM, serviceId);
      ServiceHandler serviceHandler = getServiceHandler(service);
      ServiceHandlerRegistry shr = getServiceHandlerRegistry();

      // Setup the TimeControlModel.
      TimeControlModel timeControlModel =
          new TimeControlModel(session, TimeControlModel.Mode.INTERACTIVE, tcParams);
      // Current mode means live data; otherwise the single timestamp below selects a historical
      // point used by the HDFS and MapReduce summaries.
      boolean isCurrentMode = timeControlModel.isCurrentMode();
      timeControlModel.setShowMarker(true);
      timeControlModel.setShowRange(true);
      // This instant is passed to the nozzle queries, so the summaries match the marker the time
      // control shows.
      Instant instant = timeControlModel.getSingleTimestamp();

      // If no key is specified, use the first nameservicename
      key = ControllerUtils.getKeyOrFirstNameservice(serviceHandler, service, key);

      // The service type string picks both the monitoring check and which type-specific page
      // renders below.
      String serviceType = service.getServiceType();
      Renderer renderer = null;
      // Support depends only on the service type; it is cleared again if the view lookup fails,
      // which sends the request to the generic page.
      boolean isServiceMonitoringSupported = SubjectType.isMonitoredServiceType(serviceType);
      // May be null when no service monitoring role exists; the pages receive it as given.
      String smonLink = getSmonStatusUrl(cmfEM);
      if (isServiceMonitoringSupported) {
        try {
          // Get the service status page view.
          DbUserSettingDao dao = cmfEM.getUserSettingDao(null);
          View defaultView = viewFactory.getServiceStatusPageView(service);
          View currentView = ViewUtils.getView(dao, defaultView.getName());
          // Order of precedence: the defaultView request flag forces the factory view; otherwise a
          // saved view found under the default view's name wins; otherwise the factory view is
          // used.
          if (useDefaultView) {
            view = defaultView;
          } else if (currentView == null) {
            view = defaultView;
          } else {
            view = currentView;
          }
        } catch (Exception ex) {
          LOG.error("Exception while saving the view ", ex);
          isServiceMonitoringSupported = false;
        }
      }

      if (isServiceMonitoringSupported) {
        // Only HDFS and MapReduce fetch a summary here; ZooKeeper and Impala pages get no summary
        // at this point.
        if ("HDFS".equals(serviceType)) {
          HdfsServiceStatus page = new HdfsServiceStatus();
          page.setTimeControlModel(timeControlModel);
          // The HDFS summary uses the resolved key, so on a nameservice-enabled service with no
          // key given it covers the first nameservice.
          renderer = page.makeRenderer(service, serviceHandler, shr, key,
              smonLink, useDefaultView, view,
              getHdfsSummary(service, key, instant, isCurrentMode));
        } else if ("MAPREDUCE".equals(serviceType)) {
          MapredServiceStatus page = new MapredServiceStatus();
          page.setTimeControlModel(timeControlModel);
          renderer = page.makeRenderer(service, serviceHandler, shr, key,
              smonLink, useDefaultView, view,
              getMapReduceSummary(service, instant, isCurrentMode));
        } else if ("ZOOKEEPER".equals(serviceType)) {
          ZooKeeperServiceStatus page = new ZooKeeperServiceStatus();
          page.setTimeControlModel(timeControlModel);
          renderer = page.makeRenderer(service, serviceHandler, shr, key,
              smonLink, useDefaultView, view);
        } else if ("IMPALA".equals(serviceType)) {
          ImpalaServiceStatus page = new ImpalaServiceStatus();
          page.setTimeControlModel(timeControlModel);
          renderer = page.makeRenderer(service, serviceHandler, shr, key,
              smonLink, useDefaultView, view);
        } else if (ServiceMenuBuilder.NO_STATUS_SERVICES.contains(serviceType)) {
          NoServiceStatus page = new NoServiceStatus();
          renderer = page.makeRenderer();
        }
      }

      // If no custom server status page is found, refer to generic service
      // status.
      if (renderer == null) {
        GenericServiceStatus genericStatus = new GenericServiceStatus();
        genericStatus.setIsServiceMonitoringSupported(isServiceMonitoringSupported);
        genericStatus.setTimeControlModel(timeControlModel);
        renderer = genericStatus.makeRenderer(service, serviceHandler, shr, key,
            smonLink, useDefaultView, view);
      }
      mv = JamonModelAndView.of(renderer);

    } finally {
      cmfEM.close();
    }
    return mv;
  }

  /**
   * Queries service monitoring for one HDFS service or nameservice, passing the NameNode role
   * names and the service's major version. A MgmtServiceLocatorException yields an empty summary,
   * and the callers treat its missing NameNode entries as unknown status.
   */
  private AvroHdfsSummary getHdfsSummary(DbService service, String nameServiceName,
      Instant instant, boolean currentMode) {
    // NameNode names are taken from getNameNodes, so when a nameservice key applies only that
    // nameservice's NameNodes are queried.
    List<String> nameNodeNames = getRoleNames(getNameNodes(service, nameServiceName));
    try {
      return getServiceMonitoringNozzleIPCWrapper().getHdfsSummary(
          makeSubjectNameForHdfs(service, nameServiceName), nameNodeNames,
          service.getServiceVersion().major(),
          instant, currentMode);
    } catch (MgmtServiceLocatorException e) {
      return new AvroHdfsSummary();
    }
  }

  /**
   * Same pattern as the HDFS summary, keyed by the service name and the names of its JOBTRACKER
   * roles; a locator failure returns an empty summary.
   */
  private AvroMapredSummary getMapReduceSummary(DbService service, Instant instant,
      boolean currentMode) {
    List<String> jobTrackerNames = getRoleNames(
        service.getRolesWithType(MapReduceServiceHandler.RoleNames.JOBTRACKER.toString()));
    try {
      return getServiceMonitoringNozzleIPCWrapper().getMapredSummary(service.getName(),
          jobTrackerNames, service.getServiceVersion().major(), instant, currentMode);
    } catch (MgmtServiceLocatorException e) {
      return new AvroMapredSummary();
    }
  }

  /**
   * Same pattern for ZooKeeper, using the names of the SERVER roles; only serviceSummaryTable
   * calls it.
   */
  private AvroZooKeeperSummary getZooKeeperSummary(DbService service, Instant instant,
      boolean currentMode) {
    List<String> serverNames = getRoleNames(
        service.getRolesWithType(ZooKeeperServiceHandler.RoleNames.SERVER.toString()));
    try {
      return getServiceMonitoringNozzleIPCWrapper().getZooKeeperSummary(service.getName(),
          serverNames, service.getServiceVersion().major(), instant, currentMode);
    } catch (MgmtServiceLocatorException e) {
      return new AvroZooKeeperSummary();
    }
  }

  /**
   * Renders the Flume metric details page shell. The page receives only the service id as a
   * parameter; its script module then requests the table data from the flumeMetricsTables JSON
   * endpoint.
   */
  @RequestMapping("services/{serviceId}/flumeMetricsPage")
  public ModelAndView flumeMetricsTables(HttpSession session, @PathVariable long serviceId,
        TimeControlParameters tcParams)
        throws MgmtServiceLocatorException {

    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      // Setup the TimeControlModel
      TimeControlModel timeControlModel =
          new TimeControlModel(session, TimeControlModel.Mode.INTERACTIVE,
              tcParams);
      // Only the marker is enabled here, not the range, since the page looks at a single point in
      // time.
      timeControlModel.setShowMarker(true);

      DbService service = validateService(cmfEM, serviceId);
      ServiceHandler sh = getServiceHandler(service);

      SimpleServicePage page = new SimpleServicePage();
      page.setTimeControlModel(timeControlModel);
      page.setParameters(ImmutableMap.<String, Object>of(
          "serviceId", service.getId()));
      page.setJsPath("cloudera/cmf/flume/metricDetails/MetricDetailsPage");
      page.setSelectedPathType(CmfPath.Type.METRIC_DETAILS);
      return JamonModelAndView.of(page.makeRenderer(service, sh, "metricDetailsPage"));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Returns the Flume components summary for one service as JSON at the given epoch-millisecond
   * timestamp. When no Flume data provider is available, null is passed to the JSON writer rather
   * than an error status being sent.
   */
  @ResponseBody
  @RequestMapping("services/{serviceId}/flumeMetricsTables")
  public void flumeMetricsTables(
      @PathVariable long serviceId,
      @RequestParam(value = "timestamp", required = true) Long timestamp,
      HttpServletResponse response)
      throws MgmtServiceLocatorException, IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      // Validating the service first means an unknown id is rejected before any Flume query runs.
      DbService service = validateService(cmfEM, serviceId);

      FlumeHealthProvider flumeDataProvider = getFlumeDataProvider();
      FlumeComponentsSummary flumeSummary;
      if (flumeDataProvider == null) {
        flumeSummary = null;
      } else {
         flumeSummary = flumeDataProvider.getFlumeServiceSummary(service,
             new Instant(timestamp));
      }
      writeJackson2JsonToHttpResponse(flumeSummary, response);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Builds the subject name that service monitoring keys HDFS data by; for example service "hdfs1"
   * with key "ns1" gives "hdfs1:ns1" when nameservices are supported, otherwise just "hdfs1". The
   * precondition throws IllegalArgumentException for a service whose handler lacks the HDFS
   * connector.
   */
  private String makeSubjectNameForHdfs(DbService service, String key) {
    ServiceHandler sh = getServiceHandler(service);
    Preconditions.checkArgument(sh.supportsConnectorType(HdfsConnector.TYPE,
        ConnectorContext.of(service)));
    if (ControllerUtils.supportsNameservices(sh, service) && key != null) {
      return service.getName() + ":" + key;
    } else {
      return service.getName();
    }
  }

  /**
   * Returns the NameNode roles to query and display: those of one nameservice via the HDFS
   * connector when a key is given and nameservices are supported, otherwise every NAMENODE role of
   * the service. It keeps the same HDFS connector precondition as makeSubjectNameForHdfs.
   */
  private List<DbRole> getNameNodes(DbService service, String key) {
    ServiceHandler sh = getServiceHandler(service);
    Preconditions.checkArgument(sh.supportsConnectorType(HdfsConnector.TYPE,
        ConnectorContext.of(service)));
    Set<DbRole> nameNodes;
    if (ControllerUtils.supportsNameservices(sh, service) && key != null) {
      nameNodes = sh.createConnector(HdfsConnector.TYPE, service).getNameNodes(key);
    } else {
      nameNodes = service.getRolesWithType(HdfsServiceHandler.RoleNames.NAMENODE.toString());
    }
    // Copies the set into a list in the set's iteration order, so the order is whatever that set
    // yields.
    return Lists.newArrayList(nameNodes);
  }

  /**
   * Maps roles to their names in iteration order; an empty input gives an empty list, which is
   * passed on to the nozzle queries as is.
   */
  private List<String> getRoleNames(Iterable<DbRole> roles) {
    List<String> result = Lists.newArrayList();
    for (DbRole role : roles) {
      result.add(role.getName());
    }
    return result;
  }

  /**
   * Renders the summary fragment for a service at an explicit timestamp and mode, both required
   * request parameters. HDFS, MapReduce and ZooKeeper build a map from each role to its status,
   * Impala renders connection strings, and any other type falls back to the generic summary.
   */
  @RequestMapping("services/{serviceId}/serviceSummary")
  public ModelAndView serviceSummaryTable(HttpSession session,
      @PathVariable long serviceId,
      @RequestParam(value = "timestamp", required = true) Long timestamp,
      @RequestParam(value = "currentMode", required = true) Boolean currentMode,
      @RequestParam(value = "key", required=false) String key) throws Exception {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService service = validateService(cmfEM, serviceId);
      ServiceHandler sh = getServiceHandler(service);
      String serviceType = service.getServiceType();
      Instant instant = new Instant(timestamp);
      Renderer renderer = null;
      // Unboxed once here; a missing value is already rejected by the required request parameter.
      boolean isCurrentMode = currentMode;

      if ("HDFS".equals(serviceType)) {
        AvroHdfsSummary hdfsSummary = getHdfsSummary(service, key, instant, isCurrentMode);
        Map<DbRole, NameNodeStatus> nameNodeStatus = Maps.newHashMap();
        for (DbRole nameNode : getNameNodes(service, key)) {
          AvroNameNodeStatus avroNameNodeStatus = null;
          // The summary map can be null, for instance in a summary built after a locator failure,
          // so it is checked before lookup.
          if (hdfsSummary.getNameNodeStatus() != null) {
            avroNameNodeStatus =
                hdfsSummary.getNameNodeStatus().get(nameNode.getName());
          }
          // Any NameNode without an entry in the summary gets an unknown status, so every NameNode
          // the role lookup returns still appears in the table.
          NameNodeStatus status = avroNameNodeStatus == null ?
              NameNodeStatus.createUnknownNameNodeStatus() :
                new NameNodeStatus(avroNameNodeStatus);
          nameNodeStatus.put(nameNode, status);
        }
        // The renderer gets the key resolved to the first nameservice when none was passed, while
        // the summary and NameNode list above use the key as received.
        String nameservice = ControllerUtils.getKeyOrFirstNameservice(sh, service, key);
        renderer = new HdfsServiceSummary().makeRenderer(hdfsSummary, nameNodeStatus,
            currentMode, service, sh, nameservice);
      } else if ("MAPREDUCE".equals(serviceType)) {
        AvroMapredSummary mapredSummary =  getMapReduceSummary(service, instant, isCurrentMode);
        Map<DbRole, JobTrackerStatus> jobTrackerStatus = Maps.newHashMap();
        for (DbRole jobTracker : service.getRolesWithType(
            MapReduceServiceHandler.RoleNames.JOBTRACKER.name())) {
          AvroJobTrackerStatus avroJobTrackerStatus = null;
          if (mapredSummary.getJobTrackerStatus() != null) {
            avroJobTrackerStatus =
                mapredSummary.getJobTrackerStatus().get(jobTracker.getName());
          }
          // Same fallback as for NameNodes: a JobTracker missing from the summary shows as
          // unknown.
          JobTrackerStatus status = avroJobTrackerStatus == null ?
              JobTrackerStatus.createUnknownJobTrackerStatus() :
                new JobTrackerStatus(avroJobTrackerStatus);
          jobTrackerStatus.put(jobTracker, status);
        }
        renderer =
            new MapredServiceSummary().makeRenderer(mapredSummary,
                jobTrackerStatus, currentMode, service, sh);
      } else if ("ZOOKEEPER".equals(serviceType)) {
        AvroZooKeeperSummary zooKeeperSummary = getZooKeeperSummary(service, instant, isCurrentMode);
        Map<DbRole, ServerStatus> serverStatus = Maps.newHashMap();
        for (DbRole server : service.getRolesWithType(
            ZooKeeperServiceHandler.RoleNames.SERVER.toString())) {
          AvroServerStatus avroServerStatus = null;
          if (zooKeeperSummary.getZooKeeperServerStatus() != null) {
            avroServerStatus = zooKeeperSummary.getZooKeeperServerStatus().get(server.getName());
          }
          // A ZooKeeper server missing from the summary gets an unknown status.
          ServerStatus status = avroServerStatus == null ?
              ServerStatus.createUnknownServerStatus() :
                new ServerStatus(avroServerStatus);
          serverStatus.put(server, status);
        }
        // The zxid line is shown only when the summary has an xid; otherwise zxid stays null.
        String zxid = null;
        Long xid = zooKeeperSummary.getXid();
        if (xid != null) {
          Long epoch = zooKeeperSummary.getEpoch();
          // Both parts are printed as hex padded to eight digits; for example epoch 3 and xid 26
          // render as "Epoch: 0x00000003, xid: 0x0000001a".
          String xidString = String.format("0x%08x", xid);
          String epochString = String.format("0x%08x", epoch);
          zxid = "Epoch: " + epochString + ", xid: " + xidString;
        }
        renderer = new ZooKeeperServiceSummary().makeRenderer(service, sh,
            zooKeeperSummary, serverStatus, zxid);
      } else if ("IMPALA".equals(serviceType)) {
        // Impala's summary needs no monitoring data; it only lists connection strings generated
        // from the service's configuration through the handler registry.
        ConnectionStringGenerator generator =
            new ConnectionStringGenerator(cmfEM, getServiceHandlerRegistry(), service);
        ImpalaConnectionStrings ics = new ImpalaConnectionStrings();
        renderer = new ImpalaServiceSummary().makeRenderer(ics.build(generator));
      } else {
        // Every other service type renders the generic summary from the service and its handler
        // alone.
        renderer = new GenericServiceSummary().makeRenderer(service, sh);
      }
      return JamonModelAndView.of(renderer);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Generate status page for role instance.
   * @throws Exception
   */
  @RequestMapping("services/{serviceId}/instances/{roleId}/status")
  public ModelAndView roleInstanceStatus(HttpSession session,
      @PathVariable long serviceId,
      @PathVariable long roleId,
      TimeControlParameters tcParams,
      @RequestParam(value = "defaultView", required = false, defaultValue = "false")
      Boolean useDefaultView) throws Exception {
    // Builds the status page for one role instance: host status from the firehose, plus a
    // monitoring view when the role type is monitored.
    ModelAndView mv = null;
    View view = null;
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();

      // The role is looked up by roleId only; serviceId from the path is not used to load anything
      // here.
      DbRole role = validateRole(cmfEM, roleId);
      RoleHandler rh = getRoleHandler(role);

      // Setup the TimeControlModel.
      TimeControlModel timeControlModel =
          new TimeControlModel(session, TimeControlModel.Mode.INTERACTIVE, tcParams);
      timeControlModel.setShowMarker(true);
      timeControlModel.setShowRange(true);

      // A new StatusProvider is created per request from the management service locator and the
      // firehose request pool.
      StatusProvider provider = new StatusProvider(getMgmtServiceLocator(),
          getFirehoseRequestPool());

      // Get the host status.
      HostStatus hostStatus = provider.getHostStatus(getServiceHandlerRegistry(),
        role.getHost(), timeControlModel.getSingleTimestamp(),
        timeControlModel.isCurrentMode());

      String smonLink = getSmonStatusUrl(cmfEM);
      // Support is decided from both the parent service type and the role type, so only some roles
      // of a monitored service get the monitoring view.
      boolean isServiceMonitoringSupported = SubjectType.isMonitoredRoleType(
          role.getService().getServiceType(), role.getRoleType());
      if (isServiceMonitoringSupported) {
        DbUserSettingDao dao = cmfEM.getUserSettingDao(null);
        View defaultView = viewFactory.getRoleStatusPageView(role);
        View currentView = ViewUtils.getView(dao, defaultView.getName());
        // Same precedence as on the service page, but without a try block: a failure here goes to
        // the RuntimeException handler below instead of falling back to a page without monitoring.
        if (useDefaultView) {
          view = defaultView;
        } else if (currentView == null) {
          view = defaultView;
        } else {
          view = currentView;
        }
      }

      RoleInstanceStatus roleInstanceStatus = new RoleInstanceStatus();
      roleInstanceStatus.setIsServiceMonitoringSupported(isServiceMonitoringSupported);
      roleInstanceStatus.setTimeControlModel(timeControlModel);
      mv = JamonModelAndView.of(roleInstanceStatus.makeRenderer(role, rh, getServiceHandlerRegistry(),
          hostStatus, smonLink, useDefaultView, view));
    } catch (RuntimeException ex) {
      LOG.error("Exception while rendering the role status page:" + ex.getMessage());
      throw ex;
    }
    finally {
      cmfEM.close();
    }
    return mv;
  }

  /**
   * Renders the summary fragment for one role from the role entity alone.
   */
  @RequestMapping("services/{serviceId}/instances/{roleId}/summary")
  public ModelAndView roleInstanceSummary(HttpSession session,
                                          @PathVariable long serviceId,
                                          @PathVariable long roleId,
                                          @RequestParam(value = "timestamp", required = true) long timestamp,
                                          @RequestParam(value = "currentMode", required = true) boolean currentMode)
      throws Exception {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();

      DbRole role = validateRole(cmfEM, roleId);

      RoleInstanceSummary fragment = new RoleInstanceSummary();
      return JamonModelAndView.of(fragment.makeRenderer(role));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Render a svelte and clean /processes for a role instance.
   * @throws Exception
   */
  @RequestMapping("services/{serviceId}/instances/{roleId}/processes")
  public ModelAndView roleInstanceProcesses(HttpSession session,
                                            @PathVariable long serviceId,
                                            @PathVariable long roleId)
      throws Exception {
    // Renders the processes view for a role. canViewDetails is true only when the current user has
    // every authority listed in the role's config spec, and the page uses it to decide how much
    // process detail to show.
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();

      DbRole role = validateRole(cmfEM, roleId);

      RoleHandler rh = getRoleHandler(role);

      boolean canViewDetails = currentUserMgr.hasAllAuthorities(rh.getConfigSpec().getAuthorities());

      RoleInstanceProcesses page = new RoleInstanceProcesses();
      // TIMEONLY mode gives this page a time control without the interactive range used on the
      // status pages.
      page.setTimeControlModel(
          getTimeControlModel(session, TimeControlModel.Mode.TIMEONLY, true));
      return JamonModelAndView.of(page.makeRenderer(role, rh, canViewDetails));

    } finally {
      cmfEM.close();
    }
  }

  /**
   * Returns an instance of the {@code ConfigStalenessStatus} enum.
   * Returns the staleness status for the provided role or service.
   * If {@code role} is provided, finds the config staleness status of the role.
   * Otherwise, returns the stalest status of all roles within {@code service} that are of the given {@code roleType}.
   * If {@code roleType} is null, then it returns the stalest status of all roles in the service.
   *
   * @param service - the parent service; this argument must ALWAYS be provided.
   * @param role - the role in the service that we want the status of, if applicable; if provided, roleType must be null.
   * @param roleType - the type of Role; we want to find the stalest role of this type.
   * @return - the stalest {@code ConfigStalenessStatus}
   */
  public static ConfigStalenessStatus checkConfigStaleness(DbService service, DbRole role, String roleType) {
    // Throws NullPointerException when service is null, and IllegalArgumentException when both
    // role and roleType are given.
    Preconditions.checkNotNull(service);
    if (role != null) {
      Preconditions.checkArgument(roleType == null); // if the caller provided a role, then roleType must be null
      return role.getConfigStalenessStatus();
    } else {
      // A null roleType widens the scan to every role of the service; with no roles to scan the
      // result stays FRESH.
      Set<DbRole> roles = (roleType != null ? service.getRolesWithType(roleType) : service.getRoles());
      ConfigStalenessStatus stalenessStatus = ConfigStalenessStatus.FRESH;
      for (DbRole r : roles) {
        stalenessStatus = stalenessStatus.computeStalest(r.getConfigStalenessStatus());
        // Scanning stops at the first STALE result, so no roles after it are read.
        if (stalenessStatus == ConfigStalenessStatus.STALE) {
          return stalenessStatus;
        }
      }
      return stalenessStatus;
    }
  }

  /**
   * {@return the path to smon's status page}
   */
  private String getSmonStatusUrl(CmfEntityManager cmfEM) {
    // Links to the default page of the first service monitoring role; with no such role the result
    // is null, and the status pages get a null link.
    String smonLink = null;
    List<DbRole> smonRoles = getMonitoringRoles(cmfEM, NozzleType.SERVICE_MONITORING);
    if (smonRoles.size() > 0) {
      smonLink = CmfPath.to(CmfPath.Type.DEFAULT, smonRoles.get(0));
    }
    return smonLink;
  }

  /**
   * Streams the service's client configuration archive as a file download. Unlike the other
   * handlers it opens a normal transaction and commits it after writing. An unknown service gives
   * 404; build failures map IllegalStateException to 500, UnsupportedOperationException to 501 and
   * IllegalAccessException to 403, each using the exception message.
   */
  @RequestMapping("services/{serviceId}/client-config")
  public void getServiceClientConfig(@PathVariable Long serviceId, HttpServletResponse response) throws IOException {
    CmfEntityManager em = createCmfEntityManager();
    try {
      em.begin();
      DbService service = em.findService(serviceId);
      if (service == null) {
        String msg = I18n.t("message.clientConfig.serviceNotFound", serviceId.toString());
        // The error message is localized through I18n with the requested id filled into the
        // message.
        response.sendError(HttpServletResponse.SC_NOT_FOUND, msg);
        em.rollback();
        return;
      }
      DbClientConfig cc;
      try {
        cc = opsManager.buildServiceClientConfig(em, service);
      } catch (IllegalStateException ise) {
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ise.getMessage());
        return;
      } catch (UnsupportedOperationException uoe) {
        response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, uoe.getMessage());
        return;
      } catch (IllegalAccessException iae) {
        response.sendError(HttpServletResponse.SC_FORBIDDEN, iae.getMessage());
        return;
      }

      // Content type, quoted file name and length all come from the built config, and the length
      // is the archive's byte count, so the header matches the bytes written next.
      response.setContentType(cc.getMimeType());
      response.addHeader("Content-disposition", "attachment; filename=\"" + cc.getFilename() + "\"");
      response.setContentLength(cc.getConfigArchive().length);
      response.getOutputStream().write(cc.getConfigArchive());
      // Committing only after the body is written means a failed write takes the IOException path
      // and rolls back.
      em.commit();
     } catch (IOException e) {
       em.rollback();
       throw e;
     } catch (RuntimeException e) {
      em.rollback();
      throw e;
    } finally {
      em.close();
    }
  }

  /**
   * Rejects null with NullPointerException, so the status pages never run with a missing factory.
   */
  @VisibleForTesting
  protected void setViewFactory(ViewFactory viewFactory) {
    Preconditions.checkNotNull(viewFactory);
    this.viewFactory = viewFactory;
  }

  /**
   * Stores a new time control state in the session and returns "OK" as the response body. For
   * example firstTime 1000, lastTime 5000, startTime 2000 and endTime 4000 give a total interval
   * of 1000 to 5000 and a visible interval of 2000 to 4000.
   */
  @ResponseBody
  @RequestMapping("monitor/updateTimeControl")
  public String updateTimeControlRange(
      HttpSession session,
      @RequestParam(value = "firstTime", required = true) long firstTime,
      @RequestParam(value = "lastTime", required = true) long lastTime,
      @RequestParam(value = "startTime", required = true) long startTime,
      @RequestParam(value = "endTime", required = true) long endTime,
      @RequestParam(value = "markerTime", required = true) long markerTime,
      @RequestParam(value = "currentMode", required = true) boolean currentMode) {
    // Joda Interval throws IllegalArgumentException when the end comes before the start, so such a
    // request fails here before the session is changed.
    Interval totalInterval = new Interval(firstTime, lastTime);
    Interval visibleInterval = new Interval(startTime, endTime);
    // This will update the time control model and save the state in the session.
    new TimeControlModel(session, TimeControlModel.Mode.INTERACTIVE,
                         visibleInterval, totalInterval, new Instant(markerTime), currentMode);
    // The reply carries no data; callers only need to know that the session now holds the new
    // range and marker.
    return "OK";
  }

  /**
   * Redirects to the first web UI link the handler reports for the service, or to the service's
   * default page inside the application when there are none.
   */
  @RequestMapping("services/{serviceId}/defaultWebUI")
  public ModelAndView redirectToDefaultWebUi(@PathVariable Long serviceId) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService service = cmfEM.findService(serviceId);
      ServiceHandler sh = getServiceHandlerRegistry().get(service);
      // The two null arguments are passed through to the link helper unchanged.
      List<Link> links = EntityLinkHelper.getWebUILinks(service, sh, null, null);
      if (links.isEmpty()) {
        return redirectTo(CmfPath.to(CmfPath.Type.DEFAULT, service));
      } else {
        return redirectToExternal(links.get(0).getUrl());
      }
    } finally {
      cmfEM.close();
    }
  }
}
