package com.wellerix.cmf.service;

import com.wellerix.cmf.FeatureAware;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.AddCustomCertsCommand;
import com.wellerix.cmf.command.BasicCommandHandler;
import com.wellerix.cmf.command.ClusterCommandHandler;
import com.wellerix.cmf.command.ClusterTemplateImportCommand;
import com.wellerix.cmf.command.ClustersPerfInspectorCommand;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.command.GenerateCmcaCommand;
import com.wellerix.cmf.command.GlobalAuditEvictorCommand;
import com.wellerix.cmf.command.GlobalCommandHandler;
import com.wellerix.cmf.command.GlobalHostInstallCommand;
import com.wellerix.cmf.command.GlobalPoolsRefreshCommand;
import com.wellerix.cmf.command.HostCommandHandler;
import com.wellerix.cmf.command.HostsPerfInspectorCommand;
import com.wellerix.cmf.command.MigrateCmcaToDbCommand;
import com.wellerix.cmf.command.RefreshParcelsInfoCommand;
import com.wellerix.cmf.command.RoleCommandHandler;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.components.CommandStorage;
import com.wellerix.cmf.command.datacollection.GlobalCollectHostStatisticsApiCommand;
import com.wellerix.cmf.command.datacollection.GlobalCollectHostStatisticsCommand;
import com.wellerix.cmf.command.datacollection.GlobalEstimateHostStatisticsCommand;
import com.wellerix.cmf.command.datacollection.ReplicationDiagnosticsCollectionCommand;
import com.wellerix.cmf.command.downloadandexecute.DownloadAndExecuteCommand;
import com.wellerix.cmf.command.downloadandexecute.GenerateCopyDockerCommand;
import com.wellerix.cmf.command.downloadandexecute.GenerateExternalVaultSetupCommand;
import com.wellerix.cmf.command.downloadandexecute.InstallControlPlaneCommand;
import com.wellerix.cmf.command.downloadandexecute.UninstallControlPlaneCommand;
import com.wellerix.cmf.command.downloadandexecute.UpdateControlPlaneValuesYamlCommand;
import com.wellerix.cmf.command.downloadandexecute.UpgradeControlPlaneCommand;
import com.wellerix.cmf.command.inspector.InspectorCommand;
import com.wellerix.cmf.dataContext.DataContextHandler;
import com.wellerix.cmf.externalAccounts.AltusExternalAccountCategoryHandler;
import com.wellerix.cmf.externalAccounts.AwsExternalAccountCategoryHandler;
import com.wellerix.cmf.externalAccounts.AzureExternalAccountCategoryHandler;
import com.wellerix.cmf.externalAccounts.ExternalAccountCategoryHandler;
import com.wellerix.cmf.externalAccounts.ExternalAccountTypeHandler;
import com.wellerix.cmf.externalAccounts.S3GuardPruneCommand;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbExternalAccountCategory;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbNull;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums.CommandScope;
import com.wellerix.cmf.model.Enums.ConfigScope;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.security.DeleteCredentialsCommand;
import com.wellerix.cmf.security.GenerateCredentialsAdhocCommand;
import com.wellerix.cmf.security.GenerateCredentialsCommand;
import com.wellerix.cmf.security.ImportCredentialsCommand;
import com.wellerix.cmf.service.auth.AuthServiceHandler;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ProcessStalenessCheckCommand;
import com.wellerix.cmf.service.config.ProcessStalenessSuccessWaitCommand;
import com.wellerix.cmf.service.impl.VersionedCDHClusterHandler;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.CmReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmf.version.ReleaseRangeMap;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.cmf.FeatureUnavailableException;
import com.wellerix.server.cmf.GlobalWaitCommand;
import com.wellerix.server.cmf.HeartbeatRequester;
import com.wellerix.server.cmf.quickfix.ReconcileRoleStatusCommand;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.RangeMap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class stores all the ServiceHandlers present in CM and provides a way to
 * retrieve them.
 */
public class ServiceHandlerRegistry {

  /**
   * Listener for registry events.
   */
  public interface Listener {
    /**
     * A service handler has been added to the registry.
     *
     * @param handler The service handler added.
     */
    void added(ServiceHandler handler);

    /**
     * A service handler has been removed from the registry.
     *
     * @param handler The service handler removed.
     */
    void removed(ServiceHandler handler);
  }

  /**
   * Feature manager that reports every feature as available.
   */
  public static class NopFeatureManagerImpl implements FeatureManager {

    @Override
    public boolean hasFeature(ProductState.Feature feature) {
      return true;
    }

    @Override
    public void check(FeatureAware fa) throws FeatureUnavailableException {
    }

    @Override
    public void addListener(ProductState.Feature feature, FeatureManager.FeatureEventListener listener) {
    }

    @Override
    public Set<ParamSpec<Boolean>> getFeatureFlags() {
        return ImmutableSet.of();
    }

    @Override
    public ProductState.Feature getFeature(ParamSpec<Boolean> featureFlag) {
        return null;
    }

    @Override
    public boolean getFeatureFlag(ProductState.Feature feature) {
        return false;
    }

    @Override
    public void setFeatureFlag(ProductState.Feature feature, boolean state) {
    }
  }

  private static Logger LOG = LoggerFactory.getLogger(ServiceHandlerRegistry.class);

  private final CommandContainerImpl<GlobalCommandHandler<? extends CmdArgs>> commandContainer;
  private Map<String, RangeMap<Release, ServiceHandler>> handlers;
  private final List<Listener> listeners;
  private Map<Long, ClusterHandler> clusterHandlers;
  private Set<ServiceHandler> disabledHandlers;
  private Map<DbExternalAccountCategory, ExternalAccountCategoryHandler> externalAccountHandlers;
  private DataContextHandler dataContextHandler;
  private Set<ParamSpec<?>> hostHandlerParams;
  private Set<ParamSpec<?>> scmHandlerParams;
  private HeartbeatRequester hbRequester;
  // Can't make them final because of the populate API
  private HostHandler hostHandler;
  private ScmHandler scmHandler;
  private final Semaphore commandRequests;
  private final FeatureManager featureManager;
  private ServiceDataProvider sdp;

  @Deprecated
  public ServiceHandlerRegistry() {
    this(null, null, new NopFeatureManagerImpl());
  }

  public ServiceHandlerRegistry(HeartbeatRequester hbRequester,
      Semaphore commandRequests, FeatureManager featureManager) {
    this.handlers = Maps.newHashMap();
    this.listeners = Lists.newCopyOnWriteArrayList();
    this.clusterHandlers = Maps.newHashMap();
    this.disabledHandlers = Sets.newHashSet();
    this.externalAccountHandlers = Maps.newHashMap();
    this.hbRequester = hbRequester;
    this.commandRequests = commandRequests;
    this.featureManager = featureManager;
    this.commandContainer = new CommandContainerImpl<>();
  }

  public void addListener(Listener listener) {
    this.listeners.add(listener);
  }

  public void removeListener(Listener listener) {
    this.listeners.remove(listener);
  }

