/*
 * Builds descriptor snapshots of managed state from an open CmfEntityManager and the registered
 * service handlers. A defaults fragment maps service types, role names and host params to their
 * default values by release. An SCM fragment walks hosts, clusters, services, role config groups,
 * roles and their configs. generateScmDescriptor and getDescriptorFragment read current configs
 * and add features, client configs, derived configs and Kerberos principals.
 * getReadOnlyConfigDescriptor reads configs as of a timestamp through the revision DAO and records
 * its run time in a histogram. CSD install and uninstall events bump the defaults generation of
 * the shared DescriptorFragmentsCache.
 */
package com.wellerix.server.cmf.descriptor.components;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.descriptors.AbstractDescriptorFragment;
import com.wellerix.cmf.descriptors.ClusterDescriptor;
import com.wellerix.cmf.descriptors.DefaultsDescriptorFragment;
import com.wellerix.cmf.descriptors.HostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmf.descriptors.RoleConfigGroupDescriptor;
import com.wellerix.cmf.descriptors.RoleDescriptor;
import com.wellerix.cmf.descriptors.ScmDescriptor;
import com.wellerix.cmf.descriptors.ScmDescriptorFragment;
import com.wellerix.cmf.descriptors.ServiceDescriptor;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.MaintenanceMode;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbRevisionDao;
import com.wellerix.cmf.service.AbstractGatewayRoleHandler;
import com.wellerix.cmf.service.ClientConfigHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecUtils;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.CsdRegistry;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.cmf.descriptor.DescriptorFragmentsCache;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeRangeMap;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Histogram;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

/**
 * This class creates descriptors for the state and configuration database based on the
 * registered ServiceHandlers.
 */
