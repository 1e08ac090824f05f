/*
 * Serves the BDR v2 web UI through Spring MVC: page handlers return Jamon renderers, most JSON
 * handlers return models wrapped for Jackson 2, and report handlers stream CSV files straight into
 * the servlet response. Data comes from the DAO factory (schedules, replication commands, cluster
 * commands), from a per-request CmfEntityManager (snapshot policies, report rows, external
 * accounts) and from a BDRSourcesHelper (source and destination services). The helper is only
 * built in initialize, after the base controller has its service data provider, so every endpoint
 * that uses it depends on initialize having run. Each handler that opens an entity manager begins
 * a read-only rollback transaction first and closes the manager in a finally block.
 */
package com.wellerix.server.web.cmf.bdr2;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.ReplicationManagerDao;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiReplicationCommand;
import com.wellerix.cmf.BelongsTo;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.security.components.SslHelper;
import com.wellerix.cmf.service.ReplicationUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.bdr.BDRLogExpirationCommand;
import com.wellerix.cmf.service.bdr.LogExpireCmdArgs;
import com.wellerix.cmf.service.hdfs.DistCpLogFetcher;
import com.wellerix.enterprise.distcp.avro.CopyStatus;
import com.wellerix.server.cmf.clientprotocol.ClientProtocol;
import com.wellerix.server.common.ReplicationReportGenerator;
import com.wellerix.server.web.cmf.WebController;
import com.wellerix.server.web.common.DeserializeWithJackson2;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.JsonResponse;
import com.wellerix.server.web.common.TimeControlModel;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import javax.persistence.EntityManagerFactory;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * Defines UI controllers for BDR V2.
 *
 * JSON endpoints return their models wrapped in a DeserializeWithJackson2.
 */
@Controller
@RequestMapping("/*")
@BelongsTo(ProductState.Feature.BDR)
public class BDR2Controller extends WebController {

  /**
   * Default service types for the source and destination lookups, used when the request names no
   * serviceType; the list is immutable, so callers cannot change it through this public field.
   */
  public static final List<String> REPLICABLE_SERVICE_TYPES = ImmutableList.of(
      "HDFS",
      "HIVE",
      "HIVE_ON_TEZ");

  /**
   * Fixed at construction; every DAO-backed endpoint and the sources helper share this one
   * factory.
   */
  private final DAOFactory daoFactory;
  /**
   * Null until initialize runs, because it needs the service data provider that only the
   * superclass initialize sets up.
   */
  private BDRSourcesHelper sourcesHelper;
  private SslHelper sslHelper;

  /**
   * Spring injects only the SslHelper here; the DAO factory is the ScmDAOFactory singleton.
   */
  @Autowired
  public BDR2Controller(SslHelper sslHelper) {
    this(ScmDAOFactory.getSingleton(), sslHelper);
  }

  /**
   * Lets a caller pass a different DAOFactory; like the autowired constructor, it leaves
   * sourcesHelper unset until initialize.
   */
  public BDR2Controller(DAOFactory daoFactory, SslHelper sslHelper) {
    this.daoFactory = daoFactory;
    this.sslHelper = sslHelper;
  }

  @Override
  public void initialize(EntityManagerFactory emf, ServiceDataProvider sdp, ClientProtocol cp) {
    // Must run before the helper is built, since getServiceDataProvider reads state that the
    // superclass initialize stores.
    super.initialize(emf, sdp, cp);
    sourcesHelper = new BDRSourcesHelper(getServiceDataProvider(), daoFactory, sslHelper);
  }

  @RequestMapping(value = "bdr2/replication")
  public ModelAndView replicationPage(HttpSession session) {
    Replications page = new Replications();
    page.setTimeControlModel(getTimeControl(session));
    return JamonModelAndView.of(page.makeRenderer());
  }

  /**
   * Builds a time-only control for the replication page that shows a marker but no range selector.
   */
  private TimeControlModel getTimeControl(HttpSession session) {
    TimeControlModel timeControlModel = new TimeControlModel(session, TimeControlModel.Mode.TIMEONLY, true);
    timeControlModel.setShowRange(false);
    timeControlModel.setShowMarker(true);
    return timeControlModel;
  }

