/*
 * Creates a host, cluster, HDFS service and NameNode role through the v4 API. It then runs
 * save-namespace, enter-safemode and leave-safemode as bulk role commands on that one role. It
 * checks that each command returns one command with the expected name. Timestamped lines printed
 * to standard output mark each step. The database is cleared after each test.
 */
package com.wellerix.api.v4.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.ApiTestUtils;
import com.wellerix.api.model.ApiBulkCommandList;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleNameList;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.v4.ClustersResourceV4;
import com.wellerix.api.v4.RoleCommandsResourceV4;
import com.wellerix.api.v4.RootResourceV4;
import com.wellerix.api.v4.ServicesResourceV4;

import java.util.Arrays;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class RoleCommandsResourceV4Test extends ApiBaseTest {

  /**
   * Clears the database after each test so the next test can create the same names again.
   */
  @After
  public void cleanup() {
    cleanDatabase();
  }

  /**
   * Prints the message with the current epoch milliseconds, prefixed by "XXX:", so the gap between
   * steps can be read from the output.
   */
  private static void logWithTimestamp(String log) {
    System.out.println(String.format("XXX: [%d] %s", System.currentTimeMillis(), log));
  }

  @Test
  public void testHdfsCommands() {
    logWithTimestamp("Begin testHdfsCommands");

    // Create a basic host and cluster.
    ApiHost host = ApiTestUtils.createHost(getRootProxy().getRootV4(), "foo", "1.2.3.4");
    logWithTimestamp("After getRootV4");
    // Uses the oldest supported version so the HDFS commands below apply to that release.
    ApiCluster cluster = ApiTestUtils.createCluster(getRootProxy().getRootV4(), "cluster1",
        getOldestSupportedVersion());
    logWithTimestamp("After createCluster");
    ApiService hdfs = ApiTestUtils.createService(getRootProxy().getRootV4(), cluster, "hdfs1", "HDFS");
    logWithTimestamp("After createService");
    ApiRole nn = ApiTestUtils.createRole(getRootProxy().getRootV4(), hdfs, host, "nn1", "NAMENODE");
    logWithTimestamp("After createRole");
    // One role name, so each bulk command below should yield one command.
    ApiRoleNameList roles = new ApiRoleNameList(Arrays.asList(nn.getName()));
    logWithTimestamp("After new ApiRoleNameList");

    // This step-by-step walk to the role commands resource logs the time after each hop. The
    // save-namespace result it gets is not checked.
    RootResourceV4 root = getRootProxy().getRootV4();
    logWithTimestamp("After getRootV4: " + System.currentTimeMillis());
    ClustersResourceV4 c = root.getClustersResource();
    logWithTimestamp("After getClustersResource");
    ServicesResourceV4 s = c.getServicesResource(cluster.getName());
    logWithTimestamp("After getServicesResource");
    RoleCommandsResourceV4 r = s.getRoleCommandsResource(hdfs.getName());
    logWithTimestamp("After new ApiRoleNameList");
    r.hdfsSaveNamespace(roles);
    logWithTimestamp("After new hdfsSaveNamespace");
    // The same save-namespace request is sent again through one chained proxy, and this result is
    // the one checked.
    ApiBulkCommandList cmds = getRootProxy().getRootV4()
        .getClustersResource()
        .getServicesResource(cluster.getName())
        .getRoleCommandsResource(hdfs.getName())
        .hdfsSaveNamespace(roles);
    logWithTimestamp("After hdfsSaveNamespace");

    // There's only one role, so there should be only one command.
    Assert.assertEquals(1, cmds.size());
    // One role gives one command, named NameNodeSaveNamespace.
    Assert.assertEquals("NameNodeSaveNamespace", cmds.get(0).getName());

    // The same role list is reused, so the NameNode enters safe mode before it is asked to leave
    // it below.
    cmds = getRootProxy().getRootV4()
        .getClustersResource()
        .getServicesResource(cluster.getName())
        .getRoleCommandsResource(hdfs.getName())
        .hdfsEnterSafemode(roles);
    logWithTimestamp("After hdfsEnterSafemode");

    Assert.assertEquals(1, cmds.size());
    Assert.assertEquals("HdfsSafemodeEnter", cmds.get(0).getName());

    // Leaving safe mode follows the enter request, and again yields one command.
    cmds = getRootProxy().getRootV4()
        .getClustersResource()
        .getServicesResource(cluster.getName())
        .getRoleCommandsResource(hdfs.getName())
        .hdfsLeaveSafemode(roles);
    logWithTimestamp("After hdfsLeaveSafemode");

    Assert.assertEquals(1, cmds.size());
    Assert.assertEquals("HdfsSafemodeLeave", cmds.get(0).getName());
    logWithTimestamp("Finish testHdfsCommands");
  }
}
