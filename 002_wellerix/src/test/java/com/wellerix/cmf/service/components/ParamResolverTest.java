/*
 * Checks how ParamResolver.findParamOwner finds the service, and the role handler where there is
 * one, that owns a parameter when the lookup starts from a given service. Each test first builds a
 * small model with MockBaseTest helpers. One layout is a single cluster whose yarn service points
 * at hdfs through its DFS connector config. The other is a base cluster plus a compute cluster
 * whose services reach the base through a data context connector. Tests expect no owner, the
 * starting service itself, or a service reached by following dependency configs, including across
 * clusters.
 */
package com.wellerix.cmf.service.components;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbDataContext;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.dataContextConnector.DataContextConnectorServiceHandler;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;

import org.junit.Assert;
import org.junit.Test;

public class ParamResolverTest extends MockBaseTest {

  /**
   * Built from the registry inherited from MockBaseTest; every test calls it with a null second
   * argument.
   */
  private ParamResolver pr = new ParamResolver(shr);
  private DbService hdfs, yarn, hbase, dcc, hive, impala, sentry;

  /**
   * Shared id counter, post-incremented for each created entity so clusters, services and data
   * contexts get distinct ids; JUnit 4 makes a fresh instance per test, so it restarts at 1 each
   * time.
   */
  long id = 1;

  public void setupSimpleCluster() {
    Release release = CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE;

    DbCluster cluster = createCluster(id++, "cluster1", release);

    hdfs = createService(id++, "hdfs1", "HDFS", cluster);

    yarn = createService(id++, "yarn1", "YARN", cluster);
    // This DFS connector link is the path a lookup from yarn follows to reach hdfs; hbase gets no
    // link, which makes it the target used to break that path.
    createConfig(yarn, (ParamSpec) YarnParams.DFS_CONNECTOR, hdfs);

    hbase = createService(id++, "hbase1", "HBASE", cluster);
  }

  /**
   * hdfs, hive and sentry live on the base cluster, while yarn and the service held in the impala
   * field (created with type HIVE) live on the compute cluster and are wired to dcc rather than
   * directly to base services.
   */
  public void setupMultiCluster(Release release) {
    DbCluster baseCluster1 = createCluster(id++, "baseCluster", release);

    hdfs = createService(id++, "hdfs1", "HDFS", baseCluster1);
    hive = createService(id++, "hive1", "HIVE", baseCluster1);
    sentry = createService(id++, "sentry1", "SENTRY", baseCluster1);

    // Add a compute cluster on the base
    DbDataContext dataContext1 = createDataContext(id++, "dataContext1",
        baseCluster1);
    DbCluster computeCluster1 = createComputeCluster(id++, "computeCluster1",
        release, dataContext1);

    dcc = createService(id++, "dcc1", "DATA_CONTEXT_CONNECTOR",
        computeCluster1);
    yarn = createService(id++, "yarn1", "YARN", computeCluster1);
    impala = createService(id++, "impala1", "HIVE", computeCluster1);
    
    // yarn links only to dcc, so finding an HDFS parameter from yarn needs the resolver to
    // continue from the connector to the base cluster's hdfs.
    createConfig(yarn, (ParamSpec) YarnParams.DFS_CONNECTOR, dcc);
    createConfig(impala, (ParamSpec) ImpalaParams.HIVE, dcc);
    createConfig(sentry, (ParamSpec) ImpalaParams.SENTRY, dcc);
  }

  @Test
  public void noOwner() {
    setupSimpleCluster();

    ParamResolver.Owner owner = pr.findParamOwner(hdfs, null,
        HbaseParams.HBASE_MASTER_LOG_DIR);
    // An HBase parameter has no owner reachable from hdfs, so the result is null rather than an
    // empty Owner.
    Assert.assertNull(owner);
  }