  @RequestMapping(value = "bdr2/replication/{scheduleId}/history")
  public ModelAndView replicationHistoryPage(@PathVariable String scheduleId) {
    return JamonModelAndView.of(new ReplicationHistory().makeRenderer(scheduleId));
  }

  @RequestMapping(value = "bdr2/snapshots")
  public ModelAndView snapshotsPage() {
    return JamonModelAndView.of(new Snapshots().makeRenderer());
  }

  @RequestMapping(value = "bdr2/snapshots/history")
  public ModelAndView snapshotsHistoryPage(@RequestParam String serviceName, @RequestParam String policyName) {
    return JamonModelAndView.of(new SnapshotHistory().makeRenderer(serviceName, policyName));
  }

  /**
   * With no scheduleId the model is built from the factory alone; with one, the id is passed as an
   * extra constructor argument.
   */
  @RequestMapping(value = "bdr2/replicationSchedules", method = RequestMethod.GET, params = "format=json")
  @ResponseBody
  public DeserializeWithJackson2<BDRStatusModel> schedulesJson(@RequestParam(required = false) Long scheduleId) throws JsonProcessingException {
    BDRStatusModel bsm;
    if (scheduleId == null) {
      bsm = new BDRStatusModel(daoFactory, 1);
    } else {
      bsm = new BDRStatusModel(daoFactory, 1, scheduleId);
    }
    return DeserializeWithJackson2.of(bsm);
  }

  @RequestMapping(value = "bdr2/snapshotPolicies", method = RequestMethod.GET, params = "format=json")
  @ResponseBody
  public DeserializeWithJackson2<BDR2SnapshotPoliciesDTO> snapshotPoliciesJson(
      @RequestParam(required = false) String serviceName,
      @RequestParam(required = false) String policyName) throws JsonProcessingException {
    CmfEntityManager em = createCmfEntityManager();
    try {
      em.beginForRollbackAndReadonly();
      BDR2SnapshotPoliciesDTO spm;
      // The filtered DTO is used only when both names are present; a request with serviceName but
      // no policyName falls back to the unfiltered constructor.
      if (serviceName != null && policyName != null) {
        spm = new BDR2SnapshotPoliciesDTO(em, serviceProvider.getFeatureManager(), serviceName, policyName);
      } else {
        spm = new BDR2SnapshotPoliciesDTO(em, serviceProvider.getFeatureManager());
      }

      // The finally block closes the manager before Spring serializes the returned value, so the
      // DTO must have read everything it needs from em inside its constructor.
      return DeserializeWithJackson2.of(spm);
    } finally {
      em.close();
    }
  }

  /**
   * All report handlers share the URL bdr2/replicationReport, and Spring picks one by the exact
   * value of the type parameter, so adding a report type means adding a handler with a new params
   * value.
   */
  @RequestMapping(value = "bdr2/replicationReport", method = RequestMethod.GET, params = "type=hdfs_listing")
  public void createHdfsListingReplicationReportCSV(@RequestParam long commandId,
      HttpServletResponse resp)
          throws IOException {
    final CmfEntityManager em = createCmfEntityManager();
    final ReplicationReportGenerator generator = new ReplicationReportGenerator(
        em, getServiceDataProvider());
    // Headers are set before the writer is fetched and any row is written, because response
    // headers cannot change once the body has been committed.
    setupResponseAsCsvDownload(resp, String.format("replication_hdfs_listing-%d.csv", commandId));

    try {
      em.beginForRollbackAndReadonly();
      // Rows go straight into the response writer while the transaction is open, so the whole CSV
      // is produced inside the try before the manager closes.
      generator.generateReplicationReportCSV(commandId, resp.getWriter(),
          new ReplicationReportGenerator.HdfsListingCsvHandler(),
          -1L);
    } finally {
      em.close();
    }
  }

  /**
   * The filename is inserted unquoted, which works because every caller builds it from a fixed
   * prefix and a numeric id; for example, commandId 42 gives attachment;
   * filename=replication_hdfs_status-42.csv.
   */
  private static void setupResponseAsCsvDownload(HttpServletResponse resp, String filename) {
    resp.setContentType("text/csv");
    resp.setHeader("Content-Disposition", "attachment; filename=" + filename);
  }

