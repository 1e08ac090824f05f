/*
 * Checks the Impala connection settings a Hue server receives: server_host, server_port and, under
 * Kerberos, impala_principal. createCluster builds HDFS, an Impala service with one impalad on
 * host2 using port 3333, and Hue on host1. Each test then adds its own configs and evaluates
 * inside a rollback transaction. No entries come out when Hue's impala setting is unset or "none",
 * a load balancer value replaces the impalad host, and the principal is formed as the principal
 * name, a slash, and the chosen host.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hue.HueParams;
import com.wellerix.cmf.service.hue.HueServiceHandler;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.CmfEmBaseTest;

import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class HueImpaladEvaluatorTest extends CmfEmBaseTest {

  private void createCluster(long version) {
    TestUtils.createCluster(emf, sdp, "cluster", version);
    TestUtils.createHost(emf, sdp, "host1", "host1", "1.1.1.1");
    TestUtils.createHost(emf, sdp, "host2", "host2", "2.2.2.2");

    TestUtils.createService(emf, sdp, "hdfs", "HDFS", "cluster");
    TestUtils.createService(emf, sdp, "impala", "IMPALA", "cluster");
    // Points Impala at the HDFS service; the Kerberos cases enable secure authentication on that
    // hdfs service.
    TestUtils.createConfig(emf, sdp, ImpalaParams.DFS_CONNECTOR.getTemplateName(),
        "hdfs", "impala", "");

    // we have impalad2 but not impalad1 to actually test that
    // this works right.
    TestUtils.createRole(emf, sdp, "impalad2", "impala", "host2",
        ImpalaServiceHandler.RoleNames.IMPALAD.name());
    TestUtils.createConfig(emf, sdp, ImpalaParams.IMPALAD_HS2_PORT.getTemplateName(),
        "3333", "impala", "impalad2");

    TestUtils.createService(emf, sdp, "hue", "HUE", "cluster");
    TestUtils.createRole(emf, sdp, "hueserver1", "hue", "host1",
        HueServiceHandler.RoleNames.HUE_SERVER.name());
  }

  @After
  public void teardownCluster() {
    cleanDatabase();
  }

  /**
   * Same flow as in the HiveServer2 test: load hue and its server role, prepare the role's
   * configuration, run the evaluator, and rethrow any exception unchecked.
   */
  private List<EvaluatedConfig> evaluateConfig(CmfEntityManager cmfEM) {
    DbService hue = om.getService(cmfEM, "hue");
    DbRole hueServer = om.getRole(cmfEM, "hueserver1");
    RoleHandler hueServerRH = shr.getRoleHandler(hueServer);
    HueImpaladEvaluator evaluator = new HueImpaladEvaluator();
    try {
      return evaluator.evaluateConfig(sdp, hue, hueServer, hueServerRH,
              hueServerRH.prepareConfiguration(hueServer), null);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Test
  public void testNullDependency() {
    createCluster(5);
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Hue's impala setting is never set here, so the evaluator must return an empty list.
        Assert.assertTrue(evaluateConfig(cmfEM).isEmpty());
      }});
  }

  @Test
  public void testNoneDependency() {
    createCluster(5);
    // Setting the dependency to the string "none" must also produce an empty list.
    TestUtils.createConfig(emf, sdp, HueParams.IMPALA.getTemplateName(),
        "none", "hue", "");
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        Assert.assertTrue(evaluateConfig(cmfEM).isEmpty());
      }});
  }

  @Test
  public void testPositiveDependencyCDH5() {
    checkDependency(CdhReleases.CDH5_0_0, false);
  }

  @Test
  public void testPositiveDependencyCDH5Secure() {
    checkDependency(CdhReleases.CDH5_0_0, true);
  }

  @Test
  public void testWithImpaladLoadBalancer() {
    createCluster(CdhReleases.CDH5_0_0.major());
    TestUtils.createConfig(emf, sdp, HueParams.IMPALA.getTemplateName(),
        "impala", "hue", "");
    // impalad1 is added on host1 and both impalads get a balancer; the expected result uses
    // impalad1's value, host "foo" and port "1234".
    TestUtils.createRole(emf, sdp, "impalad1", "impala", "host1",
        ImpalaServiceHandler.RoleNames.IMPALAD.name());
    TestUtils.createConfig(emf, sdp, ImpalaParams.IMPALAD_LOAD_BALANCER.getTemplateName(),
        "foo:1234", "impala", "impalad1");
    TestUtils.createConfig(emf, sdp, ImpalaParams.IMPALAD_LOAD_BALANCER.getTemplateName(),
        "bar:5678", "impala", "impalad2");

    // when load balancer is defined, always use that as the host
    checkEmittedConfigs("foo", "1234", null);

    // a load balancer without a port falls back to the default port
    TestUtils.createConfig(emf, sdp, ImpalaParams.IMPALAD_LOAD_BALANCER.getTemplateName(),
        "only_host_name", "impala", "impalad1");
    checkEmittedConfigs("only_host_name", "21050", null);

    // with kerberos, the principal uses the load balancer host
    TestUtils.createConfig(emf, sdp, SecurityParams.SECURE_AUTHENTICATION.getTemplateName(),
        "kerberos", "hdfs", "");
    TestUtils.createConfig(emf, sdp, ImpalaParams.IMPALA_KERBEROS_PRINC.getTemplateName(),
        "impalaKrb", "impala", "");
    // The principal takes the balancer host: impalaKrb + "/" + only_host_name.
    checkEmittedConfigs("only_host_name", "21050", "impalaKrb/only_host_name");
  }

  @Test
  public void testWithImpaladLoadBalancerEmptyStringCase() {
    createCluster(CdhReleases.CDH5_0_0.major());

    // Here the empty balancer is set on the impala service with no role config group, and Hue's
    // impala setting is given as the service object rather than a name.
    runInTransaction(true, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        om.beginConfigWork(cmfEM, "testWithImpaladLoadBalancerEmptyStringCase");
        om.setConfig(cmfEM, ImpalaParams.IMPALAD_LOAD_BALANCER, "",
            cmfEM.findServiceByName("impala"), null, null, null, null);
        om.setConfig(cmfEM, HueParams.IMPALA, cmfEM.findServiceByName("impala"),
            cmfEM.findServiceByName("hue"), null, null, null, null);
      }
    });

    // an empty load balancer falls back to the impalad host
    checkEmittedConfigs("host2", "3333", null);
  }

  /**
   * Builds the cluster at the release's major version and links Hue to impala. When secure, it
   * enables Kerberos on hdfs and names the Impala principal, so the expected output is host2, 3333
   * and "impalaKrb/host2" (or no principal entry when not secure).
   */
  private void checkDependency(Release version, boolean secure) {
    createCluster(version.major());
    TestUtils.createConfig(emf, sdp, HueParams.IMPALA.getTemplateName(),
        "impala", "hue", "");
    if (secure) {
      TestUtils.createConfig(emf, sdp, SecurityParams.SECURE_AUTHENTICATION.getTemplateName(),
          "kerberos", "hdfs", "");
      TestUtils.createConfig(emf, sdp, ImpalaParams.IMPALA_KERBEROS_PRINC.getTemplateName(),
          "impalaKrb", "impala", "");
    }

    checkEmittedConfigs("host2", "3333", secure ? "impalaKrb/host2" : null);
  }

  /**
   * Runs inside a rollback transaction, so the evaluation leaves the database unchanged for later
   * checks in the same test.
   */
  private void checkEmittedConfigs(final String expectedHost, final String expectedPort,
                                       final String expectedPrinc) {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        List<EvaluatedConfig> ecs = evaluateConfig(cmfEM);
        // Two entries are expected, or three when a principal is expected, in the order host,
        // port, principal.
        Assert.assertEquals(expectedPrinc == null ? 2L : 3L, ecs.size());
        Assert.assertEquals("server_host", ecs.get(0).getName());
        Assert.assertEquals(expectedHost, ecs.get(0).getValue());
        Assert.assertEquals("server_port", ecs.get(1).getName());
        Assert.assertEquals(expectedPort, ecs.get(1).getValue());
        if (expectedPrinc != null) {
          Assert.assertEquals("impala_principal", ecs.get(2).getName());
          Assert.assertEquals(expectedPrinc, ecs.get(2).getValue());
        }
      }});
  }
}
