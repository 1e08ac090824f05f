/*
 * Checks how the balancer role handler reads its rebalancing threshold, exposes and runs the
 * Rebalance command on a version-3 and a version-6 cluster, picks expected exit codes per HDFS
 * handler version, and builds its Kerberos principal. Each test first builds its services and
 * roles by passing CLI-style strings to TestUtils.interpretCli on sdp, then reads them back
 * through a CmfEntityManager to assert on them. The database is emptied after every test, so each
 * test starts from only the rows it creates.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.ConfirmCommandInfo;
import com.wellerix.cmf.command.RoleCommandHandler;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class BalancerRoleTest extends AbstractServiceTest {
  /**
   * The services myservice and myservice2 are each created by more than one test, so rows left
   * behind by one test would otherwise still exist when the next one runs.
   */
  @After
  public void cleanup() {
    cleanDatabase();
  }

  @Test
  public void checkThreshold() throws Exception {
    // This value is written to role n1 in the second half of the test and must come back unchanged
    // from extract.
    final Double CUSTOM_THRESHOLD = 0.5d;

    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createservice myservice HDFS",
        "createrole n1 myservice host1 BALANCER"));

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    cmfEM.begin();
    DbService service = cmfEM.findServiceByName("myservice");
    DbRole role = service.getRolesWithType(HdfsServiceHandler.RoleNames.BALANCER.name()).iterator().next();
    HdfsServiceHandler serviceHandler = new HdfsServiceHandler(sdp, CdhReleases.CDH3_0_0);
    // Two handlers are initialized, and the threshold is read before the second and compared after
    // it, so the assertion shows that initializing a handler leaves the role's stored threshold as
    // it was.
    BalancerRoleHandler balancerHandler = new BalancerRoleHandler(serviceHandler, sdp);
    balancerHandler.initialize();
    Double defaultThreshold = HdfsParams.REBALANCING_THRESHOLD.extract(role);
    BalancerRoleHandler handler = new BalancerRoleHandler(serviceHandler, sdp);
    handler.initialize();
    Assert.assertEquals(defaultThreshold, HdfsParams.REBALANCING_THRESHOLD.extract(role));
    // The manager is closed before the config is written, and the service and role are looked up
    // again in a new manager afterwards, so the final check reads the role as it stands after the
    // write.
    cmfEM.close();

    // The arguments are template name, value, service and role, so the threshold is set on role n1
    // alone.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createconfig " + HdfsParams.REBALANCING_THRESHOLD.getTemplateName() + " " + CUSTOM_THRESHOLD + " myservice n1"));

    cmfEM = new CmfEntityManager(emf);
    cmfEM.begin();
    service = cmfEM.findServiceByName("myservice");
    role = service.getRolesWithType(HdfsServiceHandler.RoleNames.BALANCER.name()).iterator().next();
    Assert.assertEquals(CUSTOM_THRESHOLD, HdfsParams.REBALANCING_THRESHOLD.extract(role));
    cmfEM.close();
  }

  @Test
  public void testRebalanceCommand() throws Exception {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createservice myservice2 HDFS",
        "createrole nn2 myservice2 host1 NAMENODE",
        "createrole dn2 myservice2 host1 DATANODE",
        "createrole n2 myservice2 host1 BALANCER"));

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    cmfEM.begin();
    // The finally block closes the manager even when an assertion fails partway through.
    try {
      DbService service = cmfEM.findServiceByName("myservice2");
      DbRole role = service.getRolesWithType(HdfsServiceHandler.RoleNames.BALANCER.name()).iterator().next();
      HdfsServiceHandler serviceHandler = new HdfsServiceHandler(sdp, CdhReleases.CDH3_0_0);

      BalancerRoleHandler handler = new BalancerRoleHandler(serviceHandler, sdp);
      handler.initialize();
      RoleCommandHandler cmd = handler.getRoleCommand("Rebalance");
      Assert.assertTrue(cmd.isAvailable(role));

      // The confirmation text shown before running the command must name both the owning service
      // and the command's display name.
      ConfirmCommandInfo info = cmd.getConfirmCommandInfo(role, BasicCmdArgs.of());
      // Now check that all names are included.
      Assert.assertTrue(info.getMessage(), info.getMessage().contains(role.getService()
          .getName()));
      Assert.assertTrue(info.getMessage(),
          info.getMessage().contains(cmd.getDisplayName()));

      // Executing returns the command record in STARTED state; the role is then fetched again by
      // id to check that its configured status has become BUSY.
      DbCommand dbCommand = cmd.execute(role, BasicCmdArgs.of(), null);
      Assert.assertEquals(Enums.CommandState.STARTED, dbCommand.getStateEnum());

      role = cmfEM.findRole(role.getId());
      Assert.assertEquals(RoleState.BUSY, role.getConfiguredStatusEnum());
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testC6RebalanceCommand() throws Exception {
    // This repeats the previous test, but the service sits in a cluster created with version 6 and
    // the handler is built for CDH6_0_0.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster cdh6 6",
        "createservice myservice2 HDFS cdh6",
        "createrole nn2 myservice2 host1 NAMENODE",
        "createrole dn2 myservice2 host1 DATANODE",
        "createrole n2 myservice2 host1 BALANCER"));

    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService service = cmfEM.findServiceByName("myservice2");
        DbRole role = service.getRolesWithType(HdfsServiceHandler.RoleNames.BALANCER.name()).iterator().next();
        HdfsServiceHandler serviceHandler = new HdfsServiceHandler(sdp, CdhReleases.CDH6_0_0);

        BalancerRoleHandler handler = new BalancerRoleHandler(serviceHandler, sdp);
        handler.initialize();
        RoleCommandHandler cmd = handler.getRoleCommand("Rebalance");
        Assert.assertTrue(cmd.isAvailable(role));

        ConfirmCommandInfo info = cmd.getConfirmCommandInfo(role, BasicCmdArgs.of());
        // Now check that all names are included.
        Assert.assertTrue(info.getMessage(), info.getMessage().contains(role.getService()
                                                                     .getName()));
        Assert.assertTrue(info.getMessage(),
                   info.getMessage().contains(cmd.getDisplayName()));

        DbCommand dbCommand = cmd.execute(role, BasicCmdArgs.of(), null);
        Assert.assertEquals(Enums.CommandState.STARTED, dbCommand.getStateEnum());

        role = cmfEM.findRole(role.getId());
        Assert.assertEquals(RoleState.BUSY, role.getConfiguredStatusEnum());
      }
    });
  }

  @Test
  public void testExpectedExitCodes() {
    // Every registered service handler is visited and those whose type is not HDFS are skipped, so
    // each HDFS handler version gets checked.
    for (ServiceHandler sh : shr.getAll()) {
      if (!sh.getServiceType().equals("HDFS")) {
        continue;
      }
      RoleHandler rh = sh.getRoleHandler("BALANCER");
      // The cast is needed because getExpectedExitCodes is read from the RebalanceCommand type.
      // The expected list is [0] when the handler's version is in SERVICE_VERSIONS_SINCE_CDH5 and
      // [1] otherwise.
      BalancerRoleHandler.RebalanceCommand ch =
            (BalancerRoleHandler.RebalanceCommand)rh.getRoleCommand("Rebalance");
      // The expected exit code depends on whether the version is CDH5 or later
      Assert.assertEquals(ImmutableList.of(Constants.SERVICE_VERSIONS_SINCE_CDH5.contains(sh.getVersion())? 0: 1),
                   ch.getExpectedExitCodes());
    }
  }

  @Test
  public void testRequiredPrincipals() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
            "createservice myservice HDFS",
            "createrole n1 myservice host1 BALANCER"));

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs = cmfEM.findServiceByName("myservice");
        DbRole bal = cmfEM.findRoleByName("n1");
        RoleHandler rh = shr.getRoleHandler(bal);
        Assert.assertEquals("hdfs/host1@HADOOP.COM",
                rh.getRequiredPrincipals(bal, null).get(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL));

        om.setConfig(cmfEM, (ParamSpec) HdfsParams.HDFS_KERBEROS_PRINC, "foo", hdfs, null, null, null, null);
        Assert.assertEquals("foo/host1@HADOOP.COM",
                rh.getRequiredPrincipals(bal, null).get(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL));
      }
    });
  }
}