  /**
   * Same flow as the listing report, but the status handler is built with no CopyStatus, unlike
   * the error, deleted and skipped variants below.
   */
  @RequestMapping(value = "bdr2/replicationReport", method = RequestMethod.GET, params = "type=hdfs_status")
  public void createHdfsStatusReplicationReportCSV(@RequestParam long commandId,
      HttpServletResponse resp) throws IOException {
    final CmfEntityManager em = createCmfEntityManager();
    final ReplicationReportGenerator generator = new ReplicationReportGenerator(
        em, getServiceDataProvider());
    setupResponseAsCsvDownload(resp, String.format("replication_hdfs_status-%d.csv", commandId));

    try {
      em.beginForRollbackAndReadonly();
      generator.generateReplicationReportCSV(commandId, resp.getWriter(),
          new ReplicationReportGenerator.HdfsStatusCsvHandler(),
          -1L);
    } finally {
      em.close();
    }
  }

  @RequestMapping(value = "bdr2/replicationReport",
      method = RequestMethod.GET,
      params = "type=hdfs_status_errors")
  public void createHdfsStatusErrorReplicationReportCSV(@RequestParam long commandId,
      HttpServletResponse resp) throws IOException {
    final CmfEntityManager em = createCmfEntityManager();
    final ReplicationReportGenerator generator = new ReplicationReportGenerator(
        em, getServiceDataProvider());
    setupResponseAsCsvDownload(resp,
        String.format("replication_hdfs_status_errors-%d.csv", commandId));

    try {
      em.beginForRollbackAndReadonly();
      // Passing CopyStatus.ERROR to the handler is the only difference from the plain status
      // report.
      generator.generateReplicationReportCSV(commandId, resp.getWriter(),
          new ReplicationReportGenerator.HdfsStatusCsvHandler(CopyStatus.ERROR),
          -1L);
    } finally {
      em.close();
    }
  }

  @RequestMapping(value = "bdr2/replicationReport",
      method = RequestMethod.GET,
      params = "type=hdfs_status_deleted")
  public void createHdfsStatusDeletedReplicationReportCSV(@RequestParam long commandId,
      HttpServletResponse resp) throws IOException {
    final CmfEntityManager em = createCmfEntityManager();
    final ReplicationReportGenerator generator = new ReplicationReportGenerator(
        em, getServiceDataProvider());
    setupResponseAsCsvDownload(resp,
        String.format("replication_hdfs_status_deleted-%d.csv", commandId));

    try {
      em.beginForRollbackAndReadonly();
      // Uses the same status handler, here given CopyStatus.DELETED.
      generator.generateReplicationReportCSV(commandId, resp.getWriter(),
          new ReplicationReportGenerator.HdfsStatusCsvHandler(CopyStatus.DELETED),
          -1L);
    } finally {
      em.close();
    }
  }

  @RequestMapping(value = "bdr2/replicationReport",
      method = RequestMethod.GET,
      params = "type=hdfs_status_skipped")
  public void createHdfsStatusSkippedReplicationReportCSV(@RequestParam long commandId,
      HttpServletResponse resp) throws IOException {
    final CmfEntityManager em = createCmfEntityManager();
    final ReplicationReportGenerator generator = new ReplicationReportGenerator(
        em, getServiceDataProvider());
    setupResponseAsCsvDownload(resp,
        String.format("replication_hdfs_status_skipped-%d.csv", commandId));

    try {
      em.beginForRollbackAndReadonly();
      // Uses the same status handler, here given CopyStatus.SKIPPED.
      generator.generateReplicationReportCSV(commandId, resp.getWriter(),
          new ReplicationReportGenerator.HdfsStatusCsvHandler(CopyStatus.SKIPPED),
          -1L);
    } finally {
      em.close();
    }
  }

