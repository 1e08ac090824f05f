/*
 * Builds mock test clusters with fixed layouts of hosts, services and roles. The create methods
 * configure a MockTestCluster builder and build it, and some then add role configurations or extra
 * services to the built cluster. addServicesTo and addComputeServicesTo only extend a caller's
 * builder, so it can be combined with other settings before build. Service keys are the lowercase
 * service type plus 1, such as hdfs1. Master roles go on host1 and worker roles fill host2 to
 * host4.
 */
package com.wellerix.server.cmf;

import static com.wellerix.csd.CsdTestUtils.createCdswEchoServiceHandler;
import static com.wellerix.server.cmf.MockTestCluster.DN_RT;
import static com.wellerix.server.cmf.MockTestCluster.HBINDEXER_RT;
import static com.wellerix.server.cmf.MockTestCluster.HBMASTER_RT;
import static com.wellerix.server.cmf.MockTestCluster.HMS_RT;
import static com.wellerix.server.cmf.MockTestCluster.HS2_RT;
import static com.wellerix.server.cmf.MockTestCluster.HUESERVER_RT;
import static com.wellerix.server.cmf.MockTestCluster.IMPALAD_RT;
import static com.wellerix.server.cmf.MockTestCluster.IMPCATALOG_RT;
import static com.wellerix.server.cmf.MockTestCluster.IMPSTATESTORE_RT;
import static com.wellerix.server.cmf.MockTestCluster.JHS_RT;
import static com.wellerix.server.cmf.MockTestCluster.JN_RT;
import static com.wellerix.server.cmf.MockTestCluster.NM_RT;
import static com.wellerix.server.cmf.MockTestCluster.NN_RT;
import static com.wellerix.server.cmf.MockTestCluster.OOZIESERVER_RT;
import static com.wellerix.server.cmf.MockTestCluster.RM_RT;
import static com.wellerix.server.cmf.MockTestCluster.RS_RT;
import static com.wellerix.server.cmf.MockTestCluster.SNN_RT;
import static com.wellerix.server.cmf.MockTestCluster.SOLRSERVER_RT;
import static com.wellerix.server.cmf.MockTestCluster.ZKFC_RT;
import static com.wellerix.server.cmf.MockTestCluster.ZKSERVER_RT;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.spy;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.csd.components.DynamicServiceHandler;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.zookeeper.ZooKeeperParams;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.MockTestCluster.Builder;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;

public class MockTestClusterUtil {

  /**
   * Service types that addServicesTo knows how to lay out; any other type makes it throw.
   */
  public static final ImmutableSet<String> ALL_SERVICE_TYPES = ImmutableSet.of(
      "HDFS", "ZOOKEEPER", "YARN", "HUE", "HIVE", "OOZIE",
      "HBASE", "IMPALA", "SOLR", "KS_INDEXER", "SPARK_ON_YARN");

  /**
   * Creates a MockTestCluster with High-Availability HDFS and a single zookeeper role serving the HA
   * hdfs cluster.
   *
   * @param test Current test case (used for role configurations).
   * @param version CDH version to use.
   * @param startAllRoles Whether to start all roles.
   */
  public static MockTestCluster createHdfsHaCluster(AbstractMockBaseTest test,
      Release version, boolean startAllRoles) {
    // Two NN_RT and two ZKFC_RT roles go on host1 and host2, three JN_RT roles on host1 to host3,
    // DN_RT roles on host2 to host4, and one ZKSERVER_RT on host1.
    MockTestCluster cluster =
      MockTestCluster.builder(test).hostCount(4).cdhVersion(version)
          .services("HDFS", "ZOOKEEPER")
          .roles("hdfs1", "host1", NN_RT, JN_RT, ZKFC_RT)
          .roles("hdfs1", "host2", NN_RT, JN_RT, ZKFC_RT, DN_RT)
          .roles("hdfs1", "host3", JN_RT, DN_RT)
          .roles("hdfs1", "host4", DN_RT)
          .roles("zookeeper1", "host1", ZKSERVER_RT)
          .startAllRoles(startAllRoles)
          .build();
    // Configs are added after build, on the services and roles of the built cluster.
    DbService hdfs = cluster.getService("hdfs1");
    // Settings go on the base group, so both NN_RT roles share the nameservice, automatic failover
    // and quorum journal name.
    DbRoleConfigGroup nnRcg = hdfs.getBaseRoleConfigGroup(NN_RT);
    test.createConfig(nnRcg, HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE, "ns1");
    test.createConfig(nnRcg, HdfsParams.AUTOFAILOVER_ENABLED, true);
    test.createConfig(nnRcg, HdfsParams.DFS_NAMENODE_QUORUM_JOURNAL_NAME, "qj1");
    DbRoleConfigGroup jnRcg = hdfs.getBaseRoleConfigGroup(JN_RT);
    test.createConfig(jnRcg, HdfsParams.DFS_JOURNALNODE_EDITS_DIR, "/dfs/jn");
    DbRole zkserver = cluster.getRole("zookeeper1", "host1", ZKSERVER_RT);
    // The single ZooKeeper server gets server id 1.
    test.createConfig(zkserver, ZooKeeperParams.SERVER_ID, 1L);
    return cluster;
  }

