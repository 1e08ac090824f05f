/*
 * Tests that GlobalStalenessInfo.Builder gathers per-role and per-client-config staleness diffs
 * into per-cluster summaries. Setup builds a mocked grid of clusters, hosts, services, roles and
 * client configs, and maps each role to a role handler through a mocked ServiceHandlerRegistry.
 * One service is marked as rolling-restartable, and cluster availability is stubbed. Most tests
 * feed diff lists into a new builder and compare the pretty-printed JSON of the result with a
 * stored resource file. The last test reads the rollingRestartRolesToInclude field of a cluster
 * entry directly.
 */
package com.wellerix.cmf.service.config;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.anyLong;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.cluster.RollingRestartClusterCmdArgs;
import com.wellerix.cmf.command.ClusterCommandHandler;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ClusterHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.RollingRestartProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class GlobalStalenessInfoTest {
  private static final int NUM_CLUSTERS = 2;
  private static final int NUM_HOSTS_PER_CLUSTER = 2;
  private static final int NUM_SERVICES_PER_CLUSTER = 3;
  private static final int NUM_ROLES_PER_SERVICE = 2;
  private static final int NUM_CLIENT_CONFIGS_PER_SERVICE = 2;

  /**
   * The diff lists below are shared by several tests; each entry pairs a config key with a
   * message, and the expected JSON files depend on these exact strings.
   */
  private static final List<ConfigDiff> STALE_FOR_ALL =
      ImmutableList.of(ConfigDiff.of("all_1", "This is stale for everything"),
          ConfigDiff.of("all_2", "This is also stale for everything"));

  private static final List<ConfigDiff> STALE_FOR_ALL_CLIENTS =
      ImmutableList.of(ConfigDiff.of("all_cc_1", "This is stale for all client configs"),
          ConfigDiff.of("all_cc_2", "This is also stale for all client configs"));

  private static final List<ConfigDiff> EMPTY = ImmutableList.of();

  private static final List<ConfigDiff> STALE_FOR_C2_ALL_ROLES = ImmutableList.of(
      ConfigDiff.of("all_c2_1", "This is stale for all roles in cluster 2"),
      ConfigDiff.of("all_c2_2", "This is also stale for all roles cluster 2"));

  private static final List<ConfigDiff> STALE_FOR_MGMT =
      ImmutableList.of(ConfigDiff.of("mtmt_1", "This is stale for management"),
          ConfigDiff.of("mgmt_2", "This is also stale for management"));

  private static final List<ConfigDiff> STALE_REFRESHABLE_FOR_C2_S1_R2 =
      ImmutableList.of(ConfigDiff.of("refreshable_1",
          "This is refreshable for cluster2, service1, role 2"));

  private static final List<ConfigDiff> STALE_FOR_C1_S2_CC1 = ImmutableList.of(ConfigDiff.of(
      "client_config_1", "This is stale for cluster1, service2, client config 1"));

  /**
   * These expected outputs are read once, when the class loads, from resource files through
   * ConfigGeneratorHelpers.
   */
  private static final String EXPECTED_GSI =
      ConfigGeneratorHelpers.loadFileToString("global_staleness_info.json");

  private static final String EXPECTED_GSI_CLIENTS_ONLY =
      ConfigGeneratorHelpers.loadFileToString("global_staleness_info_clients_only.json");

  private static final String EXPECTED_GSI_C2_ROLES_ONLY =
      ConfigGeneratorHelpers.loadFileToString("global_staleness_info_c2_roles_only.json");

  private static final String EXPECTED_GSI_EMPTY =
      ConfigGeneratorHelpers.loadFileToString("global_staleness_info_empty.json");

  private ServiceHandlerRegistry shr;

  /**
   * The arrays are indexed from zero as [cluster][service][role or client config], and setup fills
   * them before each test.
   */
  private DbCluster[] clusters = new DbCluster[NUM_CLUSTERS];
  private DbHost[][] hosts = new DbHost[NUM_CLUSTERS][NUM_HOSTS_PER_CLUSTER];
  private DbService[][] services = new DbService[NUM_CLUSTERS][NUM_SERVICES_PER_CLUSTER];
  private DbRole[][][] roles =
      new DbRole[NUM_CLUSTERS][NUM_SERVICES_PER_CLUSTER][NUM_ROLES_PER_SERVICE];
  private DbClientConfig[][][] clientConfigs =
      new DbClientConfig[NUM_CLUSTERS][NUM_SERVICES_PER_CLUSTER][NUM_CLIENT_CONFIGS_PER_SERVICE];

  @Mock private RoleHandler masterRoleHandler;
  @Mock private RoleHandler slaveRoleHandler;
  @Mock private RoleHandler nonRollingRestartRoleHandler;
  @Mock private ServiceHandler rollingRestartableSH;
  @Mock private ServiceHandler nonRollingRestartableSH;

  // 2 clusters
  // Cluster 1 has cluster id 1, cluster 2 has cluster id 2
  // Each cluster has 2 hosts -> 'c<cluster#>-host<host#>'
  // Each cluster has 3 services -> 'c<cluster#>-service<service#>'
  // Each service has 2 roles -> 'cluster<cluster#>-service<service#>-role<role#>'
  // In the 3rd service of the 1st cluster the 1st role is 'master' and the 2nd is 'slave';
  // all other roles are not rolling-restartable
  // Each service has two client configs. Both client configs contain all hosts of the cluster
  // Cluster 1 is reported as available. Cluster 2 is unavailable.
  @Before
  public void setup() {
    shr = mock(ServiceHandlerRegistry.class);
    // One counter is reset to 1 for each kind of entity, so ids repeat across kinds: clusters get
    // 1 to 2, hosts 1 to 4, services 1 to 6 and roles 1 to 12, all in loop order.
    long id = 1;

    // Clusters
    for (int c = 0; c < NUM_CLUSTERS; ++c) {
      clusters[c] = mock(DbCluster.class);
      // The post-increment gives clusters[0] id 1 and clusters[1] id 2; tests later find cluster
      // entries by these ids.
      when(clusters[c].getId()).thenReturn(id++);
    }

    // Hosts
    id = 1;
    for (int c = 0; c < NUM_CLUSTERS; ++c) {
      for (int h = 0; h < NUM_HOSTS_PER_CLUSTER; ++h) {
        DbHost host = mock(DbHost.class);
        hosts[c][h] = host;

        when(host.getId()).thenReturn(id++);
        // Names use the zero-based loop indices, so the hosts of clusters[1] are "c1-host0" and
        // "c1-host1", with ids 3 and 4.
        when(host.getName()).thenReturn(String.format("c%d-host%d", c, h));
      }
    }

    // Services
    id = 1;
    for (int c = 0; c < NUM_CLUSTERS; ++c) {
      for (int s = 0; s < NUM_SERVICES_PER_CLUSTER; ++s) {
        DbService service = mock(DbService.class);
        services[c][s] = service;

        when(service.getId()).thenReturn(id++);
        when(service.getCluster()).thenReturn(clusters[c]);
        when(service.getName()).thenReturn(String.format("c%d-service%d", c, s));
        when(service.getDisplayName()).thenReturn(String.format("c%d-service%d", c, s));
        when(service.getServiceType()).thenReturn(String.format("c%d-servicetype%d", c, s));
      }
    }

    // one of the services of the first cluster has null cluster
    when(services[0][0].getCluster()).thenReturn(null);

    // Roles
    id = 1;
    for (int c = 0; c < NUM_CLUSTERS; ++c) {
      for (int s = 0; s < NUM_SERVICES_PER_CLUSTER; ++s) {
        for (int r = 0; r < NUM_ROLES_PER_SERVICE; ++r) {
          DbRole role = mock(DbRole.class);
          roles[c][s][r] = role;

          when(role.getId()).thenReturn(id++);
          when(role.getService()).thenReturn(services[c][s]);
          // The role type depends only on the role index, so "role0-roletype" and "role1-roletype"
          // each occur in every service.
          when(role.getRoleType()).thenReturn(String.format("role%d-roletype", r));
          when(role.getDisplayName()).thenReturn(
              String.format("cluster%d-service%d-role%d", c, s, r));

          // individual role2Handler mappings
          if (c == 0 && s == 2) {
            if (r == 0) {
              // Only the two roles of services[0][2] reach the master and slave handlers;
              // testRollingRestartRolesToInclude relies on this through its rrServiceIdx.
              when(shr.getRoleHandler(role)).thenReturn(masterRoleHandler);
            } else {
              when(shr.getRoleHandler(role)).thenReturn(slaveRoleHandler);
            }
          } else {
            // Every other role shares the handler whose service handler has no rolling-restart
            // command stubbed.
            when(shr.getRoleHandler(role)).thenReturn(nonRollingRestartRoleHandler);
          }
        }
      }
    }

    // Client Configs
    for (int c = 0; c < NUM_CLUSTERS; ++c) {
      for (int s = 0; s < NUM_SERVICES_PER_CLUSTER; ++s) {
        for (int cc = 0; cc < NUM_CLIENT_CONFIGS_PER_SERVICE; ++cc) {
          DbClientConfig clientConfig = mock(DbClientConfig.class);
          clientConfigs[c][s][cc] = clientConfig;

          when(clientConfig.getService()).thenReturn(services[c][s]);
          // Both client configs of a service get the same set, holding every host of that
          // service's cluster.
          Set<DbHost> ccHosts = ImmutableSet.copyOf(Arrays.asList(hosts[c]));
          when(clientConfig.getHosts()).thenReturn(ccHosts);
        }
      }
    }

    // Unavailable and rolling-restartable clusters
    ClusterCommandHandler clusterCommandHandler = mock(ClusterCommandHandler.class);

    // All clusters are first stubbed as unavailable. The stubbing for clusters[0] below comes
    // later, and a later Mockito stubbing with the same argument replaces the earlier one, so only
    // clusters[1] stays unavailable.
    for (DbCluster cluster : clusters) {
      when(clusterCommandHandler.checkAvailability(cluster)).thenReturn(
          MessageWithArgs.of("unavailable"));
    }
    when(clusterCommandHandler.checkAvailability(clusters[0])).thenReturn(null);

    ClusterHandler clusterHandler = mock(ClusterHandler.class);
    when(clusterHandler.getClusterCommand(CommandPurpose.ROLLING_RESTART)).thenReturn(
        clusterCommandHandler);

    // anyLong makes every cluster version resolve to the same cluster handler, whatever version
    // the builder passes.
    when(shr.getClusterHandlerByVersion(anyLong())).thenReturn(clusterHandler);

    // rolling vs non-rolling service handler mapping
    when(nonRollingRestartRoleHandler.getServiceHandler()).thenReturn(nonRollingRestartableSH);
    // The master and slave handlers share one service handler, so both roles of services[0][2]
    // resolve to the same rolling-restartable service.
    when(masterRoleHandler.getServiceHandler()).thenReturn(rollingRestartableSH);
    when(slaveRoleHandler.getServiceHandler()).thenReturn(rollingRestartableSH);

    // Only this service handler returns a command for ROLLING_RESTART; the unstubbed non-rolling
    // one returns the Mockito default of null.
    when(rollingRestartableSH.getServiceCommand(CommandPurpose.ROLLING_RESTART)).thenReturn(
        mock(ServiceCommandHandler.class));

    // batch restart roles to include
    RollingRestartProvider rrProvider = mock(RollingRestartProvider.class);
    // The batch-restart role type "slave" is the same as the role name given to slaveRoleHandler
    // below, and the SLAVES_ONLY and NON_SLAVES_ONLY expectations rely on this match.
    when(rrProvider.getRoleTypeForBatchRestart()).thenReturn("slave");
    when(rollingRestartableSH.getRollingRestartProvider()).thenReturn(rrProvider);

    when(masterRoleHandler.getRoleName()).thenReturn("master");
    when(slaveRoleHandler.getRoleName()).thenReturn("slave");
  }

  /**
   * Mixes every kind of input in one builder: cluster-wide client diffs, per-role diffs,
   * per-client-config diffs, extra diffs on roles already added, a refreshable status and a single
   * extra client-config diff.
   */
  @Test
  public void testBuilder() {
    GlobalStalenessInfo.Builder builder = GlobalStalenessInfo.builder();

    for (int c = 0; c < NUM_CLUSTERS; ++c) {
      // This overload takes a cluster and an explicit host list instead of a service.
      builder.addClientConfigStalenessInfo(clusters[c], ImmutableList.copyOf(hosts[c]),
          STALE_FOR_ALL_CLIENTS);

      for (int s = 0; s < NUM_SERVICES_PER_CLUSTER; ++s) {
        for (int r = 0; r < NUM_ROLES_PER_SERVICE; ++r) {
          builder.addStalenessInfo(shr, roles[c][s][r], ConfigStalenessStatus.STALE, STALE_FOR_ALL);
        }

        for (int cc = 0; cc < NUM_CLIENT_CONFIGS_PER_SERVICE; ++cc) {
          DbClientConfig dbCC = clientConfigs[c][s][cc];
          // Each client config adds two diff lists for the same service and hosts, so each host
          // receives both lists for that service.
          builder.addClientConfigStalenessInfo(services[c][s], dbCC.getHosts(), STALE_FOR_ALL);
          builder
              .addClientConfigStalenessInfo(services[c][s], dbCC.getHosts(), STALE_FOR_ALL_CLIENTS);
        }
      }
    }

    for (int s = 0; s < NUM_SERVICES_PER_CLUSTER; ++s) {
      for (int r = 0; r < NUM_ROLES_PER_SERVICE; ++r) {
        // These roles of clusters[1] were already added above with STALE_FOR_ALL, so this adds a
        // second diff list to the same roles.
        builder.addStalenessInfo(shr, roles[1][s][r], ConfigStalenessStatus.STALE,
            STALE_FOR_C2_ALL_ROLES);

      }
    }

    for (int r = 0; r < NUM_ROLES_PER_SERVICE; ++r) {
      // The roles of services[0][0] are used here, and that service's getCluster is stubbed to
      // return null.
      builder.addStalenessInfo(shr, roles[0][0][r], ConfigStalenessStatus.STALE, STALE_FOR_MGMT);
    }

    // roles[1][0][1] already has STALE entries; it now gets a STALE_REFRESHABLE status too, and
    // the stored JSON fixes how the two are combined.
    builder.addStalenessInfo(shr, roles[1][0][1], ConfigStalenessStatus.STALE_REFRESHABLE,
        STALE_REFRESHABLE_FOR_C2_S1_R2);

    builder.addClientConfigStalenessInfo(services[0][1], clientConfigs[0][1][0].getHosts(),
        STALE_FOR_C1_S2_CC1);

    GlobalStalenessInfo gsi = builder.build();
    // The whole pretty-printed JSON string is compared, so key order, formatting and every message
    // must match the resource exactly.
    assertEquals(EXPECTED_GSI, JsonUtil2.valueAsString(gsi, true));
  }

  @Test
  public void testOnlyClientConfigsStale() {
    GlobalStalenessInfo.Builder builder = GlobalStalenessInfo.builder();

    for (int c = 0; c < NUM_CLUSTERS; ++c) {
      builder.addClientConfigStalenessInfo(clusters[c], ImmutableList.copyOf(hosts[c]),
          STALE_FOR_ALL_CLIENTS);

      for (int s = 0; s < NUM_SERVICES_PER_CLUSTER; ++s) {
        for (int cc = 0; cc < NUM_CLIENT_CONFIGS_PER_SERVICE; ++cc) {
          builder.addClientConfigStalenessInfo(services[c][s], clientConfigs[c][s][cc].getHosts(),
                  STALE_FOR_ALL_CLIENTS);
        }
      }
    }

    GlobalStalenessInfo gsi = builder.build();
    assertEquals(EXPECTED_GSI_CLIENTS_ONLY, JsonUtil2.valueAsString(gsi, true));
  }

  @Test
  public void testOnlyRolesStale() {
    GlobalStalenessInfo.Builder builder = GlobalStalenessInfo.builder();

    for (int s = 0; s < NUM_SERVICES_PER_CLUSTER; ++s) {
      for (int r = 0; r < NUM_ROLES_PER_SERVICE; ++r) {
        // Only roles of clusters[1] get diffs, and the client configs of those same services are
        // added with empty lists.
        builder.addStalenessInfo(shr, roles[1][s][r], ConfigStalenessStatus.STALE,
            STALE_FOR_C2_ALL_ROLES);

        for (int cc = 0; cc < NUM_CLIENT_CONFIGS_PER_SERVICE; ++cc) {
          builder.addClientConfigStalenessInfo(services[1][s], clientConfigs[1][s][cc].getHosts(),
              EMPTY);
        }
      }
    }

    GlobalStalenessInfo gsi = builder.build();
    assertEquals(EXPECTED_GSI_C2_ROLES_ONLY, JsonUtil2.valueAsString(gsi, true));
  }

  @Test
  public void testEmptyDiffsIgnored() {
    GlobalStalenessInfo.Builder builder = GlobalStalenessInfo.builder();

    for (int c = 0; c < NUM_CLUSTERS; ++c) {
      for (int s = 0; s < NUM_SERVICES_PER_CLUSTER; ++s) {
        for (int r = 0; r < NUM_ROLES_PER_SERVICE; ++r) {
          builder.addStalenessInfo(shr, roles[c][s][r], ConfigStalenessStatus.STALE, EMPTY);
        }

        for (int cc = 0; cc < NUM_CLIENT_CONFIGS_PER_SERVICE; ++cc) {
          builder.addClientConfigStalenessInfo(services[c][s], clientConfigs[c][s][cc].getHosts(),
              EMPTY);
        }
      }
    }

    GlobalStalenessInfo gsi = builder.build();
    assertEquals(EXPECTED_GSI_EMPTY, JsonUtil2.valueAsString(gsi, true));
  }

  @Test
  public void testRollingRestartRolesToInclude() {
    // Index 2 is the service whose roles setup maps to the master and slave handlers.
    int rrServiceIdx = 2; // 0-indexed
    GlobalStalenessInfo.Builder builder = GlobalStalenessInfo.builder();

    // Check that a stale role in the second cluster leaves RRRTI null
    builder.addStalenessInfo(shr, roles[1][0][0], ConfigStalenessStatus.STALE, STALE_FOR_ALL);
    // clusterStaleness is keyed by cluster id; clusters[1].getId() returns 2, and that cluster is
    // stubbed as unavailable.
    GlobalStalenessInfo gsi = builder.build();
    assertEquals(null, gsi.clusterStaleness.get(clusters[1].getId()).rollingRestartRolesToInclude);

    // Check that even if a role is role-config-stale, if it's not from the RR service, RRRTI is null
    builder = GlobalStalenessInfo.builder();
    // A new builder is used for each case, so earlier additions don't carry over; roles[0][1][0]
    // maps to the non-rolling handler.
    builder.addStalenessInfo(shr, roles[0][1][0], ConfigStalenessStatus.STALE, STALE_FOR_ALL);
    gsi = builder.build();
    assertEquals(null, gsi.clusterStaleness.get(clusters[0].getId()).rollingRestartRolesToInclude);

    // Check that RRRTI is set correctly depending on what roles are role-config stale
    // Master stale:
    builder = GlobalStalenessInfo.builder();
    // Only the master role of the rolling-restartable service is stale here, and the expected
    // result is NON_SLAVES_ONLY.
    builder.addStalenessInfo(shr, roles[0][rrServiceIdx][0], ConfigStalenessStatus.STALE,
        STALE_FOR_ALL);
    gsi = builder.build();
    assertEquals(RollingRestartClusterCmdArgs.RolesToInclude.NON_SLAVES_ONLY,
        gsi.clusterStaleness.get(clusters[0].getId()).rollingRestartRolesToInclude);

    // Slave stale:
    builder = GlobalStalenessInfo.builder();
    // Only the slave role, the one whose name matches the batch-restart role type, is stale here,
    // and the expected result is SLAVES_ONLY.
    builder.addStalenessInfo(shr, roles[0][rrServiceIdx][1], ConfigStalenessStatus.STALE,
        STALE_FOR_ALL);
    gsi = builder.build();
    assertEquals(RollingRestartClusterCmdArgs.RolesToInclude.SLAVES_ONLY,
        gsi.clusterStaleness.get(clusters[0].getId()).rollingRestartRolesToInclude);

    // All roles stale:
    builder = GlobalStalenessInfo.builder();
    // With both the master and the slave role stale in one builder, the expected result is
    // ALL_ROLES.
    builder.addStalenessInfo(shr, roles[0][rrServiceIdx][0], ConfigStalenessStatus.STALE,
        STALE_FOR_ALL);
    builder.addStalenessInfo(shr, roles[0][rrServiceIdx][1], ConfigStalenessStatus.STALE,
        STALE_FOR_ALL);
    gsi = builder.build();
    assertEquals(RollingRestartClusterCmdArgs.RolesToInclude.ALL_ROLES,
        gsi.clusterStaleness.get(clusters[0].getId()).rollingRestartRolesToInclude);
  }
}
