/*
 * Builds descriptor snapshots of the managed deployment from the entity manager, covering hosts,
 * clusters, services, role config groups, roles and config values, on top of a base descriptor
 * that carries default config values computed once when the class loads. Both getScmDescriptor and
 * getReadOnlyConfigDescriptor start from getDefaultScmDescriptor, then add hosts (with cluster ids
 * from buildHostToClusterIdsMap), clusters, services, groups and roles. The first then adds
 * features, current configs, required principals and derived configs. The second adds configs read
 * from stored revisions bounded by a timestamp. fromDbConfigRevision and fromDbAudit turn stored
 * records into descriptors by resolving ids to names. Every config value, default or stored,
 * passes a redaction check that can replace it with "REDACTED", and every public builder requires
 * an open entity manager.
 */
package com.wellerix.server.cmf.descriptor;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.descriptors.AuditDescriptor;
import com.wellerix.cmf.descriptors.ClusterDescriptor;
import com.wellerix.cmf.descriptors.ConfigRevisionConfigDescriptor;
import com.wellerix.cmf.descriptors.ConfigRevisionDescriptor;
import com.wellerix.cmf.descriptors.HostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptor;
import com.wellerix.cmf.descriptors.RoleConfigGroupDescriptor;
import com.wellerix.cmf.descriptors.RoleDescriptor;
import com.wellerix.cmf.descriptors.ScmDescriptor;
import com.wellerix.cmf.descriptors.ServiceDescriptor;
import com.wellerix.cmf.model.DbAudit;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbConfigRevision;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.model.MaintenanceMode;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.ResourceManagementParams;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ScmHealthAndReason;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecUtils;
import com.wellerix.cmf.service.flume.FlumeParams;
import com.wellerix.cmf.service.flume.FlumeServiceHandler;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.hive.HiveServiceHandler;
import com.wellerix.cmf.service.hue.HueParams;
import com.wellerix.cmf.service.hue.HueServiceHandler;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.cmf.service.keystoreindexer.KeystoreIndexerParams;
import com.wellerix.cmf.service.keystoreindexer.KeystoreIndexerServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.service.mgmt.HeadlampParams;
import com.wellerix.cmf.service.mgmt.HostParams;
import com.wellerix.cmf.service.mgmt.MgmtParams;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.oozie.OozieParams;
import com.wellerix.cmf.service.oozie.OozieServiceHandler;
import com.wellerix.cmf.service.solr.SolrParams;
import com.wellerix.cmf.service.solr.SolrServiceHandler;
import com.wellerix.cmf.service.sqoop.SqoopParams;
import com.wellerix.cmf.service.sqoop.SqoopServiceHandler;
import com.wellerix.cmf.service.yarn.MR2Params;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmf.service.zookeeper.ZooKeeperParams;
import com.wellerix.cmf.service.zookeeper.ZooKeeperServiceHandler;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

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

/**
 * Construct {@link ScmDescriptor} instances from the SCM database.
 */
public class DescriptorFactory {
  /**
   * Not final, so it could be reassigned, but nothing in this class does so.
   */
  private static Logger LOG = LoggerFactory.getLogger(DescriptorFactory.class);
  /**
   * Wraps LOG with a 30-minute duration and is used for the per-host and per-config messages,
   * which can repeat each time a descriptor is built.
   */
  private static Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  // A map of default values of all config parameters across all roles.
  private static final SortedMap<String, SortedMap<String, SortedMap<Long, String>>>
      roleConfigDefaults;

  // A map of all default values of all config parameters across all services.
  private static final SortedMap<String, SortedMap<String, SortedMap<Long, String>>>
      serviceConfigDefaults;

  // A map of default values of all config parameters across all hosts.
  private static final SortedMap<String, String> hostConfigDefaults;

