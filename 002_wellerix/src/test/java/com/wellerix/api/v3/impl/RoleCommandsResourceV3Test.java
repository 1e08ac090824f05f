/*
 * Calls hdfsFinalizeMetadataUpgrade for one NAMENODE role through the V3 resource chain and checks
 * the result. It expects one bulk command named HdfsFinalizeUpgrade. The database is cleaned after
 * each test.
 */
package com.wellerix.api.v3.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.ApiTestUtils;
import com.wellerix.api.model.ApiBulkCommandList;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleNameList;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.v3.ClustersResourceV3;
import com.wellerix.api.v3.RoleCommandsResourceV3;
import com.wellerix.api.v3.RootResourceV3;
import com.wellerix.api.v3.ServicesResourceV3;

import java.util.Arrays;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class RoleCommandsResourceV3Test extends ApiBaseTest {

  @After
  public void cleanup() {
    cleanDatabase();
  }

  @Test
  public void testHdfsUpgradeMetadataCmd() {
    // First, create a host, cluster, service and role.
    ApiHost host = ApiTestUtils.createHost(getRootProxy().getRootV3(), "foo", "1.2.3.4");
    ApiCluster cluster = ApiTestUtils.createCluster(getRootProxy().getRootV3(),
        "cluster1", getOldestSupportedVersion());
    ApiService hdfs = ApiTestUtils.createService(getRootProxy().getRootV3(),
        cluster, "hdfs1", "HDFS");
    ApiRole nn = ApiTestUtils.createRole(getRootProxy().getRootV3(), hdfs, host,
        "nn1", "NAMENODE");

    // Create an upgrade command.
    ApiRoleNameList roles = new ApiRoleNameList(Arrays.asList(nn.getName()));
    RootResourceV3 root = getRootProxy().getRootV3();
    ClustersResourceV3 c = root.getClustersResource();
    ServicesResourceV3 s = c.getServicesResource(cluster.getName());
    RoleCommandsResourceV3 r = s.getRoleCommandsResource(hdfs.getName());
    // This first call's result is discarded; the assertions below use the second call, made
    // through a fresh chain.
    r.hdfsFinalizeMetadataUpgrade(roles);
    ApiBulkCommandList cmds = getRootProxy().getRootV3().getClustersResource()
        .getServicesResource(cluster.getName())
        .getRoleCommandsResource(hdfs.getName())
        .hdfsFinalizeMetadataUpgrade(roles);
    // One role name was passed, so exactly one command is expected.
    Assert.assertEquals(1L, cmds.size());
    Assert.assertEquals("HdfsFinalizeUpgrade", cmds.get(0).getName());
  }
}
