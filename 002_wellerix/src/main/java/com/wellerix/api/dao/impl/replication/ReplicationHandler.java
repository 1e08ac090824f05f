package com.wellerix.api.dao.impl.replication;

import com.wellerix.api.ApiClient;
import com.wellerix.api.ApiRootResourceImpl;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.impl.ApiModelFactory;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.api.model.ApiReplicationCommand;
import com.wellerix.api.model.ApiReplicationSchedule;
import com.wellerix.api.model.ApiReplicationScheduleDataLimits;
import com.wellerix.api.model.ApiReplicationState;
import com.wellerix.api.v13.ReplicationsResourceV13;
import com.wellerix.api.v13.RootResourceV13;
import com.wellerix.cmf.command.CmdAlertConfig;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.CmPeerType;
import com.wellerix.cmf.model.DbCmPeer;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.security.components.SslHelper;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.web.cmf.AppContext;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for replication handlers. This basically converts the API objects for service replication
 * into commands and validates them.
 */
public abstract class ReplicationHandler {

  /**
   * The logger is named after ApiModelFactory, so messages from this class appear under that
   * category.
   */
  private final Logger LOG = LoggerFactory.getLogger(ApiModelFactory.class);

  public static enum ScheduleOperations {
    CREATE,
    DELETE,
    UPDATE,
    EXECUTE,
    READ
  }

  /**
   * Keys are service type strings; the map is immutable and each handler is a single shared
   * instance, so handlers must hold no per-call state.
   */
  private static final Map<String, ReplicationHandler> HANDLERS;
  static {
    HANDLERS = ImmutableMap.<String, ReplicationHandler>builder()
      .put("HDFS", new HdfsReplicationHandler())
      .put("HIVE", new HiveReplicationHandler())
      .put("HBASE", new HBaseReplicationHandler())
      .put("HIVE_ON_TEZ", new Hive3ReplicationHandler())
      .build();
  }

  /**
   * Gets a replication handler for the given service.
   *
   * @param service the DbService
   * @param treatAsDfs if true, then use the DFS replication handler if no other handler can be found for
   *        the given service.
   * @return a replication handler
   */
  public static ReplicationHandler getHandler(DbService service, boolean treatAsDfs) {
    // An unknown type falls back to the HDFS handler only when treatAsDfs is set; otherwise it
    // fails with IllegalArgumentException.
    ReplicationHandler handler = HANDLERS.get(service.getServiceType());
    if (handler == null && treatAsDfs) {
      handler = HANDLERS.get("HDFS");
    }

    Preconditions.checkArgument(handler != null, "Replication not supported for service %s, type %s.",
        service.getName(), service.getServiceType());
    return handler;
  }

  /**
   * Returns the service's command for the replication command
   *
   * @return the service command
   */
  public abstract String getCommandName();

  /**
   * Get a MapReduce service job info of a Replication Command.
   *
   * @param cmd Db Command object, should be the parent Replication Command.
   */
  public abstract JobInfo getMapreduceJobInfo(DbCommand cmd);

  /**
   * Create command arguments from schedule and replication policy information.
   *
   * @param service Db Service object.
   * @param oldArguments existing command arguments string, in JSON form.
   * @param allowDryRuns whether to allow dry-run commands.
   * @return New command arguments.
   */
  public final SvcCmdArgs createCommandArguments(DbService service, ApiReplicationSchedule newSchedule,
      String oldArguments, boolean allowDryRuns) {

    // The alert flags from the schedule are applied after the subclass builds the arguments, so
    // they replace any alert config the subclass set.
    SvcCmdArgs cmdArgs = createCommandArgumentsImpl(service, newSchedule, oldArguments, allowDryRuns);
    cmdArgs.setAlertConfig(new CmdAlertConfig(newSchedule.getAlertOnStart(),
          newSchedule.getAlertOnSuccess(), newSchedule.getAlertOnFail(), newSchedule.getAlertOnAbort()));
    return cmdArgs;
  }

  /**
   * Create command arguments from a replication command that was previously run.
   *
   * @param dbArgs existing command arguments string, in JSON form.
   * @param forceDryRun true to override the dry-run indicator in the command arguments.
   * @return New command arguments.
   */
  public final SvcCmdArgs createCommandArguments(String dbArgs, boolean forceDryRun) {
    // Unlike the schedule-based overload, this one does not set an alert config.
    return createCommandArgumentsImpl(dbArgs, forceDryRun);
  }

  /**
   * Implementation of the above.
   *
   * @see #createCommandArguments(DbService, ApiReplicationSchedule, String, boolean)
   */
  protected abstract SvcCmdArgs createCommandArgumentsImpl(DbService service, ApiReplicationSchedule newSchedule,
      String oldArguments, boolean allowDryRuns);