  /**
   * Creates a MockTestCluster that contains every service. See {@link #ALL_SERVICE_TYPES}.
   *
   * @param test Current test case (used for role configurations).
   * @param version CDH version to use.
   * @param startAllRoles Whether to start all roles.
   */
  public static MockTestCluster createAllServicesCluster(final AbstractMockBaseTest test,
      final Release version, final boolean startAllRoles) {
    final Builder b =
      MockTestCluster.builder(test)
            .cdhVersion(version)
            .startAllRoles(startAllRoles);
    // Passing every supported type lays out all services on the four hosts.
    addServicesTo(b, ALL_SERVICE_TYPES.toArray(new String[0]));
    return b.build();
  }

  /**
   * Configures the specified {@link Builder} with hosts, services and roles for the specified
   * service types. The specified list of service types may include only services which are in
   * {@link #ALL_SERVICE_TYPES}.
   */
  public static void addServicesTo(Builder builder, String... serviceTypes) {
    // Host count and service list are set on the builder before validation, so they remain set
    // even when the check below throws.
    builder.hostCount(4);
    builder.additionalServices(serviceTypes);

    // allMatch is true for an empty array, so passing no types adds no roles and throws no
    // exception.
    if (!Arrays.stream(serviceTypes).allMatch(ALL_SERVICE_TYPES::contains)) {
      throw new IllegalArgumentException(
          "This helper currently supports only these service types: " + ALL_SERVICE_TYPES);
    }
    // Copying to a set ignores duplicate types, so each service's roles are added once.
    final ImmutableSet<String> set = ImmutableSet.copyOf(serviceTypes);

    if (set.contains("HDFS")) {
      builder
          .roles("hdfs1", "host1", NN_RT, SNN_RT)
          .roles("hdfs1", "host2", DN_RT)
          .roles("hdfs1", "host3", DN_RT)
          .roles("hdfs1", "host4", DN_RT);
    }
    if (set.contains("ZOOKEEPER")) {
      builder
          .roles("zookeeper1", "host1", ZKSERVER_RT);
    }
    if (set.contains("YARN")) {
      builder
          .roles("yarn1", "host1", JHS_RT, RM_RT)
          .roles("yarn1", "host2", NM_RT)
          .roles("yarn1", "host3", NM_RT)
          .roles("yarn1", "host4", NM_RT);
    }
    if (set.contains("HUE")) {
      builder
          .roles("hue1", "host1", HUESERVER_RT);
    }
    if (set.contains("HIVE")) {
      builder
          .roles("hive1", "host1", HS2_RT, HMS_RT);
    }
    if (set.contains("OOZIE")) {
      builder
          .roles("oozie1", "host1", OOZIESERVER_RT);
    }
    if (set.contains("HBASE")) {
      builder
          .roles("hbase1", "host1", HBMASTER_RT)
          .roles("hbase1", "host2", RS_RT)
          .roles("hbase1", "host3", RS_RT)
          .roles("hbase1", "host4", RS_RT);
    }
    if (set.contains("IMPALA")) {
      builder
          .roles("impala1", "host1", IMPCATALOG_RT, IMPSTATESTORE_RT)
          .roles("impala1", "host2", IMPALAD_RT)
          .roles("impala1", "host3", IMPALAD_RT)
          .roles("impala1", "host4", IMPALAD_RT);
    }
    if (set.contains("SOLR")) {
      builder
          .roles("solr1", "host1", SOLRSERVER_RT);
    }
    if (set.contains("KS_INDEXER")) {
      builder
          .roles("ks_indexer1", "host1", HBINDEXER_RT);
    }
    if (set.contains("SPARK_ON_YARN")) {
      builder
          .roles("spark_on_yarn1", "host1", "SPARK_YARN_HISTORY_SERVER");
    }
  }