  @RequestMapping(value = "bdr2/replicationReport",
      method = RequestMethod.GET,
      params = "type=hdfs_performance")
  public void createHdfsPerformanceReplicationReportCSV(@RequestParam long commandId,
      HttpServletResponse resp) throws IOException {
    final CmfEntityManager em = createCmfEntityManager();
    final ReplicationReportGenerator generator = new ReplicationReportGenerator(
        em, getServiceDataProvider());
    setupResponseAsCsvDownload(resp, String.format("replication_hdfs_performance-%d.csv", commandId));

    try {
      em.beginForRollbackAndReadonly();
      // SUMMARY_PERF here versus FULL_PERF in the full-performance handler is the only difference
      // between the two performance reports.
      generator.generateReplicationReportCSV(commandId, resp.getWriter(),
          new ReplicationReportGenerator.HdfsPerformanceCsvHandler(DistCpLogFetcher.PerfReportType.SUMMARY_PERF),
          -1L);
    } finally {
      em.close();
    }
  }

  @RequestMapping(value = "bdr2/replicationReport",
      method = RequestMethod.GET,
      params = "type=hdfs_full_performance")
  public void createHdfsFullPerformanceReplicationReportCSV(@RequestParam long commandId,
      HttpServletResponse resp) throws IOException {
    final CmfEntityManager em = createCmfEntityManager();
    final ReplicationReportGenerator generator = new ReplicationReportGenerator(
        em, getServiceDataProvider());
    setupResponseAsCsvDownload(resp, String.format("replication_hdfs_full_performance-%d.csv", commandId));

    try {
      em.beginForRollbackAndReadonly();
      generator.generateReplicationReportCSV(commandId, resp.getWriter(),
          new ReplicationReportGenerator.HdfsPerformanceCsvHandler(DistCpLogFetcher.PerfReportType.FULL_PERF),
          -1L);
    } finally {
      em.close();
    }
  }

  @RequestMapping(value = "bdr2/replicationReport",
      method = RequestMethod.GET,
      params = "type=hive_performance")
  public void createHivePerformanceReplicationReportCSV(@RequestParam long commandId,
      HttpServletResponse resp)
          throws IOException {
    final CmfEntityManager em = createCmfEntityManager();
    final ReplicationReportGenerator generator = new ReplicationReportGenerator(
        em, getServiceDataProvider());
    setupResponseAsCsvDownload(resp, String.format("replication_hive_performance-%d.csv", commandId));

    try {
      em.beginForRollbackAndReadonly();
      generator.generateReplicationReportCSV(commandId, resp.getWriter(),
          new ReplicationReportGenerator.HivePerformanceCsvHandler(),
          -1L);
    } finally {
      em.close();
    }
  }

  /**
   * Unlike the other reports, this one loads the full ApiReplicationCommand through the DAO and
   * hands the command object, not its id, to the generator.
   */
  @RequestMapping(value = "bdr2/replicationReport", method = RequestMethod.GET, params = "type=hive_result")
  public void createHiveTablesReplicationReportCSV(@RequestParam long commandId,
      HttpServletResponse resp)
          throws IOException {
    final ReplicationManagerDao rm = daoFactory.newReplicationManager();
    final CmfEntityManager em = createCmfEntityManager();
    // The command is fetched through the DAO before the entity-manager transaction begins, so this
    // lookup does not run inside that transaction.
    final ApiReplicationCommand command = rm.getReplicationCommand(commandId, DataView.FULL);
    final ReplicationReportGenerator generator = new ReplicationReportGenerator(
        em, getServiceDataProvider());

    setupResponseAsCsvDownload(resp, String.format("replication_hive_result-%d.csv", commandId));

    try {
      em.beginForRollbackAndReadonly();
      generator.generateHiveReportCSV(command, resp.getWriter());
    } finally {
      em.close();
    }
  }

  /**
   * Returns the helper's source list for one requested service type, or for all of
   * REPLICABLE_SERVICE_TYPES when none is given.
   */
  @RequestMapping(value = "bdr2/replicationSources", params = "format=json")
  @ResponseBody
  public DeserializeWithJackson2<List<BDRSourcesHelper.VersionedServiceRef>> allSources(
      @RequestParam(required = false) String serviceType) throws JsonProcessingException {
    List<BDRSourcesHelper.VersionedServiceRef> retList = null;
    if (serviceType != null) {
      // The single type is wrapped in a list so one helper method serves both cases; the null
      // check above matters because ImmutableList.of rejects a null element.
      retList = sourcesHelper.getReplicationSources(ImmutableList.of(serviceType));
    } else {
      retList = sourcesHelper.getReplicationSources(REPLICABLE_SERVICE_TYPES);
    }
    return DeserializeWithJackson2.of(retList);
  }