  static {
    // Filled in the order written, and a later put with the same role type name would replace an
    // earlier one. Each value maps a param template name to a map of version to default string,
    // for example roleType -> templateName -> {version -> "value"}.
    roleConfigDefaults =
        Maps.newTreeMap();

    // Each role entry combines the role's own param set with the shared resource-management and
    // common monitoring role params, through roleDefaultsMap.
    roleConfigDefaults.put(HdfsServiceHandler.RoleNames.NAMENODE.toString(),
        roleDefaultsMap(HdfsParams.NAMENODE_PARAMS));
    roleConfigDefaults.put(HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.toString(),
        roleDefaultsMap(HdfsParams.SECONDARYNAMENODE_PARAMS));
    roleConfigDefaults.put(HdfsServiceHandler.RoleNames.JOURNALNODE.toString(),
        roleDefaultsMap(HdfsParams.JOURNALNODE_PARAMS));
    roleConfigDefaults.put(HdfsServiceHandler.RoleNames.DATANODE.toString(),
        roleDefaultsMap(HdfsParams.DATANODE_PARAMS));
    roleConfigDefaults.put(HdfsServiceHandler.RoleNames.BALANCER.toString(),
        roleDefaultsMap(HdfsParams.BALANCER_PARAMS));
    roleConfigDefaults.put(HdfsServiceHandler.RoleNames.HTTPFS.toString(),
        roleDefaultsMap(HdfsParams.HTTPFS_PARAMS));
    roleConfigDefaults.put(HdfsServiceHandler.RoleNames.FAILOVERCONTROLLER.toString(),
        roleDefaultsMap(HdfsParams.FAILOVER_CONTROLLER_PARAMS));

    roleConfigDefaults.put(HbaseServiceHandler.RoleNames.MASTER.toString(),
        roleDefaultsMap(HbaseParams.MASTER_PARAMS));
    roleConfigDefaults.put(HbaseServiceHandler.RoleNames.REGIONSERVER.toString(),
        roleDefaultsMap(HbaseParams.REGIONSERVER_PARAMS));
    roleConfigDefaults.put(HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER.toString(),
        roleDefaultsMap(HbaseParams.THRIFTSERVER_PARAMS));
    roleConfigDefaults.put(HbaseServiceHandler.RoleNames.HBASERESTSERVER.toString(),
        roleDefaultsMap(HbaseParams.RESTSERVER_PARAMS));

    roleConfigDefaults.put(MapReduceServiceHandler.RoleNames.JOBTRACKER.toString(),
        roleDefaultsMap(MapReduceParams.JOBTRACKER_PARAMS));
    roleConfigDefaults.put(MapReduceServiceHandler.RoleNames.TASKTRACKER.toString(),
        roleDefaultsMap(MapReduceParams.TASK_TRACKER_PARAMS));

    roleConfigDefaults.put(ZooKeeperServiceHandler.RoleNames.SERVER.toString(),
        roleDefaultsMap(ZooKeeperParams.SERVER_PARAMS));

    roleConfigDefaults.put(FlumeServiceHandler.RoleNames.AGENT.toString(),
        roleDefaultsMap(FlumeParams.AGENT_PARAMS));

    // The management roles draw their param sets from several holders, including nested and
    // separate classes, not one per service.
    roleConfigDefaults.put(MgmtServiceHandler.RoleNames.ALERTPUBLISHER.toString(),
        roleDefaultsMap(MgmtParams.AlertPublisherParams.PARAM_SPECS));
    roleConfigDefaults.put(MgmtServiceHandler.RoleNames.EVENTSERVER.toString(),
        roleDefaultsMap(MgmtParams.EVENTSERVER_PARAMS));
    roleConfigDefaults.put(MgmtServiceHandler.RoleNames.ACTIVITYMONITOR.toString(),
        roleDefaultsMap(MgmtParams.FIREHOSE_ACTIVITY_MONITOR_PARAMS));
    roleConfigDefaults.put(MgmtServiceHandler.RoleNames.SERVICEMONITOR.toString(),
        roleDefaultsMap(MgmtParams.FIREHOSE_SERVICE_MONITOR_PARAMS));
    roleConfigDefaults.put(MgmtServiceHandler.RoleNames.HOSTMONITOR.toString(),
        roleDefaultsMap(MgmtParams.FIREHOSE_HOST_MONITOR_PARAMS));
    roleConfigDefaults.put(MgmtServiceHandler.RoleNames.REPORTSMANAGER.toString(),
        roleDefaultsMap(HeadlampParams.PARAM_SPECS));
    roleConfigDefaults.put(MgmtServiceHandler.RoleNames.NAVIGATOR.toString(),
        roleDefaultsMap(MgmtParams.NAVIGATOR_PARAMS));

    roleConfigDefaults.put(OozieServiceHandler.RoleNames.OOZIE_SERVER.toString(),
        roleDefaultsMap(OozieParams.OOZIE_SERVER_PARAMS));

    roleConfigDefaults.put(ImpalaServiceHandler.RoleNames.IMPALAD.toString(),
        roleDefaultsMap(ImpalaParams.IMPALAD_PARAMS));
    roleConfigDefaults.put(ImpalaServiceHandler.RoleNames.STATESTORE.toString(),
        roleDefaultsMap(ImpalaParams.STATESTORE_PARAMS));
    roleConfigDefaults.put(ImpalaServiceHandler.RoleNames.CATALOGSERVER.toString(),
        roleDefaultsMap(ImpalaParams.CATALOGSERVER_PARAMS));

    roleConfigDefaults.put(HiveServiceHandler.RoleNames.HIVEMETASTORE.toString(),
        roleDefaultsMap(HiveParams.HIVE_METASTORE_PARAMS));
    roleConfigDefaults.put(HiveServiceHandler.RoleNames.HIVESERVER2.toString(),
        roleDefaultsMap(HiveParams.HS2_PARAMS));
    roleConfigDefaults.put(HiveServiceHandler.RoleNames.WEBHCAT.toString(),
        roleDefaultsMap(HiveParams.WEBHCAT_PARAMS));

    roleConfigDefaults.put(HueServiceHandler.RoleNames.JOBSUBD.toString(),
        roleDefaultsMap(HueParams.JOBSUBD_PARAMS));
    roleConfigDefaults.put(HueServiceHandler.RoleNames.BEESWAX_SERVER.toString(),
        roleDefaultsMap(HueParams.BEESWAX_PARAMS));
    roleConfigDefaults.put(HueServiceHandler.RoleNames.HUE_SERVER.toString(),
        roleDefaultsMap(HueParams.HUE_SERVER_PARAMS));
    roleConfigDefaults.put(HueServiceHandler.RoleNames.KT_RENEWER.toString(),
        roleDefaultsMap(HueParams.KT_RENEWER_PARAMS));

    // The JOBHISTORY role, though named through the YARN handler, takes its defaults from
    // MR2Params, while the other two YARN roles use YarnParams.
    roleConfigDefaults.put(YarnServiceHandler.RoleNames.JOBHISTORY.toString(),
        roleDefaultsMap(MR2Params.JOBHISTORY_PARAMS));
    roleConfigDefaults.put(YarnServiceHandler.RoleNames.NODEMANAGER.toString(),
        roleDefaultsMap(YarnParams.NODE_MANAGER_PARAMS));
    roleConfigDefaults.put(YarnServiceHandler.RoleNames.RESOURCEMANAGER.toString(),
        roleDefaultsMap(YarnParams.RESOURCE_MANAGER_PARAMS));

    roleConfigDefaults.put(SolrServiceHandler.RoleNames.SOLR_SERVER.toString(),
        roleDefaultsMap(SolrParams.SOLR_SERVER_PARAMS));

    roleConfigDefaults.put(KeystoreIndexerServiceHandler.RoleNames.HBASE_INDEXER.toString(),
        roleDefaultsMap(KeystoreIndexerParams.HBASE_INDEXER_PARAMS));

    roleConfigDefaults.put(SqoopServiceHandler.RoleNames.SQOOP_SERVER.toString(),
        roleDefaultsMap(SqoopParams.SQOOP_SERVER_PARAMS));

    // Keyed by literal service type strings rather than handler enum names; each entry merges the
    // service's params with the common monitoring service params only, with no resource-management
    // params as the role entries have.
    serviceConfigDefaults = Maps.newTreeMap();
    serviceConfigDefaults.put("HDFS", serviceDefaultsMap(HdfsParams.SERVICE_PARAMS));
    serviceConfigDefaults.put("HBASE", serviceDefaultsMap(HbaseParams.SERVICE_PARAMS));
    serviceConfigDefaults.put("MAPREDUCE", serviceDefaultsMap(MapReduceParams.SERVICE_PARAMS));
    serviceConfigDefaults.put("ZOOKEEPER", serviceDefaultsMap(ZooKeeperParams.SERVICE_PARAMS));
    serviceConfigDefaults.put("FLUME", serviceDefaultsMap(FlumeParams.SERVICE_PARAMS));
    serviceConfigDefaults.put("MGMT", serviceDefaultsMap(MgmtParams.SERVICE_PARAMS));
    serviceConfigDefaults.put("OOZIE", serviceDefaultsMap(OozieParams.SERVICE_PARAMS));
    serviceConfigDefaults.put("IMPALA",
        serviceDefaultsMap(ImpalaParams.SERVICE_PARAMS));
    serviceConfigDefaults.put("HIVE",
        serviceDefaultsMap(HiveParams.SERVICE_PARAMS));
    serviceConfigDefaults.put("HUE",
        serviceDefaultsMap(HueParams.SERVICE_PARAMS));
    serviceConfigDefaults.put("YARN", serviceDefaultsMap(YarnParams.SERVICE_PARAMS));
    serviceConfigDefaults.put("SOLR", serviceDefaultsMap(SolrParams.SERVICE_PARAMS));
    serviceConfigDefaults.put("SQOOP", serviceDefaultsMap(SqoopParams.SERVICE_PARAMS));
    serviceConfigDefaults.put("KS_INDEXER",
        serviceDefaultsMap(KeystoreIndexerParams.SERVICE_PARAMS));

    // Host defaults are flat, one string per template name, because nonVersionedDefaultsMap reads
    // the single default rather than the per-version defaults.
    hostConfigDefaults = nonVersionedDefaultsMap(HostParams.HOST_PARAMS);
  }

