/*
 * Exercises wizard-side cluster setup and host health filtering against the test database, with no
 * agent communication. Before each test, setupTest persists 50 hosts, creates a cluster at the
 * oldest supported CDH release and attaches every host in sorted order. After each test,
 * deleteEntities wipes the database so the next test starts fresh. Two tests build the services
 * named in serviceTypes, one through ClusterFactory and one through ExpressWizardServiceHelper,
 * and check which services and role counts result. The third feeds hosts with chosen last-seen
 * times to BaseCmonController.getHealthyHosts and checks that only the untouched ones come back.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hue.HueServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.oozie.OozieServiceHandler;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.service.zookeeper.ZooKeeperServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.VersionChangeException;
import com.wellerix.server.cmf.cluster.AutoConfigCollection;
import com.wellerix.server.cmf.cluster.AutoConfigComparator;
import com.wellerix.server.cmf.cluster.Cluster;
import com.wellerix.server.cmf.cluster.ClusterFactory;
import com.wellerix.server.cmf.cluster.ClusterUtils;
import com.wellerix.server.cmf.cluster.TestClusterSetupUtils;
import com.wellerix.server.web.cmon.BaseCmonController;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests for the subset of wizard operations that are not dependent on agent
 * communication.
 */
public class WizardTest extends BaseTest {
  // Initialized by setupTest
  private DbCluster dbCluster;
  /**
   * Sorted host list shared by the tests; testGetHealthyHosts indexes up to position 16, so
   * setupTest must persist at least 17 hosts.
   */
  private List<DbHost> hosts;

  // Initialized by setupController
  private static List<String> serviceTypes;
  private static WebController wc;

  @BeforeClass
  public static void setupController() {
    wc = new WebController();
    // Uses the emf, sdp and cp from the base class, which must already be set up before this
    // class-level hook runs.
    wc.initialize(emf, sdp, cp);
    serviceTypes = Lists.newArrayList("HDFS", "MAPREDUCE", "ZOOKEEPER", "HBASE",
                                      "HUE", "OOZIE", "MGMT");
  }

  @AfterClass
  public static void cleanup() {
  }

