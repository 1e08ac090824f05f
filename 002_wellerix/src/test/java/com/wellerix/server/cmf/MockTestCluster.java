package com.wellerix.server.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbDataContext;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.ComponentInfo;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.service.ConnectorContext;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecImpl;
import com.wellerix.cmf.service.config.PrefixedPathListParamSpec;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.service.core.CoreSettingsServiceHandler;
import com.wellerix.cmf.service.flume.FlumeServiceHandler;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hive.HiveServiceHandler;
import com.wellerix.cmf.service.hive.exec.HiveExecutionServiceHandler;
import com.wellerix.cmf.service.hive.llap.HiveLlapServiceHandler;
import com.wellerix.cmf.service.hive.ontez.HiveOnTezServiceHandler;
import com.wellerix.cmf.service.hue.HueServiceHandler;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.cmf.service.keystoreindexer.KeystoreIndexerServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.oozie.OozieServiceHandler;
import com.wellerix.cmf.service.sentry.SentryServiceHandler;
import com.wellerix.cmf.service.solr.SolrServiceHandler;
import com.wellerix.cmf.service.sqoop.SqoopServiceHandler;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmf.service.zookeeper.ZooKeeperParams;
import com.wellerix.cmf.service.zookeeper.ZooKeeperServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.CmReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.LinkedHashMultiset;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multiset;
import com.google.common.collect.Sets;
import com.google.common.collect.SortedMultiset;
import com.google.common.collect.TreeMultiset;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.stream.Collectors;

import org.joda.time.DateTimeUtils;
import org.joda.time.Instant;
import org.junit.Assert;
import org.mockito.Mockito;

/**
 * Convenience class for creating {@link DbCluster} instances in tests.
 *
 * Create a cluster using a programmatic builder. For example:
 *
 * MockTestCluster cluster = MockTestCluster.builder(this)
 *   .cdhVersion(CDH5_5_0)
 *   .hostCount(5)
 *   .services("hdfs", "hbase", "zookeeper", "yarn", "spark_on_yarn")
 *   .roles("hdfs1", "host2", "datanode", "journalnode")
 *   // Create roles for multiple services in the same host.
 *   .roles("zookeeper1", "host3", "server")
 *   .roles("hdfs1", "host3", "datanode", "namenode")
 *   .roles("hbase1", "host3", "regionserver", "master")
 *   // Default is auto-satisfy all dependencies.
 *   .autoSatisfyDependencies(AutoDependencyLevel.ALL)
 *   // But can override this config for specific ParamSpec dependencies. E.g.,
 *   // to avoid MapReduce, which is normally auto-configured.
 *   .avoidAutoDependency("yarn1", MockTestCluster.MR1_ST)
 *   // Or dependencies to be more restrictive than the default.
 *   .autoSatisfyDependencies(AutoDependencyLevel.NONE)
 *   // Can be used to specify particular dependency configs
 *   .satisfyDependency("spark_on_yarn1", "yarn1")
 *   .build();
 *
 * A cluster can be created using any {@link ServiceHandler} registered for
 * the given CDH version.
 *
 * Specifying roles and auto-configurations is optional.
 *
 * The cluster creation does the following:
 * - creates the {@link DbCluster} instance.
 * - creates the {@link DbHost} instances.
 * - creates the {@link DbService} instances.
 * - creates one base {@link DbRoleConfigGroup} for every role type in each service type.
 * - creates the {@link DbRole} instances in each host.
 * - attempts to satisfy every ParamSpec config dependency for every service,
 *   as specified in the builder
 *
 * The config parameter code that is run upon creating a role is not invoked,
 * so for example, if a DataNode is created, no dfs.data.dirs will be configured.
 *
 * The services table is stored as a sorted Map of service key to role type map
 * of roles on that service. Service keys are unique in a service type, so
 * allow client to specify "hbase1" if multiple services are created.
 *
 * The roles table is a sorted map to a sorted map, storing the host and role
 * types per service. For example, {"s1": {["h1": ["datanode"]]}}. This is only
 * used in createRoles(), after hosts and services are created.
 *
 * Host, service, and role keys are unique within a cluster. The persisted
 * names are made globally unique by prefixing the key with the cluster name,
 * which is derived from a unique cluster ID.
 *
 * The persistent objects can be accessed via getCluster(), getAllHosts(),
 * getAllServices(), and getAllRoles().
 *
 * There are flags that can be set to set certain mandatory configurations on the cluster services.
 * 1) FLAGS.CONFIGURE_HDFS will result in common DataNode HDFS configuration parameters being set(data_dirs, etc).
 * 2) FLAGS.CONFIGURE_ZK will result in ZK server ids being set for every zk server role (using createConfig).
 */
public class MockTestCluster {

  public static final Release DEFAULT_CDH_VERSION = CdhReleases.LATEST_CDH_RELEASE;

  public static final String DC_ST = "DATA_CONTEXT_CONNECTOR";
  public static final String FLUME_ST = "FLUME";
  public static final String HBASE_ST = "HBASE";
  public static final String HDFS_ST = "HDFS";
  public static final String HIVE_ST = "HIVE";
  public static final String HUE_ST = "HUE";
  public static final String IMPALA_ST = "IMPALA";
  public static final String KSINDEXER_ST = "KS_INDEXER";
  public static final String MGMT_ST = "MGMT";
  public static final String MR1_ST = "MAPREDUCE";
  public static final String OOZIE_ST = "OOZIE";
  public static final String SENTRY_ST = "SENTRY";
  public static final String SOLR_ST = "SOLR";
  public static final String SQOOP_ST = "SQOOP";
  public static final String YARN_ST = "YARN";
  public static final String ZK_ST = "ZOOKEEPER";
  public static final String HES_ST = "HIVE_EXEC";
  public static final String HOT_ST = "HIVE_ON_TEZ";
  public static final String SPARK_ST = "SPARK2_ON_YARN";
  public static final String TEZ_ST = "TEZ";
  public static final String RANGER_ST = "RANGER";
  public static final String RANGERRAZ_ST = "RANGER_RAZ";
  public static final String RANGERRMS_ST = "RANGER_RMS";
  public static final String ATLAS_ST = "ATLAS";
  public static final String KAFKA_ST = "KAFKA";
  public static final String OZONE_ST = "OZONE";
  public static final String LIVY_ST = "LIVY";
  public static final String S3_ST = "AWS_S3";
  public static final String ADLS_ST = "ADLS_CONNECTOR";
  public static final String KUDU_ST = "KUDU";
  public static final String SOY_ST = "SPARK_ON_YARN";
  public static final String LLAP_ST = "HIVE_LLAP";
  public static final String PHOENIX_ST = "PHOENIX";
  public static final String QUEUEMANAGER_ST = "QUEUEMANAGER";
  public static final String RANGERKMS_ST = "RANGER_KMS";
  public static final String RANGERKMSKTS_ST = "RANGER_KMS_KTS";
  public static final String CORE_ST = "CORE_SETTINGS";