  /**
   * Created once per class load after the static initializer has run; the getter always returns
   * this same instance and never creates another.
   */
  private static DescriptorGeneratingCache descriptorCache =
      new DescriptorGeneratingCache();

  public static DescriptorGeneratingCache getDescriptorCache() {
    return descriptorCache;
  }

  /**
   * A param whose getDefaultValue() is null gets no entry at all, so absence means no default.
   * Otherwise the default's string form is stored, or "REDACTED" when the redaction check says
   * that value must be hidden.
   */
  private static SortedMap<String, String> nonVersionedDefaultsMap(Set<ParamSpec<?>> set) {
    SortedMap<String, String> map = new TreeMap<String, String>();
    for (ParamSpec<?> p : set) {
      if (p.getDefaultValue() != null) {
        String value = p.getDefaultValue().toString();
        if (ParamSpecUtils.paramSpecShouldBeRedacted(p, value)) {
          map.put(p.getTemplateName(), "REDACTED");
        } else {
          map.put(p.getTemplateName(), value);
        }
      }
    }
    return map;
  }

  /**
   * Role params merge in this order: the role's own set, then resource-management role params,
   * then common monitoring role params.
   */
  private static SortedMap<String, SortedMap<Long, String>> roleDefaultsMap(Set<ParamSpec<?>> set) {
    return defaultsMap(set, ResourceManagementParams.ROLE_PARAMS, MonitoringParams.COMMON_ROLE_PARAMS);
  }

