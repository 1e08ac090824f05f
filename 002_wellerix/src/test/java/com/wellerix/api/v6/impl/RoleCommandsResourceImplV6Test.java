/*
 * Checks that a role command issued by name through the v6 role-commands resource returns one
 * result per role named. Fixtures come from the v3 helpers: a host, a cluster at the oldest
 * supported version, an HDFS service and a NameNode role on that host. The database is cleared
 * after each test.
 */
package com.wellerix.api.v6.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.ApiTestUtils;
import com.wellerix.api.model.ApiBulkCommandList;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleNameList;
import com.wellerix.api.model.ApiService;

import java.util.Arrays;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class RoleCommandsResourceImplV6Test extends ApiBaseTest {

  @After
  public void cleanup() {
    cleanDatabase();
  }

  @Test
  public void testRoleCommand() {
    ApiHost host = ApiTestUtils.createHost(getRootProxy().getRootV3(),
        "foo", "1.2.3.4");
    ApiCluster cluster = ApiTestUtils.createCluster(getRootProxy().getRootV3(),
        "cluster1", getOldestSupportedVersion());
    ApiService hdfs = ApiTestUtils.createService(getRootProxy().getRootV3(),
        cluster, "hdfs1", "HDFS");
    ApiRole nn = ApiTestUtils.createRole(getRootProxy().getRootV3(),
        hdfs, host, "nn1", "NAMENODE");
    // Only the NameNode's name is sent, so exactly one command is expected back, carrying the
    // requested command name.
    ApiRoleNameList roles = new ApiRoleNameList(Arrays.asList(nn.getName()));
    ApiBulkCommandList cmds = getRootProxy().getRootV6()
        .getClustersResource()
        .getServicesResource(cluster.getName())
        .getRoleCommandsResource(hdfs.getName())
        .roleCommandByName("Refresh Node List", roles);
    Assert.assertEquals(1, cmds.size());
    Assert.assertEquals("Refresh Node List", cmds.get(0).getName());
  }
}