@Component
@DependsOn("monitoringTypesInitializer")
public class DescriptorFactory {
  /**
   * Plain logger for one-off events such as CSD installs and role consistency problems.
   */
  private static Logger LOG = LoggerFactory.getLogger(DescriptorFactory.class);
  /**
   * Wraps LOG with a 30-minute duration; used for per-entity warnings that would otherwise repeat
   * on every descriptor generation pass.
   */
  private static Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));
  /**
   * Shared placeholder for hosts that belong to no cluster; both id and name are null and are
   * passed as-is to HostDescriptor.
   */
  private static ClusterInfo NO_CLUSTER_INFO = new ClusterInfo(null, null);

  /**
   * Host defaults are computed once in the constructor and reused by every defaults fragment;
   * notifyDefaultsChanged does not rebuild them.
   */
  private final SortedMap<String, String> hostConfigDefaults;
  /**
   * Exposed through getDescriptorFragmentsCache; its defaults generation is bumped by
   * notifyDefaultsChanged.
   */
  private final DescriptorFragmentsCache descriptorFragmentsCache =
      new DescriptorFragmentsCache();

  private final ServiceHandlerRegistry registry;
  private final FeatureManager fm;

  /**
   * Records getReadOnlyConfigDescriptor wall time in milliseconds; the true argument asks Yammer
   * Metrics for a biased (exponentially decaying) sample.
   */
  private static final Histogram configDescriptorGenerationDuration =
      Metrics.newHistogram(DescriptorFactory.class,
          "configDescriptorGenerationDuration", true);

  /**
   * The host handler's config spec is read here, once, so host params must already be registered
   * when the bean is built; the CSD listener is registered last.
   */
  @Autowired
  public DescriptorFactory(ServiceHandlerRegistry shr,
       CsdRegistry csdRegistry, FeatureManager fm) {
    this.registry = Preconditions.checkNotNull(shr);
    this.fm = Preconditions.checkNotNull(fm);
    this.hostConfigDefaults =
        nonVersionedDefaultsMap(shr.getHostHandler().getConfigSpec().getParams());
    // register an EventListener for cache invalidation
    csdRegistry.addListener(new CsdRegistry.EventListener() {
      @Override
      public void installed(CsdBundle bundle, ServiceHandler sh) {
        LOG.info("CSD {} installed, refreshing descriptors", bundle.getName());
        notifyDefaultsChanged();
      }

      @Override
      public void uninstalled(ServiceHandler sh) {
        LOG.info("ServiceHandler {} uninstalled, refreshing descriptors",
          sh.getServiceType());
        notifyDefaultsChanged();
      }
    });
  }

  /**
   * Synchronized on the factory, so bumps from listener callbacks and direct callers run one at a
   * time.
   */
  public synchronized void notifyDefaultsChanged() {
    LOG.info("Bumping configuration defaults generation.");
    descriptorFragmentsCache.incrementDefaultConfigsGeneration();
  }

  /**
   * Maps each template name to the string form of its non-versioned default, redacted by
   * redactInApi; params with a null non-versioned default are left out, and for a repeated
   * template name the last one wins.
   */
  private SortedMap<String, String> nonVersionedDefaultsMap(
      Set<ParamSpec<?>> set) {
    SortedMap<String, String> map = new TreeMap<String, String>();
    for (ParamSpec<?> p : set) {
      if (p.getDefaultValueNoVersion() != null) {
        String value = p.getDefaultValueNoVersion().toString();
        map.put(p.getTemplateName(), ParamSpecUtils.redactInApi(p, value));
      }
    }
    return map;
  }

  /**
   * Merges defaults into defaults[entityType][templateName] as a Release range map, reusing
   * existing entries, so repeated calls for one entity type accumulate. RangeMap.put overwrites
   * overlaps: [5.0,6.0)->"a" then [5.5,∞)->"b" leaves [5.0,5.5)->"a" and [5.5,∞)->"b".
   */
  private static void addDefaults(String entityType,
      Set<ParamSpec<?>> paramSpecs,
      SortedMap<String, SortedMap<String, RangeMap<Release, String>>> defaults) {
    // First get the entries for the current entityType, re-using existing entries.
    SortedMap<String, RangeMap<Release, String>> entityDefaults =
        defaults.get(entityType);
    if (entityDefaults == null) {
      entityDefaults = Maps.newTreeMap();
      defaults.put(entityType, entityDefaults);
    }

    // For each parameter specification for this entity type, add its defaults to
    // the entry we created.
    for (ParamSpec<?> p : paramSpecs) {
      RangeMap<Release, String> existingDefault =
          entityDefaults.get(p.getTemplateName());
      // The entry is created before values are read, so a param whose defaults are all null still
      // appears with an empty range map.
      if (existingDefault == null) {
        existingDefault = TreeRangeMap.create();
        entityDefaults.put(p.getTemplateName(), existingDefault);
      }

      // Null defaults are skipped.
      for (Map.Entry<Range<Release>, ?> e : p.getDefaultValues()
          .asMapOfRanges().entrySet()) {
        if (e.getValue() == null) {
          continue;
        }
        String value = e.getValue().toString();
        existingDefault.put(e.getKey(), ParamSpecUtils.redactInApi(p, value));
      }
    }
  }

  /**
   * Defaults plus an empty SCM fragment; reads no database state.
   */
  @VisibleForTesting
  public ScmDescriptor getDefaultScmDescriptor() {
    return new ScmDescriptor(generateDefaultsFragment(),
        new ScmDescriptorFragment());
  }

  /**
   * Generates a descriptor from the current state in the database for the given
   * CmfEntityManager.
   *
   * @param cmfEM - CmfEntityManager used to lookup the objects.
   * @param includeGateways - Whether to include gateway roles in the resulting descriptor.
   * @return A {@link ScmDescriptor} for the given cluster of services.
   */
  public ScmDescriptor generateScmDescriptor(CmfEntityManager cmfEM,
      boolean includeGateways) {
    // The manager must be open because every fragment step queries through it.
    Preconditions.checkNotNull(cmfEM);
    Preconditions.checkState(cmfEM.isOpen());
    Preconditions.checkNotNull(registry);

    // Both fragments are rebuilt on each call rather than read from descriptorFragmentsCache;
    // gateways follow includeGateways.
    DefaultsDescriptorFragment defaults = generateDefaultsFragment();
    ScmDescriptorFragment scmFragment = generateScmFragment(cmfEM, includeGateways);
    ScmDescriptor scmDesc = new ScmDescriptor(defaults, scmFragment);
    return scmDesc;
  }

  /**
   * Constructs and adds client configs for a given {@link DbService} to the given
   * {@link ScmDescriptorFragment}. This method catches any errors during construction
   * of these configs and instead marks configs for the service as bad.
   *
   * @param service {@code DbService} to add configs for.
   * @param fragment {@code ScmDescriptorFragment} to add configs to.
   */
  @VisibleForTesting
  void addClientConfigsForService(DbService service,
      ScmDescriptorFragment fragment, CmfEntityManager cmfEM) {
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(fragment);
    Preconditions.checkNotNull(cmfEM);

    // The three early returns leave the fragment untouched, so the service gets neither a client
    // config nor a bad mark; only a failed build or add marks it bad.
    final ServiceHandler sh = registry.get(service);
    if (null == sh) {
      THROTTLED_LOG.warn("Could not find service handler for: " +
          service.getDisplayName());
      return;
    }

    final ClientConfigHandler ccHandler = sh.getClientConfigHandler();
    if (null == ccHandler) {
      THROTTLED_LOG.warn("Client configs not suppored for service " +
          service.getDisplayName());
      return;
    }

    // An unavailable client config is logged at info level and treated as normal, not as a
    // failure.
    if (!ccHandler.isCreateClientConfigAvailable(cmfEM, service)) {
      THROTTLED_LOG.info("Client configs cannot be generated for service " +
          service.getDisplayName() + " at this time.");
      return;
    }
    // Any exception from buildClientConfig or addClientConfigForService marks the service's
    // configs bad by service name.
    try {
      byte[] clientConfig = ccHandler.buildClientConfig(service);
      fragment.addClientConfigForService(service.getName(), clientConfig);
    } catch (Exception ex) {
      THROTTLED_LOG.warn("Could not generate client configs for service: "
          + service.getDisplayName(), ex);
      fragment.markBadConfigsForService(service.getName());
    }
  }

  /**
   *  Builds a map of {@code DbHost} objects to {@code ClusterInfo}s for all hosts.
   */
  private Map<DbHost, ClusterInfo> buildHostToClusterInfoMap(CmfEntityManager cmfEM) {
    // Hosts in no cluster have no entry; a host returned for several clusters keeps the last
    // cluster in findAllClusters order. allHosts is only used to size the map.
    List<DbCluster> allClusters = cmfEM.findAllClusters();
    List<DbHost> allHosts = cmfEM.findAllHosts();
    Map<DbHost, ClusterInfo> hostToCluster =
        Maps.newHashMapWithExpectedSize(allHosts.size());
    for (DbCluster cluster : allClusters) {
      for (DbHost host : cmfEM.findHostsInCluster(cluster)) {
        hostToCluster.put(host, new ClusterInfo(cluster.getId(), cluster.getName()));
      }
    }
    return hostToCluster;
  }

  /**
   * Unlike generateScmFragment, this adds no features, client configs, derived configs, Kerberos
   * principals or metric schema hash, keeps proxy-cluster services and gateway roles, and reads
   * configs as of timestamp rather than current ones.
   */
  public ReadOnlyConfigDescriptor
      getReadOnlyConfigDescriptor(CmfEntityManager cmfEM, long timestamp) {
    Preconditions.checkNotNull(cmfEM);
    Preconditions.checkState(cmfEM.isOpen());
    Preconditions.checkNotNull(registry);

    // Start of the interval recorded in configDescriptorGenerationDuration.
    Instant start = Instant.now();
    DefaultsDescriptorFragment defaults = generateDefaultsFragment();
    ScmDescriptorFragment scmFragment = new ScmDescriptorFragment();

    Map<DbHost, ClusterInfo> hostToClusters = buildHostToClusterInfoMap(cmfEM);
    // Add hosts
    for (DbHost host : cmfEM.findAllHosts()) {
      ClusterInfo clusterInfo = hostToClusters.get(host);
      // Unclustered hosts get NO_CLUSTER_INFO, so their descriptor carries null cluster id and
      // name.
      if (clusterInfo == null) {
        clusterInfo = NO_CLUSTER_INFO;
      }
      addHostToDescriptor(scmFragment, host, clusterInfo.id, clusterInfo.name);
    }
    // Add clusters
    for (DbCluster cluster : cmfEM.findAllClusters()) {
      addClusterToDescriptor(scmFragment, cluster);
    }

    // Add services, role config groups and roles
    for (DbService service : cmfEM.findAllServices()) {
      addServiceToDescriptor(scmFragment, service);
      // Roles are added without the null and consistency checks that generateScmFragment applies.
      for (DbRoleConfigGroup group : service.getRoleConfigGroups()) {
        addRoleConfigGroupToDescriptor(scmFragment, group);
        for (DbRole role : group.getRoles()) {
          addRoleToDescriptor(scmFragment, role);
        }
      }
    }

    // Add configs
    DbRevisionDao dao = cmfEM.getRevisionDao();

    // Add service configs
    for (DbService service : cmfEM.findAllServices()) {
      // getFullConfigs is asked per service; each returned config is routed by its scope in
      // addConfigToDescriptor.
      for (DbConfig c : dao.getFullConfigs(service, timestamp)) {
        addConfigToDescriptor(scmFragment, c);
      }
    }
    // Add hosts configs.
    DbConfigContainer hostsConfigContainer =
        cmfEM.getHostsConfigProvider().getConfigContainer();
    for (DbConfig c : dao.getFullConfigs(hostsConfigContainer, timestamp)) {
      addConfigToDescriptor(scmFragment, c);
    }

    // Joda treats a null end instant as now, so this measures from start to the current time in
    // milliseconds.
    configDescriptorGenerationDuration.update(
        new org.joda.time.Duration(start, null).getMillis());
    ScmDescriptor scmDesc = new ScmDescriptor(defaults, scmFragment);
    return scmDesc;
  }

  /**
   * Hosts without an IP are dropped with a throttled info message; roles on such a host are still
   * added and keep its hostId. Health comes from the host handler, and only the effective
   * maintenance state is recorded.
   */
  private void
      addHostToDescriptor(ScmDescriptorFragment fragment,
                          DbHost host,
                          Long clusterId,
                          String clusterName) {

    // Skip the record if IP is null.
    if (host.getIpAddress() == null) {
      THROTTLED_LOG.info("ScmDescriptor: skipping hostId " +
          host.getHostId() + " because IP is null.");
      return;
    }

    fragment.addHost(new HostDescriptor(
        host.getHostId(),
        host.getName(),
        host.getIpAddress(),
        host.getRackId(),
        host.getId(),
        registry.getHostHandler().health(host),
        host.getCommissionState(),
        host.checkMaintenanceMode().isEffectivelyOn(),
        clusterId,
        clusterName,
        host.getNumCores()));
  }

  /**
   * Adds a DbCluster to the ScmDescriptorFragment
   */
  private void addClusterToDescriptor(ScmDescriptorFragment fragment, DbCluster cluster) {
    // Records the cluster's id, names, CDH version and effective maintenance state.
    Preconditions.checkNotNull(fragment);
    Preconditions.checkNotNull(cluster);

    fragment.addCluster(new ClusterDescriptor(cluster.getId(),
        cluster.getName(),
        cluster.getDisplayName(),
        cluster.getCdhVersion(),
        cluster.checkMaintenanceMode().isEffectivelyOn()
        ));
  }

  /**
   * Attempts to generate and add service derived configs for the specified service to
   * the descriptor.
   */
  @VisibleForTesting
  private void addDerivedConfigsToDescriptor(ScmDescriptorFragment fragment,
      DbService service, CmfEntityManager cmfEM) {
    // Any exception, including one from the handler lookup, is logged and swallowed; configs added
    // before the failure stay in the fragment.
    Preconditions.checkNotNull(fragment);
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(cmfEM);

    try {
      Map<String, String> derivedConfigs =
          registry.get(service).getDerivedConfigsForDescriptor(service, cmfEM);
      for (Map.Entry<String, String> e : derivedConfigs.entrySet()) {
        fragment.addConfig(e.getKey(), e.getValue(), service.getName());
      }
    } catch (Exception ex) {
      THROTTLED_LOG.warn("Could not add derived config for service: " +
          service.getName(), ex);
    }
  }

  /**
   * Attempts to generate and add role derived configs for the specified role to the
   * descriptor.
   *
   * @param fragment - The {@code ScmDescriptorFragment} to add configs to.
   * @param role - The {@code DbRole} to add configs for.
   */
  private void addDerivedConfigsToDescriptor(ScmDescriptorFragment fragment,
      RoleHandler rh, DbRole role, CmfEntityManager cmfEM) {
    // Each derived config is keyed by service and role name; on failure, entries already added
    // remain and the rest are dropped.
    Preconditions.checkNotNull(fragment);
    Preconditions.checkNotNull(rh);
    Preconditions.checkNotNull(role);
    Preconditions.checkNotNull(cmfEM);

    try {
      Map<String, String> derivedConfigs =
          rh.getDerivedConfigsForDescriptor(role, cmfEM);
      for (Map.Entry<String, String> config : derivedConfigs.entrySet()) {
        fragment.addConfig(config.getKey(), config.getValue(),
            role.getService().getName(),
            role.getName());
      }
    } catch (Exception ex) {
      // Logged with throttling so one failing role does not repeat the warning every pass.
      THROTTLED_LOG.warn("Could not add derived config for role: " + role.getName(), ex);
    }
  }

  /**
   * Adds a DbService to the ScmDescriptorFragment
   */
  private void addServiceToDescriptor(ScmDescriptorFragment fragment, DbService service) {
    Preconditions.checkNotNull(fragment);
    Preconditions.checkNotNull(service);

    // Services outside a cluster get null cluster id and name.
    Long clusterId = null;
    String clusterName = null;
    if (service.getCluster() != null) {
      clusterId = service.getCluster().getId();
      clusterName = service.getCluster().getName();
    }
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    // Throws NullPointerException when no entity manager is bound to the current thread, so this
    // must run inside an open session.
    Preconditions.checkNotNull(cmfEM, "Method called w/o an open session");

    // Read once so isOn and isEffectivelyOn come from the same check.
    MaintenanceMode maintenanceMode = service.checkMaintenanceMode();

    ServiceHandler sh = registry.get(service);

    // Service state is computed by the service's handler, not read from the database row.
    fragment.addService(new ServiceDescriptor(service.getName(),
        service.getDisplayName(),
        service.getServiceType(),
        service.getServiceVersion(),
        clusterId,
        clusterName,
        sh.computeServiceState(service),
        service.getConfigStalenessStatus(),
        maintenanceMode.isOn(),
        maintenanceMode.isEffectivelyOn()));
  }

  /**
   * Adds a DbRole to the ScmDescriptorFragment
   */
  private void addRoleToDescriptor(ScmDescriptorFragment fragment, DbRole role) {

    // Get the role's start time or indicate that role has no start time yet.
    Instant start = role.getStartTime();
    // -1 marks a role that has no start time yet.
    long startTimeMs = -1;
    if (start != null) {
      startTimeMs = start.getMillis();
    }

    // Get the role handler for customizing its role.
    ServiceHandler serviceHandler = registry.get(role.getService());
    // The role handler is found through the role's service handler by role type and supplies
    // health with its reason.
    RoleHandler roleHandler = serviceHandler.getRoleHandler(role.getRoleType());

    // Host and group are referenced by hostId and group name, so the role needs a non-null host,
    // service and config group.
    fragment.addRole(
        new RoleDescriptor(role.getId(),
            role.getName(),
            role.getRoleType(),
            role.getHost().getHostId(),
            role.getService().getName(),
            role.getRoleConfigGroup().getName(),
            role.getConfiguredStatusEnum(),
            role.getProcessState(),
            roleHandler.getHealthAndReason(role),
            role.getCommissionState(),
            role.getConfigStalenessStatus(),
            role.checkMaintenanceMode().isOn(),
            role.checkMaintenanceMode().isEffectivelyOn(),
            startTimeMs));
  }

  /**
   * Adds a DbRoleConfigGroup to the ScmDescriptorFragment
   */
  private void
  addRoleConfigGroupToDescriptor(ScmDescriptorFragment fragment, DbRoleConfigGroup group) {
    // Records name, role type, base flag, owning service name and display name.
    fragment.addRoleConfigGroup(
        new RoleConfigGroupDescriptor(group.getName(),
            group.getRoleType(),
            group.isBase(),
            group.getService().getName(),
            group.getDisplayName()));
  }

  /**
   * Adds a config to the ScmDescriptorFragment
   */
  private void addConfigToDescriptor(ScmDescriptorFragment fragment, DbConfig config) {

    // Values are scrubbed for the API; an IllegalArgumentException, logged as a missing param
    // spec, drops the config with a warning.
    DbService service = config.getService();
    String attr = config.getAttr();
    String value;
    try {
      value = ParamSpecUtils.getScrubbedConfigValueInApi(registry, config);
    } catch (IllegalArgumentException e) {
      THROTTLED_LOG.warn("Could not get param spec for config : " +
          config.toString(), e);
      return;
    }

    // Scope picks the key: SERVICE by service name, ROLE_CONFIG_GROUP by service, role type and
    // group name, ROLE by service and role name, HOST by hostId, CONFIG_CONTAINER as host-wide;
    // CLUSTER and EXTERNAL_ACCOUNT configs are not added.
    switch (config.getConfigScope()) {
    case SERVICE:
      fragment.addConfig(attr, value, service.getName());
      break;
    case ROLE_CONFIG_GROUP:
      DbRoleConfigGroup group = config.getRoleConfigGroup();
      fragment.addConfig(attr, value, service.getName(),
          group.getRoleType(), group.getName());
      break;
    case ROLE:
      // Role-level configs of roles whose type is GATEWAY are dropped; their group-level configs
      // are still added.
      DbRole role = config.getRole();
      // Configs of GATEWAY roles are skipped.
      if (!"GATEWAY".equals(role.getRoleType())) {
        fragment.addConfig(attr, value, service.getName(), role.getName());
      }
      break;
    case CLUSTER:
      // Skip cluster configs.
      break;
    case HOST:
      DbHost host = config.getHost();
      fragment.addHostConfig(attr, value, host.getHostId());
      break;
    case CONFIG_CONTAINER:
      DbConfigContainer container = config.getConfigContainer();
      // A container other than ALL_HOSTS throws IllegalArgumentException out of this method; it is
      // not caught here.
      Preconditions.checkArgument(
          container.getConfigTypeEnum() == Enums.ConfigContainerType.ALL_HOSTS);
      fragment.addHostConfig(attr, value);
      break;
    case EXTERNAL_ACCOUNT:
      // Skip external account configs.
      break;
    default:
      THROTTLED_LOG.warn("Config with unknown scope: " + config.getConfigScope());
      break;
    }
  }

  /**
   * Returns the single cache instance that notifyDefaultsChanged updates.
   */
  public DescriptorFragmentsCache getDescriptorFragmentsCache() {
    return descriptorFragmentsCache;
  }

  /**
   * Builds the named fragment fresh on each call; the SCM fragment always leaves out gateway
   * roles, and any other fragment name throws UnsupportedOperationException.
   */
  public AbstractDescriptorFragment getDescriptorFragment(CmfEntityManager cmfEm,
      AbstractDescriptorFragment.FragmentName name) {
    Preconditions.checkNotNull(cmfEm);
    Preconditions.checkNotNull(name);
    switch (name) {
    case CONFIG_DEFAULTS :
      return generateDefaultsFragment();
    case SCM_DESCRIPTOR :
      return generateScmFragment(cmfEm, false);
    default :
      // Unsupported case.
      throw new UnsupportedOperationException("Unsupported fragment: " +
          name.fragmentName);
    }
  }

  /**
   * Generate the SCM fragment for the given CmfEntityManager.
   */
  private ScmDescriptorFragment generateScmFragment(CmfEntityManager cmfEM,
      boolean includeGateways) {
    // Requires an open manager; every step below queries through it.
    Preconditions.checkNotNull(cmfEM);
    Preconditions.checkState(cmfEM.isOpen());
    Preconditions.checkNotNull(registry);

    // Generate list of features currently available.
    SortedSet<String> features = Sets.newTreeSet();
    // Collects the names of product features the FeatureManager reports as enabled, sorted by the
    // TreeSet.
    for (ProductState.Feature feature : ProductState.Feature.values()) {
      if (this.fm.hasFeature(feature)) {
        features.add(feature.toString());
      }
    }

    ScmDescriptorFragment fragment = new ScmDescriptorFragment();
    fragment.setFeatures(features);

    // Hosts not in any cluster fall back to NO_CLUSTER_INFO below.
    Map<DbHost, ClusterInfo> hostToClusters = buildHostToClusterInfoMap(cmfEM);
    // Add all hosts to the descriptor.
    for (DbHost host : cmfEM.findAllHosts()) {
      ClusterInfo clusterInfo = hostToClusters.get(host);
      if (clusterInfo == null) {
        clusterInfo = NO_CLUSTER_INFO;
      }
      addHostToDescriptor(fragment, host, clusterInfo.id, clusterInfo.name);
    }

    // Add all host configs to the descriptor.
    for (DbConfig config : cmfEM.getHostsConfigProvider().getImmutableConfigs()) {
      // Current host-wide configs, each routed by its scope.
      addConfigToDescriptor(fragment, config);
    }

    // Add all clusters
    for (DbCluster cluster : cmfEM.findAllClusters()) {
      addClusterToDescriptor(fragment, cluster);
    }

    // Add service related info to the descriptor.
    for (DbService service : cmfEM.findAllServices()) {

      // Services of proxy clusters are skipped entirely: no service entry, groups, roles, configs
      // or client configs.
      if (service.getCluster() != null && service.getCluster().isProxy()) {
        // Don't include services belonging to a proxy cluster.
        continue;
      }

      addServiceToDescriptor(fragment, service);

      // Generate client configs for the service, if needed.
      SubjectType subjectType = SubjectType.fromServiceType(service.getServiceType());
      // Client configs are built only for subject types managed through client configs; a service
      // type with no subject type yields null and is skipped.
      if (null != subjectType && subjectType.isMgmtUsingClientConfigs()) {
        addClientConfigsForService(service, fragment, cmfEM);
      }

      // Add role config groups and any roles belonging to those groups.
      for (DbRoleConfigGroup group : service.getRoleConfigGroups()) {
        addRoleConfigGroupToDescriptor(fragment, group);
        // The group is added before the gateway check, so with includeGateways false a gateway
        // group appears without its roles.
        RoleHandler rh = registry.getRoleHandler(group);

        // Skip roles of gateway handlers unless gateways are requested.
        if (!includeGateways && rh instanceof AbstractGatewayRoleHandler) {
          continue;
        }

        for (DbRole role : group.getRoles()) {
          // Checks run in order: null role, group mismatch, null host, null service; the first
          // failure skips the role with its derived configs and principals.
          if (role == null) {
            LOG.warn("Null role found in config group {}. Ignoring.",
                group.getName());
            continue;
          }

          // Make sure that config group and role point to each other.
          if (!role.getRoleConfigGroup().equals(group)) {
            LOG.warn("Inconsistent role {} with mismatched config group {}. Ignoring.",
                role.getName(), group);
            continue;
          }
          if (role.getHost() == null) {
            LOG.warn("Inconsistent role {} with null host. Ignoring.", role.getName());
            continue;
          }
          if (role.getService() == null) {
            LOG.warn("Inconsistent role {} with null service. Ignoring.", role.getName());
            continue;
          }

          // The role is added before its derived configs so they can be attached to an existing
          // role entry.
          addRoleToDescriptor(fragment, role);
          addDerivedConfigsToDescriptor(fragment, rh, role, cmfEM);

          // Add the principals associated with this role, if it requires
          // credentials.
          if (rh.requiresCredentials(cmfEM, role)) {
            // "_HOST" is passed as the host placeholder for principal names; each principal is
            // keyed by service and role name.
            for (Map.Entry<String, String> e : rh.getRequiredPrincipals(role, "_HOST")
                .entrySet()) {
              fragment.addKerberosPrincipal(e.getKey(), e.getValue(),
                  service.getName(), role.getName());
            }
          }
        }
      }
      // Add any service level configs.
      for (DbConfig config : service.getImmutableConfigs()) {
        // Service-level configs are routed by scope, then the service's derived configs are added
        // after them.
        addConfigToDescriptor(fragment, config);
      }

      // Generate any derived configs for the service.
      addDerivedConfigsToDescriptor(fragment, service, cmfEM);
    }

    // Add the metric schema hash for SCM
    String currentHash = MetricSchema.getCurrentMetricsHash();
    // The metric schema hash must be set; a null hash throws IllegalStateException after the whole
    // walk, discarding the fragment.
    Preconditions.checkState(currentHash != null);
    fragment.setMetricSchemaHash(currentHash);
    return fragment;
  }

  /**
   * Generate the DefaultsDescriptor fragment for the configuration defaults
   */
  @VisibleForTesting
  public DefaultsDescriptorFragment generateDefaultsFragment() {
    // Role defaults nest service type, role name, template name, then a Release range map; service
    // defaults drop the role level. Only the registry's latest-major handlers are read.
    SortedMap<String, SortedMap<String, SortedMap<String, RangeMap<Release, String>>>>
        roleDefaults = Maps.newTreeMap();
    SortedMap<String, SortedMap<String, RangeMap<Release, String>>> serviceDefaults =
        Maps.newTreeMap();
    for (ServiceHandler sh : registry.getLatestMajor()) {
      addDefaults(sh.getServiceType(), sh.getConfigSpec().getParams(), serviceDefaults);

      SortedMap<String, SortedMap<String, RangeMap<Release, String>>>
          roleDefaultsForService = roleDefaults.get(sh.getServiceType());
      // Handlers sharing a service type reuse one map, so their role defaults merge through
      // addDefaults.
      if (roleDefaultsForService == null) {
        roleDefaultsForService = Maps.newTreeMap();
        roleDefaults.put(sh.getServiceType(), roleDefaultsForService);
      }
      for (RoleHandler rh : sh.getRoleHandlers()) {
        addDefaults(rh.getRoleName(), rh.getConfigSpec().getParams(),
            roleDefaultsForService);
      }
    }
    // Host defaults are the map built once at construction.
    return new DefaultsDescriptorFragment(serviceDefaults, roleDefaults,
        hostConfigDefaults);
  }

  /**
   * Holds a cluster's id and name for a host; both null means no cluster.
   */
  private static class ClusterInfo {
    public final Long id;
    public final String name;

    public ClusterInfo(Long id, String name) {
      this.id = id;
      this.name = name;
    }
  }
}