  /**
   * Service params merge the service's own set with the common monitoring service params.
   */
  private static SortedMap<String, SortedMap<Long, String>> serviceDefaultsMap(Set<ParamSpec<?>> set) {
    return defaultsMap(set, MonitoringParams.COMMON_SERVICE_PARAMS);
  }

  /**
   * Populates {@code defaults} with ParamSpec {@code p}'s default values, keyed
   * by ParamSpec version. Values that should be redacted are replaced.
   */
  private static void addParamSpecDefaults(ParamSpec<?> p,
      SortedMap<Long, String> defaults) {
    // Versions whose default is null are skipped, so if every version's default is null the map
    // stays empty and defaultsMap drops the param.
    for (Map.Entry<Long, ?> e : p.getDefaultValues().entrySet()) {
      if (e.getValue() != null) {
        String value = e.getValue().toString();
        if (ParamSpecUtils.paramSpecShouldBeRedacted(p, value)) {
          defaults.put(e.getKey(), "REDACTED");
        } else {
          defaults.put(e.getKey(), value);
        }
      }
    }
  }

  /**
   * Sets are read in argument order and put replaces, so when a template name occurs in two sets
   * the later set's defaults win. For a role, a name present in both its own set and the common
   * role params ends up with the common entry's versions.
   */
  private static SortedMap<String, SortedMap<Long, String>> defaultsMap(Set<ParamSpec<?>>...
      paramSets) {
    SortedMap<String, SortedMap<Long, String>> map = Maps.newTreeMap();
    for (Set<ParamSpec<?>> set : paramSets) {
      for (ParamSpec<?> p : set) {
        SortedMap<Long, String> defaults = Maps.newTreeMap();
        addParamSpecDefaults(p, defaults);
        // Leaves out params with no non-null default in any version, so a missing key means no
        // default at all, never an empty version map.
        if (defaults.isEmpty() == false) {
          map.put(p.getTemplateName(), defaults);
        }
      }
    }
    return map;
  }

  /**
   * Looks up the handler for the role's service, then the role handler for its role type, and lets
   * that handler compute health and reason; both arguments must be non-null or checkNotNull throws
   * NullPointerException.
   */
  private static ScmHealthAndReason getRoleHealth(
      ServiceHandlerRegistry registry,
      DbRole role) {
    Preconditions.checkNotNull(registry);
    Preconditions.checkNotNull(role);
    ServiceHandler sHandler = registry.get(role.getService());
    RoleHandler rHandler = sHandler.getRoleHandler(role.getRoleType());
    return rHandler.getHealthAndReason(role);
  }

  /**
   * Health is taken from the registry's single host handler, so every host is judged by the same
   * handler.
   */
  private static Enums.ScmHealth getHostHealth(ServiceHandlerRegistry registry, DbHost host) {
    Preconditions.checkNotNull(registry);
    Preconditions.checkNotNull(host);
    HostHandler hHandler = registry.getHostHandler();
    return hHandler.health(host);
  }

  /** Returns a ScmDescriptor that has no services, roles or hosts but
   * does have config defaults for each service/role/host.
   */
  @VisibleForTesting
  public static ScmDescriptor getDefaultScmDescriptor() {
    // Gives the static default maps themselves to the setters; no copies are made here.
    ScmDescriptor descriptor = new ScmDescriptor();
    descriptor.setRoleConfigDefaults(roleConfigDefaults);
    descriptor.setServiceConfigDefaults(serviceConfigDefaults);
    descriptor.setHostsConfigDefaults(hostConfigDefaults);
    return descriptor;
  }

  /**
   * Does the same work as getScmDescriptor, including features and principals, and only narrows
   * the returned type.
   */
  public static ReadOnlyScmDescriptor getReadOnlyScmDescriptor(
      CmfEntityManager cmfEM,
      ServiceHandlerRegistry registry) {
    return getScmDescriptor(cmfEM, registry);
  }