  public static final String STORAGEOP_RT =
      CoreSettingsServiceHandler.RoleNames.STORAGEOPERATIONS.name();

  public static final String FLUMEAGENT_RT = FlumeServiceHandler.RoleNames.AGENT.name();
  public static final String HBMASTER_RT = HbaseServiceHandler.RoleNames.MASTER.name();
  public static final String RS_RT = HbaseServiceHandler.RoleNames.REGIONSERVER.name();
  public static final String HBTS_RT = HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER.name();
  public static final String HBRS_RT = HbaseServiceHandler.RoleNames.HBASERESTSERVER.name();
  public static final String HBGW_RT = HbaseServiceHandler.RoleNames.GATEWAY.name();
  public static final String DN_RT = HdfsServiceHandler.RoleNames.DATANODE.name();
  public static final String HTTPFS_RT = HdfsServiceHandler.RoleNames.HTTPFS.name();
  public static final String JN_RT = HdfsServiceHandler.RoleNames.JOURNALNODE.name();
  public static final String NFSGW_RT = HdfsServiceHandler.RoleNames.NFSGATEWAY.name();
  public static final String NN_RT = HdfsServiceHandler.RoleNames.NAMENODE.name();
  public static final String SNN_RT = HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.name();
  public static final String ZKFC_RT = HdfsServiceHandler.RoleNames.FAILOVERCONTROLLER.name();
  public static final String HMS_RT = HiveServiceHandler.RoleNames.HIVEMETASTORE.name();
  public static final String HS2_RT = HiveServiceHandler.RoleNames.HIVESERVER2.name();
  public static final String HIVE_GW = HiveServiceHandler.RoleNames.GATEWAY.name();
  public static final String WEBHCAT_RT = HiveServiceHandler.RoleNames.WEBHCAT.name();
  public static final String HOT_HS2_RT = HiveOnTezServiceHandler.RoleNames.HIVESERVER2.name();
  public static final String HOT_GW_RT = HiveOnTezServiceHandler.RoleNames.GATEWAY.name();
  public static final String LLAP_HS2_RT = HiveLlapServiceHandler.RoleNames.HIVESERVER2.name();
  public static final String LLAP_GW_RT = HiveLlapServiceHandler.RoleNames.GATEWAY.name();
  public static final String LLAP_PROXY_RT = HiveLlapServiceHandler.RoleNames.LLAPPROXY.name();
  public static final String HUESERVER_RT = HueServiceHandler.RoleNames.HUE_SERVER.name();
  public static final String HUELB_RT = HueServiceHandler.RoleNames.HUE_LOAD_BALANCER.name();
  public static final String KTRENEWER_RT = HueServiceHandler.RoleNames.KT_RENEWER.name();
  public static final String IMPALAD_RT = ImpalaServiceHandler.RoleNames.IMPALAD.name();
  public static final String IMPCATALOG_RT = ImpalaServiceHandler.RoleNames.CATALOGSERVER.name();
  public static final String IMPSTATESTORE_RT = ImpalaServiceHandler.RoleNames.STATESTORE.name();
  public static final String HBINDEXER_RT = KeystoreIndexerServiceHandler.RoleNames.HBASE_INDEXER.name();
  public static final String NAV_RT = MgmtServiceHandler.RoleNames.NAVIGATOR.name();
  public static final String NAV_MS_RT = MgmtServiceHandler.RoleNames.NAVIGATORMETASERVER.name();

  public static final String AMON_RT = MgmtServiceHandler.RoleNames.ACTIVITYMONITOR.name();
  public static final String SMON_RT = MgmtServiceHandler.RoleNames.SERVICEMONITOR.name();
  public static final String HMON_RT = MgmtServiceHandler.RoleNames.HOSTMONITOR.name();
  public static final String EVENT_RT = MgmtServiceHandler.RoleNames.EVENTSERVER.name();
  public static final String ALERT_RT = MgmtServiceHandler.RoleNames.ALERTPUBLISHER.name();

  public static final String JT_RT = MapReduceServiceHandler.RoleNames.JOBTRACKER.name();
  public static final String TT_RT = MapReduceServiceHandler.RoleNames.TASKTRACKER.name();
  public static final String OOZIESERVER_RT = OozieServiceHandler.RoleNames.OOZIE_SERVER.name();
  public static final String SENTRYSERVER_RT = SentryServiceHandler.RoleNames.SENTRY_SERVER.name();
  public static final String SOLRSERVER_RT = SolrServiceHandler.RoleNames.SOLR_SERVER.name();
  public static final String SQOOPSERVER_RT = SqoopServiceHandler.RoleNames.SQOOP_SERVER.name();
  public static final String JHS_RT = YarnServiceHandler.RoleNames.JOBHISTORY.name();
  public static final String NM_RT = YarnServiceHandler.RoleNames.NODEMANAGER.name();
  public static final String RM_RT = YarnServiceHandler.RoleNames.RESOURCEMANAGER.name();
  public static final String ZKSERVER_RT = ZooKeeperServiceHandler.RoleNames.SERVER.name();
  public static final String HES_RT = HiveExecutionServiceHandler.RoleNames.HIVESERVER2.name();
  public static final String SS_HISTORY_RT = "SPARK2_YARN_HISTORY_SERVER";
  public static final String LV_RT = "LIVY_SERVER";
  public static final String RANGERADMIN_RT = "RANGER_ADMIN";
  public static final String RANGERUSERSYNC_RT = "RANGER_USERSYNC";
  public static final String RANGERTAGSYNC_RT = "RANGER_TAGSYNC";
  public static final String RANGERRAZSERVER_RT = "RANGER_RAZ_SERVER";
  public static final String RANGERRMSSERVER_RT = "RANGER_RMS_SERVER";
  public static final String ATLASSERVER_RT = "ATLAS_SERVER";
  public static final String KAFKABROKER_RT = "KAFKA_BROKER";
  public static final String QUEUEMANAGER_WEBAPP_RT = "QUEUEMANAGER_WEBAPP";
  public static final String SOY_HISTORY_RT = "SPARK_YARN_HISTORY_SERVER";
  public static final String KUDU_MASTER = "KUDU_MASTER";
  public static final String PQS_RT = "PHOENIX_QUERY_SERVER";
  public static final String RANGERKMSSERVER_RT = "RANGER_KMS_SERVER";
  public static final String RANGERKMSKTSSERVER_RT = "RANGER_KMS_SERVER_KTS";

  /** Specifies the policy on auto-configuring dependencies. */
  public static enum AutoDependencyLevel {
    // Don't automatically configure dependencies.
    NONE,
    // Automatically configure required dependencies.
    REQUIRED_ONLY,
    // Automatically configure dependencies marked for auto-configuration.
    ALL
  }

