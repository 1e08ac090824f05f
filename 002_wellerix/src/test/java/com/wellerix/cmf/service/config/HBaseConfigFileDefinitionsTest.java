/*
 * Checks the hbase-site.xml and hdfs-site.xml that are generated for the master and regionserver
 * roles of a one-host cluster running HBASE, HDFS and ZOOKEEPER. The cell ACL test reads
 * hbase.security.access.early_out before and after a service-level parameter is set, regenerating
 * the map each time. The hdfs-site test runs one helper for two releases and asserts whether a
 * client write key is present.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;

import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

/**
 * Unit tests for HBase specific config file definitions.
 */
public class HBaseConfigFileDefinitionsTest extends MockBaseTest {

  /**
   * Test Cell Acl check.
   */
  @Test
  public void testCellAclConfigDefinition() {

    // Each call builds a fresh cluster in which hbase1 has both a master and a regionserver on
    // host1.
    MockTestCluster cluster = createCluster(CdhReleases.CDH6_0_0);

    DbRole hmaster = cluster.getRole("hbase1", "host1",
      MockTestCluster.HBMASTER_RT);
    DbRole rs = cluster.getRole("hbase1", "host1",
      MockTestCluster.RS_RT);

    Map<String, EvaluatedConfig> conf = generateConfigs(hmaster,
      "hbase-site.xml");

    // conf.get must find the key, since getValue on a null entry would throw before the assertion
    // runs.
    Assert.assertTrue("hmaster incorrect before enabling cell acl",
      Boolean.valueOf(conf.get("hbase.security.access.early_out").getValue()));

    conf = generateConfigs(rs, "hbase-site.xml");

    Assert.assertTrue("regionserver incorrect before enabling cell acl",
      Boolean.valueOf(conf.get("hbase.security.access.early_out").getValue()));

    // The parameter is set on the service, not on a role, so both the master and the regionserver
    // are expected to flip to false.
    createConfig(cluster.getService("hbase1"),
      (ParamSpec) HbaseParams.HBASE_CELL_ACL_AUTHORIZATION, Boolean.valueOf(
      true));

    conf = generateConfigs(hmaster, "hbase-site.xml");

    Assert.assertFalse("hmaster incorrect after enabling cell acl",
      Boolean.valueOf(conf.get("hbase.security.access.early_out").getValue()));

    conf = generateConfigs(rs, "hbase-site.xml");

    Assert.assertFalse("regionserver incorrect after enabling cell acl",
      Boolean.valueOf(conf.get("hbase.security.access.early_out").getValue()));
  }

  /**
   * Test config dfs.client.block.write.replace-datanode-on-failure.enable.
   * Should be generated in CDH 5 based environments but not in C6.
   */
  @Test
  public void testHdfsSiteCustomizations() {
    // Passing false for the older release means the key must be present; passing true for the
    // newer one means it must be absent.
    testHdfsSiteCustomizations(CdhReleases.CDH5_14_0, false);
    testHdfsSiteCustomizations(CdhReleases.CDH6_0_0, true);
  }

  private void testHdfsSiteCustomizations(Release release,
    boolean shouldBeNull) {
    final String key =
      "dfs.client.block.write.replace-datanode-on-failure.enable";

    MockTestCluster cluster = createCluster(release);
    DbRole rs = cluster.getRole("hbase1", "host1",
      MockTestCluster.RS_RT);
    Map<String, EvaluatedConfig> conf = generateConfigs(rs,
      "hdfs-site.xml");

    boolean isNull =
      null == conf.get("dfs.client.block.write.replace-datanode-on-failure" +
        ".enable");
    // The release string is the failure message, so a failure shows which of the two calls broke.
    Assert.assertEquals(release.toString(), shouldBeNull, isNull);
  }

  private MockTestCluster createCluster(Release release) {
    MockTestCluster cluster = MockTestCluster.builder(this).cdhVersion(
      release).hostCount(1).services("HBASE", "HDFS", "ZOOKEEPER")
      .roles("hdfs1", "host1", ImmutableList.of(MockTestCluster.NN_RT))
      .roles("hbase1", "host1",
        ImmutableList.of(MockTestCluster.HBMASTER_RT, MockTestCluster.RS_RT))
      .createRolesInDefaultRcgs(true).build();

    DbRole nn = cluster.getRole("hdfs1", "host1", MockTestCluster.NN_RT);

    // Gives the NameNode a name directory list of "/data" before any configs are generated for the
    // cluster.
    createConfig(nn, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data"));
    return cluster;
  }
}