  @Test
  public void selfService() {
    setupSimpleCluster();

    ParamResolver.Owner owner =
        pr.findParamOwner(hdfs, null, (ParamSpec) HdfsParams.HDFS_BLOCK_SIZE);
    Assert.assertNotNull(owner);
    Assert.assertEquals(hdfs, owner.getService());
    // A service-wide parameter gives an owner with a null role handler.
    Assert.assertNull(owner.getRoleHandler());
  }

  @Test
  public void selfRole() {
    setupSimpleCluster();

    ParamResolver.Owner owner =
        pr.findParamOwner(hdfs, null, (ParamSpec) HdfsParams.NAMENODE_HEAPSIZE);
    Assert.assertNotNull(owner);
    Assert.assertEquals(hdfs, owner.getService());
    // A role parameter gives the NAMENODE role handler along with the owning service.
    Assert.assertEquals(HdfsServiceHandler.RoleNames.NAMENODE,
        owner.getRoleHandler().getRoleTypeEnum());
  }

  @Test
  public void dependentService() {
    setupSimpleCluster();

    ParamResolver.Owner owner =
        pr.findParamOwner(yarn, null, (ParamSpec) HdfsParams.HDFS_BLOCK_SIZE);
    Assert.assertNotNull(owner);
    // The owner is hdfs, reached through yarn's DFS connector config.
    Assert.assertEquals(hdfs, owner.getService());
    Assert.assertNull(owner.getRoleHandler());
  }

  @Test
  public void dependentRole() {
    setupSimpleCluster();

    ParamResolver.Owner owner =
        pr.findParamOwner(yarn, null, (ParamSpec) HdfsParams.NAMENODE_HEAPSIZE);
    Assert.assertNotNull(owner);
    Assert.assertEquals(hdfs, owner.getService());
    Assert.assertEquals(HdfsServiceHandler.RoleNames.NAMENODE,
        owner.getRoleHandler().getRoleTypeEnum());
  }

  @Test
  public void noDependentService() {
    // dependency not in cluster : no match
    setupSimpleCluster();
    // Replaces yarn's link to hdfs with one to hbase, so there is no longer a path to an HDFS
    // parameter and the owner must be null.
    createConfig(yarn, (ParamSpec) YarnParams.DFS_CONNECTOR, hbase);

    ParamResolver.Owner owner =
        pr.findParamOwner(yarn, null, (ParamSpec) HdfsParams.HDFS_BLOCK_SIZE);
    Assert.assertNull(owner);
  }

  @Test
  public void crossClusterDependentService() {
    setupMultiCluster(DataContextConnectorServiceHandler.SINCE);
    ParamResolver.Owner owner =
        pr.findParamOwner(yarn, null, (ParamSpec) HdfsParams.HDFS_BLOCK_SIZE);
    Assert.assertNotNull(owner);
    // The owner is the base cluster's hdfs even though yarn sits on the compute cluster.
    Assert.assertEquals(hdfs, owner.getService());
    Assert.assertNull(owner.getRoleHandler());
  }

  @Test
  public void crossClusterDependentRole() {
    setupMultiCluster(DataContextConnectorServiceHandler.SINCE);
    ParamResolver.Owner owner =
        pr.findParamOwner(yarn, null, (ParamSpec) HdfsParams.NAMENODE_HEAPSIZE);
    Assert.assertNotNull(owner);
    Assert.assertEquals(hdfs, owner.getService());
    Assert.assertEquals(HdfsServiceHandler.RoleNames.NAMENODE,
        owner.getRoleHandler().getRoleTypeEnum());
  }

  @Test
  public void crossClusterNoDependentService() {
    setupMultiCluster(DataContextConnectorServiceHandler.SINCE);
    // Repoints yarn and impala; this test only asserts that some owner is still found, not which
    // one.
    createConfig(yarn, (ParamSpec) YarnParams.DFS_CONNECTOR, hbase);
    createConfig(impala, (ParamSpec) ImpalaParams.HIVE, hive);

    ParamResolver.Owner owner =
        pr.findParamOwner(yarn, null, (ParamSpec) HdfsParams.HDFS_BLOCK_SIZE);
    Assert.assertNotNull(owner);
  }
}