  /**
   * Returns an {@link ScmDescriptor} with hosts, clusters, services, role
   * config groups, roles, configs, Kerberos principals and features as
   * specified by the SCM database.
   */
  public static ScmDescriptor getScmDescriptor(CmfEntityManager cmfEM,
      ServiceHandlerRegistry registry) {
    // checkState throws IllegalStateException when the entity manager is closed, before any
    // lookups are made.
    Preconditions.checkNotNull(cmfEM);
    Preconditions.checkState(cmfEM.isOpen());
    Preconditions.checkNotNull(registry);
    ScmDescriptor descriptor = getDefaultScmDescriptor();

    // Sorted set of the feature enum names that ProductState reports as present; features it does
    // not report are left out.
    SortedSet<String> features = Sets.newTreeSet();
    for (ProductState.Feature feature : ProductState.Feature.values()) {
      if (ProductState.hasFeature(feature)) {
        features.add(feature.toString());
      }
    }
    descriptor.setFeatures(features);

    // Built before the host loop; a host in no cluster gets a null cluster id from get().
    Map<DbHost, Long> hostToClusterIds = buildHostToClusterIdsMap(cmfEM);
    for (DbHost host : cmfEM.findAllHosts()) {
      addHostToDescriptor(registry, descriptor, host, hostToClusterIds.get(host));
    }

    // Host-wide configs are taken from the hosts config provider's current configs, not from a
    // revision.
    for (DbConfig config : cmfEM.getHostsConfigProvider().getImmutableConfigs()) {
      addConfigToDescriptor(registry, descriptor, config);
    }

    for (DbCluster cluster : cmfEM.findAllClusters()) {
      addClusterToDescriptor(descriptor, cluster);
    }

    // For each service the descriptor gets the service first, then each group followed by that
    // group's roles, then the service's stored configs and finally its derived configs.
    for (DbService service : cmfEM.findAllServices()) {
      addServiceToDescriptor(registry, descriptor, service);

      for (DbRoleConfigGroup group : service.getRoleConfigGroups()) {
        addRoleConfigGroupToDescriptor(registry, descriptor, group);
        for (DbRole role : group.getRoles()) {
          addRoleToDescriptor(registry, descriptor, role);

          // The role handler is resolved again from the registry for each role, in addition to the
          // lookup done inside getRoleHealth.
          RoleHandler rh = registry.getRoleHandler(role);
          // Principals are gathered only for roles whose handler reports that credentials are
          // required. Each map entry is recorded as a key/value pair together with the owning
          // service and role names.
          if (rh.requiresCredentials(cmfEM, role)) {
            for (Map.Entry<String, String> e :
              rh.getRequiredPrincipals(role, false).entrySet()) {
              descriptor.addKerberosPrincipal(e.getKey(), e.getValue(), service.getName(),
                  role.getName());
            }
          }
        }
      }
      // prefill all other configs
      for (DbConfig config : service.getImmutableConfigs()) {
        // Runs after all groups and roles of this service have been added, so config entries keyed
        // by group or role name come after those groups and roles.
        addConfigToDescriptor(registry, descriptor, config);
      }
      // Derived configs come from the service handler and are added after the stored configs, at
      // service scope.
      addDerivedConfigsToDescriptor(registry, descriptor, service);
    }
    return descriptor;
  }

  /**
   * Builds a map of each host to the id of the cluster it is in. The reverse
   * can be found via {@link CmfEntityManager#findHostsInCluster(DbCluster)}
   * @param cmfEM the entity manager used to look up clusters and hosts
   * @return the map of hosts to cluster ids
   */
  private static Map<DbHost, Long> buildHostToClusterIdsMap(CmfEntityManager cmfEM) {
    // Each cluster's hosts come from findHostsInCluster. A host listed under more than one cluster
    // keeps the id of the last cluster in findAllClusters order, because put replaces the earlier
    // value.
    List<DbCluster> allClusters = cmfEM.findAllClusters();
    List<DbHost> allHosts = cmfEM.findAllHosts();
    // Sized from the full host count, though hosts outside every cluster get no entry.
    Map<DbHost, Long> hostToClusterIds = Maps.newHashMapWithExpectedSize(allHosts.size());
    for (DbCluster cluster : allClusters) {
      for (DbHost host : cmfEM.findHostsInCluster(cluster)) {
        hostToClusterIds.put(host, cluster.getId());
      }
    }
    return hostToClusterIds;
  }

  /**
   * Returns a read-only ConfigDescriptor that has no users, features, roles or
   * hosts but does have config defaults and configurations for each
   * service/role/host at a specific timestamp.
   *
   * @param cmfEM the {@link CmfEntityManager} to use when looking up services,
   *          roles and hosts
   * @param registry the {@link ServiceHandlerRegistry} that has been
   *          initialized with enough information to correctly compute config
   *          values and parameters
   * @param timestamp a timestamp to retrieve config revisions up to
   * @return A {@link ReadOnlyConfigDescriptor}
   */
  public static ReadOnlyConfigDescriptor getReadOnlyConfigDescriptor(
      CmfEntityManager cmfEM,
      ServiceHandlerRegistry registry,
      long timestamp) {

    // Same entity manager and registry preconditions as getScmDescriptor. Unlike it, this builder
    // adds no features, no principals, no derived configs and no current configs.
    Preconditions.checkNotNull(cmfEM);
    Preconditions.checkState(cmfEM.isOpen());
    Preconditions.checkNotNull(registry);
    ScmDescriptor descriptor = getDefaultScmDescriptor();

    Map<DbHost, Long> hostToClusterIds = buildHostToClusterIdsMap(cmfEM);
    for (DbHost host : cmfEM.findAllHosts()) {
      addHostToDescriptor(registry, descriptor, host, hostToClusterIds.get(host));
    }


    for (DbCluster cluster : cmfEM.findAllClusters()) {
      addClusterToDescriptor(descriptor, cluster);
    }

    for (DbService service : cmfEM.findAllServices()) {
      addServiceToDescriptor(registry, descriptor, service);

      for (DbRoleConfigGroup group : service.getRoleConfigGroups()) {
        addRoleConfigGroupToDescriptor(registry, descriptor, group);
        for (DbRole role : group.getRoles()) {
          addRoleToDescriptor(registry, descriptor, role);
        }
      }
    }

    // pre-fill all config to latest config revision at timestamp
    for (DbService service : cmfEM.findAllServices()) {
      // Services are fetched a second time in this loop, after every service, group and role has
      // already been added.
      List<DbConfigRevision> dbConfigRevisions =
          cmfEM.getConfigRevisionDao().getConfigRevisions(service, -1L,
              timestamp, 0, 1, false);
      // A service for which the revision DAO returns nothing contributes no stored configs; its
      // values then come only from the default maps.
      if (dbConfigRevisions.size() == 0) { // there is no config at time timestamp
        continue;
      }
      // Only the first revision in the returned list is used; its configs go through the same
      // scope dispatch and redaction as current configs.
      for (DbConfig config : dbConfigRevisions.get(0).getConfigs()) {
        addConfigToDescriptor(registry, descriptor, config);
      }
    }

    // fill host config
    DbConfigContainer hostsConfigContainer = cmfEM.getHostsConfigProvider()
        .getConfigContainer();
    // The host-wide container is read the same way, through the container form of the revision
    // query, and only the first returned revision is used.
    List<DbConfigRevision> dbHostsConfigRevisions =
        cmfEM.getConfigRevisionDao().getContainerConfigRevisions(
            hostsConfigContainer, -1L, timestamp, 0, 1, false);
    if (dbHostsConfigRevisions.size() != 0) {
      for (DbConfig config : dbHostsConfigRevisions.get(0).getConfigs()) {
        addConfigToDescriptor(registry, descriptor, config);
      }
    }
    return descriptor;
  }

