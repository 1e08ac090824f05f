/*
 * Runs the global-collect-host-statistics command against a database of four hosts and two
 * clusters and checks which hosts get a child command. setUp builds the fixed topology once, and
 * before gives every host a recent heartbeat. Each test then builds arguments with a cluster name
 * and optional role names, executes the command inside a rollback transaction and passes the
 * result to verifyCollectHostStatisticsCommand. The expected host sets show how the cluster filter
 * and role filter narrow the hosts.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class GlobalCollectHostStatisticsCmdWorkTest extends BaseTest {

  private static final String CLUSTER_1_NAME = "cluster1";
  private static final String CLUSTER_2_NAME = "cluster2";

  /**
   * Topology: cluster1 holds HDFS with nn1 and nn2 on host1 and dn1 on host2, and cluster2 holds
   * YARN with nm1 on host3 and rm1 on host4.
   */
  @BeforeClass
  public static void setUp() {
    TestUtils.createHost(emf, sdp, "host1", "host1", "1.1.1.1");
    TestUtils.createHost(emf, sdp, "host2", "host2", "1.1.1.2");
    TestUtils.createHost(emf, sdp, "host3", "host3", "1.1.1.3");
    TestUtils.createHost(emf, sdp, "host4", "host4", "1.1.1.4");

    TestUtils.createCluster(emf, sdp, CLUSTER_1_NAME, 5L);
    TestUtils.createCluster(emf, sdp, CLUSTER_2_NAME, 5L);

    // HDFS service, roles on cluster1
    TestUtils.createService(emf, sdp, "hdfs", "HDFS", CLUSTER_1_NAME);
    TestUtils.createRole(emf, sdp, "nn1", "hdfs", "host1", "NAMENODE");
    TestUtils.createRole(emf, sdp, "nn2", "hdfs", "host1", "NAMENODE");
    TestUtils.createRole(emf, sdp, "dn1", "hdfs", "host2", "DATANODE");

    // YARN service, roles on cluster2
    TestUtils.createService(emf, sdp, "yarn", "YARN", CLUSTER_2_NAME);
    TestUtils.createRole(emf, sdp, "nm1", "yarn", "host3", "NODEMANAGER");
    TestUtils.createRole(emf, sdp, "rm1", "yarn", "host4", "RESOURCEMANAGER");
  }

  @Before
  public void before() {
    // Sets a host's heartbeat to one second before now; the host must already exist, because the
    // result of findHostByHostName is used without a null check.
    BiConsumer<CmfEntityManager, String> setHb = (em, h) -> {
      final DbHost host = em.findHostByHostName(h);
      final DbHostHeartbeat hb = new DbHostHeartbeat();
      hb.setLastSeen(Instant.now().minus(Duration.millis(1000)));
      host.setHeartbeat(hb);
    };

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        setHb.accept(em, "host1");
        setHb.accept(em, "host2");
        setHb.accept(em, "host3");
        setHb.accept(em, "host4");
      }
    });
  }

  @Test
  public void testAllRolesInAllClusters() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        final GlobalCollectHostStatCmdArgs args =
            createGlobalCollectHostStatCmdArgs(null, ImmutableList.of());

        final DbCommand dbCommand = om.executeGlobalCmd(cmfEM,
            "global-collect-host-statistics", args);
        verifyCollectHostStatisticsCommand(
            dbCommand, ImmutableSet.of("host1", "host2", "host3", "host4"));
      }
    });
  }

  @Test
  public void testSpecificRolesInAllClusters() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        final GlobalCollectHostStatCmdArgs args =
            createGlobalCollectHostStatCmdArgs("", ImmutableList.of("nn1", "nm1"));

        final DbCommand dbCommand = om.executeGlobalCmd(cmfEM,
            "global-collect-host-statistics", args);
        verifyCollectHostStatisticsCommand(
            dbCommand, ImmutableSet.of("host1", "host3"));
      }
    });
  }

  @Test
  public void testAllRolesInCluster1() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        final GlobalCollectHostStatCmdArgs args =
            createGlobalCollectHostStatCmdArgs(CLUSTER_1_NAME, ImmutableList.of());

        final DbCommand dbCommand = om.executeGlobalCmd(cmfEM,
            "global-collect-host-statistics", args);
        verifyCollectHostStatisticsCommand(dbCommand, ImmutableSet.of("host1", "host2"));
      }
    });
  }

  @Test
  public void testSpecificRolesInCluster1() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        final GlobalCollectHostStatCmdArgs args =
            createGlobalCollectHostStatCmdArgs(CLUSTER_1_NAME, ImmutableList.of("nn1", "dn1"));

        final DbCommand dbCommand = om.executeGlobalCmd(cmfEM,
            "global-collect-host-statistics", args);
        verifyCollectHostStatisticsCommand(dbCommand, ImmutableSet.of("host1", "host2"));
      }
    });
  }

  @Test
  public void testRolesOnOneHostInCluster1() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        final GlobalCollectHostStatCmdArgs args =
            createGlobalCollectHostStatCmdArgs(CLUSTER_1_NAME, ImmutableList.of("nn1", "nn2"));

        final DbCommand dbCommand = om.executeGlobalCmd(cmfEM,
            "global-collect-host-statistics", args);
        verifyCollectHostStatisticsCommand(dbCommand, ImmutableSet.of("host1"));
      }
    });
  }

  @Test
  public void testRolesOnSelectedHosts() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        final GlobalCollectHostStatCmdArgs args =
            createGlobalCollectHostStatCmdArgs(CLUSTER_1_NAME, ImmutableList.of("nn1"));

        final DbCommand dbCommand = om.executeGlobalCmd(cmfEM,
            "global-collect-host-statistics", args);
        verifyCollectHostStatisticsCommand(dbCommand, ImmutableSet.of("host1"));
      }
    });
  }

  /**
   * An unknown cluster name makes the command fail; the test passes only if a RuntimeException
   * escapes.
   */
  @Test(expected = RuntimeException.class)
  public void testInvalidCluster() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {

        final GlobalCollectHostStatCmdArgs args =
            createGlobalCollectHostStatCmdArgs("cluster3", ImmutableList.of());

        om.executeGlobalCmd(cmfEM,
            "global-collect-host-statistics", args);
      }
    });
  }

  @Test
  public void testWithInvalidRoles() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        final GlobalCollectHostStatCmdArgs args =
            createGlobalCollectHostStatCmdArgs(CLUSTER_1_NAME,
                ImmutableList.of("nn100", "rm100", "dn1"));

        final DbCommand dbCommand = om.executeGlobalCmd(cmfEM,
            "global-collect-host-statistics", args);
        verifyCollectHostStatisticsCommand(dbCommand, ImmutableSet.of("host2"));
      }
    });
  }

  /**
   * Checks there is exactly one child per expected host: the counts must match, each child must be
   * named collectHostStatistics, and no expected host may be missing. Since actualHosts is a set,
   * two children on one host would leave some expected host missing under the count check.
   */
  private void verifyCollectHostStatisticsCommand(DbCommand dbCommand,
      ImmutableSet<String> expectedHosts) {
    final Set<DbCommand> children = dbCommand.getAllChildren();
    final Set<String> actualHosts = Sets.newHashSet();

    Assert.assertEquals(expectedHosts.size(), children.size());
    for (DbCommand child : children) {
      Assert.assertEquals("collectHostStatistics", child.getName());
      actualHosts.add(child.getHost().getName());
    }
    Assert.assertEquals(ImmutableSet.of(),
        Sets.difference(expectedHosts, actualHosts));
  }

  private GlobalCollectHostStatCmdArgs createGlobalCollectHostStatCmdArgs(
     String clusterName, List<String> roleNameList) {
    final GlobalCollectHostStatCmdArgs args =
      new GlobalCollectHostStatCmdArgs();
    // Bundle size of 100 bytes and an end time of now are the same for every test; only the
    // cluster and roles vary.
    args.setBundleSizeBytes(100L);
    args.setEndTime(Instant.now());
    args.setClusterName(clusterName);
    if (!roleNameList.isEmpty()) {
      // Note that if name of roles is not provided, we don't call args.setRoles.
      args.setRoles(roleNameList);
    }
    return args;
  }
}