  /**
   * Implementation of the above.
   *
   * @see #createCommandArguments(String, boolean)
   */
  protected abstract SvcCmdArgs createCommandArgumentsImpl(String cmdArgs, boolean forceDryRun);

  /**
   * Create replication arguments from given server command params and given local service.
   *
   * @param service Db Service object for local service being replicated.
   * @param cmdArgs Command Args.
   * @param scheduleArgs Schedule Args.
   */
  public abstract void createReplicationArguments(DbService service,
      SvcCmdArgs cmdArgs, ApiReplicationSchedule scheduleArgs);

  /**
   * Validate a ApiReplicationSchedule object.
   *
   * @param sdp ServiceDataProvider
   * @param em EntityManager
   * @param scheduleArgs Schedule Args.
   */
  public abstract void validateSchedule(ServiceDataProvider sdp, CmfEntityManager em, ApiReplicationSchedule scheduleArgs);

  /**
   * Validate the new schedule that is being used to update, to ensure it is a valid update.
   * Immutable fields should not be allowed to change, etc.
   */
  public void validateScheduleUpdate(ServiceDataProvider sdp, CmfEntityManager em, ApiReplicationSchedule scheduleArgs) {
    // By default an update gets the same checks as a create; subclasses override this to also
    // guard immutable fields.
    validateSchedule(sdp, em, scheduleArgs);
  }

  /**
   * Overloadable method to delete any data stored in the schedule arguments.
   */
  public void deleteSchedule(OperationsManager operationsManager,
      CmfEntityManager em, DbService service, DbCommandSchedule dbSchedule, ApiReplicationSchedule apiSchedule) {
  }

  /**
   * Create a result object for consumption by the API.
   *
   * @param sdp ServiceDataProvider.
   * @param cmd DbCommand
   * @param replicationResult Replication Command populated by replication handler with command result information.
   * @param view Data view to use for the result.
   * @param limits Limits on number of errors/endpoints/etc to return.
   */
  public abstract void createReplicationResult(ServiceDataProvider sdp, DbCommand cmd,
      ApiReplicationCommand replicationResult, DataView view, ApiReplicationScheduleDataLimits limits);

  /*
   * Checks if particular service is supported for replication.
   *
   * @param service Db Service object for the service to check for.
   * @param treatAsDfs for unknown services, lets us treat them like DFS services (applies to proxy services)
   * @return true if the service is supported.
   */
  public static boolean isSupported(DbService service, boolean treatAsDfs) {
    // Services older than CDH 4.0.0 are unsupported even if their type has a handler.
    if (!service.getServiceVersion().atLeast(CdhReleases.CDH4_0_0)) {
      return false;
    }

    if (HANDLERS.containsKey(service.getServiceType())) {
      return true;
    }
    // HANDLERS always holds "HDFS", so for unknown types this reduces to treatAsDfs.
    return treatAsDfs && HANDLERS.containsKey("HDFS");
  }


  /**
   * Returns the latest state of a service replication
   *
   * @param service
   * @param daoFactory
   * @return the replication state, or null if not available
   */
  public ApiReplicationState getReplicationState(DbService service, DAOFactory daoFactory) {
    // Null means no state is available; handlers that track state override this.
    return null;
  }

  /**
   * Hook to set additional configs on the command arguments for the given schedule operation.
   * Does nothing by default.
   */
  public void setAdditionalConfigs(ScheduleOperations op, SvcCmdArgs cmdArgs) {
  }

  /**
   * Overloadable method to transfer omitted fields from oldSchedule into newSchedule
   */
  public void copyOmittedFields(ApiReplicationSchedule newSchedule, DbCommandSchedule oldSchedule) {
  }

  /**
   * On-delete and on-enable hooks. Not every replication handler will want these actions
   *
   */
  public void addMetricsSchedule(CmfEntityManager em, ServiceDataProvider sdp, DbService service) {
  }

  public void deleteMetricsSchedule(CmfEntityManager em, ServiceDataProvider sdp, DbService service) {
  }

  /**
   * Getting history of schedule from commands or somewhere else?
   */
  public boolean getHistoryFromCommands() {
    // True means history is read from command records; a handler returning false must override
    // getHistory.
    return true;
  }

  /**
   * If replication handler does not use the ordinary command objects,
   * it must provide its own implementation for the history() command.
   */
  public List<ApiReplicationCommand> getHistory(CmfEntityManager em, ServiceDataProvider sdp,
                                                DbCommandSchedule dbSchedule, int offset, int limit) {
    return null;
  }