  /**
   * Add the ServiceHandler to the registry.
   */
  public void add(ServiceHandler h) {
    Preconditions.checkNotNull(h);
    LOG.debug("Adding ServiceHandler {}", h);
    // The handler's supported release range becomes its key; a range that overlaps one already
    // registered for the same service type is handled by the range map's put, not rejected here.
    RangeMap<Release, ServiceHandler> map = getHandlerMapForType(h.getServiceType());
    map.put(h.getSupportedReleaseRange(), h);
    // Re-reading the map right after the put confirms the handler is stored under its own
    // equality; if it is not, this throws before any listener hears of it.
    validateAndGetHandlerMap(h); // Helps us catch errors early
    // Listeners are notified only after the handler is in the map, so a listener that looks it up
    // finds it. The copy-on-write list lets listeners be added or removed during this loop.
    for (Listener listener : listeners) {
      listener.added(h);
    }
  }

  /**
   * Creates and stores an empty map on first use, so lookups of an unknown service type leave an
   * empty entry behind rather than returning null.
   */
  private RangeMap<Release, ServiceHandler> getHandlerMapForType(String serviceType) {
    RangeMap<Release, ServiceHandler> map = handlers.get(serviceType);
    if (map == null) {
      map = ReleaseRangeMap.create();
      handlers.put(serviceType, map);
    }
    return map;
  }

  /**
   * Add the global command handler to the registry.
   */
  public final void add(GlobalCommandHandler<? extends CmdArgs> h) {
    commandContainer.addCommand(h);
  }

  /**
   * Add the ClusterHandler to the registry.
   */
  public void add(ClusterHandler h) {
    Preconditions.checkNotNull(h);
    long version = h.getClusterVersion();
    // Cluster versions are unique keys; registering a second handler for the same version throws
    // instead of silently replacing the first.
    if (clusterHandlers.containsKey(version)) {
      throw new RuntimeException("Handler for cluster version " + version + " is already registered");
    }
    this.clusterHandlers.put(version, h);
  }

  /**
   * Add the ExternalAccountCategoryHandler to the registry.
   */
  public void add(ExternalAccountCategoryHandler h) {
    // Unlike cluster handlers, a second handler for the same category replaces the earlier one
    // without error.
    this.externalAccountHandlers.put(h.getCategory(), h);
  }

  /**
   * Remove the handler from the registry.
   */
  public void remove(ServiceHandler h) {
    Preconditions.checkNotNull(h);
    LOG.debug("Removing ServiceHandler {}", h);
    // The handler's uninstall hook runs before the existence check, so it runs even when the
    // handler was never registered and the removal then throws.
    h.onUninstall(CmfEntityManager.currentCmfEntityManager());
    RangeMap<Release, ServiceHandler> map = validateAndGetHandlerMap(h);
    removeRange(h, map);
    disabledHandlers.remove(h);
    for (Listener listener : listeners) {
      listener.removed(h);
    }
  }

  /**
   * Rebuilds the type's range map from the remaining handlers instead of deleting one range, so
   * removal does not depend on the range the handler reports now matching the range it was stored
   * under.
   */
  private void removeRange(ServiceHandler h,
      RangeMap<Release, ServiceHandler> map) {
    Collection<ServiceHandler> shs = Lists.newArrayList(map.asMapOfRanges().values());
    shs.removeAll(Collections.singleton(h));
    RangeMap<Release, ServiceHandler> newMap = ReleaseRangeMap.create();
    for (ServiceHandler sh : shs) {
      newMap.put(sh.getSupportedReleaseRange(), sh);
    }
    // The rebuilt map replaces the old one outright; callers holding the old map keep seeing the
    // removed handler.
    handlers.put(h.getServiceType(), newMap);
  }

  /**
   * @throws RuntimeException if handler is already disabled.
   */
  public void disable(ServiceHandler h) {
    // Validation first, so disabling an unregistered handler fails with "does not exist" rather
    // than being recorded.
    validateAndGetHandlerMap(h); // Helps us catch errors early
    if (disabledHandlers.contains(h)) {
      throw new RuntimeException("Handler for service type " + h.getServiceType() + " is already disabled.");
    }
    disabledHandlers.add(h);
  }

  /**
   * @throws RuntimeException if handler is already enabled.
   */
  public void enable(ServiceHandler h) {
    validateAndGetHandlerMap(h); // Helps us catch errors early
    if (!disabledHandlers.contains(h)) {
      throw new RuntimeException("Handler for service type " + h.getServiceType() + " is already enabled.");
    }
    disabledHandlers.remove(h);
  }

  /**
   * Return true if the service has a real handler that has not been disabled.
   */
  public boolean isSupported(DbService service) {
    // get(DbService) never returns null; an unknown service yields a placeholder, which counts as
    // unsupported here.
    ServiceHandler sh = get(service);
    return !sh.isPlaceholder() && !disabledHandlers.contains(sh);
  }

  /**
   * Return true if the handler has previously been added, irrespective of whether
   * it has been disabled or enabled.
   */
  public boolean isInstalled(ServiceHandler sh) {
    // Any RuntimeException from validation means "not installed"; registration is the only state
    // checked, not enablement.
    try {
      validateAndGetHandlerMap(sh);
      return true;
    } catch (RuntimeException e) {
      return false;
    }
  }

  private RangeMap<Release, ServiceHandler> validateAndGetHandlerMap(ServiceHandler h) {
    RangeMap<Release, ServiceHandler> map = handlers.get(h.getServiceType());
    if (map == null) {
      throw new RuntimeException("Handler for service type " +
                                 h.getServiceType() + " does not exist");
    }
    // Membership uses the handler's equality, so a handler equal to a registered one counts as
    // present.
    if (!map.asMapOfRanges().values().contains(h)) {
      throw new RuntimeException("Handler for service type " +
                                 h.getServiceType() + " release " + h.getVersion() +
                                 " does not exist");
    }
    return map;
  }

