/*
 * Sets up a ConfigController over the shared test fixtures. It then seeds one cluster with an HDFS
 * service, a NameNode role, a DataNode role and two dfs_data_dir_list values, one keyed to
 * DATANODE and one to the hdfs1_dn1 role. The database is wiped after each test.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.Lists;

import org.junit.After;
import org.junit.Before;

public class ConfigControllerTest extends BaseTest {
  private ConfigController configController;

  @Before
  public void setupTest() {
    configController = new ConfigController();
    configController.initialize(emf, sdp, cp);
    configController.opsManager = getOperationsManagerWithPersistedUser(om);
    // Create cluster, service and roles
    TestUtils.interpretCli(sdp, Lists.newArrayList(
            "createcluster cluster1 5",
            "createservice hdfs1 HDFS cluster1",
            "createrole hdfs1_nn1 hdfs1 air NAMENODE",
            "createrole hdfs1_dn1 hdfs1 air DATANODE",
            "createconfig dfs_data_dir_list /tmp/hadoopDN1 hdfs1 DATANODE",
            "createconfig dfs_data_dir_list /tmp/hadoopDN2 hdfs1 hdfs1_dn1"));
  }

  @After
  public void teardown() {
    cleanDatabase();
  }
}
