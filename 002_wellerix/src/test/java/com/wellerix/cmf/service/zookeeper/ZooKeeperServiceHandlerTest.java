/*
 * Checks the environment variables that the ZooKeeper service handler exports to clients.
 * setupCluster builds a cluster at a given version with two hosts, h1 and h2, each holding a
 * SERVER role of zk1, and then runs any extra CLI commands. Each test looks up the handler for zk1
 * through shr and compares its map with an expected one. Without TLS the map holds only ZK_QUORUM,
 * listing host:2181 pairs. With TLS on, 7.1.0 adds ZK_TLS_ENABLED and a SECURE_ZK_QUORUM on port
 * 2182, and 7.2.7 also adds ZK_TLS_CLIENT_AUTH_NEEDED set to false.
 */
package com.wellerix.cmf.service.zookeeper;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class ZooKeeperServiceHandlerTest extends BaseTest {
  /**
   * Public and static, so it can be called without a test instance. The version string is appended
   * to the createcluster command.
   */
  public static void setupCluster(String cdhVersion, String... additionalCommands) {
    List<String> commands = Lists.newArrayList("createcluster cluster1 " + cdhVersion,
        "createservice zk1 ZOOKEEPER cluster1",
        "createhost h1 h1 1.1.1.1",
        "createhost h2 h2 2.2.2.2",
        "createrole zks1 zk1 h1 SERVER",
        "createrole zks2 zk1 h2 SERVER");
    // The extra commands run after the base list, so they can refer to zk1, for example to add a
    // config to it.
    commands.addAll(Arrays.asList(additionalCommands));
    TestUtils.interpretCli(sdp, commands);
  }

  @After
  public void cleanupDb() {
    cleanDatabase();
  }

  @Test
  public void testGetZkQuorum() {
    // Passes "5" as the version, and no extra commands, so TLS stays off.
    setupCluster(String.valueOf(5L));

    runInRollbackTransaction(cmfEM -> {
      DbService zk = cmfEM.findServiceByName("zk1");
      ZooKeeperServiceHandler zkSH = (ZooKeeperServiceHandler) shr.get(zk);
      // ImmutableMap equality compares only the entries, not the order. The expected quorum joins
      // h1 and h2 with port 2181, separated by a comma.
      Assert.assertEquals(
          ImmutableMap.of("ZK_QUORUM", "h1:2181,h2:2181"),
          zkSH.getEnvironmentVariablesForClients(zk));
    });
  }

  @Test
  public void testGetSecureParams() {
    setupCluster("7.1.0", "createconfig zookeeper_tls_enabled true zk1");

    runInRollbackTransaction(cmfEM -> {
      DbService zk = cmfEM.findServiceByName("zk1");
      ZooKeeperServiceHandler zkSH = (ZooKeeperServiceHandler) shr.get(zk);
      Assert.assertEquals(
          ImmutableMap.of(
              "ZK_TLS_ENABLED", "true",
              "ZK_QUORUM", "h1:2181,h2:2181",
              "SECURE_ZK_QUORUM", "h1:2182,h2:2182"
          ),
          zkSH.getEnvironmentVariablesForClients(zk));
    });
  }

  @Test
  public void testGetSecureParamsWhenNoClientAuthNeeded() {
    setupCluster("7.2.7", "createconfig zookeeper_tls_enabled true zk1");

    runInRollbackTransaction(cmfEM -> {
      DbService zk = cmfEM.findServiceByName("zk1");
      ZooKeeperServiceHandler zkSH = (ZooKeeperServiceHandler) shr.get(zk);
      Assert.assertEquals(
          ImmutableMap.of(
              "ZK_TLS_ENABLED", "true",
              "ZK_QUORUM", "h1:2181,h2:2181",
              "SECURE_ZK_QUORUM", "h1:2182,h2:2182",
              "ZK_TLS_CLIENT_AUTH_NEEDED", "false"
          ),
          zkSH.getEnvironmentVariablesForClients(zk));
    });
  }
}