  /**
   * Populate this registry with the built-in command, cluster, external account
   * and service handlers.
   */
  public void populate(ServiceDataProvider sdp) {
    // The provider is kept so get(DbService) can build placeholder handlers for unregistered
    // services.
    this.sdp = sdp;
    add(new AddCustomCertsCommand(sdp));
    add(new HelloWorldCommand(sdp));
    add(new FirstRunCommand(sdp));
    add(new GlobalAuditEvictorCommand(sdp));
    add(new GlobalCollectHostStatisticsCommand(sdp));
    add(new GlobalCollectHostStatisticsApiCommand(sdp));
    add(new GlobalEstimateHostStatisticsCommand(sdp));
    add(new GenerateCredentialsCommand(sdp));
    add(new GenerateCredentialsAdhocCommand(sdp));
    add(new GenerateCmcaCommand(sdp));
    add(new DownloadAndExecuteCommand(sdp));
    add(new InstallControlPlaneCommand(sdp));
    add(new UpgradeControlPlaneCommand(sdp));
    add(new UpdateControlPlaneValuesYamlCommand(sdp));
    add(new UninstallControlPlaneCommand(sdp));
    add(new GenerateCopyDockerCommand(sdp));
    add(new GenerateExternalVaultSetupCommand(sdp));
    add(new DeleteCredentialsCommand(sdp));
    add(new ImportCredentialsCommand(sdp));
    add(new InspectorCommand(sdp));
    add(new HostsDecommissionCommand(sdp));
    add(new HostsRecommissionCommand(sdp));
    add(new HostsRecommissionWithStartCommand(sdp));
    add(new HostsBringUpCommand(sdp));
    add(new HostsBringDownCommand(sdp));
    add(new HostsRegenerateKeytabCommand(sdp));
    add(new HostsRecommissionAndExitMaintenanceModeCommand(sdp));
    add(new CmPeerTestCmdWorkCommand(sdp));
    add(new HostsStartRolesWithServiceWait(sdp));
    add(new GlobalWaitCommand(sdp));
    add(new RemoveHostsFromClusterCommand(sdp));
    add(new ProcessStalenessCheckCommand(sdp));
    add(new ProcessStalenessSuccessWaitCommand(sdp));
    add(new GlobalHostInstallCommand(sdp));
    add(new GlobalPoolsRefreshCommand(sdp));
    add(new ReplicationDiagnosticsCollectionCommand(sdp));
    add(new ClusterTemplateImportCommand(sdp));
    add(new S3GuardPruneCommand(sdp));
    add(new ReconcileRoleStatusCommand(sdp));
    add(new ClustersPerfInspectorCommand(sdp));
    add(new HostsPerfInspectorCommand(sdp));
    add(new MigrateCmcaToDbCommand(sdp));

    // Built-in cluster handlers
    add(new VersionedCDHClusterHandler(sdp, 3L));
    add(new VersionedCDHClusterHandler(sdp, 4L));
    add(new VersionedCDHClusterHandler(sdp, 5L));
    add(new VersionedCDHClusterHandler(sdp, 6L));
    add(new VersionedCDHClusterHandler(sdp, 7L));
    // Cluster version keys must be distinct; the negative key is registered like any other and
    // would clash only with another -3.
    add(new VersionedCDHClusterHandler(sdp, -3L));

    // Built-in external account handlers
    add(new AwsExternalAccountCategoryHandler());
    add(new AltusExternalAccountCategoryHandler());
    add(new AzureExternalAccountCategoryHandler());

    // This command is registered after the cluster and external account handlers, but
    // add(GlobalCommandHandler) uses only the command container, so its position among them
    // changes nothing here.
    add(new RefreshParcelsInfoCommand(sdp));

    // Register the service handlers
    new ServiceHandlerProvider(sdp, this).initialize();
    this.hostHandler = new HostHandler(sdp);
    this.scmHandler = new ScmHandler(sdp);
    this.dataContextHandler = new DataContextHandler(sdp);
    // Param sets are captured once here; replacing the host handler later through setHostHandler
    // does not refresh them, so getHostHandler(ParamSpec) still answers from the original
    // handler's params.
    this.hostHandlerParams = hostHandler.getConfigSpec().getParams();
    this.scmHandlerParams = scmHandler.getConfigSpec().getParams();
  }

  /**
   * Returns the data context handler registered with this ServiceHandlerRegistry.
   */
  public DataContextHandler getDataContextHandler() {
    return dataContextHandler;
  }

  // TODO rather than hardcoding, specify which services are non-cluster-scoped somehow
  // somewhere
  private static final Set<String> nonClusterServices = ImmutableSet.of(
      "MGMT",
      "AUTH");

  /**
   * Only "MGMT" and "AUTH" count as non-cluster services; they are looked up under the CM
   * management release rather than a CDH release.
   */
  public static boolean isNonClusterService(String serviceType) {
    return nonClusterServices.contains(serviceType);
  }

  /**
   * Scans every service in the database and keeps the non-cluster ones; the result is immutable.
   */
  public static Set<DbService> getNonClusterDbServices(CmfEntityManager cmfEM) {
    ImmutableSet.Builder<DbService> setBuilder = new ImmutableSet.Builder<DbService>();
    for (DbService service : cmfEM.findAllServices()) {
      if (nonClusterServices.contains(service.getServiceType())) {
        setBuilder.add(service);
      }
    }
    return setBuilder.build();
  }

  @Deprecated // Use get(String, DbCluster)
  @VisibleForTesting
  public ServiceHandler get(String serviceType, Long version) {
    // The version is unused for non-cluster services but is still required to be non-null.
    Preconditions.checkNotNull(version);
    return get(serviceType, isNonClusterService(serviceType) ?
                                CmReleases.MGMT :
                                CdhReleases.of(version));
  }

  /**
   * Get service handler that can handle a service of serviceType that goes with
   * the given cluster. If the service is non-cluster scoped, the cluster is
   * ignored (and may be null), otherwise it cannot be null.
   */
  public ServiceHandler get(String serviceType, DbCluster cluster) {
    boolean isNonCluster = isNonClusterService(serviceType);
    // A null cluster is allowed only for non-cluster services; otherwise this throws
    // IllegalArgumentException.
    Preconditions.checkArgument(isNonCluster || cluster != null);
    Release release = isNonCluster ?
                          CmReleases.MGMT :
                          cluster.getCdhVersion();
    return get(serviceType, release);
  }

  /**
   * Get service handler that can handle this version.
   */
  public ServiceHandler get(String serviceType, Release version) {
    Preconditions.checkNotNull(serviceType);
    Preconditions.checkNotNull(version);
    // Returns null when no registered range contains the release; an unknown service type also
    // returns null after an empty map is created for it.
    return getHandlerMapForType(serviceType).get(version);
  }

  /**
   * Get service handler that can handle this version.
   */
  public ServiceHandler get(DbService service) {
    Preconditions.checkNotNull(service);
    // A null lookup is turned into a placeholder, so this method never returns null and the null
    // checks in its callers never fire.
    ServiceHandler sh = get(service.getServiceType(), service.getServiceVersion());
    if (sh == null) {
      sh = new PlaceholderServiceHandler(sdp, service);
    }
    return sh;
  }

  /**
   * Instantiate a service connector of the given type for the given service
   */
  public <C extends ServiceConnector> C createServiceConnector(
      ServiceConnectorType<C> connectorType, DbService service) {
    // Throws IllegalArgumentException when the service's handler, which may be a placeholder, does
    // not support the connector type.
    Preconditions
        .checkArgument(supportsServiceConnector(connectorType, service));
    return get(service).createConnector(connectorType, service);
  }

  /**
   * Return true if the service has a connector of the given type
   */
  public <C extends ServiceConnector> boolean supportsServiceConnector(
      ServiceConnectorType<C> connectorType, DbService service) {
    Preconditions.checkNotNull(connectorType);
    Preconditions.checkNotNull(service);
    ServiceHandler handler = get(service);
    return handler != null
        && handler
            .supportsConnectorType(connectorType, ConnectorContext.of(service));
  }

