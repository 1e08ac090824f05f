/*
 * Handles a service that links a compute cluster to services on a base cluster. Most questions
 * asked of it (connector support, connector creation, health, credentials) are answered by finding
 * the connected services through the registry's data context handler and passing each one to its
 * own handler. Service state is instead derived from every other service in the same cluster.
 * Before start, it adds a step that creates the compute cluster's directory on the base cluster's
 * HDFS, run through a running NameNode. A single gateway role handler supplies the role map and
 * the client configuration.
 */
package com.wellerix.cmf.service.dataContextConnector;

import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdStepOrderInfo;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.dataContext.DataContextHandler;
import com.wellerix.cmf.model.ClusterType;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.ClientConfigHandler;
import com.wellerix.cmf.service.ConnectorContext;
import com.wellerix.cmf.service.CreateDirCmdWork;
import com.wellerix.cmf.service.CrossClusterCapable;
import com.wellerix.cmf.service.DeployServiceClientConfigsCommand;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceConnector;
import com.wellerix.cmf.service.ServiceConnectorType;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.ServiceType;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data Context Connector links a Base Cluster to a Compute Cluster.
 */

@SuppressWarnings("unchecked")
public class DataContextConnectorServiceHandler
    extends AbstractServiceHandler implements CrossClusterCapable {

  public static final Release SINCE = CdhReleases.CDH5_7_0;
  public static final String SERVICE_TYPE = "DATA_CONTEXT_CONNECTOR";
  public static final String SERVICE_DESCRIPTION_RESOURCE_ID =
      "message.dataContextConnector.desc";
  private static final Logger LOG =
      LoggerFactory.getLogger(DataContextConnectorServiceHandler.class);
  private final ServiceDataProvider sdp;
  /**
   * Static, so it is shared by all instances and reassigned by each constructor call; the lambdas
   * below use it to resolve each connected service's own handler.
   */
  private static ServiceHandlerRegistry shr;
  private final GatewayRoleHandler gatewayRoleHandler;
  /**
   * Built once from the gateway handler in the constructor and returned by getRoleHandlerMap.
   */
  private ImmutableMap<String, RoleHandler> roleHandlers;

  public RoleHandler getGatewayRoleHandler(){
    return gatewayRoleHandler;
  }
  /**
   * The only role type; its config locator is keyed by this service type and the constant's name.
   */
  public static enum RoleNames implements ConfigLocator.HasConfigLocator {
    GATEWAY;

    @Override
    public ConfigLocator getConfigLocator() {
      return ConfigLocator.getConfigLocator(SERVICE_TYPE, name());
    }
  }

  /**
   * Service types skipped when computeServiceState aggregates the cluster; excluding its own type
   * also keeps computeServiceState from calling itself for this same service.
   */
  public static final Set<String> IGNORE_SERVICES_FOR_HEALTH_CALC = ImmutableSet
      .of(SERVICE_TYPE, "CORE_SETTINGS");

  /**
   * Null checks run before the role handler is built; initialize() runs last, after the role
   * handler map and service commands are set.
   */
  protected DataContextConnectorServiceHandler(
      ServiceDataProvider sdp, Release serviceVersion) {
    super(sdp, serviceVersion, SERVICE_TYPE, SERVICE_DESCRIPTION_RESOURCE_ID);
    this.sdp = Preconditions.checkNotNull(sdp);
    shr = Preconditions.checkNotNull(sdp.getServiceHandlerRegistry());
    gatewayRoleHandler = new GatewayRoleHandler(this, sdp);
    roleHandlers = HandlerUtil.makeRoleHandlerMap(gatewayRoleHandler);
    addServiceCommands(new DeployServiceClientConfigsCommand(sdp));
    initialize();
  }

  @Override
  public List<DbService> getServicesConnectedBy(DbService dccService) {
    DataContextHandler dch = shr.getDataContextHandler();
    return dch.getConnectedServices(ConnectorContext.of(dccService));
  }

  @Override
  public <R extends ServiceConnector> boolean supportsConnectorType(
      ServiceConnectorType<R> connectorType,
      ConnectorContext connectorCxt) {
    // A null context or type means no support rather than an exception.
    if (connectorCxt == null || connectorType == null) {
      return false;
    }
    DataContextHandler dch = shr.getDataContextHandler();
    // True as soon as any connected service's own handler supports the type; with no connected
    // services the answer is false.
    return dch.getConnectedServices(connectorCxt)
        .stream().anyMatch(
            connService -> shr.get(connService).supportsConnectorType(
                connectorType, ConnectorContext.of(connService)));
  }

  @Override
  public <R extends ServiceConnector> R createConnector(
      ServiceConnectorType<R> connectorType,
      DbService dccService) {
    Preconditions.checkNotNull(dccService);
    Preconditions.checkArgument(SERVICE_TYPE.equals(dccService.getServiceType()));
    // Same support test as supportsConnectorType, applied to each connected service.
    Predicate<DbService> connectorTypePredicate = (DbService connService) ->
        shr.get(connService).supportsConnectorType(connectorType,
                ConnectorContext.of(connService));
    // The first supporting service, in the order the data context handler returns, gets the
    // connector; null when none supports the type.
    return this.getServicesConnectedBy(dccService)
        .stream().filter(connectorTypePredicate)
        .findFirst()
        .map(connService -> shr.createServiceConnector(connectorType, connService))
        .orElse(null);
  }

  /**
   * Factory entry that builds a handler for a given release.
   */
  public static final ServiceType TYPE = new ServiceType(SERVICE_TYPE, SINCE) {

    @Override
    public ServiceHandler createHandlerImpl(Release version, ServiceDataProvider sdp) {
      return new DataContextConnectorServiceHandler(sdp, version);
    }

  };

  /**
   * Parameter specs are kept as proposed, with nothing added or removed.
   */
  @Override
  protected Set<ParamSpec<?>> getParamSpecs(ImmutableSet<ParamSpec<?>> proposed) {
    return proposed;
  }

  @Override
  protected ImmutableMap<String, RoleHandler> getRoleHandlerMap() {
    return roleHandlers;
  }

  @Override
  public boolean isSupported(String roleType) {
    // Case-sensitive match against the enum name, so only "GATEWAY" is supported.
    return roleType.equals(RoleNames.GATEWAY.toString());
  }

  @Override
  public ServiceState computeServiceState(DbService dccService) {
    // Scans every service in the same cluster, not only the connected ones.
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    List<ServiceState> servicesState = em.findServicesInCluster(dccService.getCluster())
        .stream().filter(service -> !IGNORE_SERVICES_FOR_HEALTH_CALC
            .contains(service.getServiceType()))
        .map(service -> shr.get(service).computeServiceState(service))
        .collect(Collectors.toList());
    // Example: states [NA, NA] give NA; [STOPPED, NA] give STOPPED; any other state, such as one
    // RUNNING, gives RUNNING. An empty list also satisfies allMatch and gives NA.
    if (servicesState.stream().allMatch(state -> state == ServiceState.NA)) {
      return ServiceState.NA;
    }
    if (servicesState.stream().allMatch(state -> state == ServiceState.STOPPED ||
        state == ServiceState.NA)) {
      return ServiceState.STOPPED;
    }
    return ServiceState.RUNNING;
  }

  @Override
  public Enums.ScmHealth getHealth(DbService dccService) {
    // The aggregate is the value with the highest ordinal, so it depends on the declaration order
    // of Enums.ScmHealth; with no connected services the result is UNKNOWN.
    Optional<Enums.ScmHealth> aggregateHealth =  getServicesConnectedBy(dccService)
        .stream().map(service -> shr.get(service).getHealth(service))
        .max(Comparator.comparingInt(Enum::ordinal));
    return aggregateHealth.orElse(Enums.ScmHealth.UNKNOWN);
  }

  @Override
  public int getMaxInstanceCount() {
    return 1;
  }

  @Override
  public boolean isInExpressWizard() {
    return false;
  }

  @Override
  public boolean requiresCredentials(CmfEntityManager cfm, final DbService dccService) {
    DbCluster cluster = dccService.getCluster();
    // Only compute clusters can need credentials here, and only if the connected storage service's
    // handler says so; every other case answers false.
    if (cluster.getClusterType() == ClusterType.COMPUTE_CLUSTER) {
      // Finds a connected service that supports DfsConnector; null when none does.
      DfsConnector dfsConnector = createConnector(DfsConnector.TYPE, dccService);
      if (dfsConnector != null) {
        DbService dfsService = dfsConnector.getService();
        ServiceHandler serviceHandler = shr.get(dfsService);
        return serviceHandler.requiresCredentials(cfm, dfsService);
      }
    }
    return false;
  }

  @Override
  public ClientConfigHandler getClientConfigHandler(){
    // A new client config handler is built on each call.
    return new DataContextClientConfigHandler(sdp, this);
  }

  /**
   * Picks the first base service of type HDFS from the cluster's data context; null when there is
   * none.
   */
  public static DbService getRemoteHdfs(DbCluster compute) {
    return compute.getFromDataContext().getBaseServices().stream()
        .filter(s -> s.getServiceType().equals("HDFS")).findFirst()
        .orElse(null);
  }

  /**
   * Example: a compute cluster with id 7 gives "/mc/7/fs"; a null or non-compute cluster gives
   * null.
   */
  public static String getBasePathPrefix(DbCluster cluster) {
    if (cluster != null &&
        cluster.getClusterType() == ClusterType.COMPUTE_CLUSTER) {
      String basePath = getClusterPath(cluster);
      if (basePath != null) {
        return basePath + "/fs";
      }
    }
    return null;
  }

  /**
   * Example: id 7 gives "/mc/7"; the id is concatenated as is.
   */
  public static String getClusterPath(DbCluster compute) {
    return "/mc/" + compute.getId();
  }

  // Adds a step creating the compute cluster's directory on the base cluster's HDFS.
  @Override
  public ImmutableMap<CmdStepOrderInfo, CmdStep> getStepsBeforeStart(DbService service)
      throws CmdWorkCreationException {
    DbCluster computeCluster = service.getCluster();

    // With no base HDFS, only the inherited steps are returned.
    DbService baseHdfs = getRemoteHdfs(computeCluster);
    CmdStepOrderInfo.CmdStepLocator step = new CmdStepOrderInfo.CmdStepLocator(null, "Compute cluster start");
    // Order info is built around a step locator named "Compute cluster start".
    CmdStepOrderInfo orderInfo = new CmdStepOrderInfo(ConfigEvaluationContext.of(sdp), step, null);
    ImmutableMap.Builder steps = ImmutableMap.builder();
    // Inherited steps go in first, so the directory step is added alongside them.
    steps.putAll(super.getStepsBeforeStart(service));

    if (baseHdfs == null) {
      return steps.build();
    }
    HdfsServiceHandler hdfsSh = (HdfsServiceHandler) shr.get(baseHdfs);
    DbRole nnToUse = null;
    // Uses the first NameNode whose configured status is RUNNING; a missing one is only reported
    // after the group has been read.
    for (DbRole nn : hdfsSh.getNameNodes(baseHdfs)) {
      if (nn.getConfiguredStatusEnum() == RoleState.RUNNING) {
        nnToUse = nn;
        break;
      }
    }
    hdfsSh.getHdfsUser(baseHdfs);
    String group = null;
    try {
      // The group comes from the base HDFS service config, parsed for the HDFS handler's version;
      // a parse failure is rethrown unchecked.
      group = hdfsSh.getProcessGroupParamSpec().extractFromStringMap(baseHdfs.getServiceConfigsMap(),
          hdfsSh.getVersion());
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
    // No running NameNode aborts building the steps with a runtime exception.
    if (nnToUse == null) {
      throw new RuntimeException("Cannot find a suitable namenode role in base cluster");
    }

    // Same path as getBasePathPrefix, e.g. "/mc/7/fs", created as the HDFS user and the group read
    // above, with mode 0777.
    CmdWork clusterDir = CreateDirCmdWork.of(nnToUse, getClusterPath(computeCluster) + "/fs", hdfsSh.getHdfsUser(baseHdfs), group, "0777");
    steps.put(orderInfo, CmdStep.of(clusterDir));

    return steps.build();

  }

  /**
   * Rename and delete are not offered for this service.
   */
  @Override
  public boolean isRenameServiceApplicable() {
    return false;
  }

  @Override
  public boolean isDeleteServiceApplicable() {
    return false;
  }

}
