/*
 * Drives the enable auto-failover command step by step against a test HDFS service that has two
 * NameNodes in one nameservice and a ZooKeeper server. After each update it checks which step is
 * current, how many child commands exist, and the resulting role states and configs. The
 * overridden hooks (command name, arguments, step count, message prefix, i18n keys) feed the
 * shared checks of AbstractHaFedCommandTest. createService runs before each test, and each test
 * then works inside its own transaction. testUpdate walks the whole path to success, while
 * testRoleDeletedBetweenUpdates checks that the command fails when a failover controller
 * disappears after the create step.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.AutoFailoverCommandArguments;
import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.command.HaFedCommandArguments;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.web.cmf.hdfs.HaFedWizardUtils;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Lists;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests the enable auto-failover command: a full run through all its steps,
 * and a failover controller role that is deleted between updates.
 */
public class EnableAutoFailoverCommandTest extends AbstractHaFedCommandTest {

  @Override
  String getCommandName() {
    // Both tests use this name to fetch the service command handler through getServiceCommand.
    return "EnableAutoFailover";
  }

  @Override
  HaFedCommandArguments getArguments(CmfEntityManager cmfEM) {
    // Arguments are built from the persisted service, its handler and the nameservice field
    // inherited from the base class.
    DbService hdfs = cmfEM.findServiceByName(serviceName);
    HdfsServiceHandler hdfsSH = (HdfsServiceHandler) shr.get(hdfs);
    AutoFailoverCommandArguments args =
        HaFedWizardUtils.prepareEnableAutoFailoverArguemnts(
            cmfEM,
            hdfsSH,
            hdfs,
            nameservice);
    return args;
  }

  @Override
  int getStepDescLength() {
    // The base checks expect two fewer steps than the enum declares, so adding or removing a
    // constant in EnableAutoFailoverStepDesc changes this count.
    return EnableAutoFailoverCommand.EnableAutoFailoverStepDesc.values().length - 2;
  }

  @Override
  String getMsgPrefix() {
    return "message.enableAutoFailover.step.";
  }

