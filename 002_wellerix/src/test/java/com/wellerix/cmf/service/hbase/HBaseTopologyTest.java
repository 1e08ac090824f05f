/*
 * Checks which HBase roles get a topology script and map in their generated configuration zip.
 * Each test builds a three-host cluster at a given release and sets region replica replication on
 * or off. It then calls checkRole once per HBase role type on host1. checkRole generates and
 * unzips that role's configuration and asserts whether topology.py, topology.map and the
 * core-site.xml script property are present. The tests together expect them only for the master,
 * only at release 5.4 and only with replication enabled.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.HadoopConfParser;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests configured topology.
 */
public class HBaseTopologyTest extends MockBaseTest {

  /**
   * Every HBase role type under test is placed on host1, because checkRole always looks roles up
   * on host1.
   */
  private MockTestCluster createCluster(Release release) {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .hostCount(3)
        .services("ZOOKEEPER", "HDFS", "HBASE")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT)
        .roles("hbase1", "host1",
            MockTestCluster.HBMASTER_RT, MockTestCluster.RS_RT, MockTestCluster.HBTS_RT,
            MockTestCluster.HBRS_RT, MockTestCluster.HBGW_RT)
        .roles("hbase1", "host2", MockTestCluster.RS_RT)
        .roles("hbase1", "host3", MockTestCluster.RS_RT)
        .cdhVersion(release)
        .build();
    // Set name dirs.
    DbRole role = cluster.getRole("hdfs1", "host1", MockTestCluster.NN_RT);
    createConfig(role, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data"));
    return cluster;
  }

  private void configureReplicaReplication(MockTestCluster cluster, boolean enabled) {
    DbService hbase = cluster.getService("hbase1");
    // The replication flag is written on the RegionServer base role config group rather than on
    // the service.
    DbRoleConfigGroup dnRcg = hbase.getBaseRoleConfigGroup(MockTestCluster.RS_RT);
    createConfig(dnRcg, HbaseParams.HBASE_HREGION_REPLICA_REPLICATION_ENABLED, enabled);
  }

  private void checkRole(
      MockTestCluster cluster,
      String roleType,
      boolean shouldExist) throws IOException {
    DbService hbase = cluster.getService("hbase1");
    DbRole role = cluster.getRole("hbase1", "host1", roleType);
    // prepareConfiguration must run first, because its result is passed into
    // generateConfiguration, which returns the zip bytes.
    RoleHandler rh = shr.getRoleHandler(hbase, roleType);
    byte[] zipbuf = rh.generateConfiguration(role,
        rh.prepareConfiguration(role));
    Map<String, String> zipData = ZipUtil.unzip(zipbuf);
    // Only the gateway zip nests its files under hbase-conf/; every other role's files sit at the
    // zip root.
    String prefix = "";
    if (MockTestCluster.HBGW_RT.equals(roleType)) {
      prefix = "hbase-conf/";
    }
    Assert.assertEquals(shouldExist,
        zipData.containsKey(prefix + "topology.py"));
    Assert.assertEquals(shouldExist,
        zipData.containsKey(prefix + "topology.map"));
    // Parses core-site.xml from the same zip, so the script property can be checked alongside the
    // files.
    HadoopConfParser hdfsSite = new HadoopConfParser(
        zipData.get(prefix + "core-site.xml"));
    // The gateway must never carry the script property, and no role may carry it when the files
    // are absent.
    if (MockTestCluster.HBGW_RT.equals(roleType) || !shouldExist) {
      Assert.assertNull(hdfsSite.getRaw("net.topology.script.file.name"));
    } else {
      // The expected value keeps the {{CMF_CONF_DIR}} placeholder unexpanded in the generated
      // file.
      Assert.assertEquals(
          "{{CMF_CONF_DIR}}/topology.py",
          hdfsSite.getRaw("net.topology.script.file.name"));
    }
  }

  @Test
  public void testTopologyFileInclusion() throws IOException {
    MockTestCluster cluster = createCluster(CdhReleases.CDH5_4_0);
    configureReplicaReplication(cluster, true);
    // Only the master gets the topology file.
    checkRole(cluster, MockTestCluster.HBMASTER_RT, true);
    checkRole(cluster, MockTestCluster.RS_RT, false);
    checkRole(cluster, MockTestCluster.HBGW_RT, false);
    checkRole(cluster, MockTestCluster.HBTS_RT, false);
    checkRole(cluster, MockTestCluster.HBRS_RT, false);
  }

  @Test
  public void testTopologyFileInclusion5_3() throws IOException {
    // Same setup as the 5.4 test with replication enabled, so release 5.3 alone turns the topology
    // files off.
    MockTestCluster cluster = createCluster(CdhReleases.CDH5_3_0);
    configureReplicaReplication(cluster, true);
    // No role gets the topology file.
    checkRole(cluster, MockTestCluster.HBMASTER_RT, false);
    checkRole(cluster, MockTestCluster.RS_RT, false);
    checkRole(cluster, MockTestCluster.HBGW_RT, false);
    checkRole(cluster, MockTestCluster.HBTS_RT, false);
    checkRole(cluster, MockTestCluster.HBRS_RT, false);
  }

  @Test
  public void testTopologyFileInclusionReplicaReplicationOff() throws IOException {
    // Release 5.4 again but with replication off, so the replication flag alone turns the files
    // off for the master.
    MockTestCluster cluster = createCluster(CdhReleases.CDH5_4_0);
    configureReplicaReplication(cluster, false);
    // No role gets the topology file.
    checkRole(cluster, MockTestCluster.HBMASTER_RT, false);
    checkRole(cluster, MockTestCluster.RS_RT, false);
    checkRole(cluster, MockTestCluster.HBGW_RT, false);
    checkRole(cluster, MockTestCluster.HBTS_RT, false);
    checkRole(cluster, MockTestCluster.HBRS_RT, false);
  }
}
