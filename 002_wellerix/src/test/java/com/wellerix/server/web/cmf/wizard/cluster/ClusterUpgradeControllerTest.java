/*
 * Tests ClusterUpgradeController on a cluster built fresh for each test. Ten hosts are persisted,
 * then the CLI creates cluster1 with HDFS, MapReduce, ZooKeeper and HBase services wired by
 * dependency configs. The cluster's id is then read back inside a transaction for the controller
 * calls. The database is wiped after each test. The tests cover that upgrade validation renders
 * the upgrade wizard view and that createPV builds a product/version pair or returns null.
 */
package com.wellerix.server.web.cmf.wizard.cluster;

import static com.wellerix.cmf.service.TestUtils.interpretCli;
import static com.google.common.collect.Lists.newArrayList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.parcel.ProductVersion;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.servlet.ModelAndView;

public class ClusterUpgradeControllerTest extends BaseTest {
  private static ClusterUpgradeController controller;
  private long clusterId;
  
  @BeforeClass
  public static void setupController() {
    // An anonymous subclass replaces all four verifyUserAnyAuth overloads with empty bodies, so
    // the controller methods under test skip these authorization checks.
    controller = new ClusterUpgradeController() {
      @Override
      protected void verifyUserAnyAuth(DbCluster cluster, String ... auth) {
      }
      @Override
      protected void verifyUserAnyAuth(DbHost host, String ... auth) {
      }
      @Override
      protected void verifyUserAnyAuth(DbRole role, String ... auth) {
      }
      @Override
      protected void verifyUserAnyAuth(DbService service, String ... auth) {
      }
    };
    controller.initialize(emf, sdp, cp);
  }

  @Before
  public void setupEntities() {
    // Ten hosts are persisted before the CLI script, which creates cluster1 and its services with
    // hdfs1 and zk1 as dependencies of mapreduce1 and hbase1.
    setupAndPersistHosts(10);

    // create an existing cluster
    interpretCli(sdp, newArrayList(
        "createcluster cluster1 5",
        "createservice hdfs1 HDFS cluster1",
        "createservice mapreduce1 MAPREDUCE cluster1",
        "createconfig hdfs_service hdfs1 mapreduce1",

        "createservice zk1 ZOOKEEPER cluster1",
        "createservice hbase1 HBASE cluster1",
        "createconfig hdfs_service hdfs1 hbase1",
        "createconfig zookeeper_service zk1 hbase1"));

    // The id is only known after the CLI has created the cluster, so it is looked up by name and
    // stored in the per-test field that the tests pass to the controller.
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
        @Override
      public void run(CmfEntityManager cmfEM) {
        DbCluster cluster = cmfEM.findClusterByName("cluster1");
        clusterId = cluster.getId();
      }
    });
  }

  @After
  public void deleteEntities() {
    cleanDatabase();
  }

  @Test
  public void testUpgradeValidation() {
    // Only the cluster id is supplied and the other two arguments are null; the returned view must
    // mention "upgradeWizard".
    ModelAndView mv = controller.upgradeValidation(clusterId, null, null);
    assertViewContains(mv, "upgradeWizard");
  }
  
  @Test
  public void testUpgrade() {
  }
  
  @Test
  public void testCreatePv() {
    String product = "foo";
    String version = "bar";
    ProductVersion pv = controller.createPV(product, version);
    assertEquals(pv.product, product);
    assertEquals(pv.version, version);
    
    // If either the product or the version is null, createPV returns null instead of a pair.
    assertNull(controller.createPV(null, version));
    assertNull(controller.createPV(product, null));
  }
}