  /**
   * Returns the handlers that support all of the given connector types.
   */
  public Set<ServiceHandler> getServiceHandlersSupportingConnectorTypes(
      Set<ServiceConnectorType<? extends ServiceConnector>> connectorTypes,
      ConnectorContext connectorCxt) {
    Set<ServiceHandler> handlers = Sets.newHashSet();
    for (ServiceHandler sh : getAll()) {
      boolean supports = true;
      for (ServiceConnectorType<? extends ServiceConnector> type : connectorTypes) {
        // A handler is kept only if it supports every requested type; an empty set of types keeps
        // every enabled handler.
        if (!sh.supportsConnectorType(type, connectorCxt)) {
          supports = false;
          break;
        }
      }
      if (supports) {
        handlers.add(sh);
      }
    }
    return handlers;
  }

  /**
   * Get version handler that can handle the given cluster's version
   */
  public ClusterHandler get(DbCluster cluster) {
    Preconditions.checkNotNull(cluster);
    // Keyed by the cluster's version; returns null for a version without a registered handler.
    return clusterHandlers.get(cluster.getVersion());
  }

  /**
   * Get HostHandler if ParamSpec belongs to it, otherwise return null.
   */
  public HostHandler getHostHandler(ParamSpec<?> ps) {
    Preconditions.checkNotNull(ps);
    // Returns null for params that are not host params, so callers can probe each handler in turn.
    return hostHandlerParams.contains(ps) ? hostHandler : null;
  }

  /**
   * Get ScmHandler if ParamSpec belongs to it, otherwise return null.
   */
  public ScmHandler getScmHandler(ParamSpec<?> ps) {
    Preconditions.checkNotNull(ps);
    return scmHandlerParams.contains(ps) ? scmHandler : null;
  }

  /**
   * Get external account type handler
   */
  public ExternalAccountTypeHandler getExternalAccountTypeHandler(DbExternalAccountType externalAccountType) {
    Preconditions.checkNotNull(externalAccountType);
    // Throws NullPointerException if no handler is registered for the type's category; the type
    // lookup itself may still return null.
    return externalAccountHandlers.get(externalAccountType.getCategory()).getTypeHandlers().get(externalAccountType);
  }

  /**
   * Get external account category handler for a specific account category
   */
  public ExternalAccountCategoryHandler getExternalAccountCategoryHandler(DbExternalAccountCategory externalAccountCategory) {
    Preconditions.checkNotNull(externalAccountCategory);
    return externalAccountHandlers.get(externalAccountCategory);
  }

  public MgmtServiceHandler getMgmtHandler() {
    // Throws ClassCastException if the handler found for "MGMT" is not a MgmtServiceHandler, and
    // returns null if none is registered.
    return (MgmtServiceHandler) get("MGMT", CmReleases.MGMT);
  }

  public AuthServiceHandler getAuthHandler() {
    return (AuthServiceHandler) get("AUTH", CmReleases.MGMT);
  }

  public HostHandler getHostHandler() {
    return hostHandler;
  }

  public void setHostHandler(HostHandler hh) {
    this.hostHandler = hh;
  }

  public ScmHandler getScmHandler() {
    return scmHandler;
  }

  /**
   * Get all enabled ServiceHandlers whose feature is available.
   */
  public Set<ServiceHandler> getAll() {
    // getAllIncludingDisabled returns a fresh set, so removing from it here does not touch the
    // registry.
    Set<ServiceHandler> ret = getAllIncludingDisabled();
    Iterator<ServiceHandler> it = ret.iterator();
    // The feature manager is asked once a feature, not once for each handler of every release.
    Map<ProductState.Feature, Boolean> hasFeature = Maps.newHashMap();
    while (it.hasNext()) {
      ServiceHandler sh = it.next();
      ProductState.Feature feature = sh.getFeature();
      // Handlers whose feature is unavailable are dropped before disabled ones; both are excluded
      // from the result.
      if (!hasFeature.computeIfAbsent(feature, featureManager::hasFeature)) {
        it.remove();
      }
    }
    ret.removeAll(disabledHandlers);
    return ret;
  }

  /**
   * Returns only the latest major versions of service handlers.
   */
  public Collection<ServiceHandler> getLatestMajor() {
    ImmutableList.Builder<ServiceHandler> shs = ImmutableList.builder();
    // Handlers are gathered per release in turn, so a handler whose range covers several of these
    // releases appears more than once in the list.
    for (Release r : CdhReleases.LATEST_MAJOR_SUPPORTED) {
      shs.addAll(getAllByVersion(r));
    }
    shs.addAll(getAllByVersion(CmReleases.MGMT));
    return shs.build();
  }

  /**
   * Get the list of all service types available using currently installed
   * handlers.
   */
  public Set<String> getAllServiceTypes() {
    ImmutableSet.Builder<String> builder = ImmutableSet.builder();
    for (ServiceHandler sh : getAll()) {
      builder.add(sh.getServiceType());
    }
    return builder.build();
  }

  /**
   * Get the list of all cluster service types available using currently
   * installed handlers.
   */
  public Set<String> getAllClusterServiceTypes() {
    ImmutableSet.Builder<String> builder = ImmutableSet.builder();
    for (ServiceHandler sh : getAll()) {
      if (sh.isClusterMember()) {
        builder.add(sh.getServiceType());
      }
    }
    return builder.build();
  }

  /**
   * Get the list of all role types across all service handlers.
   */
  public Set<String> getAllRoleTypes() {
    ImmutableSet.Builder<String> builder = ImmutableSet.builder();
    for (ServiceHandler sh : getAll()) {
      for (RoleHandler rh : sh.getRoleHandlers()) {
        builder.add(rh.getRoleName());
      }
    }
    return builder.build();
  }

  /**
   * Get all handlers, including disabled ones.
   */
  public Set<ServiceHandler> getAllIncludingDisabled() {
    Set<ServiceHandler> ret = Sets.newHashSet();
    // A handler stored under several ranges is returned once because the result is a set.
    for (RangeMap<Release, ServiceHandler> map : handlers.values()) {
      ret.addAll(map.asMapOfRanges().values());
    }
    return ret;
  }

  /**
   * Get all installed ServiceHandlers that can handle the given version.
   */
  public List<ServiceHandler> getAllByVersion(Release version) {
    List<ServiceHandler> shs = Lists.newArrayList();
    for (RangeMap<Release, ServiceHandler> map : handlers.values()) {
      // At most one handler per service type matches a given release.
      ServiceHandler sh = map.get(version);
      if (sh != null) {
        ProductState.Feature feature = sh.getFeature();
        if (featureManager.hasFeature(feature)) {
          shs.add(sh);
        }
      }
    }
    shs.removeAll(disabledHandlers);
    return shs;
  }

  public Collection<ClusterHandler> getAllClusterHandlers() {
    // A copy, so callers cannot change the registry through it.
    return Lists.newArrayList(clusterHandlers.values());
  }

  public ClusterHandler getClusterHandlerByVersion(long version) {
    return clusterHandlers.get(version);
  }

  public final Collection<GlobalCommandHandler<? extends CmdArgs>> getGlobalCommands() {
    return commandContainer.getAllCommands();
  }

