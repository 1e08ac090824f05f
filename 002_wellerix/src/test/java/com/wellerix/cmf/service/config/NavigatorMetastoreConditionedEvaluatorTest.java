/*
 * Checks that wrapping a config evaluator in NavigatorMetastoreConditionedEvaluator decides
 * whether its output reaches an Impala daemon. The inner evaluator's single foo=bar config should
 * come through only when a Navigator metadata server role exists and Impala is not on a compute
 * cluster. A class-wide setup builds a base cluster and a compute cluster with Impala that reads
 * from it through a data context. Each test then evaluates against the impalad1 role inside a
 * transaction.
 */
package com.wellerix.cmf.service.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class NavigatorMetastoreConditionedEvaluatorTest extends AbstractServiceTest {

  /**
   * Both cluster versions are derived from this release's major.minor string.
   */
  private static Release release = CdhReleases.LATEST_CDH6_RELEASE;

  /**
   * Impala is placed on compute cluster cc, on its own host, and reaches HDFS and Hive only
   * through data context dc. The MGMT service starts with no roles.
   */
  @BeforeClass
  public static void setupCluster() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
      "createcluster cluster1 " + release.majorMinor(),
      "createhost host1 host1 127.0.0.1 /default",
      "createservice hdfs1 HDFS cluster1",
      "createrole nn1 hdfs1 host1 NAMENODE",
      "createservice hive1 HIVE cluster1",
      "createrole hms1 hive1 host1 HIVEMETASTORE",
      "createservice mgmt1 MGMT",
      "createdatacontext dc dc cluster1 hdfs1 hive1",
      "createcomputecluster cc " + release.majorMinor() + " dc",
      "createhost host2 host2 127.0.0.1 /default",
      "createservice impala1 IMPALA cc",
      "createrole impalad1 impala1 host2 IMPALAD"));
  }

  @AfterClass
  public static void cleanupCluster() {
    cleanDatabase();
  }

  /**
   * Takes a fresh role handler and prepared configuration for impalad1. It expects foo=bar only
   * when hasNMS is true and isCompute is false; every other combination must return an empty list.
   */
  private void testEvaluator(final boolean hasNMS, final boolean isCompute) throws Exception {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager em) {
        DbRole impalad1 = em.findRoleByName("impalad1");
        em.findServiceByName("impala1");

        RoleHandler rh = sdp.getServiceHandlerRegistry().get(impalad1.getService())
          .getRoleHandler(impalad1.getRoleType());

        // A fixed inner evaluator, so any config that comes out can only be the foo=bar pair.
        ConfigEvaluator test = new HardcodedConfigEvaluator("foo", "bar");
        ConfigEvaluator condition = new NavigatorMetastoreConditionedEvaluator(
          ImpalaParams.NAVIGATOR_LINEAGE_COLLECTION_ENABLED, test);

        List<EvaluatedConfig> evaluated;
        try {
          evaluated = condition.evaluateConfig(sdp, impalad1.getService(),
            impalad1, rh, rh.prepareConfiguration(impalad1));
        } catch (Exception e) {
          // The runnable's run method declares no checked exceptions, so failures are rethrown
          // unchecked to fail the test.
          throw new RuntimeException(e);
        }

        if (hasNMS && !isCompute) {
          assertEquals(1, evaluated.size());
          assertEquals("foo", evaluated.get(0).getName());
          assertEquals("bar", evaluated.get(0).getValue());
        } else {
          assertTrue(evaluated.isEmpty());
        }
      }

    });

  }

  @Test
  public void testOnComputeClusterWithoutNavigator() throws Exception {
    // Without a metadata server the result is expected to be empty.
    testEvaluator(false, true);
  }

  @Test
  public void testOnComputeClusterWithNavigator() throws Exception {
    // Adds a metadata server role to the management service just for this test. The finally block
    // deletes it so the class-wide cluster is left as it was for other tests. Because isCompute is
    // true, an empty result is still expected.
    TestUtils.interpretCli(sdp, Lists.newArrayList("createrole nms mgmt1 host1 NAVIGATORMETASERVER"));
    try {
      testEvaluator(true, true);
    } finally {
      TestUtils.interpretCli(sdp, Lists.newArrayList("deleterole nms"));
    }
  }
}
