/*
 * Checks which Kerberos short name the evaluator yields for an HDFS NameNode, depending on which
 * other services exist. Every test shares a base of one host, a cluster, HDFS and NameNode nn1,
 * adds its own services through CLI commands, then calls check(), which evaluates in a rolled-back
 * transaction and expects exactly one value. The expected order of preference is Hue's principal
 * name, then the Activity Monitor's, then the Navigator Metadata Server's, and finally the literal
 * hue.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class HueKrbShortNameEvaluatorTest extends BaseTest {

  private final HueKrbShortNameEvaluator eval =
      new HueKrbShortNameEvaluator(HdfsParams.HUE_KERBEROS_PRINCIPAL_SHORT_NAME);

  @Before
  public void setUpServices() {
    TestUtils.interpretCli(sdp,
        Lists.newArrayList("createhost host1 host1 1.1.1.1 /default",
            "createcluster cluster1 5",
            "createservice hdfs1 HDFS cluster1",
            "createrole nn1 hdfs1 host1 NAMENODE"));
  }

  @After
  public void cleanup() {
    cleanDatabase();
  }

  @Test
  public void testHuePresent() {
    // Hue reaches HDFS through a chain of service links (hue1 to oozie1 to yarn1 to hdfs1) and
    // sets principal huefoo. An Activity Monitor also exists, so the result shows that Hue's name
    // is preferred over it.
    TestUtils.interpretCli(sdp,
        Lists.newArrayList("createservice yarn1 YARN cluster1",
            "createconfig hdfs_service hdfs1 yarn1",
            "createservice oozie1 OOZIE cluster1",
            "createconfig mapreduce_yarn_service yarn1 oozie1",
            "createservice hue1 HUE cluster1",
            "createconfig oozie_service oozie1 hue1",
            "createconfig kerberos_princ_name huefoo hue1",
            "createservice mgmt1 MGMT",
            "createrole amon1 mgmt1 host1 ACTIVITYMONITOR"));
    check("huefoo");
  }

  @Test
  public void testNoHueAmonPresent() {
    // No Hue here: the Activity Monitor carries amonfoo while a Navigator Metadata Server with no
    // override also exists, so the Activity Monitor name must win.
    TestUtils.interpretCli(sdp,
        Lists.newArrayList("createservice mgmt1 MGMT",
            "createconfig kerberos_role_princ_name amonfoo mgmt1 ACTIVITYMONITOR",
            "createrole amon1 mgmt1 host1 ACTIVITYMONITOR",
            "createrole nav1 mgmt1 host1 NAVIGATORMETASERVER"));
    check("amonfoo");
  }

  @Test
  public void testNoHueNoAmonNavPresent() {
    TestUtils.interpretCli(sdp,
        Lists.newArrayList("createservice mgmt1 MGMT",
            "createconfig kerberos_role_princ_name navfoo mgmt1 NAVIGATORMETASERVER",
            "createrole nav1 mgmt1 host1 NAVIGATORMETASERVER"));
    check("navfoo");
  }

  @Test
  public void testNoHueNoAmonNoNav() {
    // With none of the three sources present, the fallback value hue is expected.
    check("hue");
  }

  private void check(final String expectedValue) {
    this.runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRole nn = cmfEM.findRoleByName("nn1");
        RoleHandler rh = shr.getRoleHandler(nn);
        try {
          // The context carries nn1's service, the role itself, its handler and the configuration
          // that handler prepares for it.
          List<EvaluatedConfig> evals = eval.evaluateConfig(
              ConfigEvaluationContext.of(sdp, nn.getService(), nn, rh,
                  rh.prepareConfiguration(nn)));
          Assert.assertEquals(1, evals.size());
          Assert.assertEquals(expectedValue, evals.get(0).getValue());
        } catch (Exception e) {
          // Wraps any exception so it leaves run unchecked and fails the test.
          throw new RuntimeException(e);
        }
      }
    });
  }
}
