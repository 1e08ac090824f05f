/*
 * Tests raw reading and writing of role config group settings through the v6 implementation, built
 * by constructing ApiRootResourceImpl on the singleton DAO factory instead of using getRootProxy.
 * Before each test one transaction persists two clusters, two HDFS services, an HBase service with
 * their role config groups, and two hosts sharing one host config container. The database is
 * cleared afterward. The test finds the NameNode base group, then takes one setting with no
 * matching template through add, change and removal.
 */
package com.wellerix.api.v6.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.ApiRootResourceImpl;
import com.wellerix.api.ApiTestUtils;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiRoleConfigGroup;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleConfigGroupUtils;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.ImmutableList;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class RoleConfigGroupsResourceV6Test extends ApiBaseTest {
  
  /**
   * Static fixtures are reassigned by setupTest before every test, so each test sees the objects
   * of its own setup.
   */
  protected static DbCluster cluster1, cluster2;
  
  protected static DbService serviceHDFS, serviceHDFScluster2, serviceHBASE;
  
  protected static DbHost host1, host2;
  
  protected static int ROLE_ID = 0;

  @Before
  public void setupTest() {
    // Populate database with initial data
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Create clusters
        cluster1 = new DbCluster("c1",
            CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
        cmfEM.persistCluster(cluster1);
        cluster2 = new DbCluster("c2",
                CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
        cmfEM.persistCluster(cluster2);

        // Create services
        serviceHDFS = new DbService(cluster1, "hdfs1", "HDFS");
        // Role config groups are built for each service from the value shr returns for it before
        // the service is persisted; the test relies on the HDFS service then having a NAMENODE
        // base group.
        RoleConfigGroupUtils.updateRoleConfigGroups(cmfEM,
            shr.get(serviceHDFS), serviceHDFS);
        cmfEM.persistService(serviceHDFS);
        serviceHDFScluster2 = new DbService(cluster2, "hdfs2", "HDFS");
        RoleConfigGroupUtils.updateRoleConfigGroups(cmfEM,
            shr.get(serviceHDFScluster2), serviceHDFScluster2);
        cmfEM.persistService(serviceHDFScluster2);
        serviceHBASE = new DbService(cluster1, "hbase1", "HBASE");
        RoleConfigGroupUtils.updateRoleConfigGroups(cmfEM,
            shr.get(serviceHBASE), serviceHBASE);
        cmfEM.persistService(serviceHBASE);
        // The container is taken from the hosts config provider and persisted before the hosts,
        // since both hosts point to it.
        DbConfigContainer container = cmfEM.getHostsConfigProvider()
            .getConfigContainer();
        cmfEM.persistConfigContainer(container);
        host1 = new DbHost("host1", "host1", "127.0.0.1", "/1");
        host1.setConfigContainer(container);
        cmfEM.persistHost(host1);
        host2 = new DbHost("host2", "host2", "127.0.0.2", "/1");
        host2.setConfigContainer(container);
        cmfEM.persistHost(host2);
      }
    });
  }

  @After
  public void cleanup() {
    cleanDatabase();
  }

  @Test
  public void testRawReadAndWrite() {
    final String namenode_type = HdfsServiceHandler.RoleNames.NAMENODE.name();
    final RoleConfigGroupsResourceV6Impl rcgResource = new ApiRootResourceImpl(ScmDAOFactory.getSingleton())
        .getRootV6().getClustersResource().getServicesResource(cluster1.getName())
        .getRoleConfigGroupsResource(serviceHDFS.getName());

    // 1. Find NN role group.
    ApiRoleConfigGroup nnGrp = null;
    // Takes the first group whose role type is NAMENODE; for a freshly created service this should
    // be the base group, which the assertion below checks.
    for (final ApiRoleConfigGroup grp : rcgResource.readRoleConfigGroups()) {
      if (namenode_type.equals(grp.getRoleType())) {
        nnGrp = grp;
        break;
      }
    }
    Assert.assertNotNull(nnGrp);
    Assert.assertTrue(nnGrp.isBase());
    final String nnGrpName = nnGrp.getName();
    Assert.assertNotNull(nnGrpName);

    // 2. Verify the raw update case.
    // 2.1 Add a value for a missing template; it shows up only in the raw view.
    final String missingTemplate = "missing_template";
    final String initialValue = "initialNnValue";
    ApiConfigList nnConfig = new ApiConfigList(
        ImmutableList.of(new ApiConfig(missingTemplate, initialValue)));
    rcgResource.updateConfigRaw(nnGrpName, "raw update", nnConfig);
    // The SUMMARY view must not show the unknown setting, while the raw read must return it with
    // the value just written.
    Assert.assertFalse(ApiTestUtils.hasConfig(
        missingTemplate, "Xx no value should match xX", rcgResource.readConfig(nnGrpName, DataView.SUMMARY).getConfigs()));
    Assert.assertTrue(ApiTestUtils.hasConfig(
        missingTemplate, initialValue, rcgResource.readConfigRaw(nnGrpName).getConfigs()));

    // 2.2 Update that value.
    final String changedValue = "changedSvcValue";
    nnConfig.setConfigs(
        ImmutableList.of(new ApiConfig(missingTemplate, changedValue)));
    // A second raw write to the same name overwrites the stored value, which the raw read then
    // returns.
    rcgResource.updateConfigRaw(nnGrpName, "raw update 2", nnConfig);
    Assert.assertTrue(ApiTestUtils.hasConfig(
        missingTemplate, changedValue, rcgResource.readConfigRaw(nnGrpName).getConfigs()));

    // 2.3 Remove the added value.
    nnConfig.setConfigs(
        ImmutableList.of(new ApiConfig(missingTemplate, null)));
    // Writing null as the value deletes the raw entry, so it no longer appears even in the raw
    // view.
    rcgResource.updateConfigRaw(nnGrpName, "raw delete", nnConfig);
    Assert.assertFalse(ApiTestUtils.hasConfig(
        missingTemplate, "Xx no value should match xX", rcgResource.readConfigRaw(nnGrpName).getConfigs()));

  }
}