  /**
   * Get global command handler for 'command'
   *
   * @param command the command name to get the handler for.
   * @return the command handler, will be null if not found.
   */
  @SuppressWarnings("unchecked")
  public GlobalCommandHandler<? extends CmdArgs> getGlobalCommand(String command) {
    return commandContainer.getCommand(command);
  }

  /**
   * Instead of the generic version of getGlobalCommand, which casts the global
   * command handler to its generic parameter, this casts to the base-most
   * class, CmdArgs.class.
   */
  @SuppressWarnings("unchecked")
  public GlobalCommandHandler<CmdArgs> getGlobalCommandUnsafe(String command) {
    // An unchecked cast; a mismatch between the arguments and the handler's real argument type
    // shows up only when the handler uses them.
    return (GlobalCommandHandler<CmdArgs>) getGlobalCommand(command);
  }

  /**
   * Execute a global command.
   *
   * @param command The command name.
   * @param arguments The arguments that should be passed to the command.
   * @return the new command.
   */
  public DbCommand executeGlobalCommand(String command, CmdArgs arguments) {
    // Arguments are stored on the returned command after the helper returns, including on failed
    // commands created for unavailability.
    DbCommand cmd = executeGlobalCommandHelper(command, arguments, null);
    CommandUtils.storeCmdArguments(cmd, arguments);
    return cmd;
  }

  /**
   * Execute a global command with a parent command.
   *
   * @param command The command name.
   * @param arguments The arguments that should be passed to the command.
   * @param parent The parent to associate with the command.
   *
   * @return the new command.
   */
  public DbCommand executeGlobalCommand(String command,
                                        CmdArgs arguments, DbCommand parent) {
    DbCommand cmd = executeGlobalCommandHelper(command, arguments, parent);
    CommandUtils.storeCmdArguments(cmd, arguments);
    return cmd;
  }

  /**
   * Uses getGlobalCommandUnsafe, which ensures we cast to CmdArgs (instead of a
   * deeper class).
   */
  @VisibleForTesting
  public DbCommand executeGlobalCommandHelper(String command,
                                              CmdArgs arguments, DbCommand parent) {
    @SuppressWarnings("unchecked")
    GlobalCommandHandler<CmdArgs> cmd = getGlobalCommandUnsafe(command);
    if (cmd == null) {
      throw new CommandException(String.format("No command '%s' found.", command));
    }
    // The feature check throws when the command's feature is unavailable, while the availability
    // check below returns a failed command instead of throwing.
    featureManager.check(cmd);
    MessageWithArgs unavailMsg = cmd.checkAvailability(DbNull.INSTANCE);
    if (unavailMsg != null) {
      return CommandUtils.createFailedCommand(command, I18n.t(unavailMsg));
    }
    if (cmd.hasSensitiveArgs()) {
      LOG.info("Executing Global command {} with sensitive arguments.", command);
    } else {
      LOG.info("Executing Global command {} {}.", command, arguments);
    }
    // Global commands run against the DbNull placeholder subject.
    DbCommand dbCmd = cmd.execute(DbNull.INSTANCE, arguments, parent);
    LOG.info("Global Command {} launched with id={}", command, dbCmd.getId());
    // Must run after execute so the command has an id and the heartbeat requester and post-commit
    // release see the created command.
    onNewCommand(dbCmd);
    return dbCmd;
  }

  public DbCommand executeClusterCommand(String command, DbCluster cluster,
      CmdArgs arg) {
    return executeClusterCommand(command, cluster, arg, null);
  }

  public DbCommand executeClusterCommand(String command, DbCluster cluster,
                                         CmdArgs arg, DbCommand parent) {
    DbCommand cmd = executeClusterCommandHelper(command, cluster, arg, parent);
    CommandUtils.storeCmdArguments(cmd, arg);
    return cmd;
  }

  /**
   * Uses getClusterCommandUnsafe, since this is called using a variety of args.
   */
  @VisibleForTesting
  public DbCommand executeClusterCommandHelper(String command, DbCluster cluster,
                                               CmdArgs arg, DbCommand parent) {
    // A cluster whose version has no handler is reported as an error, not given a placeholder.
    ClusterHandler ch = get(cluster);
    if (ch == null) {
      throw new CommandException(String.format("No cluster handler found for cluster '%s'", cluster));
    }
    @SuppressWarnings("unchecked")
    ClusterCommandHandler<CmdArgs> cmd =
      ch.getClusterCommandUnsafe(command);
    if (cmd == null) {
      throw new CommandException(String.format("No command '%s' found.", command));
    }
    featureManager.check(cmd);
    // For cluster commands availability is checked before config validation; service and role
    // commands check them in the opposite order.
    MessageWithArgs unavailMsg = cmd.checkAvailability(cluster);
    if (unavailMsg != null) {
      return CommandUtils.createFailedCommand(command,
          cluster, I18n.t(unavailMsg), parent);
    }
    String errMsg = validateCommand(CmfEntityManager.currentCmfEntityManager(),
        cmd, cluster, parent);
    if (null != errMsg) {
      return CommandUtils.createFailedCommand(cmd.getName(), cluster, errMsg, parent);
    }
    if (cmd.hasSensitiveArgs()) {
      LOG.info("Executing Cluster command {} with sensitive arguments.",
               command);
    } else {
      LOG.info("Executing Cluster command {} {}.", command, arg);
    }
    DbCommand dbCmd = cmd.execute(cluster, arg, parent);
    LOG.info("Cluster Command {} launched with id={}", command, dbCmd.getId());
    onNewCommand(dbCmd);

    return dbCmd;
  }

  public DbCommand executeCommand(DbService service, String command, SvcCmdArgs arguments) {
    return executeCommand(service, command, arguments, null);
  }

  public DbCommand executeCommand(DbService service, String command,
      SvcCmdArgs arguments, DbCommand parent) {
    DbCommand cmd = executeCommandHelper(service, command, arguments, parent);
    CommandUtils.storeCmdArguments(cmd, arguments);
    return cmd;
  }

