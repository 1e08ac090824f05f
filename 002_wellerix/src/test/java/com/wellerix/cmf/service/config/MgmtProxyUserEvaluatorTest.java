/*
 * Checks that the proxy-user evaluator, run for a NameNode role, emits hadoop.proxyuser.* entries
 * only in the cases these tests set up. A shared cluster, built once per class, links YARN to
 * HDFS, Oozie to YARN and Hue to Oozie, and adds a management service with a service-monitor role
 * and a telemetry-publisher role on the same host. Each test changes configuration inside a
 * rolled-back transaction and then evaluates the NameNode's prepared configuration. The tests
 * expect no entries when HDFS is unsecured or no management principal is set, and a hosts entry
 * and a groups entry for each management principal set under Kerberos.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hue.HueParams;
import com.wellerix.cmf.service.mgmt.MgmtParams;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class MgmtProxyUserEvaluatorTest extends BaseTest {
  /**
   * JUnit 4 creates a new test instance for each test method, so each test gets its own evaluator.
   */
  private final MgmtProxyUserEvaluator eval = new MgmtProxyUserEvaluator();

  @BeforeClass
  public static void setUpServices() {
    // Services are listed before any createconfig line that names them and before roles are added
    // to them; each createconfig line sets a dependency on the last-named service, for example
    // hdfs_service=hdfs1 on yarn1.
    List<String> cmds = Lists.newArrayList(
        "createhost host1 host1 1.1.1.1 /default",
        "createcluster cluster1 5",
        "createservice hdfs1 HDFS cluster1",
        "createrole nn1 hdfs1 host1 NAMENODE",
        "createservice yarn1 YARN cluster1",
        "createconfig hdfs_service hdfs1 yarn1",
        "createservice oozie1 OOZIE cluster1",
        "createconfig mapreduce_yarn_service yarn1 oozie1",
        "createservice hue1 HUE cluster1",
        "createconfig oozie_service oozie1 hue1",
        "createservice mgmt1 MGMT",
        "createrole smon1 mgmt1 host1 SERVICEMONITOR",
        "createrole tp1 mgmt1 host1 TELEMETRYPUBLISHER"
        );
    TestUtils.interpretCli(sdp, cmds);
  }

  @Test
  public void testUnsecureWithDiffPrincs() {
    // The transaction is rolled back after run returns, which undoes the settings written below
    // and leaves the class-level cluster unchanged for the other tests.
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hue = cmfEM.findServiceByName("hue1");
        // Only Hue's Kerberos principal changes here and HDFS stays unsecured, so the empty result
        // shows that a differing principal alone yields no proxy-user entries.
        om.setConfig(cmfEM, HueParams.HUE_KERBEROS_PRINC, "huefoo", hue, null, null, null, null);
        DbRole nn = cmfEM.findRoleByName("nn1");
        RoleHandler rh = shr.getRoleHandler(nn);
        try {
          // Any exception from preparing or evaluating the configuration is caught below and
          // rethrown wrapped, so the test fails with the original exception as its cause.
          List<EvaluatedConfig> ecs = eval.evaluateConfig(ConfigEvaluationContext.of(sdp,
              nn.getService(), nn, rh, rh.prepareConfiguration(nn)));
          Assert.assertTrue(ecs.isEmpty());
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  @Test
  public void testSecureWithSamePrincs() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs = cmfEM.findServiceByName("hdfs1");
        // Kerberos is enabled on HDFS but no management principal is touched, and the expected
        // empty list shows that this case needs no proxy-user entries.
        om.setConfig(cmfEM, SecurityParams.SECURE_AUTHENTICATION, "kerberos", hdfs, null, null, null, null);
        DbRole nn = cmfEM.findRoleByName("nn1");
        RoleHandler rh = shr.getRoleHandler(nn);
        try {
          List<EvaluatedConfig> ecs = eval.evaluateConfig(ConfigEvaluationContext.of(sdp,
              nn.getService(), nn, rh, rh.prepareConfiguration(nn)));
          Assert.assertTrue(ecs.isEmpty());
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  @Test
  public void testSecureWithDiffPrincs() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs = cmfEM.findServiceByName("hdfs1");
        om.setConfig(cmfEM, SecurityParams.SECURE_AUTHENTICATION, "kerberos", hdfs, null, null, null, null);
        DbService mgmt = cmfEM.findServiceByName("mgmt1");
        // The principal is written to the SERVICEMONITOR base role config group rather than to the
        // service itself, which is where the evaluator is expected to pick it up.
        om.setConfig(cmfEM, MgmtParams.FIREHOSE_SERVICE_MONITOR_KERBEROS_PRINC, "smon",
            mgmt, null, mgmt.getBaseRoleConfigGroup("SERVICEMONITOR"), null, null);
        DbRole nn = cmfEM.findRoleByName("nn1");
        RoleHandler rh = shr.getRoleHandler(nn);
        try {
          List<EvaluatedConfig> ecs = eval.evaluateConfig(ConfigEvaluationContext.of(sdp,
              nn.getService(), nn, rh, rh.prepareConfiguration(nn)));
          // One principal gives exactly two entries, hosts before groups, each named
          // hadoop.proxyuser.<principal>.<suffix>; here the principal is smon.
          Assert.assertEquals(2, ecs.size());
          Assert.assertEquals("hadoop.proxyuser.smon.hosts", ecs.get(0).getName());
          Assert.assertEquals("hadoop.proxyuser.smon.groups", ecs.get(1).getName());
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  @Test
  public void testSecureWithDiffPrincsTP() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs = cmfEM.findServiceByName("hdfs1");
        om.setConfig(cmfEM, SecurityParams.SECURE_AUTHENTICATION, "kerberos", hdfs, null, null, null, null);
        DbService mgmt = cmfEM.findServiceByName("mgmt1");
        // Same as the service-monitor case, but the principal is set on the TELEMETRYPUBLISHER
        // base group, so the entries are named after tp.
        om.setConfig(cmfEM, MgmtParams.TELEMETRYPUBLISHER_KERBEROS_PRINC, "tp",
            mgmt, null, mgmt.getBaseRoleConfigGroup("TELEMETRYPUBLISHER"), null, null);
        DbRole nn = cmfEM.findRoleByName("nn1");
        RoleHandler rh = shr.getRoleHandler(nn);
        try {
          List<EvaluatedConfig> ecs = eval.evaluateConfig(ConfigEvaluationContext.of(sdp,
              nn.getService(), nn, rh, rh.prepareConfiguration(nn)));
          Assert.assertEquals(2, ecs.size());
          Assert.assertEquals("hadoop.proxyuser.tp.hosts", ecs.get(0).getName());
          Assert.assertEquals("hadoop.proxyuser.tp.groups", ecs.get(1).getName());
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  @Test
  public void testSecureWithDiffPrincsAll() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs = cmfEM.findServiceByName("hdfs1");
        om.setConfig(cmfEM, SecurityParams.SECURE_AUTHENTICATION, "kerberos", hdfs, null, null, null, null);
        DbService mgmt = cmfEM.findServiceByName("mgmt1");
        om.setConfig(cmfEM, MgmtParams.FIREHOSE_SERVICE_MONITOR_KERBEROS_PRINC, "smon",
            mgmt, null, mgmt.getBaseRoleConfigGroup("SERVICEMONITOR"), null, null);
        om.setConfig(cmfEM, MgmtParams.TELEMETRYPUBLISHER_KERBEROS_PRINC, "tp",
            mgmt, null, mgmt.getBaseRoleConfigGroup("TELEMETRYPUBLISHER"), null, null);
        DbRole nn = cmfEM.findRoleByName("nn1");
        RoleHandler rh = shr.getRoleHandler(nn);
        try {
          List<EvaluatedConfig> ecs = eval.evaluateConfig(ConfigEvaluationContext.of(sdp,
              nn.getService(), nn, rh, rh.prepareConfiguration(nn)));
          // With both principals set, the service monitor's pair comes before the telemetry
          // publisher's pair: 2 + 2 = 4 entries in a fixed order.
          Assert.assertEquals(4, ecs.size());
          Assert.assertEquals("hadoop.proxyuser.smon.hosts", ecs.get(0).getName());
          Assert.assertEquals("hadoop.proxyuser.smon.groups", ecs.get(1).getName());
          Assert.assertEquals("hadoop.proxyuser.tp.hosts", ecs.get(2).getName());
          Assert.assertEquals("hadoop.proxyuser.tp.groups", ecs.get(3).getName());
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
  }
}