  /** Builder for constructing the cluster. */
  public static class Builder {
    private final AbstractMockBaseTest test;
    private Release cdhVersion = DEFAULT_CDH_VERSION;
    private int hostCount = 1;
    private List<String> serviceTypes = Lists.newArrayList();
    private SortedMap<String, ListMultimap<String, String>> serviceRoleTypes = Maps.newTreeMap();
    private AutoDependencyLevel autoDependencyLevel = AutoDependencyLevel.ALL;
    private Multimap<String, String> manualDeps = HashMultimap.create();
    private Multimap<String, String> blacklistDeps = HashMultimap.create();
    private boolean startAllHosts = true;
    private boolean startAllRoles = true;
    private boolean createRolesInDefaultRcgs = true;
    private boolean kerberosEnabled = false;
    private DbDataContext dataContext;
    private Collection<DbService> baseServices;

    private Collection<FLAGS> flags = Sets.newHashSet();

    private Builder(AbstractMockBaseTest test) {
      this.test = test;
    }

    public Builder cdhVersion(Release cdhVersion) {
      this.cdhVersion = cdhVersion;
      return this;
    }

    public Builder hostCount(int hostCount) {
      this.hostCount = hostCount;
      return this;
    }

    public Builder services(List<String> serviceTypes) {
      this.serviceTypes = serviceTypes;
      return this;
    }

    public Builder services(String... serviceTypes) {
      return services(ImmutableList.copyOf(serviceTypes));
    }

    public Builder additionalServices(String... serviceTypes) {
      // Appends, so a type listed again makes another service, such as hdfs2.
      this.serviceTypes = ImmutableList.<String>builder()
          .addAll(this.serviceTypes)
          .addAll(ImmutableList.copyOf(serviceTypes))
          .build();
      return this;
    }

    public Builder roles(String serviceKey, String hostKey, List<String> roleTypes) {
      ListMultimap<String, String> roleTypesByHost =
          serviceRoleTypes.get(serviceKey);
      if (roleTypesByHost == null) {
        roleTypesByHost = ArrayListMultimap.create();
        serviceRoleTypes.put(serviceKey, roleTypesByHost);
      }
      // Repeated calls for the same service and host add more role types; duplicates are rejected
      // only at build.
      roleTypesByHost.putAll(hostKey, roleTypes);
      return this;
    }

    public Builder roles(String serviceKey, String hostKey, String... roleTypes) {
      return roles(serviceKey, hostKey, ImmutableList.copyOf(roleTypes));
    }

    public Builder dataContext(DbDataContext dataContext) {
      this.dataContext = dataContext;
      return this;
    }

    public Builder createRolesInDefaultRcgs(boolean createRolesInDefaultRcgs) {
      this.createRolesInDefaultRcgs = createRolesInDefaultRcgs;
      return this;
    }

    public Builder autoSatisfyDependencies(AutoDependencyLevel autoDependencyLevel) {
      this.autoDependencyLevel = autoDependencyLevel;
      return this;
    }

    public Builder avoidAutoDependency(String dependentServiceKey, String dependencyServiceType) {
      this.blacklistDeps.put(dependentServiceKey, dependencyServiceType);
      return this;
    }

    public Builder satisfyDependency(String dependentServiceKey, String dependencyServiceKey) {
      this.manualDeps.put(dependentServiceKey, dependencyServiceKey);
      return this;
    }

    public Builder startAllHosts(boolean startAllHosts) {
      this.startAllHosts = startAllHosts;
      return this;
    }

    public Builder startAllRoles(boolean startAllRoles) {
      this.startAllRoles = startAllRoles;
      return this;
    }

    public Builder flags(FLAGS... flags) {
      // Replaces, not adds to, any earlier flags.
      this.flags = ImmutableSet.copyOf(flags);
      return this;
    }

    public Builder enableKerberos(boolean kerberosEnabled) {
      this.kerberosEnabled = kerberosEnabled;
      return this;
    }

    public MockTestCluster build() {
      return new MockTestCluster(this);
    }

    public Builder baseServices(DbService... baseServ) {
      return this.baseServices(ImmutableSet.copyOf(baseServ));
    }

    public Builder baseServices(Collection<DbService> baseServ) {
      this.baseServices = baseServ;
      return this;
    }
  }

  public static enum FLAGS {
    CONFIGURE_HDFS,
    CONFIGURE_ZK
  }

  // Global sequence IDs, shared by all clusters. A conflict with an existing
  // entity of the same ID fails the test.
  private static long nextClusterId = 1;
  private static long nextHostId = 1;
  private static long nextServiceId = 1;
  private static long nextRcgId = 1;
  private static long nextRoleId = 1;

  /**
   * Host keys count per cluster, so every cluster starts at "host1".
   */
  private long nextHostKeyId = 1;
  private final Map<String, Long> nextServiceKeyIds = Maps.newHashMap();

  private final AbstractMockBaseTest test;
  private final Release cdhVersion;
  private final DbCluster cluster;
  private final AutoDependencyLevel autoDependencyLevel;
  private final boolean startAllHosts;
  private final boolean startAllRoles;
  private final boolean createRolesInDefaultRcgs;
  private boolean kerberosEnabled;
  private Builder builder;

  /**
   * Resets the global sequence IDs. Can be used in test suites that want the
   * objects they create to be deterministic.
   */
  public static void resetIds() {
    // Resetting while entities from earlier clusters still exist makes the next creation hit an ID
    // conflict and fail.
    nextClusterId = 1;
    nextHostId = 1;
    nextServiceId = 1;
    nextRcgId = 1;
    nextRoleId = 1;
  }

  /** Creates and returns a Builder for creating a MockTestCluster. */
  public static Builder builder(AbstractMockBaseTest test) {
    return new Builder(test);
  }

  /**
   * Returns the cluster representing this test cluster.
   */
  public DbCluster getCluster() {
    return cluster;
  }

  /**
   * Returns the host with the given key. The key is unique within this
   * MockTestCluster and maps to a globally unique host ID.
   *
   * Requires a persistent {@link DbHost} to exist in the database.
   *
   * @throws IllegalArgumentException if the host does not exist.
   * @see #getHostKey
   */
  public DbHost getHost(String hostKey) {
    // Keys are lowercased before lookup, so "Host1" and "host1" find the same host.
    String hostId = toGloballyUniqueName(hostKey.toLowerCase());
    DbHost host = test.em.findHostByHostId(hostId);
    if (host == null) {
      throw new IllegalArgumentException("No such host: " + hostKey);
    }
    return host;
  }

  public void updateHostHeartbeatWithComponentInfos(DbHost host,
                                                    Collection<ComponentInfo> componentInfos) {
    Preconditions.checkNotNull(componentInfos, "List of ComponentInfos should not be null!");

    ImmutableList<ComponentInfo> componentInfoList = ImmutableList.copyOf(componentInfos);

    HostStatus hostStatus = new HostStatus();
    hostStatus.setComponentInfo(componentInfoList);

    DbHostHeartbeat hostHeartbeat = new DbHostHeartbeat();
    hostHeartbeat.setHostStatus(hostStatus);
    // The last-seen time is one second back, so the heartbeat is never in the future compared with
    // the current time.
    hostHeartbeat.setLastSeen(new Instant(DateTimeUtils.currentTimeMillis() - 1000L));

    // doReturn stubs without calling getHeartbeat, so the host has to be a Mockito mock or spy.
    Mockito.doReturn(hostHeartbeat).when(host).getHeartbeat();
  }