  public static class JobInfo {
    private String mapreduceServiceName;
    private String jobId;
    public String getMapreduceServiceName() {
      return mapreduceServiceName;
    }
    public void setMapreduceServiceName(String mapreduceServiceName) {
      this.mapreduceServiceName = mapreduceServiceName;
    }
    public String getJobId() {
      return jobId;
    }
    public void setJobId(String jobId) {
      this.jobId = jobId;
    }
    @Override
    public String toString() {
      return MoreObjects.toStringHelper(this)
          .add("jobId", jobId)
          .add("mapreduceServiceName", mapreduceServiceName)
          .toString();
    }
  }

  /**
   * Results are inline bytes when no result path is set, otherwise a JSON file at that path. A
   * path that is not a regular file yields an empty map rather than an error, and an IOException
   * is rethrown unchecked.
   */
  @SuppressWarnings({ "rawtypes"})
  protected Map deserializeResult(DbCommand cmd) {
    if (StringUtils.isEmpty(cmd.getResultDataPath())) {
      return JsonUtil2.valueFromBytes(HashMap.class, cmd.getResultData());
    }

    File result = new File(cmd.getResultDataPath());
    if (result.isFile()) {
      try {
        // The stream opened here is never closed in this method.
        return JsonUtil2.valueFromStream(HashMap.class, new FileInputStream(result));
      } catch (IOException ioe) {
        throw new RuntimeException(ioe);
      }
    }
    return new HashMap();
  }

  /**
   * Checks if the given Hive service reports incremental export as enabled.
   *
   * @param daoFactory The DAO factory used to fetch results
   * @param peerName   Name of a peer in case the service is in a remote cluster
   * @param clusterName The name of the cluster to be checked against
   * @param hiveServiceName The service name of the Hive server
   * @return true iff the replication state of the Hive service has incremental export enabled
   */
  public static boolean checkIfSourceHasIncrExportSupport(ScmDAOFactory daoFactory,
                                                          String peerName, String clusterName,
                                                          String hiveServiceName) {
    ApiClient client = null;
    boolean incrementalExportEnabled;
    try {
      RootResourceV13 rootResource;
      // A non-null peer name means the Hive service is on a remote cluster, reached through the
      // REST client using the stored REPLICATION peer's credentials; otherwise the local API root
      // is used.
      if (peerName != null) {
        DbCmPeer peer = null;
        CmfEntityManager cmfEM = Preconditions.checkNotNull(CmfEntityManager.currentCmfEntityManager());
        // If no REPLICATION peer has this name, peer is null and the next call throws
        // NullPointerException.
        peer = cmfEM.findCmPeerByNameAndType(peerName, CmPeerType.REPLICATION);
        client = new ApiClient(peer.getUrl(),
            peer.getUsername(), peer.getPassword(), AppContext.getBeanByClass(SslHelper.class));

        // The version string is expected as a letter followed by a number, e.g. "v19" gives 19.
        // Peers below v13 lack the needed resource, so the answer is false without querying. A
        // string that is not of this form throws NumberFormatException.
        if (Integer.valueOf(client.getCurrentVersion().substring(1)) < 13) {
          return false;
        }

        rootResource = client.getRootV13();
      } else {
        ApiRootResourceImpl apiRootResource =
            new ApiRootResourceImpl(daoFactory);

        rootResource = apiRootResource.getLatestRoot();
      }

      ReplicationsResourceV13 replicationsResource =
          rootResource.getClustersResource()
              .getServicesResource(clusterName)
              .getReplicationsResource(hiveServiceName);

      ApiReplicationState replicationState =
          replicationsResource.getReplicationState(DataView.SUMMARY);

      // Auto-unboxing throws NullPointerException if the state leaves this flag null.
      incrementalExportEnabled = replicationState.getIncrementalExportEnabled();
    } finally {
      // The client is closed on every path, including the early return for old peers and any
      // exception.
      if (client != null) {
        client.close();
      }
    }
    return incrementalExportEnabled;
  }

  public boolean isScheduleActive(DbCommandSchedule schedule) {
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();

    // Fetches at most one active command (offset 0, limit 1), since only whether any exists
    // matters.
    List<DbCommand> commands = em.findActiveCommandsBySchedule(schedule, true, 0, 1);
    if (commands != null && !commands.isEmpty()) {
      return true;
    }

    LOG.debug("Schedule {} has no active commands, marking as not active", schedule.getId());
    return false;
  }

  /**
   * Returns 'true' if this is an external replication schedule.
   */
  public boolean isExternallyScheduled() {
    return false;
  }
}
