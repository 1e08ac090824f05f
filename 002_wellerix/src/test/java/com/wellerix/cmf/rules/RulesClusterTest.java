/*
 * Tests of cluster auto-configuration: each test builds a Cluster with ClusterFactory.getCluster
 * from a stored cluster, some hosts, a list of service types and a CDH release, then calls
 * createAndConfigureServices with the entity manager and om. It then checks the resulting
 * AutoConfig list or role assignments. setupCluster seeds four clusters, six hosts and one HDFS
 * service before every test, and tearDown wipes the database afterwards. Work runs either on the
 * @CmfEm entity manager from getEm or inside transaction callbacks. om.beginConfigWork is always
 * called in the same unit of work before any cluster is built.
 */
package com.wellerix.cmf.rules;

import com.wellerix.api.model.ApiDataContextRef;
import com.wellerix.cmf.model.ClusterType;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbDataContext;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.HadoopSSLParams;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.dataContextConnector.DataContextConnectorServiceHandler;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.CmfEm;
import com.wellerix.server.cmf.CmfEmBaseTest;
import com.wellerix.server.cmf.VersionChangeException;
import com.wellerix.server.cmf.cluster.AutoConfig;
import com.wellerix.server.cmf.cluster.Cluster;
import com.wellerix.server.cmf.cluster.ClusterFactory;
import com.wellerix.server.cmf.cluster.ServiceRoleHost;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class RulesClusterTest extends CmfEmBaseTest {

  /**
   * Template names of the HDFS parameters that testAutoConfigContext exempts from its AUTO_CONFIG
   * context check: the block size and three core SSL keystore settings.
   */
  private static final Set<String> HDFS_NON_AUTOCONFIGS = ImmutableSet.of(
      HdfsParams.HDFS_BLOCK_SIZE.getTemplateName(),
      HadoopSSLParams.CORE_SSL_SERVER_KEYSTORE_LOCATION.getTemplateName(),
      HadoopSSLParams.CORE_SSL_SERVER_KEYSTORE_PASSWORD.getTemplateName(),
      HadoopSSLParams.CORE_SSL_SERVER_KEYSTORE_KEYPASSWORD.getTemplateName());

  @Before
  public void setupCluster() {
    // The long argument differs per cluster: cdh7_cluster gets 7 and the rest get 5; the failure
    // message expected for upgrade_cluster reports CDH 5.0.0.
    TestUtils.createCluster(emf, sdp, "cdh7_cluster", 7l);
    TestUtils.createCluster(emf, sdp, "my_cluster", 5l);
    TestUtils.createCluster(emf, sdp, "cdh5_cluster", 5l);
    TestUtils.createCluster(emf, sdp, "upgrade_cluster", 5l);
    TestUtils.createHost(emf, sdp, "host1", "host1", "1.1.1.1");
    TestUtils.createHost(emf, sdp, "host2", "host2", "2.2.2.2");
    TestUtils.createHost(emf, sdp, "host3", "host3", "3.2.2.2");
    TestUtils.createHost(emf, sdp, "host4", "host4", "4.2.2.2");
    TestUtils.createHost(emf, sdp, "host5", "host5", "5.2.2.2");
    TestUtils.createHost(emf, sdp, "host6", "host6", "6.2.2.2");

    // Only upgrade_cluster starts with a service; the other clusters begin empty, so services
    // added to them are the first of their type.
    TestUtils.createService(emf, sdp, "hdfs1", "HDFS", "upgrade_cluster");
  }

  @After
  public void tearDown() {
    // Runs after every test so the fixed cluster and host names from setupCluster can be created
    // again.
    cleanDatabase();
  }

  @Test
  @CmfEm
  public void testCmonInstrumentationConfig() {
    CmfEntityManager cmfEM = getEm();
    om.beginConfigWork(cmfEM, "test cmon inst");

    Cluster rc = ClusterFactory.getCluster(sdp, cmfEM.findClusterByName("my_cluster"),
        Arrays.asList(cmfEM.findHostByHostId("host1")),
        Arrays.asList("HDFS", "MAPREDUCE", "MGMT"), false, CdhReleases.CDH4_0_0, Collections.emptyMap());
    rc.createAndConfigureServices(cmfEM, om);

    // The flag turns "every matching autoconfig has this value" into "at least one exists and all
    // have this value".
    boolean found = false;
    for (AutoConfig ac : rc.getAutoConfigs()) {
      if (MapReduceParams.TASKTRACKER_INSTRUMENTATION.equals(ac.getParamSpec())) {
        Assert.assertEquals("org.apache.hadoop.mapred.TaskTrackerCmonInst",
            ac.getNewValue());
        found = true;
      }
    }
    Assert.assertTrue("Where's the autoconfig for TT instrumentation?", found);
  }

  @Test
  @CmfEm
  public void testDependencyOfOneNewService() {
    CmfEntityManager cmfEM = getEm();
    om.beginConfigWork(cmfEM, "test dependency of one new service");
    DbCluster cluster = cmfEM.findClusterByName("my_cluster");
    List<DbHost> hosts = Arrays.asList(cmfEM.findHostByHostId("host1"));
    ClusterFactory.getCluster(sdp, cluster, hosts, Arrays.asList("HDFS"), false,
        CdhReleases.CDH4_0_0, Collections.emptyMap()).createAndConfigureServices(cmfEM, om);
    // getOnlyElement fails the test if the first step created no HDFS or more than one.
    DbService hdfs = Iterables.getOnlyElement(cmfEM.findServicesInClusterByType(cluster, "HDFS"));

    // MapReduce alone, added beside the HDFS already in the cluster, is given that HDFS.
    Cluster rc = ClusterFactory.getCluster(sdp, cluster, hosts, Arrays.asList("MAPREDUCE"), false,
        CdhReleases.CDH4_0_0, Collections.emptyMap());
    rc.createAndConfigureServices(cmfEM, om);
    // Gathering every DFS_CONNECTOR value and comparing with a one-element list also proves the
    // connector is set exactly once.
    List<String> values = rc.getAutoConfigs().stream()
        .filter(c -> MapReduceParams.DFS_CONNECTOR.equals(c.getParamSpec()))
        .map(AutoConfig::getNewValue)
        .collect(Collectors.toList());
    Assert.assertEquals(Arrays.asList(hdfs.getName()), values);
  }

  @Test
  public void testAutoConfigContext() {
    // The callback's changes are rolled back, so nothing it creates outlives the test even before
    // cleanDatabase.
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {

        om.beginConfigWork(cmfEM, "test auto config update context");

        Cluster rc = ClusterFactory.getCluster(sdp, cmfEM.findClusterByName("my_cluster"),
            Arrays.asList(cmfEM.findHostByHostId("host1")),
            Arrays.asList("HDFS", "MAPREDUCE", "MGMT"), false, CdhReleases.CDH4_0_0, Collections.emptyMap());
        rc.createAndConfigureServices(cmfEM, om);

        // Only autoconfigs on the service named "hdfs" are checked; those on MapReduce or MGMT may
        // carry any update context.
        for (AutoConfig c : rc.getAutoConfigs()) {
          // excluding the HDFS props listed in HDFS_NON_AUTOCONFIGS
          if ("hdfs".equals(c.getService().getName()) && !HDFS_NON_AUTOCONFIGS.contains(c.getParamSpec().getTemplateName())) {
            Assert.assertEquals(Enums.ConfigUpdateContext.AUTO_CONFIG, c.getConfigUpdateContext());
          }
        }
      }
    });
  }

  @Test
  public void testAutoConfigComputeCluster() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {

        om.beginConfigWork(cmfEM, "test auto config update context");

        Cluster rc = ClusterFactory.getCluster(sdp, cmfEM.findClusterByName("my_cluster"),
            Arrays.asList(cmfEM.findHostByHostId("host1")),
            Arrays.asList("HDFS", "MAPREDUCE", "MGMT", "HIVE"), false, CdhReleases.LATEST_CDH6_RELEASE, Collections.emptyMap());
        rc.createAndConfigureServices(cmfEM, om);

        DbCluster cluster = cmfEM.findClusterByName("my_cluster");
        DbService hdfs = Iterables.getOnlyElement(cmfEM.findServicesInClusterByType(cluster, "HDFS"));
        // findServicesByType searches all clusters, so this relies on the base cluster holding the
        // only Hive.
        DbService hive = Iterables.getOnlyElement(cmfEM.findServicesByType("HIVE"));

        // The data context, named "dc", bundles the base cluster's HDFS and Hive, and the compute
        // cluster below is tied to it through ApiDataContextRef("dc").
        DbDataContext dc = DbDataContext.createDbDataContextFrom("dc", "dc", "basehdfs", ImmutableSet.of(hdfs, hive));
        cmfEM.persistEntity(dc);

        DbCluster cc = null;
        // create compute cluster
        try {
          // A VersionChangeException is swallowed, leaving cc null for the getCluster call that
          // follows.
          cc = om.createComputeCluster(cmfEM, "cc", CdhReleases.LATEST_CDH6_RELEASE, new ApiDataContextRef("dc"));
        } catch (VersionChangeException e) {
          // ignored
        }

        Cluster rcc = ClusterFactory.getCluster(sdp, cc, Arrays.asList(cmfEM.findHostByHostId("host2")),
            Arrays.asList("CORE_SETTINGS", "IMPALA"), false, CdhReleases.LATEST_CDH6_RELEASE, Collections.emptyMap());

        rcc.createAndConfigureServices(cmfEM, om);
        for (AutoConfig c : rcc.getAutoConfigs()) {
          // Autoconfigs are matched on their name against Impala's DFS connector template; any
          // match must point at the base cluster's HDFS.
          if (c.getName().equals(ImpalaParams.DFS_CONNECTOR.getTemplateName())) {
            Assert.assertEquals(hdfs.getName(), c.getNewValue());
          }
        }

        Map<String, List<ServiceRoleHost>> result = rcc.getServiceRoleHostListByServiceType();
        // The by-type map holds just the two requested types, while the flat role list below also
        // carries a role of the compute cluster's DATA_CONTEXT_CONNECTOR service.
        Assert.assertEquals(2, result.size());
        Assert.assertNotNull(result.get("CORE_SETTINGS"));
        Assert.assertNotNull(result.get("IMPALA"));

        List<ServiceRoleHost> roleList = rcc.getServiceRoleHostList();
        // get(0) throws if the compute cluster has no DATA_CONTEXT_CONNECTOR service.
        DbService dataContextSvc =  cmfEM.findServicesInClusterByType(cc, "DATA_CONTEXT_CONNECTOR").get(0);
        // Exactly one GATEWAY role of that service must be in the flat list.
        Assert.assertEquals(1, roleList.stream()
            .filter(r -> r.getRoleType().equals(DataContextConnectorServiceHandler.RoleNames.GATEWAY.name()))
            .filter(r -> r.getServiceName().equals(dataContextSvc.getName()))
            .count());
      }
    });
  }

  @Test
  public void testAutoTls() {
    // AUTO_TLS_SERVICES is set to ALL in a transaction of its own, ahead of the rolled-back one,
    // so the setting is already in place when the clusters below are built.
    runInTransaction(true, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        om.setConfig(cmfEM, ScmParams.AUTO_TLS_SERVICES,
            ScmParams.AutoTLSServicesType.ALL, null, null, null,
            cmfEM.getScmConfigProvider().getConfigContainer(), null);
      }
    });
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {

        om.beginConfigWork(cmfEM, "test auto config of RDC");

        Cluster rc = ClusterFactory.getCluster(sdp, cmfEM.findClusterByName("cdh7_cluster"),
            Arrays.asList(cmfEM.findHostByHostId("host1")),
            Arrays.asList("HDFS", "HIVE"), false, CdhReleases.LATEST_CDH7_RELEASE, Collections.emptyMap());
        rc.createAndConfigureServices(cmfEM, om);

        DbCluster cluster = cmfEM.findClusterByName("cdh7_cluster");
        // The base cluster is turned into a proxy cluster before the data context is made from it.
        cluster.setClusterType(ClusterType.PROXY_CLUSTER);
        DbService hive = Iterables.getOnlyElement(cmfEM.findServicesInClusterByType(cluster, "HIVE"));

        // Unlike the compute-cluster test, the data context takes every service of the base
        // cluster, not a hand-picked set.
        DbDataContext dc = DbDataContext.createDbDataContextFrom("dc", "dc", "basehdfs",
            ImmutableSet.copyOf(cmfEM.findServicesInCluster(cluster)));
        cmfEM.persistEntity(dc);

        DbCluster cc = null;
        // create compute cluster
        try {
          cc = om.createComputeCluster(cmfEM, "cc", CdhReleases.LATEST_CDH7_RELEASE, new ApiDataContextRef("dc"));
        } catch (VersionChangeException e) {
          // ignored
        }

        Cluster rcc = ClusterFactory.getCluster(sdp, cc, Arrays.asList(cmfEM.findHostByHostId("host2")),
            Arrays.asList("CORE_SETTINGS", "IMPALA"), false, CdhReleases.LATEST_CDH7_RELEASE, Collections.emptyMap());

        rcc.createAndConfigureServices(cmfEM, om);
        // The filter compares by reference, so it keeps only autoconfigs whose service is the very
        // Hive entity fetched above.
        List<AutoConfig> hiveConfigs = rcc.getAutoConfigs().stream()
            .filter(c -> c.getService() == hive)
            .collect(Collectors.toList());
        // Configuring the compute cluster must yield exactly 10 autoconfigs on the base cluster's
        // Hive; any added or dropped Hive setting changes this count.
        Assert.assertEquals(10, hiveConfigs.size());
      }
    });
  }

  @Test
  @CmfEm
  public void testAddNewServiceDuringUpgrade() {
    CmfEntityManager cmfEM = getEm();
    om.beginConfigWork(cmfEM, "test cmon inst");

    // The trailing true is the only difference from the next test; with it, adding HIVE_ON_TEZ at
    // CDH7_1_0 to the CDH 5 upgrade_cluster must finish without an exception.
    Cluster rc = ClusterFactory.getCluster(sdp, cmfEM.findClusterByName("upgrade_cluster"),
        Arrays.asList(cmfEM.findHostByHostId("host1")),
        Arrays.asList("HIVE_ON_TEZ"), false, CdhReleases.CDH7_1_0, Collections.emptyMap(), true);
    rc.createAndConfigureServices(cmfEM, om);

  }

  @Test
  @CmfEm
  public void testAddNewServiceDuringUpgradeWithoutFlag() {
    // Without the trailing flag, the same call must throw, and the message names CDH 5.0.0 rather
    // than the CDH7_1_0 release passed in.
    expectedException.expect(Exception.class);
    expectedException.expectMessage("Could not find service type HIVE_ON_TEZ with version CDH 5.0.0");
    CmfEntityManager cmfEM = getEm();
    om.beginConfigWork(cmfEM, "test cmon inst");

    Cluster rc = ClusterFactory.getCluster(sdp, cmfEM.findClusterByName("upgrade_cluster"),
        Arrays.asList(cmfEM.findHostByHostId("host1")),
        Arrays.asList("HIVE_ON_TEZ"), false, CdhReleases.CDH7_1_0, Collections.emptyMap());
    rc.createAndConfigureServices(cmfEM, om);
  }
}