  public static ConfigRevisionDescriptor fromDbConfigRevision(ServiceHandlerRegistry shr,
      CmfEntityManager cmfEM,
      DbConfigRevision configRevision) {
    // checkState throws IllegalStateException on a closed entity manager before any user or config
    // lookup.
    Preconditions.checkNotNull(cmfEM);
    Preconditions.checkState(cmfEM.isOpen());
    Preconditions.checkNotNull(shr);
    Preconditions.checkNotNull(configRevision);

    // userName stays null when the revision has no user id or when findUser returns null for that
    // id.
    String userName = null;
    Long userId = configRevision.getUserId();
    if (userId != null) {
      DbUser user = cmfEM.findUser(userId);
      if (user != null) {
        userName = user.getName();
      }
    }

    DbConfigContainer configContainer = configRevision.getConfigContainer();
    // configContainerType is null when the revision is not tied to a config container. It is both
    // stored in every config entry and passed to the revision descriptor.
    String configContainerType = configContainer == null ? null :
      configContainer.getConfigTypeEnum().toString();

    ImmutableSet.Builder<ConfigRevisionConfigDescriptor> configs =
        ImmutableSet.builder();
    for (DbConfig config : configRevision.getConfigs()) {
      // Values are scrubbed with the same redaction rule used for descriptor configs, so a secret
      // value shows as "REDACTED".
      String configValue = getScrubbedConfigValue(shr, config);
      DbService service = config.getService();
      DbRole role = config.getRole();
      DbRoleConfigGroup group = config.getRoleConfigGroup();
      DbHost host = config.getHost();
      String serviceName = service == null ? null : service.getName();
      // roleType comes from the config's group, not from its role, so a config that has a role but
      // no group gets a role name and a null role type.
      String roleType = group == null ? null : group.getRoleType();
      String roleName = role == null ? null : role.getName();
      String hostName = host == null ? null : host.getName();
      String attr = config.getAttr();
      String value = configValue;

      // ImmutableSet collapses entries that are equal and keeps insertion order, so the set
      // follows the revision's config order.
      configs.add(new ConfigRevisionConfigDescriptor(
          serviceName, roleType, roleName, configContainerType,
          hostName, attr, value));
    }
    // The creation time is stored as epoch milliseconds taken from the revision's Instant.
    ConfigRevisionDescriptor descriptor = new ConfigRevisionDescriptor(userName,
        configRevision.getCreatedInstant().getMillis(), configRevision.getMessage(),
        configs.build(), configRevision.isVisible(), configContainerType);
    return descriptor;
  }