  /**
   * Uses getServiceCommandUnsafe, since this is called using SvcCmdArgs
   * arguments.
   */
  @VisibleForTesting
  public DbCommand executeCommandHelper(DbService service, String command,
                                        SvcCmdArgs arguments, DbCommand parent) {
    // get(DbService) never returns null, so a missing handler shows up as "no command" from the
    // placeholder instead of this message.
    ServiceHandler sh = get(service);
    if (sh == null) {
      throw new CommandException(String.format("No service handler found for service '%s'", service));
    }
    @SuppressWarnings("unchecked")
    ServiceCommandHandler<SvcCmdArgs> sc =
      sh.getServiceCommandUnsafe(command);
    if (sc == null) {
      throw new CommandException(String.format("No command '%s' found for service '%s'", command, service));
    }
    featureManager.check(sc);
    String errMsg = validateCommand(CmfEntityManager.currentCmfEntityManager(),
        sc, service, parent);
    if (null != errMsg) {
      return CommandUtils.createFailedCommand(sc.getName(), service, errMsg, parent);
    }

    MessageWithArgs unavailMsg = sc.checkAvailability(service);
    if (unavailMsg != null) {
      return CommandUtils.createFailedCommand(command, service,
          I18n.t(unavailMsg), parent);
    }

    // Convert targetRoleIds to non-null targetRoles if appropriate
    if ((arguments.targetRoles == null || arguments.targetRoles.isEmpty())
        && arguments.targetRoleIds != null
        && !arguments.targetRoleIds.isEmpty()) {
      Set<DbRole> roles = Sets.newHashSet();
      for (Long roleID : arguments.targetRoleIds) {
        // An id with no matching role in this service adds whatever getRoleWithId returns for it
        // to the set.
        roles.add(service.getRoleWithId(roleID));
      }
      arguments.targetRoles = roles;
    }

    if (sc.hasSensitiveArgs()) {
      LOG.info("Executing service command {} with sensitive arguments. Service: {}",
               command, service);
    } else {
      LOG.info("Executing service command {} {}. Service: {}",
              command, arguments, service);
    }
    DbCommand dbcommand = sc.execute(service, arguments, parent);
    LOG.info("Command {} launched with id={}", command, dbcommand.getId());
    // A service command must not produce a role-scoped command; this throws after execute has
    // already run.
    Preconditions.checkState(null == dbcommand.getRole());
    onNewCommand(dbcommand);
    return dbcommand;
  }

  public DbCommand executeRoleCommand(DbRole role, String commandName, CmdArgs arg) {
    return executeRoleCommand(role, commandName, arg, null);
  }

  public DbCommand executeRoleCommand(DbRole role, String commandName, CmdArgs arg,
                                      DbCommand parent) {
    DbCommand cmd = executeRoleCommandHelper(role, commandName, arg, parent);
    CommandUtils.storeCmdArguments(cmd, arg);
    return cmd;
  }

  /**
   * Uses getRoleCommandUnsafe, since this is called using a variety of args.
   */
  @VisibleForTesting
  public DbCommand executeRoleCommandHelper(DbRole role, String commandName,
                                            CmdArgs arg, DbCommand parent) {
    DbService dbservice = role.getService();
    ServiceHandler sh = get(dbservice);
    // get never returns null, so an unknown service falls through to its placeholder's role lookup
    // and the null check below.
    RoleHandler rh = sh.getRoleHandler(role.getRoleType());
    if (rh == null) {
      throw new CommandException(String.format("No role handler found for role '%s'", role));
    }
    @SuppressWarnings("unchecked")
    RoleCommandHandler<CmdArgs> rc =
      rh.getRoleCommandUnsafe(commandName);
    if (rc == null) {
      throw new CommandException(String.format("No command '%s' found for role '%s'", commandName, role));
    }
    featureManager.check(rc);
    String errMsg = validateCommand(CmfEntityManager.currentCmfEntityManager(),
        rc, role, parent);
    if (null != errMsg) {
      return CommandUtils.createFailedCommand(rc.getName(), role, errMsg, parent);
    }
    MessageWithArgs unavailMsg = rc.checkAvailability(role);
    if (unavailMsg != null) {
      return CommandUtils.createFailedCommand(commandName, role,
          I18n.t(unavailMsg), parent);
    }
    if (rc.hasSensitiveArgs()) {
      LOG.info("Executing role command {} with sensitive arguments.  Service: {} Role: {}",
               commandName, dbservice, role);
    } else {
      LOG.info("Executing role command {} {}.  Service: {} Role: {}",
               commandName, arg, dbservice, role);
    }
    // The role is looked up again through its service by id, so the command runs on the service's
    // own instance of the role.
    DbCommand dbCommand = rc.execute(dbservice.getRoleWithId(role.getId()), arg,
        parent);
    LOG.info("Role command {} launched with id={}", commandName, dbCommand.getId());
    onNewCommand(dbCommand);
    return dbCommand;
  }

  public DbCommand executeHostCommand(HostHandler hostHandler, DbHost host,
      String commandName, CmdArgs arg) {
    return executeHostCommand(hostHandler, host, commandName, arg, null);
  }

  public DbCommand executeHostCommand(HostHandler hostHandler, DbHost host,
                                      String commandName, CmdArgs arg, DbCommand parent) {
    DbCommand cmd = executeHostCommandHelper(hostHandler, host, commandName, arg, parent);
    CommandUtils.storeCmdArguments(cmd, arg);
    return cmd;
  }

  /**
   * Uses getHostCommandUnsafe, since this is called using a variety of args.
   */
  @VisibleForTesting
  public DbCommand executeHostCommandHelper(HostHandler hostHandler, DbHost host, String commandName,
                                            CmdArgs arg, DbCommand parent) {
    @SuppressWarnings("unchecked")
    HostCommandHandler<CmdArgs> ch = hostHandler.getHostCommandUnsafe(commandName);
    if (ch == null) {
      throw new CommandException(String.format("No command '%s' found for host '%s'", commandName, host));
    }
    featureManager.check(ch);
    MessageWithArgs unavailMsg = ch.checkAvailability(host);
    if (unavailMsg != null) {
      return CommandUtils.createFailedCommand(commandName,
          host, I18n.t(unavailMsg), parent);
    }
    if (ch.hasSensitiveArgs()) {
      LOG.info("Executing host command {} with sensitive arguments. Host: {}",
               commandName, host);
    } else {
      LOG.info("Executing host command {} {}.  Host: {}", commandName, arg, host);
    }
    DbCommand dbCommand = ch.execute(host, arg, parent);
    LOG.info("Host command {} launched with id={}", commandName, dbCommand.getId());
    onNewCommand(dbCommand);
    return dbCommand;
  }

  public void abortCommand(DbCommand command) {
    // Only active commands can be aborted; an inactive one throws before its handler is looked up.
    if (!command.isActive()) {
      throw new CommandException(String.format("Command '%d' is no longer active", command.getId()));
    }
    CommandScope commandScope = command.getCommandScope();

    CommandHandler commandHandler = getCommandHandler(command);
    if (commandHandler == null) {
      throw new CommandException(String.format("No %s command '%s' found.", commandScope.toString(), command.getName()));
    }
    LOG.info("Aborting {} command {}.", new Object[]{commandScope, command});
    commandHandler.abort(command);

    // Temp files are removed only when a CommandStorage bean is available, and only after the
    // handler's abort returns normally.
    CommandStorage commandStorage =
        AppContext.getBeanByClass(CommandStorage.class);
    if (commandStorage != null) {
      CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
      commandStorage.deleteTempFiles(em, command);
    }
  }

  public RoleHandler getRoleHandler(DbRole role) {
    Preconditions.checkNotNull(role);
    return getRoleHandler(role.getService(), role.getRoleType());
  }

  public RoleHandler getRoleHandler(DbRoleConfigGroup group) {
    Preconditions.checkNotNull(group);
    return getRoleHandler(group.getService(), group.getRoleType());
  }

  public RoleHandler getRoleHandler(DbService service, String roleType) {
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(roleType);
    ServiceHandler sh = get(service);
    // get never returns null, so the role handler comes from a placeholder when the service is
    // unknown.
    return sh == null ? null : sh.getRoleHandler(roleType);
  }