  @Before
  public void setupTest() {
    // The role-count checks in testServiceCreationAndConfiguration rely on this count: with 50
    // hosts and 6 master hosts, 44 DataNodes, TaskTrackers and RegionServers are expected.
    setupAndPersistHosts(50);

    // Add cluster
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override public void run(CmfEntityManager cmfEM) {
        try {
          // createCluster declares a checked VersionChangeException; it is rethrown unchecked so a
          // bad release makes setup fail instead of leaving dbCluster null.
          dbCluster = om.createCluster(cmfEM, "testCluster",
                                       CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
        } catch (VersionChangeException e) {
          throw new IllegalStateException(e);
        }

        // Add the hosts to the cluster.
        List<DbHost> unsortedHosts = cmfEM.findAllHosts();
        // Sorting fixes the host order, so index-based picks in the tests refer to the same hosts
        // on every run.
        hosts = ClusterUtils.getSortedHosts(unsortedHosts);
        for (DbHost host : hosts) {
          om.addHostToCluster(cmfEM, host, dbCluster);
        }
      }
    });
  }

  @After
  public void deleteEntities() {
    cleanDatabase();
  }

  @Test
  public void testCreateServices() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override public void run(CmfEntityManager cmfEM) {
        List<DbHost> unsortedHosts = cmfEM.findAllHosts();
        // Reloads the hosts through this transaction's entity manager instead of reusing the list
        // built during setupTest.
        hosts = ClusterUtils.getSortedHosts(unsortedHosts);

        // Opens a config revision before any service is created; every test here does this before
        // changing configuration.
        om.beginConfigWork(cmfEM, "Test revision");

        Cluster cluster = ClusterFactory.getCluster(sdp, dbCluster, hosts,
            serviceTypes, true, CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE,
                ImmutableMap.of());

        cluster.createAndConfigureServices(cmfEM, om);

        // Check that exactly the requested service types were created.
        Set<String> expectedServiceTypes = Sets.newHashSet(serviceTypes);
        // remove returns false for a type that was not requested or was already seen, so a
        // duplicate service fails the assertion. For example, a second HBASE service finds HBASE
        // already removed.
        for (long id : cluster.getCreatedServiceIds(cmfEM)) {
          DbService service = cmfEM.findService(id);
          Assert.assertTrue(expectedServiceTypes.remove(service.getServiceType()));
        }
        // Any requested type left in the set was never created.
        Assert.assertTrue(expectedServiceTypes.isEmpty());
      }
    });
  }

  @Test
  public void testServiceCreationAndConfiguration() {
    // Manages its own entity manager instead of runInTransaction; the finally block rolls back and
    // closes it even when an assertion fails.
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      om.beginConfigWork(cmfEM, "Test revision");

      // Create all the services/roles via the Express Wizard's helper class
      Cluster cluster = new ExpressWizardServiceHelper().createAllNewServicesAndRoles(
                            cmfEM, cmfEM.findCluster(dbCluster.getId()),
                            serviceTypes, true /* autoContinue */,
                            6L /* auto role assignments */, sdp);

      // Apply the auto configs to the 'container' confs, since the getConfigValue
      // calls that follow will not see any auto generated configs until the
      // configs are saved.
      AutoConfigComparator cmp = new AutoConfigComparator(shr);
      AutoConfigCollection acc =
          new AutoConfigCollection(cluster.getAutoConfigs(), cmp);
      acc.applyAutoConfigs(cmfEM, om);
      cluster.clearAutoConfigs();

      // Check the resulting services and roles
      List<Long> serviceIds = cluster.getCreatedServiceIds(cmfEM);
      // Matches the 6 auto role assignments passed to createAllNewServicesAndRoles; worker roles
      // are expected on the remaining hosts, 50 - 6 = 44.
      int numMasters = 6;
      for (long serviceId : serviceIds) {
        DbService service = cmfEM.findService(serviceId);
        String serviceName = service.getName();
        if (serviceName.equals("hdfs")) {
          Assert.assertEquals(1, service.getRolesWithType(
              HdfsServiceHandler.RoleNames.NAMENODE.name()).size());
          Assert.assertEquals(1, service.getRolesWithType(
              HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.name()).size());
          Assert.assertEquals(hosts.size()-numMasters, service.getRolesWithType(
              HdfsServiceHandler.RoleNames.DATANODE.name()).size());
          Assert.assertEquals(1, service.getRolesWithType(
              HdfsServiceHandler.RoleNames.BALANCER.name()).size());
        } else if (serviceName.equals("mapreduce")) {
          Assert.assertEquals(1, service.getRolesWithType(
              MapReduceServiceHandler.RoleNames.JOBTRACKER.name())
              .size());
          Assert.assertEquals(hosts.size()-numMasters, service.getRolesWithType(
              MapReduceServiceHandler.RoleNames.TASKTRACKER.name())
              .size());
        } else if (serviceName.equals("hbase")) {
          Assert.assertEquals(3, service.getRolesWithType(
              HbaseServiceHandler.RoleNames.MASTER.name())
              .size());
          Assert.assertEquals(hosts.size()-numMasters, service.getRolesWithType(
              HbaseServiceHandler.RoleNames.REGIONSERVER.name())
              .size());
        } else if (serviceName.equals("zookeeper")) {
          Assert.assertEquals(3, service.getRolesWithType(
              ZooKeeperServiceHandler.RoleNames.SERVER.name())
              .size());
        } else if (serviceName.equals("hue")) {
          Assert.assertEquals(1, service.getRolesWithType(
              HueServiceHandler.RoleNames.HUE_SERVER.name())
              .size());
        } else if (serviceName.equals("oozie")) {
          Assert.assertEquals(1, service.getRolesWithType(
              OozieServiceHandler.RoleNames.OOZIE_SERVER.name())
              .size());
        } else if (serviceName.equals("mgmt")) {
          Assert.assertEquals(1, service.getRolesWithType(
              MgmtServiceHandler.RoleNames.SERVICEMONITOR.name())
              .size());
          Assert.assertEquals(1, service.getRolesWithType(
              MgmtServiceHandler.RoleNames.ACTIVITYMONITOR.name())
              .size());
          Assert.assertEquals(1, service.getRolesWithType(
              MgmtServiceHandler.RoleNames.REPORTSMANAGER.name())
              .size());
          Assert.assertEquals(1, service.getRolesWithType(
              MgmtServiceHandler.RoleNames.EVENTSERVER.name())
              .size());
          Assert.assertEquals(1, service.getRolesWithType(
              MgmtServiceHandler.RoleNames.ALERTPUBLISHER.name())
              .size());
          Assert.assertEquals(1, service.getRolesWithType(
              MgmtServiceHandler.RoleNames.HOSTMONITOR.name())
              .size());
        } else {
          // Only the seven lowercase names checked above are accepted, so any extra service
          // created by the helper fails the test.
          Assert.fail("Unknown service name:" + serviceName);
        }
      }
    } finally {
      // Rolling back discards every service, role and config created here, so nothing leaks into
      // the next test.
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testGetHealthyHosts() {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    cmfEM.begin();
    om.beginConfigWork(cmfEM, "Test revision");

    // The first 10 hosts are left untouched and are the only ones expected to be healthy. subList
    // returns a view, so it is copied into a LinkedList before more hosts are appended.
    List<DbHost> goodHosts = hosts.subList(0, 10);
    List<DbHost> allHosts = Lists.newLinkedList(goodHosts);

    DbConfigContainerConfigProvider provider = cmfEM.getScmConfigProvider();
    long hbInterval = ScmHandler.getScmConfigValue(
        ScmParams.HEARTBEAT_INTERVAL, provider);
    long hbConcerning = ScmHandler.getScmConfigValue(
        ScmParams.MISSED_HB_CONCERNING, provider);
    long hbBad = ScmHandler.getScmConfigValue(
        ScmParams.MISSED_HB_BAD, provider);

    // Each last-seen value is 5 past the product of the heartbeat interval and the
    // missed-heartbeat count for that health level. For example, an interval of 15 with a bad
    // count of 4 gives 65, just past 60.
    long badLastSeenTime = (hbInterval * hbBad) + 5;
    long concerningSeenTime = (hbInterval * hbConcerning) + 5;
    long unknownLastSeenTime = -1;

    // Hosts 11, 12, 13, 15 and 16 get stale or unknown last-seen times and must all be filtered
    // out.
    allHosts.add(TestClusterSetupUtils.setupHostMachine(hosts.get(11), 2147483648L,
        badLastSeenTime));
    allHosts.add(TestClusterSetupUtils.setupHostMachine(hosts.get(12), 2147483648L,
        concerningSeenTime));
    allHosts.add(TestClusterSetupUtils.setupHostMachine(hosts.get(13), 2147483648L,
        unknownLastSeenTime));
    allHosts.add(TestClusterSetupUtils.setupHostMachine(hosts.get(15), 2147483648L,
        concerningSeenTime));
    allHosts.add(TestClusterSetupUtils.setupHostMachine(hosts.get(16), 2147483648L,
        unknownLastSeenTime));

    HostHandler hh = shr.getHostHandler();
    List<DbHost> healthyHosts = BaseCmonController.getHealthyHosts(hh,
        allHosts, cmfEM);
    // The strict comparison plus the exact count of 10 show that every host with a stale or
    // unknown last-seen time was dropped.
    Assert.assertTrue(healthyHosts.size() < allHosts.size());
    Assert.assertEquals(goodHosts.size(), healthyHosts.size());
    for (DbHost host : healthyHosts) {
      // Each returned host must also report GOOD health when queried directly from the host
      // handler.
      Assert.assertEquals(Enums.ScmHealth.GOOD, shr.getHostHandler().health(host));
    }

    // Discards the config work begun above.
    cmfEM.rollback();
    cmfEM.close();
  }
}