  public void updateHostHeartbeat(DbHost host, DbHostHeartbeat hostHeartbeat) {
    Mockito.doReturn(hostHeartbeat).when(host).getHeartbeat();
  }

  public void clearAllComponentInfoFromHost(DbHost host) {
    // Only hosts that already have a heartbeat get an empty one; a host with none is left as it
    // is.
    if (host.getHeartbeat() != null) {
      HostStatus hostStatus = new HostStatus();

      DbHostHeartbeat hostHeartbeat = new DbHostHeartbeat();
      hostHeartbeat.setHostStatus(hostStatus);
      hostHeartbeat.setLastSeen(new Instant(DateTimeUtils.currentTimeMillis() - 1000L));

      Mockito.doReturn(hostHeartbeat).when(host).getHeartbeat();
    }
  }

  /**
   * Returns the key for a host within this cluster.
   *
   * @see #getHost
   * @param host
   */
  public String getHostKey(DbHost host) {
    // The host ID has the form "<cluster name>-<key>", so the key is what follows the first dash.
    String hostKey = toKey(host.getHostId());
    Assert.assertEquals(host, getHost(hostKey));
    return hostKey;
  }

  /**
   * Returns all hosts in the test cluster.
   */
  public Collection<DbHost> getAllHosts() {
    return cluster.getHosts();
  }

  /**
   * Adds and returns a new host to the cluster. The host will be added
   * automatically started, depending on the parent {@link Builder} instance.
   */
  public DbHost addHost() {
    return addHost(startAllHosts);
  }

  /**
   * Add a new host to the cluster.
   */
  public DbHost addHost(boolean startHost) {
    return createHost(startHost);
  }

  /**
   * Returns the service with the given key. The key is unique within this
   * MockTestCluster and maps to a globally unique service name.
   *
   * Requires a persistent {@link DbService} to exist in the database.
   *
   * @throws IllegalArgumentException if the service does not exist.
   * @see #getServiceKey
   */
  public DbService getService(String serviceKey) {
    DbService service = getServiceUnsafe(serviceKey);
    if (service == null) {
      throw new IllegalArgumentException("No such service: " + serviceKey);
    }
    return service;
  }

  /**
   * Does the service with the given key exist. The key is unique within this
   * MockTestCluster and maps to a globally unique service name.
   */
  public boolean hasService(String serviceKey) {
    return getServiceUnsafe(serviceKey) != null;
  }

  /**
   * Returns the key for a service within this cluster.
   *
   * @see #getService
   * @param service
   */
  public String getServiceKey(DbService service) {
    String serviceKey = toKey(service.getName());
    Assert.assertEquals(service, getService(serviceKey));
    return serviceKey;
  }

  /**
   * Returns all services in the test cluster.
   */
  public Collection<DbService> getAllServices() {
    return test.em.findServicesInCluster(cluster);
  }

  /**
   * Adds the given service to the test cluster using the builder parameters
   * with the cluster's CDH version.
   * @param serviceType service type
   */
  public DbService addService(String serviceType) {
    return addService(serviceType, createRolesInDefaultRcgs,
        autoDependencyLevel, kerberosEnabled);
  }

  /**
   * Adds the given service to the test cluster using the given parameters
   * with the cluster's CDH version.
   * @param serviceType service type
   * @param createRolesInDefaultRcgs create roles in default RCGs
   * @param autoDependencyLevel autodependencylevel for service
   * @param kerberosEnabled enable kerberos
   */
  public DbService addService(String serviceType,
                              boolean createRolesInDefaultRcgs,
                              AutoDependencyLevel autoDependencyLevel,
                              boolean kerberosEnabled) {
    DbService service =
        createService(serviceType, createRolesInDefaultRcgs, kerberosEnabled);
    // Re-runs auto dependencies for every service in the cluster, not only the new one, so
    // existing services can now pick up the new service.
    autoSatisfyAllDependencies(autoDependencyLevel);
    return service;
  }

  /**
   * Adds the given service to the test cluster using the given parameters
   * @param serviceType service type
   * @param createRolesInDefaultRcgs create roles in default RCGs
   * @param autoDependencyLevel autodependencylevel for service
   * @param kerberosEnabled enable kerberos
   * @param serviceVersion service version
   */
  public DbService addService(String serviceType,
                              boolean createRolesInDefaultRcgs,
                              AutoDependencyLevel autoDependencyLevel,
                              boolean kerberosEnabled,
                              Release serviceVersion) {
    DbService service = createService(serviceType,
        createRolesInDefaultRcgs, kerberosEnabled, serviceVersion);
    autoSatisfyAllDependencies(autoDependencyLevel);
    return service;
  }

  public DbRoleConfigGroup addGroup(String roleType, DbService service) {
    // Creates a non-base group; base groups come only from createBaseRcgs.
    return createRcg(roleType, service, false);
  }

  /**
   * Returns the role with the given key. The key is unique within this
   * MockTestCluster and maps to a globally unique role name.
   *
   * Requires a persistent {@link DbRole} to exist in the database.
   *
   * @throws IllegalArgumentException if the role does not exist.
   * @see #getRoleKey
   */
  public DbRole getRole(String roleKey) {
    String name = toGloballyUniqueName(roleKey.toLowerCase());
    DbRole role = test.em.findRoleByName(name);
    if (role == null) {
      throw new IllegalArgumentException("No such role: " + roleKey);
    }
    return role;
  }

  /**
   * Returns the role with the given service key, host key, and role type. This
   * is a convenience method for getRole(makeRoleKey(...)).
   *
   * Requires a persistent {@link DbRole} to exist in the database.
   *
   * @throws IllegalArgumentException if the role does not exist.
   * @see #getRole
   * @see #getRoleKey
   */
  public DbRole getRole(String serviceKey, String hostKey, String roleType) {
    return getRole(makeRoleKey(serviceKey, hostKey, roleType));
  }

  /**
   * Returns the key for a role within this cluster.
   *
   * @see #getRole
   * @param role
   */
  public String getRoleKey(DbRole role) {
    // Each key part is resolved back through getService/getHost, which assert that the role's
    // service and host belong to this cluster.
    String roleKey = makeRoleKey(
        getServiceKey(role.getService()),
        getHostKey(role.getHost()),
        role.getRoleType());
    Assert.assertEquals(role, getRole(roleKey));
    return roleKey;
  }

