/*
 * Tests HdfsRpcProtectionValidator on a compute HDFS that reaches a base cluster through data
 * context dc0. Before each test a base cluster with HDFS, YARN and Hive is built and wired
 * together. Each test then builds a compute cluster on dc0 with its own HDFS, Oozie and Hue. It
 * sets data transfer encryption, data transfer protection and RPC protection differently on the
 * two HDFS services, validates the compute HDFS, and checks either which messages appear or how
 * many.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.model.DbDataContext;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class HdfsRpcProtectionValidatorTest extends MockBaseTest {
  /**
   * Base cluster, rebuilt by setupCluster before every test; the compute clusters depend on it
   * through dc0.
   */
  private MockTestCluster cluster;

  @BeforeClass
  public static void setup() {
    // Runs once for the class before any @Before method, so the mock base setup exists when
    // setupCluster builds the cluster.
    AbstractMockBaseTest.setup(true);
  }

  @Before
  public void setupCluster() {
    // All roles sit on the single host1 and are started; the HDFS in this cluster is the base
    // service that each test compares against.
    cluster = MockTestCluster.builder(this).cdhVersion(CdhReleases.CDH6_2_0)
        .services("HDFS", "YARN", "HIVE")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)
        .roles("yarn1", "host1", MockTestCluster.JHS_RT, MockTestCluster.RM_RT)
        .roles("hive1", "host1", MockTestCluster.HS2_RT, MockTestCluster.HMS_RT)
        .satisfyDependency("hive1", "yarn1")
        .satisfyDependency("yarn1", "hdfs1")
        .hostCount(1)
        .startAllRoles(true)
        .build();
    // Sets the dependency configs to match the satisfyDependency calls above, Hive to YARN and
    // YARN to HDFS, so the base services are linked by configuration too.
    createConfig(cluster.getService("hive1"), (ParamSpec) HiveParams.MAPREDUCE_YARN, cluster.getService("yarn1"));
    createConfig(cluster.getService("yarn1"), (ParamSpec) YarnParams.DFS_CONNECTOR, cluster.getService("hdfs1"));
    // The NameNode role name follows the service-host-roletype pattern the builder produces.
    createConfig(cluster.getRole("hdfs1-host1-NAMENODE"), (ParamSpec) HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data/foo"));
  }

  @Test
  public void testSameRpcSameDN() {
    // dc0 is set up for [base cluster] -> cluster dependency
    DbDataContext dc0 = createDataContext(new Long(1), "dc0", cluster.getCluster());
    // Uses the base cluster's CDH version and data context dc0; the compute HDFS is also named
    // hdfs1, so the two are told apart only by which cluster object returns them.
    MockTestCluster compute = MockTestCluster.builder(this).cdhVersion(cluster.getCluster().getCdhVersion())
        .dataContext(dc0)
        .services("HDFS", "OOZIE", "HUE")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)
        .roles("hue1", "host1", MockTestCluster.HUESERVER_RT)
        .roles("oozie1", "host1", MockTestCluster.OOZIESERVER_RT)
        .startAllRoles(true)
        .build();
    DbService computeHdfs = compute.getService("hdfs1");
    DbService baseHdfs = cluster.getService("hdfs1");
    // Both services get AUTHENTICATION and neither sets RPC protection, so nothing differs and the
    // validator is expected to return no validations.
    createConfig(baseHdfs, HdfsParams.DFS_DATA_TRANSFER_PROTECTION, HdfsParams.DfsDataTransferProtection.AUTHENTICATION);
    createConfig(computeHdfs, HdfsParams.DFS_DATA_TRANSFER_PROTECTION, HdfsParams.DfsDataTransferProtection.AUTHENTICATION);
    ValidationContext context = ValidationContext.of(computeHdfs);
    HdfsRpcProtectionValidator validator = new HdfsRpcProtectionValidator();
    // shr is inherited from the base test class; only the compute HDFS is placed in the context,
    // and the base HDFS is reached through dc0.
    Collection<Validation> validations = validator.validate(shr, context);
    Assert.assertTrue(validations.isEmpty());
  }


  /**
   * Data transfer protection differs:
   * Base HDFS     ==> privacy
   * Compute HDFS  ==> authentication
   * warning
   */
  @Test
  public void testSameRpcDiffDN() {
    // dc0 is set up for [base cluster] -> cluster dependency
    DbDataContext dc0 = createDataContext(new Long(1), "dc0", cluster.getCluster());
    MockTestCluster compute = MockTestCluster.builder(this).cdhVersion(cluster.getCluster().getCdhVersion())
        .dataContext(dc0)
        .services("HDFS", "OOZIE", "HUE")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)
        .roles("hue1", "host1", MockTestCluster.HUESERVER_RT)
        .roles("oozie1", "host1", MockTestCluster.OOZIESERVER_RT)
        .startAllRoles(true)
        .build();
    DbService computeHdfs = compute.getService("hdfs1");
    DbService baseHdfs = cluster.getService("hdfs1");
    // Encryption is enabled on both sides so that data transfer protection, PRIVACY versus
    // AUTHENTICATION, is the only difference.
    createConfig(baseHdfs, (ParamSpec) SecurityParams.DFS_ENCRYPT_DATA_TRANSFER_ENABLE, true);
    createConfig(computeHdfs, (ParamSpec) SecurityParams.DFS_ENCRYPT_DATA_TRANSFER_ENABLE, true);
    createConfig(baseHdfs, HdfsParams.DFS_DATA_TRANSFER_PROTECTION, HdfsParams.DfsDataTransferProtection.PRIVACY);
    createConfig(computeHdfs, HdfsParams.DFS_DATA_TRANSFER_PROTECTION, HdfsParams.DfsDataTransferProtection.AUTHENTICATION);
    ValidationContext context = ValidationContext.of(computeHdfs);
    HdfsRpcProtectionValidator validator = new HdfsRpcProtectionValidator();
    Collection<Validation> validations = validator.validate(shr, context);
    // Checks only that some message contains the data transfer protection display name, not how
    // many validations there are.
    Assert.assertTrue(
        validations.stream().filter(c -> c.getMessage().contains(HdfsParams.DFS_DATA_TRANSFER_PROTECTION.getDisplayName())).findAny().isPresent());
  }

  /**
   * RPC protection and data transfer protection differ:
   * Base HDFS     ==> rpc privacy, data transfer privacy
   * Compute HDFS  ==> data transfer authentication
   * warning 2
   */

  @Test
  public void testDiffRpcDiffDN() {
    // dc0 is set up for [base cluster] -> cluster dependency
    DbDataContext dc0 = createDataContext(new Long(1), "dc0", cluster.getCluster());
    MockTestCluster compute = MockTestCluster.builder(this).cdhVersion(cluster.getCluster().getCdhVersion())
        .dataContext(dc0)
        .services("HDFS", "OOZIE", "HUE")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)
        .roles("hue1", "host1", MockTestCluster.HUESERVER_RT)
        .roles("oozie1", "host1", MockTestCluster.OOZIESERVER_RT)
        .startAllRoles(true)
        .build();
    DbService computeHdfs = compute.getService("hdfs1");
    DbService baseHdfs = cluster.getService("hdfs1");
    // RPC protection is set only on the base service; with data transfer protection also
    // differing, exactly two validations are expected.
    createConfig(baseHdfs, (ParamSpec) SecurityParams.RPC_PROTECTION, "privacy");
    createConfig(baseHdfs, HdfsParams.DFS_DATA_TRANSFER_PROTECTION, HdfsParams.DfsDataTransferProtection.PRIVACY);
    createConfig(computeHdfs, HdfsParams.DFS_DATA_TRANSFER_PROTECTION, HdfsParams.DfsDataTransferProtection.AUTHENTICATION);
    ValidationContext context = ValidationContext.of(computeHdfs);
    HdfsRpcProtectionValidator validator = new HdfsRpcProtectionValidator();
    Collection<Validation> validations = validator.validate(shr, context);
    Assert.assertTrue(validations.size() == 2);
  }

  /**
   * Compute H[dfs.encrypt == false]:
   * Base H[dfs. encrypt ==> true]
   * Compute H [dfs.encrypt ==> false]
   * warning 1
   */

  @Test
  public void testEncryptMismatch() {
    // dc0 is set up for [base cluster] -> cluster dependency
    DbDataContext dc0 = createDataContext(new Long(1), "dc0", cluster.getCluster());
    MockTestCluster compute = MockTestCluster.builder(this).cdhVersion(cluster.getCluster().getCdhVersion())
        .dataContext(dc0)
        .services("HDFS", "OOZIE", "HUE")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)
        .roles("hue1", "host1", MockTestCluster.HUESERVER_RT)
        .roles("oozie1", "host1", MockTestCluster.OOZIESERVER_RT)
        .startAllRoles(true)
        .build();
    DbService computeHdfs = compute.getService("hdfs1");
    DbService baseHdfs = cluster.getService("hdfs1");
    // Encryption is true on base and false on compute while protection is PRIVACY on both, so the
    // encryption mismatch alone should yield one validation.
    createConfig(baseHdfs, (ParamSpec) SecurityParams.DFS_ENCRYPT_DATA_TRANSFER_ENABLE, true);
    createConfig(computeHdfs, (ParamSpec) SecurityParams.DFS_ENCRYPT_DATA_TRANSFER_ENABLE, false);
    createConfig(baseHdfs, HdfsParams.DFS_DATA_TRANSFER_PROTECTION, HdfsParams.DfsDataTransferProtection.PRIVACY);
    createConfig(computeHdfs, HdfsParams.DFS_DATA_TRANSFER_PROTECTION, HdfsParams.DfsDataTransferProtection.PRIVACY);
    ValidationContext context = ValidationContext.of(computeHdfs);
    HdfsRpcProtectionValidator validator = new HdfsRpcProtectionValidator();
    Collection<Validation> validations = validator.validate(shr, context);
    Assert.assertTrue(validations.size() == 1);
  }

  /**
   * All configs are different.
   */

  @Test
  public void testAllDiff() {
    // dc0 is set up for [base cluster] -> cluster dependency
    DbDataContext dc0 = createDataContext(new Long(1), "dc0", cluster.getCluster());
    MockTestCluster compute = MockTestCluster.builder(this).cdhVersion(cluster.getCluster().getCdhVersion())
        .dataContext(dc0)
        .services("HDFS", "OOZIE", "HUE")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)
        .roles("hue1", "host1", MockTestCluster.HUESERVER_RT)
        .roles("oozie1", "host1", MockTestCluster.OOZIESERVER_RT)
        .startAllRoles(true)
        .build();
    DbService computeHdfs = compute.getService("hdfs1");
    DbService baseHdfs = cluster.getService("hdfs1");
    createConfig(baseHdfs, (ParamSpec) SecurityParams.DFS_ENCRYPT_DATA_TRANSFER_ENABLE, true);
    createConfig(computeHdfs, (ParamSpec) SecurityParams.DFS_ENCRYPT_DATA_TRANSFER_ENABLE, false);
    createConfig(baseHdfs, HdfsParams.DFS_DATA_TRANSFER_PROTECTION, HdfsParams.DfsDataTransferProtection.PRIVACY);
    createConfig(computeHdfs, HdfsParams.DFS_DATA_TRANSFER_PROTECTION, HdfsParams.DfsDataTransferProtection.AUTHENTICATION);
    // Both RPC protection calls target the base service and none the compute one; with encryption
    // and data transfer protection also differing, three validations are expected.
    createConfig(baseHdfs, (ParamSpec) SecurityParams.RPC_PROTECTION, "privacy");
    createConfig(baseHdfs, (ParamSpec) SecurityParams.RPC_PROTECTION, "integrity");
    ValidationContext context = ValidationContext.of(computeHdfs);
    HdfsRpcProtectionValidator validator = new HdfsRpcProtectionValidator();
    Collection<Validation> validations = validator.validate(shr, context);
    Assert.assertTrue(validations.size() == 3);
  }
}