  /**
   * Sets up an HDFS service with two NameNodes in one nameservice and a ZooKeeper service.
   */
  @Before
  public void createService() {
    // Hosts foo and bar each get a NameNode: nn1 on foo and sbn1 on bar. Both are in nameservice
    // ns2 with the shared edits dir /dfs/shared, and there is one DataNode. A ZooKeeper server on
    // foo gives the config step a quorum to pick, which testUpdate later asserts is zk1.
    TestUtils.interpretCli(
        sdp,
        Lists.newArrayList(
            // HDFS hosts
            "createhost foo foo 1.1.1.1 /default",
            "createhost bar bar 2.2.2.2 /default",
            "createcluster cluster1 5",
            "createservice hdfs1 HDFS cluster1",
            "createrole nn1 hdfs1 foo NAMENODE",
            "createrole sbn1 hdfs1 bar NAMENODE",
            "createrole dn1 hdfs1 bar DATANODE",

            "createconfig dfs_name_dir_list /data hdfs1 nn1",
            "createconfig dfs_name_dir_list /data hdfs1 sbn1",
            "createconfig dfs_data_dir_list /data hdfs1 DATANODE",
            "createconfig dfs_federation_namenode_nameservice ns2 hdfs1 nn1",
            "createconfig dfs_federation_namenode_nameservice ns2 hdfs1 sbn1",
            "createconfig dfs_namenode_shared_edits_dir /dfs/shared hdfs1 nn1",
            "createconfig dfs_namenode_shared_edits_dir /dfs/shared hdfs1 sbn1",

            "createservice zk1 ZOOKEEPER cluster1",
            "createrole server1 zk1 foo SERVER"

            ));
    // All hosts are started with the oldest supported release, and only the ZooKeeper server role
    // is started; the NameNodes stay stopped here.
    runInTransaction(true, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {

        TestUtils.startAllHosts(cmfEM, CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);

        TestUtils.startRole(cmfEM, "server1");

      }
    });
  }

  @Override
  protected I18nKey[] getI18nKeyValues() {
    return EnableAutoFailoverCommand.I18nKeys.values();
  }

  @Test
  public void testRoleDeletedBetweenUpdates() {

    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager cmfEM) {
        // check takes the expected active flag and then the expected success flag, so a new
        // command must be active and not yet successful.
        DbCommand cmd = makeCmd(cmfEM);
        check(cmd, true, false);

        DbService service = cmfEM.findServiceByName(serviceName);
        CommandHandler cmdHandler = shr.get(service).getServiceCommand(getCommandName());

        // No NameNode is started in this test, unlike testUpdate. The first step checked is
        // therefore CREATE_ROLES, with zero child commands expected.
        checkAndCompleteStep(cmfEM, cmdHandler, cmd,
            EnableAutoFailoverCommand.EnableAutoFailoverStepDesc.CREATE_ROLES, 0);

        // delete the standby failover controller role
        String sbnFCName = HaFedWizardUtils.getRoleName(
            cmfEM,
            service,
            HdfsServiceHandler.RoleNames.FAILOVERCONTROLLER.name(),
            sbnHostId);
        // The standby's failover controller is deleted after it was created, so the next update
        // finds it missing.
        om.deleteRole(cmfEM, sbnFCName);
        // This single update must end the command. It should be inactive, unsuccessful, and carry
        // the missingRole message with the deleted role's name.
        cmdHandler.update(cmfEM, cmd);

        // we should have the command not active and unsucessful
        check(cmd, false, false);

        // and the following error message
        Assert.assertEquals(
            I18n.t("message.command.service.hdfs.ha.missingRole",
                sbnFCName),
            cmd.getResultMessage());
      }

    });
  }

  /**
   * Tests updating of commands on transformed steps
   */
  @Test
  public void testUpdate() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager cmfEM) {

        // Only annName is started, so the stop step that follows has exactly one running NameNode
        // to stop.
        TestUtils.startAllHosts(cmfEM, CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
        // make annName running
        TestUtils.startRole(cmfEM, annName, shr);

        DbCommand cmd = makeCmd(cmfEM);
        check(cmd, true, false);

        DbService service = cmfEM.findServiceByName(serviceName);
        CommandHandler cmdHandler = shr.get(service).getServiceCommand(getCommandName());

        // Counts the expected child commands. It grows only for steps that spawn a child: 1 after
        // STOP_NAMENODES, still 1 after CREATE_ROLES and CONFIGURE_ROLES, 2 after
        // INITIALIZE_ZNODE, 3 after START_NAMENODES and 4 after START_FCS.
        int numChildren = 0;

        DbRole ann = cmfEM.findRoleByName(annName);
        // Precondition for the stop step: the active NameNode is running and the standby is
        // stopped.
        Assert.assertEquals(RoleState.RUNNING, ann.getConfiguredStatusEnum());
        DbRole sbn = cmfEM.findRoleByName(sbnName);
        Assert.assertEquals(RoleState.STOPPED, sbn.getConfiguredStatusEnum());

        // update command, which creates the stop NN step
        cmdHandler.update(cmfEM, cmd);
        // The update just before this created the STOP_NAMENODES step, which adds the first child
        // command.
        checkCommandStep(cmfEM, cmdHandler, cmd,
            EnableAutoFailoverCommand.EnableAutoFailoverStepDesc.STOP_NAMENODES);
        numChildren++;
        Assert.assertEquals(numChildren, cmd.getChildren().size());

        // simulate stopping the NN
        TestUtils.simulateStopRole(cmfEM, annName);

        // update so that the stopNns step is complete
        TestUtils.recursiveUpdateCommand(cmfEM, cmd, shr);
        // After the simulated stop and a recursive update, both NameNodes are stopped and the
        // command is still active and not yet successful.
        Assert.assertEquals(RoleState.STOPPED, ann.getConfiguredStatusEnum());
        Assert.assertEquals(RoleState.STOPPED, sbn.getConfiguredStatusEnum());
        check(cmd, true, false);

        // look for (and ensure not exists) a failover controller role
        String annFCName = HaFedWizardUtils.getRoleName(
            cmfEM,
            service,
            HdfsServiceHandler.RoleNames.FAILOVERCONTROLLER.name(),
            annHostId);
        String sbnFCName = HaFedWizardUtils.getRoleName(
            cmfEM,
            service,
            HdfsServiceHandler.RoleNames.FAILOVERCONTROLLER.name(),
            sbnHostId);
        // Failover controller names are derived per host, and neither role may exist before
        // CREATE_ROLES runs.
        Assert.assertNull(cmfEM.findRoleByName(annFCName));
        Assert.assertNull(cmfEM.findRoleByName(sbnFCName));

        // create role step
        checkAndCompleteStep(cmfEM, cmdHandler, cmd,
            EnableAutoFailoverCommand.EnableAutoFailoverStepDesc.CREATE_ROLES, numChildren);

        // FC is created (but not necessarily started)
        DbRole annFC = cmfEM.findRoleByName(annFCName);
        // CREATE_ROLES only has to create both failover controllers; their state is not checked
        // until START_FCS.
        DbRole sbnFC = cmfEM.findRoleByName(sbnFCName);
        Assert.assertNotNull(annFC);
        Assert.assertNotNull(sbnFC);

        // config step
        checkAndCompleteStep(cmfEM, cmdHandler, cmd,
            EnableAutoFailoverCommand.EnableAutoFailoverStepDesc.CONFIGURE_ROLES, numChildren);

        // the namenodes are configured for auto-failover and the right zk quorum is chosen
        try {
          // After CONFIGURE_ROLES, auto-failover must be on in each NameNode's own configs, and
          // the service-level ZooKeeper parameter must resolve to zk1. A ParamParseException is
          // rethrown unchecked so that the test fails.
          Assert.assertTrue(HdfsParams.AUTOFAILOVER_ENABLED.extractFromStringMap(
              ann.getConfigsMap(), service.getServiceVersion()));
          Assert.assertTrue(HdfsParams.AUTOFAILOVER_ENABLED.extractFromStringMap(
              sbn.getConfigsMap(), service.getServiceVersion()));
          Assert.assertEquals("zk1",
              HdfsParams.ZOOKEEPER.extractFromStringMap(service.getServiceConfigsMap(),
                  service.getServiceVersion()).getName());
        } catch (ParamParseException e) {
          throw new RuntimeException(e);
        }

        // initialize ZNode step
        checkAndCompleteStep(cmfEM, cmdHandler, cmd,
            EnableAutoFailoverCommand.EnableAutoFailoverStepDesc.INITIALIZE_ZNODE, ++numChildren);

        // start NNs step
        checkCommandStep(cmfEM, cmdHandler, cmd,
            EnableAutoFailoverCommand.EnableAutoFailoverStepDesc.START_NAMENODES);
        // This update creates the START_NAMENODES child, which is why numChildren goes up only
        // after it.
        cmdHandler.update(cmfEM, cmd);
        numChildren++;
        Assert.assertEquals(numChildren, cmd.getChildren().size());

        // simulate starting the NN
        TestUtils.simulateStartRole(cmfEM, annName, shr);
        TestUtils.simulateStartRole(cmfEM, sbnName, shr);

        // update so that the startNNs step is complete
        TestUtils.recursiveUpdateCommand(cmfEM, cmd, shr);
        // Both NameNodes must be running after the simulated starts and a recursive update, and
        // the command must still be active.
        Assert.assertEquals(RoleState.RUNNING, ann.getConfiguredStatusEnum());
        Assert.assertEquals(RoleState.RUNNING, sbn.getConfiguredStatusEnum());
        check(cmd, true, false);

        // start FCs step
        checkCommandStep(cmfEM, cmdHandler, cmd,
            EnableAutoFailoverCommand.EnableAutoFailoverStepDesc.START_FCS);
        // This update creates the START_FCS child, the fourth and last child command.
        cmdHandler.update(cmfEM, cmd);
        numChildren++;
        Assert.assertEquals(numChildren, cmd.getChildren().size());

        // simulate starting the FC
        TestUtils.simulateStartRole(cmfEM, annFCName, shr);
        TestUtils.simulateStartRole(cmfEM, sbnFCName, shr);

        // update so that the startFCs step is complete
        TestUtils.recursiveUpdateCommand(cmfEM, cmd, shr);
        // Both failover controllers must be running before the final update can complete the
        // command.
        Assert.assertEquals(RoleState.RUNNING, annFC.getConfiguredStatusEnum());
        Assert.assertEquals(RoleState.RUNNING, sbnFC.getConfiguredStatusEnum());
        check(cmd, true, false);

        // update command should finish it up
        cmdHandler.update(cmfEM, cmd);
        // With every step done, one more update leaves the command inactive and successful.
        check(cmd, false, true);
      }

    });
  }

}
