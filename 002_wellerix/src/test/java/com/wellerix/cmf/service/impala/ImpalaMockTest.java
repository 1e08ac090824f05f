/*
 * Tests Impala on a two-host CDH 7 mock cluster with HDFS, YARN, Hive, Hue and Impala, whose
 * service descriptors are loaded once from the built CSD bundles. setupCluster links Hive to YARN
 * and YARN to HDFS, both through builder dependencies and through explicit config references. It
 * gives both NameNodes a name directory and keeps a handle to host1's impalad. One test checks a
 * generated impalad flag. The other builds a second cluster that uses the first one's HDFS and
 * Hive as base services and runs the short-circuit-read validator on it.
 */
package com.wellerix.cmf.service.impala;

import static com.wellerix.server.cmf.MockTestCluster.DN_RT;
import static com.wellerix.server.cmf.MockTestCluster.FLAGS;
import static com.wellerix.server.cmf.MockTestCluster.HMS_RT;
import static com.wellerix.server.cmf.MockTestCluster.HS2_RT;
import static com.wellerix.server.cmf.MockTestCluster.HUELB_RT;
import static com.wellerix.server.cmf.MockTestCluster.HUESERVER_RT;
import static com.wellerix.server.cmf.MockTestCluster.IMPALAD_RT;
import static com.wellerix.server.cmf.MockTestCluster.IMPCATALOG_RT;
import static com.wellerix.server.cmf.MockTestCluster.IMPSTATESTORE_RT;
import static com.wellerix.server.cmf.MockTestCluster.JHS_RT;
import static com.wellerix.server.cmf.MockTestCluster.NN_RT;
import static com.wellerix.server.cmf.MockTestCluster.RM_RT;
import static com.wellerix.server.cmf.MockTestCluster.builder;
import static com.wellerix.test.matchers.EvaluatedConfigMatchers.configEquals;
import static org.hamcrest.CoreMatchers.allOf;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ShortCircuitReadValidator;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ImpalaMockTest extends MockBaseTest {
  private MockTestCluster cluster;
  private DbService impala;
  private DbRole impalad1;

  @BeforeClass
  public static void setup() throws Exception {
    // The bundle path is relative to the working directory, so these tests need the built
    // target/classes/csd output to exist.
    AbstractMockBaseTest.setup(CsdTestUtils.getInternalBundles("target/classes/csd"));
  }

  @Before
  public void setupCluster() {
    // Two NameNodes are placed on different hosts, and impalads run on both hosts. Only host1 also
    // runs the catalog and statestore roles.
    cluster = builder(this).cdhVersion(CdhReleases.CDH7_0_0)
        .services("HDFS", "YARN", "HIVE", "HUE", "IMPALA")
        .roles("hdfs1", "host1", NN_RT, DN_RT)
        .roles("yarn1", "host1", JHS_RT, RM_RT)
        .roles("hive1", "host1", HMS_RT, HS2_RT)
        .roles("hue1", "host1", HUESERVER_RT, HUELB_RT)
        .roles("hdfs1", "host2", NN_RT)
        .roles("impala1", "host1", IMPALAD_RT, IMPCATALOG_RT, IMPSTATESTORE_RT)
        .roles("impala1", "host2", IMPALAD_RT)
        .satisfyDependency("hive1", "yarn1")
        .satisfyDependency("yarn1", "hdfs1")
        .hostCount(2)
        .startAllRoles(true)
        .build();

    // The config references repeat the satisfyDependency links above as actual service configs.
    createConfig(cluster.getService("hive1"), HiveParams.MAPREDUCE_YARN, cluster.getService("yarn1"));
    createConfig(cluster.getService("yarn1"), YarnParams.DFS_CONNECTOR, cluster.getService("hdfs1"));

    // The host1 NameNode's directory is set on its role config group, while the host2 NameNode's
    // directory is set on the role itself.
    createConfig(cluster.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(),
        HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data/foo"));
    createConfig(cluster.getRole("hdfs1-host2-NAMENODE"),
        HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data/foo"));

    impala = cluster.getService("impala1");
    // The impalad is looked up by service, host and role type, because host2 also has an impalad.
    impalad1 = cluster.getRole("impala1", "host1", IMPALAD_RT);
  }

  @Test
  public void testProxyUser() {
    // The generated impalad_flags must allow hue and knox to act as proxies for any user.
    assertThat(generateConfigs(impalad1, "impala-conf/impalad_flags"),
        allOf(
            configEquals("hue=*;knox=*", "authorized_proxy_user_config")));
  }

  @Test
  public void testComputeShortCircutValidator() {
    // The compute cluster has its own HDFS and Impala on one host. It takes HDFS and Hive from the
    // first cluster as base services and is built with the CONFIGURE_HDFS flag.
    MockTestCluster compute = builder(this).cdhVersion(CdhReleases.CDH7_0_0)
        .services("HDFS", "IMPALA")
        .roles("impala1", "host1", IMPALAD_RT, IMPCATALOG_RT, IMPSTATESTORE_RT)
        .roles("hdfs1", "host1", NN_RT, DN_RT)
        .baseServices(cluster.getService("hdfs1"), cluster.getService("hive1"))
        .flags(FLAGS.CONFIGURE_HDFS)
        .build();

    ShortCircuitReadValidator validator = new ShortCircuitReadValidator(ImpalaParams.IMPALAD_DFS_CLIENT_READ_SHORTCIRCUIT);
    ValidationContext context = ValidationContext.of(compute.getService("impala1"));
    // The test passes only when the validator returns no validations at all for the compute Impala
    // service.
    assertTrue(validator.validate(shr, context).isEmpty());
  }
}
