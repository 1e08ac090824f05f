/*
 * Tests HbaseThriftServerEvaluator for a Hue server whose Hue service is linked to an HBase
 * service with one Thrift server, with both roles on host h1. Each test runs in a rollback
 * transaction and hands the evaluator a hand-built config map, so that map, not stored config,
 * decides whether a Thrift server is selected. Each test also checks the Hue HBASE_THRIFT param's
 * valid values as HBase is present or removed.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hue.HueParams;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Map;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class HbaseThriftServerEvaluatorTest extends BaseTest {

  /**
   * One evaluator is kept per test instance; the tests give it no setup of its own.
   */
  private final HbaseThriftServerEvaluator eval = new HbaseThriftServerEvaluator();

  @BeforeClass
  public static void setupCluster() {
    // The hbase_service config on hue1 points Hue at hbase1, which is what makes ts1 a candidate
    // for HBASE_THRIFT.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost h1 h1 5.5.5.5 /default",
        "createcluster test 5",
        "createservice hbase1 HBASE test",
        "createservice hue1 HUE test",
        "createconfig hbase_service hbase1 hue1",
        "createrole hs1 hue1 h1 HUE_SERVER",
        "createrole ts1 hbase1 h1 HBASETHRIFTSERVER"
    ));
  }

  @Test
  public void testNoThriftServer() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRole ts1 = cmfEM.findRoleByName("ts1");
        DbRole hs1 = cmfEM.findRoleByName("hs1");
        RoleHandler rh = shr.getRoleHandler(hs1);
        Map<String, Object> configs = Maps.newHashMap();
        try {
          // An empty config map produces no evaluated configs, yet ts1 is still offered as a valid
          // value alongside null, meaning no selection.
          Assert.assertTrue(eval.evaluateConfig(sdp, hs1.getService(), hs1, rh, configs).isEmpty());
          Assert.assertEquals(Lists.newArrayList(ts1, null),
              HueParams.HBASE_THRIFT.getValidValues(cmfEM, hs1.getService()));
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  @Test
  public void testWithThriftServer() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRole ts1 = cmfEM.findRoleByName("ts1");
        DbRole hs1 = cmfEM.findRoleByName("hs1");
        RoleHandler rh = shr.getRoleHandler(hs1);
        Map<String, Object> configs = Maps.newHashMap();
        // The param is keyed by template name and holds the DbRole object itself, not the role's
        // name.
        configs.put(HueParams.HBASE_THRIFT.getTemplateName(), ts1);
        try {
          EvaluatedConfig ec =
              Iterables.getOnlyElement(eval.evaluateConfig(sdp, hs1.getService(), hs1, rh, configs));
          Assert.assertEquals("hbase_clusters", ec.getName());
          // The value takes the form "(HBase|host:port)", where h1 comes from ts1's host; no port
          // config is created in this test.
          Assert.assertEquals("(HBase|h1:9090)", ec.getValue());
          Assert.assertEquals(Lists.newArrayList(ts1, null),
              HueParams.HBASE_THRIFT.getValidValues(cmfEM, hs1.getService()));
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  @Test
  public void testNoHbase() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Deleting hbase1 inside the rollback transaction keeps the deletion from reaching the
        // other tests.
        om.deleteService(cmfEM, "hbase1");

        DbRole hs1 = cmfEM.findRoleByName("hs1");
        RoleHandler rh = shr.getRoleHandler(hs1);
        DbService hue = hs1.getService();
        Map<String, Object> configs = Maps.newHashMap();
        try {
          Assert.assertTrue(eval.evaluateConfig(sdp, hs1.getService(), hs1, rh, configs).isEmpty());
          // Without an HBase service, null, meaning no Thrift server, is the only valid value
          // left.
          Assert.assertEquals(Lists.newArrayList((DbRole)null), HueParams.HBASE_THRIFT.getValidValues(cmfEM, hue));
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
  }
}