  public static AuditDescriptor fromDbAudit(ServiceHandlerRegistry shr,
      CmfEntityManager cmfEM, DbAudit audit) {
    // audit itself is not checked, so a null audit fails with NullPointerException at
    // getAuditType().
    Preconditions.checkNotNull(cmfEM);
    Preconditions.checkState(cmfEM.isOpen());
    Preconditions.checkNotNull(shr);

    String auditType = audit.getAuditType();
    String message = audit.getMessage();
    // Converted to epoch milliseconds; getCreatedInstant() must not be null.
    long createdAtMillis = audit.getCreatedInstant().getMillis();

    // Each name starts as null and stays null unless its id is present and the lookup finds a
    // record, so a deleted cluster, user, service and so on simply shows as null.
    String clusterName = null;
    String actingUserName = null;
    String serviceName = null;
    String roleName = null;
    ConfigRevisionDescriptor configRevisionDescriptor = null;
    String commandName = null;
    String userName = null;
    String hostName = null;
    String configContainerType = null;

    Long clusterId = audit.getClusterId();
    if (clusterId != null) {
      DbCluster cluster = cmfEM.findCluster(clusterId);
      if (cluster != null) {
        clusterName = cluster.getName();
      }
    }

    // The acting user and the audited user are resolved separately, both through findUser, into
    // different fields.
    Long actingUserId = audit.getActingUserId();
    if (actingUserId != null) {
      DbUser user = cmfEM.findUser(actingUserId);
      if (user != null) {
        actingUserName = user.getName();
      }
    }

    Long serviceId = audit.getServiceId();
    if (serviceId != null) {
      DbService service = cmfEM.findService(serviceId);
      if (service != null) {
        serviceName = service.getName();
      }
    }

    Long roleId = audit.getRoleId();
    if (roleId != null) {
      DbRole role = cmfEM.findRole(roleId);
      if (role != null) {
        roleName = role.getName();
      }
    }

    // A linked revision is expanded into a full revision descriptor through fromDbConfigRevision,
    // which does its own user lookup and value redaction.
    Long configRevisionId = audit.getConfigRevisionId();
    if (configRevisionId != null) {
      DbConfigRevision configRevision =
          cmfEM.findConfigRevision(configRevisionId);
      if (configRevision != null) {
        configRevisionDescriptor = DescriptorFactory.fromDbConfigRevision(shr,
            cmfEM, configRevision);
      }
    }

    Long commandId = audit.getCommandId();
    if (commandId != null) {
      DbCommand command = cmfEM.findCommand(commandId);
      if (command != null) {
        commandName = command.getName();
      }
    }

    Long userId = audit.getUserId();
    if (userId != null) {
      DbUser user = cmfEM.findUser(userId);
      if (user != null) {
        userName = user.getName();
      }
    }

    // Host lookup uses the audit's numeric host id with findHost; the name reported is the host's
    // name, not its hostId string.
    Long hostId = audit.getHostId();
    if (hostId != null) {
      DbHost host = cmfEM.findHost(hostId);
      if (host != null) {
        hostName = host.getName();
      }
    }

    // Only the container's type enum name is kept, not its id.
    Long configContainerId = audit.getConfigContainerId();
    if (configContainerId != null) {
      DbConfigContainer configContainer =
          cmfEM.findConfigContainer(configContainerId);
      if (configContainer != null) {
        configContainerType = configContainer.getConfigTypeEnum().toString();
      }
    }

    return new AuditDescriptor(auditType, message, createdAtMillis, clusterName,
        actingUserName, serviceName, roleName, configRevisionDescriptor,
        commandName, userName, hostName, configContainerType);
  }

  /**
   * The spec may be null when the registry does not know the param, and it is passed on to the
   * redaction check as it is.
   */
  private static String getScrubbedConfigValue(ServiceHandlerRegistry registry,
      DbConfig config) {
    ParamSpec<?> paramSpec = safeGetParamSpec(registry, config);
    String value = config.getValueCoercingNull();
    if (ParamSpecUtils.paramSpecShouldBeRedacted(paramSpec, value)) {
      value = "REDACTED";
    }
    return value;
  }

  /**
   * Gets a paramspec for the dbconfig.  Returns null rather than throwing if
   * the param is unknown.
   */
  private static ParamSpec<?> safeGetParamSpec(ServiceHandlerRegistry registry,
      DbConfig config) {
    // Only IllegalArgumentException is caught; any other exception from the registry propagates to
    // the caller.
    try {
      return registry.getParamSpec(config);
    } catch (IllegalArgumentException e) {
      THROTTLED_LOG.warn("Coult not get getting param spec for config : " +
          config.toString(), e);
      return null;
    }
  }

  private static void addHostToDescriptor(ServiceHandlerRegistry registry,
      ScmDescriptor descriptor, DbHost host, Long clusterId) {
    // A host with a null IP address gets no descriptor and no health lookup; the skip is logged
    // through the throttling logger.
    if (host.getIpAddress() == null) {
      THROTTLED_LOG.info("ScmDescriptor: skipping hostId " + host.getHostId() +
          " because IP is null.");
      return;
    }
    // Health is computed per host while the descriptor is built, and the maintenance flag is the
    // effective value, which can differ from the host's own setting.
    descriptor.addHost(new HostDescriptor(host.getHostId(), host.getName(),
        host.getIpAddress(), host.getRackId(), host.getId(),
        getHostHealth(registry, host),
        host.getCommissionState(),
        host.checkMaintenanceMode().isEffectivelyOn(),
        clusterId,
        host.getNumCores()));
  }

  private static void addClusterToDescriptor(
    ScmDescriptor descriptor,
    DbCluster cluster) {
    // Both arguments must be non-null; cluster maintenance is reported only as its effective
    // value.
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(cluster);
    descriptor.addCluster(
      new ClusterDescriptor(
        cluster.getId(),
        cluster.getName(),
        cluster.getVersion(),
        cluster.checkMaintenanceMode().isEffectivelyOn()));
  }