  /**
   * Mirrors allSources but asks the helper for destinations.
   */
  @RequestMapping(value = "bdr2/replicationDestinations", params = "format=json")
  @ResponseBody
  public DeserializeWithJackson2<List<BDRSourcesHelper.VersionedServiceRef>> allDestinations(
      @RequestParam(required = false) String serviceType) throws JsonProcessingException {
    List<BDRSourcesHelper.VersionedServiceRef> retList = null;
    if (serviceType != null) {
      retList = sourcesHelper.getReplicationDestinations(ImmutableList.of(serviceType));
    } else {
      retList = sourcesHelper.getReplicationDestinations(REPLICABLE_SERVICE_TYPES);
    }
    return DeserializeWithJackson2.of(retList);
  }

  /**
   * Any exception from the helper is logged and returned as an error JsonResponse, so the client
   * gets a JSON body instead of a failed request.
   */
  @RequestMapping(method = RequestMethod.GET, value = "bdr2/getHiveWarehouseSnapshotsEnabled")
  @ResponseBody
  public JsonResponse<Integer> checkRemoteHiveSnapshotSettings(
      @RequestParam String peer,
      @RequestParam String cluster,
      @RequestParam String service) {
    try {
      int enabled = sourcesHelper.getHiveWarehouseSnapshotsEnabled(peer, cluster, service);
      return new JsonResponse<Integer>("OK", enabled);
    } catch (Exception e) {
      LOG.error("getHiveWarehouseSnapshotsEnabled", e);
      return new JsonResponse<Integer>(e);
    }
  }

  private static class ExternalAccountInfo {

    private String name;
    private String displayName;
    @JsonProperty
    private String provider;

    ExternalAccountInfo(String name, String displayName, String provider) {
      this.name = name;
      this.displayName = displayName;
      this.provider = provider;
    }

    public String getName() {
      return name;
    }

    public String getDisplayName() {
      return displayName;
    }
  }

  @RequestMapping(value = "bdr2/cloudAccounts", params = "format=json")
  public void cloudAccounts(HttpServletResponse response) throws IOException {
    List<ExternalAccountInfo> retList = Lists.newLinkedList();
    CmfEntityManager em = createCmfEntityManager();
    try {
      em.beginForRollbackAndReadonly();
      // Rows are grouped by account type, in the iteration order of
      // SUPPORTED_EXTERNAL_ACCOUNT_TYPES, and then in the order each query returns them.
      for (DbExternalAccountType type : ReplicationUtils.SUPPORTED_EXTERNAL_ACCOUNT_TYPES) {
        List<DbExternalAccount> accounts = em.findExternalAccountsByType(type);
        // Only ADLS_AD_SVC_PRINC_AUTH is labelled Azure Data Lake; any other supported type is
        // labelled Amazon S3, so a newly supported type would show as Amazon S3 unless this test
        // changes.
        String provider = type == DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH ?
            "Azure Data Lake" :
            "Amazon S3";
        for (DbExternalAccount account : accounts) {
          retList.add(new ExternalAccountInfo(account.getName(), account.getDisplayName(), provider));
        }
      }
    } finally {
      em.close();
    }
    writeJackson2JsonToHttpResponse(retList, response);
  }

  /**
   * Issues an EXPIRE_LOGS command on the named cluster and returns the resulting ApiCommand as the
   * response body.
   */
  @RequestMapping(value = "bdr2/expireLogs", method = RequestMethod.GET)
  @ResponseBody
  public ApiCommand internalExpireLogs(
      @RequestParam(value = "clusterName", required = true) String clusterName,
      @RequestParam(value = "days", required = false) Long days) {
    // With no days parameter the command gets BDRLogExpirationCommand.CM_CONFIGURED in place of an
    // explicit day count.
    if (days == null) {
      days = BDRLogExpirationCommand.CM_CONFIGURED;
    }

    return daoFactory.newCommandManager().issueClusterCommand(
        clusterName,
        CommandPurpose.EXPIRE_LOGS,
        LogExpireCmdArgs.of(days, false));
  }
}