  public CommandHandler getCommandHandler(DbCommand cmd) {
    Preconditions.checkNotNull(cmd, "cmd must not be null");
    String name = cmd.getName();
    switch (cmd.getCommandScope()) {
    case GLOBAL:
      return getGlobalCommand(name);
    case SERVICE: {
      ServiceHandler sh = get(cmd.getService());
      if (sh != null) {
        return sh.getServiceCommand(name);
      }
      return null;
    }
    case ROLE:
      RoleHandler rh = getRoleHandler(cmd.getRole());
      if (rh != null) {
        return rh.getRoleCommand(name);
      }
      return null;
    case HOST:
      // Host commands always use the registry's current host handler, not the one the command was
      // run with.
      return hostHandler.getHostCommand(name);
    case CLUSTER:
      // Cluster commands are looked up through the first registered cluster handler, relying on
      // its any-version lookup. With no cluster handlers, next() throws NoSuchElementException
      // instead of returning null.
      ClusterHandler ch = getAllClusterHandlers().iterator().next();
      if (ch != null) {
        return ch.getClusterCommandForAnyVersion(name);
      }
      return null;
    default:
      return null;
    }
  }

  /**
   * Returns the corresponding ParamSpec for this config. Since config names may
   * overlap across different scopes, use this method to return the correct
   * ParamSpec based on context. Returns null if not found.
   */
  public ParamSpec<?> getParamSpec(DbConfig config) {
    Preconditions.checkNotNull(config);
    return getParamSpec(config.getService(),
                        config.getRole(),
                        config.getRoleConfigGroup(),
                        config.getConfigContainer(),
                        config.getExternalAccount(),
                        config.getAttr());
  }

  /**
   * Returns the corresponding ParamSpec for this config. Since config names may
   * overlap across different scopes, use this method to return the correct
   * ParamSpec based on context. Returns null if not found.
   */
  public ParamSpec<?> getParamSpec(DbService service,
                                   DbRole role,
                                   DbRoleConfigGroup group,
                                   DbConfigContainer configContainer,
                                   DbExternalAccount externalAccount,
                                   String templateName) {
    Preconditions.checkNotNull(templateName);
    if (service != null) {
      // service config
      Preconditions.checkArgument(role == null || group == null);
      ServiceHandler sh = get(service);
      if (sh == null) {
        throw new IllegalArgumentException(
            "Could not find service handler for service of type "
                + service.getServiceType());
      }
      if (role == null && group == null) {
        return sh.getConfigSpec().getParam(templateName);
      }
      // role config
      String roleType = role != null ? role.getRoleType() : group.getRoleType();
      RoleHandler rh = sh.getRoleHandler(roleType);
      if (rh == null) {
        throw new IllegalArgumentException(
            "Could not find role handler for role of type " + roleType);
      }
      return rh.getConfigSpec().getParam(templateName);
    } else if (configContainer != null) {
      // Only all-hosts and SCM containers have param specs; any other container type throws.
      switch (configContainer.getConfigTypeEnum()) {
      case ALL_HOSTS:
        HostHandler hh = Preconditions.checkNotNull(getHostHandler());
        return hh.getConfigSpec().getParam(templateName);
      case SCM:
        ScmHandler sch = Preconditions.checkNotNull(getScmHandler());
        return sch.getConfigSpec().getParam(templateName);
      default:
        throw new IllegalArgumentException(
            "Unknown config container of type "
                + configContainer.getConfigTypeEnum());
      }
    } else if (externalAccount != null) {
        // external account config
        ExternalAccountTypeHandler extAcntHandler = Preconditions.checkNotNull(getExternalAccountTypeHandler(externalAccount.getType()));
        return extAcntHandler.getConfigSpec().getParam(templateName);
    }
    // Reached when service, container and external account are all null.
    throw new IllegalArgumentException("Unknown entity combination");
  }

  /**
   * Same as {@link #getParamSpec(DbConfig)} but throws exception if config does
   * not exist in the provided context.
   */
  public ParamSpec<?> getParamSpecFatal(DbConfig c) {
    ParamSpec<?> ps = getParamSpec(c);
    // getParamSpec throws for unknown handlers or entity combinations, so null here only means the
    // name is unknown in that scope.
    if (ps == null) {
      throw new IllegalArgumentException("ParamSpec for config not found: "
          + c.getAttr());
    }
    return ps;
  }

  /**
   * Same as
   * {@link #getParamSpec(DbService, DbRole, DbRoleConfigGroup,
   *      DbConfigContainer, DbExternalAccount, String)}
   * without an external account, but throws exception if config does not exist
   * in the provided context.
   */
  public ParamSpec<?> getParamSpecFatal(DbService service,
                                        DbRole role,
                                        DbRoleConfigGroup group,
                                        DbConfigContainer configContainer,
                                        String templateName) {
    ParamSpec<?> ps = getParamSpec(service, role, group, configContainer, null, templateName);
    if (ps == null) {
      throw new IllegalArgumentException("ParamSpec for config not found: "
          + templateName);
    }
    return ps;
  }

  /**
   * Retry the given command. If its handler does not prepare a retry command,
   * the command is executed again with its stored arguments.
   *
   * @param cmd the command to retry
   * @return the new DbCommand
   */
  public DbCommand retryCmd(DbCommand cmd) {
    // If the retry command doesn't exist create a new command
    DbCommand retryCommand = prepareForRetry(cmd, false);
    if (retryCommand == null) {
      String name = cmd.getName();
      // The stored JSON is read back as plain CmdArgs, so subclass fields survive only if the JSON
      // mapping restores the concrete type.
      CmdArgs arg = JsonUtil2.valueFromString(CmdArgs.class, cmd.getArguments());
      switch (cmd.getCommandScope()) {
        case GLOBAL:
          return executeGlobalCommand(name, arg);

        case SERVICE:
          // The assumption here is that the arguments stored for the SERVICE
          // command is of type SvcCmdArgs since that's what executeCommand()
          // expects as argument.
          return executeCommand(cmd.getService(), name, (SvcCmdArgs)arg);

        case ROLE:
          return executeRoleCommand(cmd.getRole(), name, arg);

        case HOST:
          // Retries use the current host handler, not necessarily the one the original command
          // used.
          return executeHostCommand(getHostHandler(), cmd.getHost(), name, arg);

        case CLUSTER:
          return executeClusterCommand(name, cmd.getCluster(), arg);

        default:
          throw new IllegalArgumentException();
      }
    }
    return retryCommand;
  }

