/*
 * Tests how the host and port of an Impala daemon are chosen for a role that needs to reach one.
 * Setup puts daemons on host2 and host3, with ports 2222 and 3333, and a Hue server on host1 that
 * points at the Impala service. Each test evaluates from a given service and role through
 * getImpaladHostPort and checks the host and port it returns. Cases cover a downstream role with
 * and without a daemon on its own host, a daemon asking about itself, and a statestore sharing a
 * host with a daemon.
 */
package com.wellerix.cmf.service.config;

import static com.wellerix.cmf.service.impala.ImpalaParams.IMPALAD_BEESWAX_PORT;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hue.HueParams;
import com.wellerix.cmf.service.hue.HueServiceHandler;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler.RoleNames;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.CmfEm;
import com.wellerix.server.cmf.CmfEmBaseTest;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class HostNameAndPortEvaluatorHelperTest extends CmfEmBaseTest {

  @Before
  public void createCluster() {
    TestUtils.createCluster(emf, sdp, "cluster", 5L);

    TestUtils.createHost(emf, sdp, "host1", "host1", "1.1.1.1");
    TestUtils.createHost(emf, sdp, "host2", "host2", "2.2.2.2");
    // host3 has the same address as host2, so the assertions can only tell them apart by host name
    // and port.
    TestUtils.createHost(emf, sdp, "host3", "host3", "2.2.2.2");

    TestUtils.createService(emf, sdp, "impala", "IMPALA", "cluster");
    TestUtils.createRole(emf, sdp,  "impalad2", "impala", "host2", RoleNames.IMPALAD.name());
    TestUtils.createRole(emf, sdp,  "impalad3", "impala", "host3", RoleNames.IMPALAD.name());
    TestUtils.createConfig(emf, sdp, IMPALAD_BEESWAX_PORT.getTemplateName(), "2222", "impala", "impalad2");
    TestUtils.createConfig(emf, sdp, IMPALAD_BEESWAX_PORT.getTemplateName(), "3333", "impala", "impalad3");

    TestUtils.createService(emf, sdp, "hue", "HUE", "cluster");
    TestUtils.createRole(emf, sdp,  "hueserver1", "hue", "host1", HueServiceHandler.RoleNames.HUE_SERVER.name());
    // Points Hue's Impala dependency at the impala service, making Hue a downstream consumer of
    // it.
    TestUtils.createConfig(emf, sdp, HueParams.IMPALA.getTemplateName(), "impala", "hue", "");
  }

  @After
  public void teardownCluster() {
    cleanDatabase();
  }

  /**
   * Returns a pair read as host name at index 0 and port at index 1. The helper targets IMPALAD
   * roles of the IMPALA service with the beeswax port parameter. The context carries the caller
   * role's prepared configuration, so that role must exist before the call.
   */
  private String[] getImpaladHostPort(CmfEntityManager cmfEM, String evalServiceName, String evalRoleName) throws DaemonRoleHandler.ProcessSupplierException, ConfigGenException {
    DbService evalService = om.getService(cmfEM, evalServiceName);
    DbRole evalRole = om.getRole(cmfEM, evalRoleName);
    RoleHandler evalRoleHandler = shr.getRoleHandler(evalRole);

    HostNameAndPortEvaluatorHelper helper = new HostNameAndPortEvaluatorHelper("IMPALA", RoleNames.IMPALAD,
        null, IMPALAD_BEESWAX_PORT, HostNameEvaluator.AlwaysTrueFilter.INSTANCE);
    ConfigEvaluationContext ctx = ConfigEvaluationContext.of(sdp, evalService, evalRole, evalRoleHandler,
        evalRoleHandler.prepareConfiguration(evalRole));
    return helper.getHostAndPort(ctx);
  }

  @Test
  @CmfEm(readOnly = true)
  public void testHostPortForDownstreamService() throws DaemonRoleHandler.ProcessSupplierException, ConfigGenException {
    // Hue's host runs no daemon, so either host is accepted, but the port must match whichever
    // host came back.
    String hostPort[] = getImpaladHostPort(getEm(), "hue", "hueserver1");
    if ("host2".equals(hostPort[0])) {
      Assert.assertEquals("2222", hostPort[1]);
    } else if ("host3".equals(hostPort[0])) {
      Assert.assertEquals("3333", hostPort[1]);
    } else {
      Assert.fail(String.format("Unexpected host port (%s:%s)", hostPort[0], hostPort[1]));
    }
  }

  @Test
  public void testHostPortForDownstreamServiceWithLocality() {
    // A daemon on Hue's own host at port 1111 makes the test expect that local daemon over host2
    // and host3.
    TestUtils.createRole(emf, sdp, "impalad1", "impala", "host1", RoleNames.IMPALAD.name());
    TestUtils.createConfig(emf, sdp, IMPALAD_BEESWAX_PORT.getTemplateName(), "1111", "impala", "impalad1");

    // The role is created after setup, so evaluation runs in its own rollback transaction.
    // Exceptions are rethrown unchecked so a failure still fails the test.
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        try {
          String hostPort[] = getImpaladHostPort(cmfEM, "hue", "hueserver1");
          Assert.assertEquals("host1", hostPort[0]);
          Assert.assertEquals("1111", hostPort[1]);
        } catch (Exception ex) {
          throw new RuntimeException(ex);
        }
      }
    });
  }

  @Test
  @CmfEm(readOnly = true)
  public void testHostPortForSameRole() throws DaemonRoleHandler.ProcessSupplierException, ConfigGenException {
    // Each daemon evaluating for itself gets its own host and port, not the other daemon's.
    String hostPort[] = getImpaladHostPort(getEm(), "impala", "impalad2");
    Assert.assertEquals("host2", hostPort[0]);
    Assert.assertEquals("2222", hostPort[1]);
    hostPort = getImpaladHostPort(getEm(), "impala", "impalad3");
    Assert.assertEquals("host3", hostPort[0]);
    Assert.assertEquals("3333", hostPort[1]);
  }

  @Test
  public void testHostPortForSameServiceHost2() {
    // StateStore on a host that also runs an Impalad
    TestUtils.createRole(emf, sdp, "statestore2", "impala", "host2", RoleNames.STATESTORE.name());
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        try{
          // The statestore is not an IMPALAD, so the expected host2:2222 comes from the daemon
          // sharing its host.
          String hostPort[] = getImpaladHostPort(cmfEM, "impala", "statestore2");

          Assert.assertEquals("host2", hostPort[0]);
          Assert.assertEquals("2222", hostPort[1]);
        } catch (Exception ex) {
          throw new RuntimeException(ex);
        }
      }
    });
  }

  @Test
  public void testHostPortForSameServiceHost3() {
    // StateStore on a host that also runs an Impalad
    TestUtils.createRole(emf, sdp, "statestore3", "impala", "host3", RoleNames.STATESTORE.name());
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        try {
          // host3 gives 3333 where host2 gave 2222, so the choice follows the caller's host rather
          // than a fixed order.
          String hostPort[] = getImpaladHostPort(cmfEM, "impala", "statestore3");
          Assert.assertEquals("host3", hostPort[0]);
          Assert.assertEquals("3333", hostPort[1]);
        } catch (Exception ex) {
          throw new RuntimeException(ex);
        }
      }
    });
  }
}