  /**
   * Returns all the roles in the test cluster.
   */
  public Collection<DbRole> getAllRoles() {
    // A set, so a role reachable through two services is listed once.
    ImmutableSet.Builder<DbRole> rolesBuilder = ImmutableSet.builder();
    for (DbService service : getAllServices()) {
      rolesBuilder.addAll(service.getRoles());
    }
    return rolesBuilder.build();
  }

  /**
   * Adds a role with the given parameters, to the given host and service.
   *
   * Per service, the host and role type pairs must be unique: adding multiple
   * roles of the same service and type to the same host is not allowed. The
   * service and host in question must already exist.
   */
  public DbRole addRole(String serviceKey, String hostKey, String roleType) {
    return addRole(serviceKey, hostKey, roleType, null /* use default RCG */, startAllRoles /* start role */);
  }

  /**
   * Adds a role with the given parameters, as in the {@link #addRole(String, String, String)}
   * method. The role will be added to the given {@link DbRoleConfigGroup} and started according
   * to the given value.
   *
   * An {@link IllegalArgumentException} will be thrown if the role type is not supported by the
   * service, or if the host already has a role of that type in the service. The service, host,
   * and {@link DbRoleConfigGroup} in question must already exist.
   */
  public DbRole addRole(String serviceKey, String hostKey, String roleType,
                        DbRoleConfigGroup rcg, boolean startRole) {
    return addRole(serviceKey, hostKey, roleType, rcg, false, startRole);
  }

  /**
   * Adds a role with the given parameters, as in the
   * {@link #addRole(String, String, String, DbRoleConfigGroup, boolean)} method, but without
   * checking that the role type is supported by the service.
   *
   * An {@link IllegalArgumentException} will be thrown if the role type is null or empty, or if
   * the host already has a role of that type in the service. The service, host, and
   * {@link DbRoleConfigGroup} in question must already exist.
   */
  public DbRole addRoleUnsafe(String serviceKey, String hostKey, String roleType,
                              DbRoleConfigGroup rcg, boolean startRole) {
    if (Strings.isNullOrEmpty(roleType)) {
      throw new IllegalArgumentException("Role type string must be non-empty");
    }
    return addRole(serviceKey, hostKey, roleType, rcg, true, startRole);
  }

  /** Returns roles assigned to a particular host. */
  public Collection<DbRole> getRolesOnHost(String hostKey) {
    return getHost(hostKey).getRoles();
  }

  public void enableKerberos() {
    // The flag is set before the loop, so services added later also get Kerberos configs.
    kerberosEnabled = true;
    for (DbService service : getAllServices()) {
      enableKerberos(service);
    }
  }

  public boolean kerberosIsEnabled() {
    return kerberosEnabled;
  }