  public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
    CommandHandler ch = getCommandHandler(cmd);
    // Throws NullPointerException when no handler is found for the command's scope.
    DbCommand retryCommand = ch.prepareForRetry(cmd, dryRun);
    return retryCommand;
  }

  /**
   * Validate the model of the role.
   *
   * @param sh the handler corresponding to the provided role
   * @param role the role whose config is to be checked
   * @return the first validation result with an error status, if any, null
   *         otherwise
   */
  private Validation validConfig(ServiceHandler sh, DbRole role) {
    RoleHandler rh = sh.getRoleHandler(role.getRoleType());
    ValidationCollection vc = rh.validateModel(this, role);
    // Only the first ERROR validation is returned; warnings are ignored.
    return vc.getFirstValidationWithState(Validation.ValidationState.ERROR);
  }

  /**
   * Validate the model of the service.
   *
   * @param sh the handler corresponding to the provided service
   * @param service the service to be checked
   * @return the first validation result with an error status, if any, null
   *         otherwise
   */
  private Validation validConfig(ServiceHandler sh, DbService service) {
    ValidationCollection vc = sh.validateModel(this, service);
    return vc.getFirstValidationWithState(Validation.ValidationState.ERROR);
  }

  private Validation validConfig(DbCluster cluster) {
    // Throws NullPointerException if the cluster's version has no handler.
    ValidationCollection vc = get(cluster).validateModel(this, cluster);
    return vc.getFirstValidationWithState(Validation.ValidationState.ERROR);
  }

  /**
   * Validate the configuration available for role
   * @return an error message if there are validation errors, otherwise null
   */
  private String validateCommand(CmfEntityManager cmfEM, RoleCommandHandler<?> cmd, DbRole role, DbCommand parent) {
      Set<ConfigScope> validationScopes = cmd.getValidationScopes();

      // Roles validation scope.  This will only query and validate the
      // role given to the command.
      List<DbRole> rolesToValidate = validationScopes.contains(ConfigScope.ROLE) ?
              Lists.newArrayList(role) : Collections.<DbRole>emptyList();

      List<DbService> servicesToValidate = validationScopes.contains(ConfigScope.SERVICE) ?
              Lists.newArrayList(role.getService()) : Collections.<DbService>emptyList();

      return validateCommandHelper(cmfEM, cmd, role.getDisplayName(), role.getService().getCluster(),
              rolesToValidate, servicesToValidate);
  }

  private String validateCommand(CmfEntityManager cmfEM, ServiceCommandHandler<?> cmd, DbService service, DbCommand parent) {
    Set<ConfigScope> validationScopes = cmd.getValidationScopes();

    // Roles validation scope.  This will validate all roles in the service.
    List<DbRole> rolesToValidate = Collections.emptyList();
    if (validationScopes.contains(ConfigScope.ROLE)) {
        rolesToValidate = Lists.newArrayList(service.getRoles());
    }

    // Services validation scope.  This will validate the given service as well
    // as all services it depends on.
    List<DbService> servicesToValidate = Collections.emptyList();
    if (validationScopes.contains(ConfigScope.SERVICE)) {
        ServiceHandler.DependencyList allDependencies = DependencyUtils.getAllDependencies(
          service, this, cmfEM, true);
        servicesToValidate =  Lists.newArrayList(allDependencies.getSatisfied());
        // The target service is appended after its satisfied dependencies, so a dependency's error
        // is reported first.
        servicesToValidate.add(service);
    }

    return validateCommandHelper(cmfEM, cmd, service.getDisplayName(),
            service.getCluster(), rolesToValidate, servicesToValidate);
  }

  private String validateCommand(CmfEntityManager cmfEM, ClusterCommandHandler<?> cmd, DbCluster cluster, DbCommand parent) {
    Set<ConfigScope> validationScopes = cmd.getValidationScopes();

    // Roles validation scope.  This is currently NYI for a cluster command,
    // an exception will be thrown if it is used.
    List<DbRole> rolesToValidate = Collections.emptyList();
    // Throws IllegalArgumentException for a cluster command that asks for ROLE scope.
    Preconditions.checkArgument(!validationScopes.contains(ConfigScope.ROLE), "ROLE validation scope not implemented for cluster commands");

    // Services validation scope.  This will validate all services in the cluster.
    List<DbService> servicesToValidate = validationScopes.contains(ConfigScope.SERVICE) ?
        Lists.newArrayList(cmfEM.findServicesInCluster(cluster)) : Collections.<DbService>emptyList();

    return validateCommandHelper(cmfEM, cmd, cluster.getDisplayName(), cluster, rolesToValidate, servicesToValidate);
  }

  private String validateCommandHelper(CmfEntityManager cmfEM,
                                       BasicCommandHandler<?, ?> cmd,
                                       String subjectName,
                                       DbCluster cluster,
                                       List<DbRole> rolesToValidate,
                                       List<DbService> servicesToValidate) {
    // We must have a valid name to display
    Preconditions.checkNotNull(subjectName);

    Set<ConfigScope> validationScopes = cmd.getValidationScopes();
    // A command declaring CONFIG_CONTAINER scope throws, even if its other scopes would validate
    // cleanly.
    Preconditions.checkArgument(!validationScopes.contains(ConfigScope.CONFIG_CONTAINER), "CONFIG_CONTAINER is not a legal validation scope in command: " + cmd.getName());

    // If there are no validation scopes, then bail and return null
    if (validationScopes.isEmpty()) {
        return null;
    }

    // Validate cluster level (hosts) configuration
    if (cluster != null && validationScopes.contains(ConfigScope.CLUSTER)) {
      Validation v = validConfig(cluster);
      if (v != null) {
        LOG.info("Command '{}' failed due to hosts validation error. First error: {}", cmd.getName(), v.getMessage());
        return I18n.t("message.command.validation.error.hosts", v.getMessage());
      }
    }

    // Validate configurations of services
    for (DbService s : servicesToValidate) {
        Validation v = validConfig(get(s), s);
        if (v != null) {
            LOG.info(String.format("Command '%s' on '%s' failed due to service validation error on service '%s' (%s). First error: %s",
                                   cmd.getName(), subjectName, s.getDisplayName(), s.getName(), v.getMessage()));
            return I18n.t("message.command.validation.error.service",
                          s.getDisplayName(), v.getMessage());
        }
    }

    // Validate configurations of roles
    for (DbRole r : rolesToValidate) {
        Validation v = validConfig(get(r.getService()), r);
        if (v != null) {
            LOG.info(String.format("Command '%s' on '%s' failed due to role validation error on role '%s' (%s). First error: %s",
                                   cmd.getName(), subjectName, r.getName(), r.getDisplayName(), v.getMessage()));
            return I18n.t("message.command.validation.error.role", v.getMessage());
        }
    }

    // There are no validation errors in this configuration
    return null;
  }

  private void onNewCommand(DbCommand command) {
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    // Throws IllegalStateException outside an entity manager scope, after execute has already
    // created the command.
    Preconditions.checkState(em != null, "No entity manager found.");
    // We might not have a heartbeat requester, in which case, don't bother.
    if (hbRequester != null) {
      hbRequester.addCommand(em, command);
    }

    if (commandRequests != null) {
      // The semaphore permit is released only after the transaction commits, so waiters never see
      // a command that is later rolled back. A transaction that does not commit releases nothing.
      em.addPostCommitHandler(new CmfEntityManager.CmfEMEventHandler() {
          @Override
          public void handleCmfEmEvent(CmfEntityManager cmfEM) {
            commandRequests.release();
          }
        });
    }
  }
}
