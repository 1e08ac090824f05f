/*
 * Checks that a NavigatorConditionedEvaluator wrapping a fixed foo=bar evaluator passes that
 * output through only when a NAVIGATOR role exists in the mgmt service. A cluster with one HDFS
 * NameNode and a mgmt service is built once for the class. The test that needs a navigator adds
 * the nav1 role and deletes it in finally, so the shared cluster is back in its starting state for
 * the other test.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class NavigatorConditionedEvaluatorTest extends AbstractServiceTest {
  @BeforeClass
  public static void setupCluster() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster cluster1 5",
        "createhost host1 host1 127.0.0.1 /default",
        "createservice hdfs1 HDFS cluster1",
        "createrole nn1 hdfs1 host1 NAMENODE",
        "createservice mgmt1 MGMT"
        ));
  }

  @AfterClass
  public static void cleanupCluster() {
    cleanDatabase();
  }

  /**
   * Runs the conditioned evaluator against the NameNode and asserts either the single foo=bar
   * entry or an empty list.
   */
  private void testEvaluator(final boolean hasNavigator) throws Exception {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbRole nn = em.findRoleByName("nn1");
        RoleHandler rh =
            sdp.getServiceHandlerRegistry().get(nn.getService())
            .getRoleHandler(nn.getRoleType());
        // Always emits foo=bar, so any difference in output comes from the condition alone.
        ConfigEvaluator test = new HardcodedConfigEvaluator("foo", "bar");
        @SuppressWarnings("unchecked")
        ConfigEvaluator condition = new NavigatorConditionedEvaluator(
            HdfsParams.NAVIGATOR_COLLECTION_ENABLED, test);

        List<EvaluatedConfig> evaluated;
        try {
          evaluated = condition.evaluateConfig(sdp,
              nn.getService(),
              nn,
              rh,
              rh.prepareConfiguration(nn));
        } catch (Exception e) {
          // run() declares no checked exceptions, so evaluation failures are rethrown unchecked to
          // fail the test.
          throw new RuntimeException(e);
        }
        if (hasNavigator) {
          Assert.assertEquals(1, evaluated.size());

          Assert.assertEquals("foo", evaluated.get(0).getName());
          Assert.assertEquals("bar", evaluated.get(0).getValue());
        } else {
          // No navigator role means the wrapped evaluator's output is dropped entirely.
          Assert.assertTrue(evaluated.isEmpty());
        }
      }
    });
  }

  @Test
  public void testWithoutNavigator() throws Exception {
    testEvaluator(false);
  }

  @Test
  public void testWithNavigator() throws Exception {
    // The role is created before evaluation and lives only for this test.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createrole nav1 mgmt1 host1 NAVIGATOR"));
    try {
      testEvaluator(true);
    } finally {
      // Removed in finally because the cluster is shared across the class and would otherwise make
      // testWithoutNavigator depend on test order.
      TestUtils.interpretCli(sdp, Lists.newArrayList("deleterole nav1"));
    }
  }
}