  private MockTestCluster(Builder builder) {
    this.test = builder.test;
    this.cdhVersion = builder.cdhVersion;

    this.autoDependencyLevel = builder.autoDependencyLevel;
    this.startAllHosts = builder.startAllHosts;
    this.startAllRoles = builder.startAllRoles;
    this.createRolesInDefaultRcgs = builder.createRolesInDefaultRcgs;
    this.kerberosEnabled = builder.kerberosEnabled;

    // When base services are given, they replace any data context set through dataContext(); this
    // must happen before createCluster, which checks the data context to build a compute cluster.
    if (builder.baseServices != null) {
      builder.dataContext = DbDataContext.createDbDataContextFrom("dc", "dc", null, ImmutableSet.copyOf(builder.baseServices));
    }
    // The cluster is created first because every later step builds names from its name through
    // toGloballyUniqueName.
    this.cluster = createCluster(builder);
    this.builder = builder;

    // Order matters: roles need their host and service, and dependency resolution needs all
    // services to exist.
    createHosts(builder);
    createServices(builder);
    createRoles(builder);
    // Runs after roles are created, so any dependency code that inspects roles sees them.
    satisfyDependencies(builder);
    debugRequiredDependencies();

    if (builder.flags.contains(FLAGS.CONFIGURE_HDFS)) {
      List<DbService> allHdfsServices = this.getAllServices().stream()
          .filter(service -> service.getServiceType().equals(MockTestCluster.HDFS_ST))
          .collect(Collectors.toList());

      for (DbService hdfs : allHdfsServices) {
        test.createConfig(hdfs,
            HdfsParams.DFS_DATA_DIR_LIST,
        ImmutableList.of(new PrefixedPathListParamSpec.PrefixAndPath("", "/dfs/data/dir")));
        test.createConfig(hdfs, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/dfs/nn"));
        test.createConfig(hdfs, HdfsParams.FS_CHECKPOINT_DIR_LIST, ImmutableList.of("/dfs/ck"));
        test.createConfig(hdfs, HdfsParams.DFS_JOURNALNODE_EDITS_DIR, "/dfs/jn");
      }
    }
    if (builder.flags.contains(FLAGS.CONFIGURE_ZK)) {
      // ZooKeeper server ids start at 1 and go up in the order getAllRoles returns the servers,
      // e.g. three servers get ids 1, 2 and 3.
      long zkid = 1L;
      List<DbRole> allZkServers = this.getAllRoles().stream()
          .filter(role -> role.getRoleType().equals(MockTestCluster.ZKSERVER_RT))
          .collect(Collectors.toList());

      for (DbRole zkServer : allZkServers) {
        test.createConfig(zkServer, ZooKeeperParams.SERVER_ID, zkid++);
      }
    }
  }

  private DbCluster createCluster(Builder builder) {
    long id = nextClusterId++;
    String name = "mocktestcluster" + id;
    // A collision with an ID used elsewhere fails the test at once, not with a database error
    // later.
    DbCluster conflicting = test.em.findCluster(id);
    if (conflicting != null) {
      Assert.fail(String.format(
          "Can't create %s: a DbCluster with ID %d already exists: %s",
          name, id, conflicting.getName()));
    }
    if (builder.dataContext != null) {
      return test.createComputeCluster(
          id, name, builder.cdhVersion, builder.dataContext);
    }
    return test.createCluster(id, name, builder.cdhVersion);
  }

  private void createHosts(Builder builder) {
    for (int i = 0; i < builder.hostCount; i++) {
      createHost(builder.startAllHosts);
    }
  }

  public void addHosts(int hostCount) {
    for (int i = 0; i < hostCount; i++) {
      createHost(builder.startAllHosts);
    }
  }

  private DbHost createHost(boolean startHost) {
    long id = nextHostId++;
    String key = nextHostKey();
    String hostId = toGloballyUniqueName(key);
    // The host ID is used up even when the check fails.
    DbHost conflicting = test.em.findHost(id);
    if (conflicting != null) {
      Assert.fail(String.format(
          "Can't create %s: a DbHost with ID %d already exists: %s",
          hostId, id, conflicting.getName()));
    }
    DbHost host = test.createHost(id, hostId, hostId, cluster);
    if (startHost) {
      test.startHost(host);
    }

    return host;
  }

  private void createServices(Builder builder) {
    // A multiset counts repeated types while keeping first-seen order, so services("hdfs", "hdfs")
    // makes hdfs1 and hdfs2 next to each other.
    Multiset<String> stSet = LinkedHashMultiset.create(builder.serviceTypes);

    for (Multiset.Entry<String> entry : stSet.entrySet()) {
      String serviceType = entry.getElement();
      for (int i = 0; i < entry.getCount(); i++) {
        createService(serviceType,
                      builder.createRolesInDefaultRcgs,
                      builder.kerberosEnabled);
      }
    }

    // A data context connector is added automatically only when a data context exists and the type
    // was not listed explicitly, so there is never a duplicate.
    boolean hasDCC = builder.serviceTypes.contains(DC_ST);

    // We should create it if data context has been created.
    if (!hasDCC && builder.dataContext != null) {
      createService(DC_ST,
                    builder.createRolesInDefaultRcgs,
                    builder.kerberosEnabled);
    }
  }

  private DbService createService(String serviceType,
                                  boolean createRolesInDefaultRcgs,
                                  boolean kerberosEnabled,
                                  Release serviceVersion) {
    ServiceHandler sh = getServiceHandler(serviceType, serviceVersion);
    if (sh == null) {
      String message =
          String.format("No such service type in %s: %s", cdhVersion,
              serviceType);
      throw new IllegalArgumentException(message);
    }

    long id = nextServiceId++;
    // DbService names are globally unique, but service keys are unique only
    // for service type, so they need to be mapped to unique names.
    String key = nextServiceKey(serviceType);
    String name = toGloballyUniqueName(key);

    DbService conflicting = test.em.findService(id);
    if (conflicting != null) {
      Assert.fail(String.format(
          "Can't create %s: a DbService with ID %d already exists: %s",
          name, id, conflicting.getName()));
    }

    DbService service =
        test.createService(id, name, serviceType,
                           isMgmtService(serviceType) ? null : cluster,
                           false,
                           serviceVersion);
    // Without base groups, roles are created by type alone in createRole.
    if (createRolesInDefaultRcgs) {
      createBaseRcgs(sh, service);
    }

    if (kerberosEnabled) {
      enableKerberos(service);
    }

    return service;
  }

  private DbService createService(String serviceType,
                                  boolean createRolesInDefaultRcgs,
                                  boolean kerberosEnabled) {
    return createService(serviceType,
                         createRolesInDefaultRcgs,
                         kerberosEnabled,
                         cdhVersion);
  }

  private void createBaseRcgs(ServiceHandler sh, DbService service) {
    // Sort role handlers by role name to ensure deterministic creation order.
    List<RoleHandler> sortedHandlers = Lists.newArrayList(sh.getRoleHandlers());
    Collections.sort(sortedHandlers, new Comparator<RoleHandler>() {
      @Override
      public int compare(RoleHandler rh1, RoleHandler rh2) {
        return rh1.getRoleName().compareTo(rh2.getRoleName());
      }
    });

    for (RoleHandler rh : sortedHandlers) {
      // Skips role types that already have a base group, so calling this again adds no duplicates.
      if (getBaseRoleConfigGroup(service, rh.getRoleName()) == null) {
        createRcg(rh.getRoleName(), service, true);
      }
    }
  }

  private DbRoleConfigGroup createRcg(String roleType, DbService service, boolean isBase) {
    long id = nextRcgId++;
    DbRoleConfigGroup conflicting = test.em.findRoleConfigGroup(id);
    if (conflicting != null) {
      Assert.fail(String.format(
          "Can't create %s group: a DbRoleConfigGroup with ID %d already exists: %s",
          roleType, id, conflicting.getName()));
    }

    return test.createGroup(id, roleType, service, isBase);
  }

  private DbRoleConfigGroup getBaseRoleConfigGroup(DbService service, String roleType) {
    for (DbRoleConfigGroup rcg : service.getRoleConfigGroups()) {
      if (rcg.getRoleType().equals(roleType) && rcg.isBase()) {
        return rcg;
      }
    }
    return null;
  }

  private void enableKerberos(DbService s) {
    ServiceHandler sh = AbstractMockBaseTest.shr.get(s);
    Map<ParamSpec, String> changes = sh.getConfigChangesForKerberos(s);
    for (Map.Entry<ParamSpec, String> change : changes.entrySet()) {
      test.createConfigUnsafe(s, change.getKey(), change.getValue());
    }
  }

  private void createRoles(Builder builder) {
    for (Map.Entry<String, ListMultimap<String, String>> serviceMapping :
            builder.serviceRoleTypes.entrySet()) {
      // A map from host to its role types for this service.
      String serviceKey = serviceMapping.getKey();
      ListMultimap<String, String> hostRoleTypes = serviceMapping.getValue();
      DbService service = getService(serviceKey);
      // Hosts are visited in sorted key order; note that "host10" sorts before "host2".
      for (String hostKey : Sets.newTreeSet(hostRoleTypes.keySet())) {
        // Sort to get deterministic role name creation order.
        SortedMultiset<String> rtSet =
            TreeMultiset.create(hostRoleTypes.get(hostKey));
        for (Multiset.Entry<String> entry : rtSet.entrySet()) {
          String roleType = entry.getElement();
          // A role type repeated for one host in the builder is rejected here, before any role of
          // that type is created.
          if (entry.getCount() > 1) {
            String message = String.format(
                    "Unable to create %d %s %s roles on host %s: multiple roles"
                            + " in same service of same type on same host not allowed",
                    entry.getCount(), service.getServiceType(), roleType, hostKey);
            throw new IllegalArgumentException(message);
          }
          // Builder roles are created without a check against existing roles, and roles of
          // unsupported types are rejected.
          createRole(serviceKey, hostKey, roleType,
              null /* don't override the default RCG */,
              false,
              builder.startAllRoles);
        }
      }
    }
  }

  /**
   * Adds a role to the given host of the given roleType. This will not allow for the same role
   * type of the same service to be added to the same host multiple times.
   */
  private DbRole addRole(String serviceKey, String hostKey, String roleType,
                         DbRoleConfigGroup rcg, boolean allowUnknownRoleType, boolean startRole) {
    // The check runs before createRole so that the role ID is not used up when the call is
    // rejected.
    if (hostHasRoleOfType(serviceKey, hostKey, roleType)) {
      String message = String.format(
          "Unable to create %s role on host %s: multiple roles in same service" +
              " of same type on same host not allowed", roleType, hostKey);
      throw new IllegalArgumentException(message);
    }

    return createRole(serviceKey, hostKey, roleType, rcg, allowUnknownRoleType, startRole);
  }

  private DbRole createRole(String serviceKey, String hostKey, String roleType,
                            DbRoleConfigGroup rcg, boolean allowUnknownRoleType, boolean startRole) {
    DbService service = getService(serviceKey);
    // With allowUnknownRoleType, a type the handler does not support can still be stored.
    if (!allowUnknownRoleType && !AbstractMockBaseTest.shr.get(service).isSupported(roleType)) {
      String message =
          String.format("%s is not a supported %s role type in %s", roleType,
              service.getServiceType(),
              cdhVersion);
      throw new IllegalArgumentException(message);
    }
    long id = nextRoleId++;
    String key = makeRoleKey(serviceKey, hostKey, roleType);
    String name = toGloballyUniqueName(key);

    DbRole conflicting = test.em.findRole(id);
    if (conflicting != null) {
      Assert.fail(String.format(
          "Can't create %s: a DbRole with ID %d already exists: %s",
          name, id, conflicting.getName()));
    }
    // A null group falls back to the base group of that type; if there is none, the role is
    // created by its type.
    if (rcg == null) {
      rcg = getBaseRoleConfigGroup(service, roleType);
    }
    DbRole role;
    if (rcg != null) {
      role = test.createRole(id, name, rcg, getHost(hostKey), service);
    } else {
      // No role config group available, so create the role by its type.
      role = test.createRole(id, name, roleType, getHost(hostKey), service);
    }
    if (startRole) {
      // The role must exist before its handler can be looked up, so starting comes after creation.
      RoleHandler rh = AbstractMockBaseTest.shr.getRoleHandler(role);
      // Only daemon roles are started; gateway-style roles stay as they were created.
      if (rh instanceof DaemonRoleHandler) {
        test.startRole((DaemonRoleHandler)rh, role);
      }
    }
    return role;
  }

  private void satisfyDependencies(Builder builder) {
    // Auto dependencies run before the manual ones, so the manual pass can rely on every service
    // already existing.
    autoSatisfyAllDependencies(builder.autoDependencyLevel);

    for (String dependentKey : builder.manualDeps.keySet()) {
      DbService dependent = getService(dependentKey);

      // Map each valid dependency service type to the param spec accepting it.
      Map<String, ServiceParamSpec> serviceTypeParams = Maps.newHashMap();
      ServiceHandler sh = AbstractMockBaseTest.shr.get(dependent);
      for (ServiceParamSpec ps : sh.getConfigSpec().getServiceParams(
              dependent.getServiceVersion())) {
        // Several param specs may accept the same service type; later ones overwrite earlier ones
        // in this map, so the param chosen for a shared type follows the set's iteration order.
        for (String serviceType : ps.getValidServiceTypes(AbstractMockBaseTest.shr, cdhVersion,
            ConnectorContext.of(dependent))) {
          serviceTypeParams.put(serviceType, ps);
        }
      }

      for (String dependencyKey : builder.manualDeps.get(dependentKey)) {
        DbService dependency = getService(dependencyKey);
        ServiceParamSpec ps = serviceTypeParams.get(dependency.getServiceType());
        // A manual dependency on a type the dependent does not accept is rejected rather than
        // ignored.
        if (ps == null) {
          throw new IllegalArgumentException(String.format(
              "Unable to make %s dependent on %s because %s has no dependency" +
                  " param spec of service type %s",
              dependentKey, dependencyKey, dependentKey, dependency.getServiceType()));
        }
        test.createConfig(dependent, ps, dependency);
      }
    }
  }

  private void debugRequiredDependencies() {
    for (DbService service : getAllServices()) {
      ServiceHandler sh = AbstractMockBaseTest.shr.get(service);
      Release serviceVersion = service.getServiceVersion();
      List<String> unsetParams = sh.getConfigSpec().getServiceParams(serviceVersion)
          .stream()
          .filter((ps) -> {
            try {
              // Wrapped in an unchecked exception because a stream lambda cannot throw the checked
              // ParamParseException.
              return ps.isRequired(serviceVersion) && ps.extract(service) == null;
            } catch (ParamParseException e) {
              throw new RuntimeException(e);
            }
          })
          .map(ParamSpecImpl::getTemplateName)
          .collect(Collectors.toList());

      // Only a warning is printed; a cluster with unset required dependencies is still built.
      if (!unsetParams.isEmpty()) {
        String msg = String.format("[WARN] Dependencies not set for service %s: %s", service.getName(), unsetParams);
        System.err.println(msg);
      }
    }
  }

  private void autoSatisfyAllDependencies(AutoDependencyLevel autoDependencyLevel) {
    if (autoDependencyLevel != AutoDependencyLevel.NONE) {
      for (DbService service : getAllServices()) {
        autoSatisfyDependencies(service, autoDependencyLevel);
      }
    }
  }

  private Set<ServiceParamSpec> getServiceParamsForAutoDependencies(DbService service) {
    ServiceHandler sh = AbstractMockBaseTest.shr.get(service);
    Release release = service.getServiceVersion();

    Set<ServiceParamSpec> serviceParamSpecs = sh.getConfigSpec().getServiceParams(release);

    // Drop param specs accepting any service type blacklisted for this service.
    return serviceParamSpecs
        .stream()
        .filter((ps) -> {
              // The blacklist is keyed by service key, which getServiceKey derives from the
              // persisted name and checks against a fresh lookup; a service not found by that key
              // fails the assertion here.
              Collection<String> blacklistedTypes = builder.blacklistDeps.get(getServiceKey(service));
              // A null connector context is passed here, unlike in autoSatisfyDependencies, so the
              // filter may see a different set of accepted types than the one later used to pick
              // the dependency.
              Set<String> acceptedTypes = ps.getValidServiceTypes(AbstractMockBaseTest.shr, release, null);
              boolean isBlacklisted = acceptedTypes
                  .stream()
                  .anyMatch(blacklistedTypes::contains);
              return !isBlacklisted;
            }
        )
        .collect(Collectors.toSet());
  }

  private void autoSatisfyDependencies(DbService service, AutoDependencyLevel autoDependencyLevel) {
    Release serviceVersion = service.getServiceVersion();
    Map<String, String> serviceConfigs = service.getServiceConfigsMap();

    Set<ServiceParamSpec> serviceParamSpecs = getServiceParamsForAutoDependencies(service);

    for (ServiceParamSpec ps : serviceParamSpecs) {
      DbService existingDep = null;
      try {
        existingDep =
            ps.extractFromStringMap(serviceConfigs, serviceVersion);
      } catch (ParamParseException e) {
        Assert.fail(String.format(
            "Unable to auto-satisfy dependency of service %s: %s",
            service.getDisplayName(),
            e.getMessage()));
      }

      if (existingDep != null) {
        // Dependency is already set, leave it alone.
        continue;
      }
      // An existing dependency is never overwritten, so manual deps set later in
      // satisfyDependencies are applied only where auto-configuration left the param unset, or
      // they add a second config for a param the auto pass already filled.
      boolean booleanIsAutoConfiguredAndAutoConfigure = autoDependencyLevel == AutoDependencyLevel.ALL && ps.getAutoConfigure();
      boolean booleanIsRequiredAndAutoConfigureRequired = autoDependencyLevel == AutoDependencyLevel.REQUIRED_ONLY && ps.isRequired(serviceVersion);
      if (!booleanIsAutoConfiguredAndAutoConfigure && !booleanIsRequiredAndAutoConfigureRequired) {
        continue;
      }
        // Find some dependency
        Set<String> validTypes = ps.getValidServiceTypes(AbstractMockBaseTest.shr, cdhVersion, ConnectorContext.of(service));
        SortedSet<String> sortedTypes = Sets.newTreeSet(validTypes);

        Iterable<String> typesToTry;
        // Prefer YARN over MapReduce from CDH5 on.
        if (validTypes.contains(YARN_ST) && validTypes.contains(MR1_ST)) {
          List<String> orderedTypes = Lists.newArrayList();
          // This uses the cluster's version, not the dependent service's own version, so a service
          // added with a different serviceVersion still follows the cluster's YARN/MapReduce
          // preference.
          String preferredType = cdhVersion.atLeast(CdhReleases.CDH5_0_0) ? YARN_ST : MR1_ST;
          orderedTypes.add(preferredType);
          orderedTypes.addAll(
              Sets.difference(sortedTypes, ImmutableSet.of(preferredType)));
          typesToTry = orderedTypes;
        } else {
          typesToTry = sortedTypes;
        }
        // Try each type until the first service of that type is found.
        for (String serviceType : typesToTry) {
          // Only the first service of each type is considered: the key is built with ordinal 1, so
          // with "hdfs1" and "hdfs2" present the dependency always points at "hdfs1", and if
          // "hdfs1" is absent that type is skipped even when "hdfs2" exists.
          String serviceKey = makeServiceKey(serviceType, 1L);
          DbService dependencyService = getServiceUnsafe(serviceKey);
          if (dependencyService != null) {
            test.createConfig(service, ps, dependencyService);
            break;
          }
        }
    }
  }

  private ServiceHandler getServiceHandler(String serviceType) {
    // Management services use the CM management release; everything else uses the cluster's CDH
    // version.
    Release release = isMgmtService(serviceType) ? CmReleases.MGMT : cdhVersion;
    return AbstractMockBaseTest.shr.get(serviceType, release);
  }

  private ServiceHandler getServiceHandler(String serviceType, Release cdhVersion) {
    // The parameter hides the field; a caller's service version, not the cluster's, picks the
    // handler.
    Release release = isMgmtService(serviceType) ? CmReleases.MGMT : cdhVersion;
    return AbstractMockBaseTest.shr.get(serviceType, release);
  }

  private boolean isMgmtService(String serviceType) {
    return serviceType.equals("MGMT");
  }

  /** Returns the next host key of this cluster. */
  private String nextHostKey() {
    return makeHostKey(nextHostKeyId++);
  }

  private String makeHostKey(long ordinal) {
    // Host keys are unique within the cluster; the cluster name prefix makes
    // the host ID globally unique.
    return "host" + ordinal;
  }

  /** Derives a unique service key for the given service type. */
  private String nextServiceKey(String serviceType) {
    String serviceTypeLower = serviceType.toLowerCase();
    Long nextKeyId = nextServiceKeyIds.get(serviceTypeLower);
    if (nextKeyId == null) {
      nextKeyId = 1L;
    }
    // Counters are per lowercased type and per cluster, so "HDFS" and "hdfs" share a count.
    nextServiceKeyIds.put(serviceTypeLower, nextKeyId + 1);
    return makeServiceKey(serviceType, nextKeyId);
  }

  private String makeServiceKey(String serviceType, long ordinal) {
    return serviceType.toLowerCase() + ordinal;
  }

  private DbService getServiceUnsafe(String serviceKey) {
    String name = toGloballyUniqueName(serviceKey.toLowerCase());
    return test.em.findServiceByName(name);
  }

  private String makeRoleKey(String serviceKey, String hostKey, String roleType) {
    // Lowercased as a whole so lookups by key ignore case, e.g. ("hdfs1", "host2", "DATANODE")
    // gives "hdfs1-host2-datanode".
    return String.format(
        "%s-%s-%s", serviceKey, hostKey, roleType).toLowerCase();
  }

  private boolean hostHasRoleOfType(String serviceKey, String hostKey, String roleType) {
    DbService service = getService(serviceKey);
    for (DbRole role : getRolesOnHost(hostKey)) {
      if (role.getService().equals(service) && role.getRoleType().equals(roleType)) {
        return true;
      }
    }
    return false;
  }

  /**
   * A limit of 2 keeps dashes within the key, for example "mocktestcluster1-hdfs1-host2-datanode"
   * splits into the cluster name and "hdfs1-host2-datanode".
   */
  private static final Splitter GLOBAL_NAME_SPLITTER = Splitter.on("-").limit(2);

  private String toGloballyUniqueName(String key) {
    // Cluster names come from the unique cluster ID, so names are distinct across clusters in one
    // test run.
    return cluster.getName() + "-" + key;
  }

  /** Given a globally-unique name, returns the key used to derive it. */
  private String toKey(String globallyUniqueName) {
    // Split only on the first occurrence, since keys may contain "-".
    List<String> tokens =
        Lists.newArrayList(GLOBAL_NAME_SPLITTER.split(globallyUniqueName));

    Assert.assertEquals(2, tokens.size());
    // The name format is "<cluster.name>-<key>", which should match the
    // cluster name.
    Assert.assertEquals(cluster.getName(), tokens.get(0));
    return tokens.get(1);
  }

  /**
   * Sets up a dependency between two services. 'dependent' will depend on 'dependency'.
   * Exactly one dependency ParamSpec of the dependent service must accept the dependency's
   * service type. Both of these services must exist and be defined in this MockTestCluster.
   *
   * This API should only be used as a last option when the
   * {@link Builder} class is unable to satisfy the right dependencies. Otherwise, it is
   * preferable to use {@link Builder#satisfyDependency(String, String)}.
   */
  public void setDependency(String serviceKey, String dependencyServiceKey) {
    DbService dependent = getService(serviceKey);
    DbService dependency = getService(dependencyServiceKey);

    Assert.assertNotNull(dependent);
    Assert.assertNotNull(dependency);

    // Lookup dependent's ServiceHandler
    Release version = dependency.getServiceVersion();
    // The dependent's handler is looked up with the dependency's version, not the dependent's own.
    ServiceHandler shDependent = getServiceHandler(dependent.getServiceType(), version);

    Set<ServiceParamSpec> params = shDependent.getConfigSpec().getServiceParams(version);

    Set<ServiceParamSpec> candidates = params.stream()
        .filter(item ->
            item.getValidServiceTypes(AbstractMockBaseTest.shr, version, ConnectorContext.of(dependent))
            .contains(dependency.getServiceType())).collect(Collectors.toSet());

    // Zero matches fail this too, not only several.
    Assert.assertEquals("Multiple paramspecs found matching the service type: ", 1, candidates.size());

    ServiceParamSpec ps = candidates.stream().findFirst().get();
    test.createConfig(dependent, ps, dependency);
  }
}