  /**
   * Adds to the specified builder, services required for compute only deployment.
   *
   * Compute only deployments include YARN and Impala.
   */
  public static Builder addComputeServicesTo(Builder builder) {
    // Uses the same YARN and IMPALA layout as addServicesTo, but without the type check, and
    // returns the builder for chaining.
    return builder.hostCount(4).additionalServices("YARN", "IMPALA")
        .roles("yarn1", "host1", JHS_RT, RM_RT)
          .roles("yarn1", "host2", NM_RT)
          .roles("yarn1", "host3", NM_RT)
          .roles("yarn1", "host4", NM_RT)
          .roles("impala1", "host1", IMPCATALOG_RT, IMPSTATESTORE_RT)
          .roles("impala1", "host2", IMPALAD_RT)
          .roles("impala1", "host3", IMPALAD_RT)
          .roles("impala1", "host4", IMPALAD_RT);
  }

  public static MockTestCluster createCdswCluster(AbstractMockBaseTest test, Release version,
      boolean startAllRoles, ServiceDataProvider sdp) {
    // Seven hosts are requested but only host1 to host4 get roles here, and the flag is passed to
    // startAllHosts.
    MockTestCluster cluster =
        MockTestCluster.builder(test)
            .hostCount(7)
            .cdhVersion(version)
            .services("HDFS", "ZOOKEEPER", "YARN")
            .roles("hdfs1", "host1", NN_RT, SNN_RT)
            .roles("hdfs1", "host2", DN_RT)
            .roles("hdfs1", "host3", DN_RT)
            .roles("hdfs1", "host4", DN_RT)
            .roles("zookeeper1", "host1", ZKSERVER_RT)
            .roles("yarn1", "host1", JHS_RT, RM_RT)
            .roles("yarn1", "host2", NM_RT)
            .roles("yarn1", "host3", NM_RT)
            .roles("yarn1", "host4", NM_RT)
            .startAllHosts(startAllRoles).build();
    // configureCdsw then adds three more hosts and the CDSW services.
    return configureCdsw(cluster, sdp);
  }

  public static MockTestCluster configureCdsw(MockTestCluster cluster, ServiceDataProvider sdp) {
    // Host keys are formed from the current host count upward: with the seven hosts of
    // createCdswCluster, the roles below go to host7, host8 and host9.
    int hostIdx = cluster.getAllHosts().size();
    int serviceIdx = 1;

    // Three hosts are added before any role is placed, matching the three keys taken from hostIdx.
    cluster.addHosts(3);

    CsdTestUtils.createSpark2ServiceHandler(sdp, 5L);
    String hostFormat = "host%s";

    // Add the SPARK2_ON_YARN_ECHO service
    String spark2ServiceKey = "SPARK2_ON_YARN_ECHO".toLowerCase() + serviceIdx;
    // Its key, built just before, is spark2_on_yarn_echo1, the lowercase type plus serviceIdx.
    cluster.addService("SPARK2_ON_YARN_ECHO");
    // Add Spark2 History Server role on first hosts, and also add a GW role for
    // CDSW on master host
    String hostKey = String.format(hostFormat, hostIdx++);
    // The history server and the gateway share the first of the three hosts.
    cluster.addRole(spark2ServiceKey, hostKey, "SPARK2_YARN_HISTORY_SERVER_ECHO");
    cluster.addRole(spark2ServiceKey, hostKey, "GATEWAY");

    // Add the CDSW service
    DynamicServiceHandler cdswSh = spy(createCdswEchoServiceHandler(sdp, 5L));
    String cdswServiceKey = "CDSW_ECHO".toLowerCase() + serviceIdx;
    cluster.addService("CDSW_ECHO");
    // Add CDSW master role on first CDSW host
    hostKey = String.format(hostFormat, hostIdx++);
    // This host carries the application, master and docker roles, and the next one carries the
    // worker and its own docker role.
    cluster.addRole(cdswServiceKey, hostKey, "CDSW_APPLICATION_ECHO");
    cluster.addRole(cdswServiceKey, hostKey, "CDSW_MASTER_ECHO");
    cluster.addRole(cdswServiceKey, hostKey, "CDSW_DOCKER_ECHO");
    // Add CDSW worker role on second CDSW host
    hostKey = String.format(hostFormat, hostIdx++);
    cluster.addRole(cdswServiceKey, hostKey, "CDSW_WORKER_ECHO");
    cluster.addRole(cdswServiceKey, hostKey, "CDSW_DOCKER_ECHO");

    DbService cdsw = cluster.getService(cdswServiceKey);
    // The handler was spied so this one method can be stubbed while the rest keep their real
    // behavior. doReturn stubs the spy without calling the real method, and the stub returns true
    // only for an argument equal to this cdsw service.
    doReturn(true).when(cdswSh).externallyRequiresClientConfigs(cdsw);

    return cluster;
  }
}