  private static void addDerivedConfigsToDescriptor(ServiceHandlerRegistry registry,
      ScmDescriptor descriptor, DbService service) {
    // All three arguments are checked before the service handler is asked for its derived configs.
    Preconditions.checkNotNull(registry);
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(service);

    for (Map.Entry<String, String> e :
         registry.get(service).getDerivedConfigsForDescriptor(service).entrySet()) {
      // Each derived entry is added at service scope under the service's name, the same call used
      // for SERVICE-scoped stored configs.
      descriptor.addConfig(e.getKey(), e.getValue(), service.getName());
    }
  }

  private static void addServiceToDescriptor(ServiceHandlerRegistry registry,
      ScmDescriptor descriptor, DbService service) {
    Preconditions.checkNotNull(registry);
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(service);
    // clusterId stays null for a service that has no cluster.
    Long clusterId = null;
    if (service.getCluster() != null) {
      clusterId = service.getCluster().getId();
    }
    // Uses the entity manager bound to the current thread rather than a parameter, so this
    // requires an open session on the calling thread or checkNotNull throws NullPointerException
    // with this message.
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    Preconditions.checkNotNull(cmfEM, "Method called w/o an open session");
    // Read once so that the direct and the effective maintenance flags come from the same
    // MaintenanceMode value.
    MaintenanceMode maintenanceMode = service.checkMaintenanceMode();
    // Service state and staleness are computed while the descriptor is built: state by the service
    // handler, staleness by the entity manager.
    descriptor.addService(new ServiceDescriptor(service.getName(),
        service.getDisplayName(),
        service.getServiceType(), service.getServiceVersion(),
        clusterId, registry.get(service).computeServiceState(service),
        cmfEM.isConfigStale(service), maintenanceMode.isOn(),
        maintenanceMode.isEffectivelyOn()));
  }

  private static void addRoleToDescriptor(ServiceHandlerRegistry registry,
      ScmDescriptor descriptor, DbRole role) {
    // startTimeMs is -1 when the role has no start time, otherwise epoch milliseconds; for example
    // an Instant at 1000 ms gives 1000.
    Instant start = role.getStartTime();
    long startTimeMs = -1;
    if (start != null) {
      startTimeMs = start.getMillis();
    }
    // The role's host, service and group are dereferenced without checks, so a role missing any of
    // them throws NullPointerException here. checkMaintenanceMode() is called twice, once for each
    // flag.
    descriptor.addRole(new RoleDescriptor(
        role.getId(),
        role.getName(), role.getRoleType(), role.getHost().getHostId(),
        role.getService().getName(), role.getRoleConfigGroup().getName(),
        role.getConfiguredStatusEnum(),
        role.getProcessState(), getRoleHealth(registry, role),
        role.getCommissionState(), role.getConfigGeneration(),
        role.isConfigStale(),
        role.checkMaintenanceMode().isOn(),
        role.checkMaintenanceMode().isEffectivelyOn(),
        startTimeMs));
  }

  private static void addRoleConfigGroupToDescriptor(
      final ServiceHandlerRegistry registry, final ScmDescriptor descriptor,
      final DbRoleConfigGroup group) {
    // The group's service name ties it to the service added just before it in both builders.
    descriptor.addRoleConfigGroup(new RoleConfigGroupDescriptor(group.getName(),
        group.getRoleType(), group.isBase(), group.getService().getName()));

  }

  private static void addConfigToDescriptor(final ServiceHandlerRegistry registry,
      final ScmDescriptor descriptor, final DbConfig config) {
    final DbService service = config.getService();
    final String attr = config.getAttr();

    // value may be redacted
    String value = getScrubbedConfigValue(registry, config);

    // The config's scope chooses the key the value is stored under. For example, a
    // ROLE_CONFIG_GROUP config for a group named "g1" of role type "DATANODE" in service "hdfs1"
    // is added with those three names.
    switch (config.getConfigScope()) {
      case SERVICE:
        // SERVICE, ROLE_CONFIG_GROUP and ROLE scopes all read the config's service, so such a
        // config without a service throws NullPointerException.
        descriptor.addConfig(attr, value, service.getName());
        break;
      case ROLE_CONFIG_GROUP:
        final DbRoleConfigGroup group = config.getRoleConfigGroup();
        descriptor.addConfig(attr, value, service.getName(),
            group.getRoleType(),
            group.getName());
        break;
      case ROLE:
        final DbRole role = config.getRole();
        descriptor.addConfig(attr, value, service.getName(), role.getName());
        break;
      // Only the all-hosts container is accepted; any other container type makes checkArgument
      // throw IllegalArgumentException.
      case CONFIG_CONTAINER:
        // only host config is supported at this time
        DbConfigContainer container = config.getConfigContainer();
        Preconditions.checkArgument(
            container.getConfigTypeEnum()
                == com.wellerix.cmf.model.Enums.ConfigContainerType.ALL_HOSTS);
        descriptor.addHostConfig(attr, value);
        break;
      case HOST:
        // Per-host configs are keyed by the host's hostId string, not its numeric id.
        final DbHost host = config.getHost();
        descriptor.addHostConfig(attr, value, host.getHostId());
        break;
      // Any scope not handled above, including a null scope, ends in an exception rather than
      // being silently dropped.
      default:
        throw new IllegalArgumentException("Config with unknown scope: " +
            config.getConfigScope());
    }
  }

}
