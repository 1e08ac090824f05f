/*
 * Tests the DisableAutoFailover command through the AbstractHaFedCommandTest base. The hook
 * overrides give the base class the command name, how to build arguments, the step count and the
 * message prefix. The CLI setup creates two hosts and one HDFS service with NameNodes nn1 on foo
 * and sbn1 on bar, both in nameservice ns2 with autofailover on and a shared edits dir. It also
 * adds a failover controller next to each NameNode, one DataNode and a ZooKeeper server on foo.
 * testUpdate drives the command one update at a time through every step in order, simulating role
 * stops and starts between updates and counting the child commands it expects.
 * testRoleDeletedBetweenUpdates removes a failover controller mid-run and expects the command to
 * fail, and testIllegalArgument expects empty arguments to be rejected.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.AutoFailoverCommandArguments;
import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.command.HaFedCommandArguments;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.server.web.cmf.hdfs.HaFedWizardUtils;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class DisableAutoFailoverCommandTest extends AbstractHaFedCommandTest {

  /**
   * Names of the two FAILOVERCONTROLLER roles created in setup, on hosts foo and bar.
   */
  private static final String annFCName = "nnfc1";
  private static final String sbnFCName = "sbnfc1";

  @Before
  public void createService() {
    // Both NameNodes carry the same nameservice, shared edits dir and autofailover_enabled true,
    // the state the command turns off.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
            "createhost foo foo 1.1.1.1 /default",
            "createhost bar bar 2.2.2.2 /default",
            "createcluster cdh4 5",
            "createservice hdfs1 HDFS cdh4",
            "createrole nn1 hdfs1 foo NAMENODE",
            "createrole sbn1 hdfs1 bar NAMENODE",
            "createrole nnfc1 hdfs1 foo FAILOVERCONTROLLER",
            "createrole sbnfc1 hdfs1 bar FAILOVERCONTROLLER",
            "createrole dn1 hdfs1 bar DATANODE",
            "createconfig dfs_name_dir_list /data hdfs1 nn1",
            "createconfig dfs_name_dir_list /data hdfs1 sbn1",
            "createconfig dfs_data_dir_list /data hdfs1 DATANODE",
            "createconfig dfs_federation_namenode_nameservice ns2 hdfs1 nn1",
            "createconfig dfs_federation_namenode_nameservice ns2 hdfs1 sbn1",
            "createconfig autofailover_enabled true hdfs1 nn1",
            "createconfig autofailover_enabled true hdfs1 sbn1",
            "createconfig dfs_namenode_shared_edits_dir /dfs/shared hdfs1 nn1",
            "createconfig dfs_namenode_shared_edits_dir /dfs/shared hdfs1 sbn1",
            "createservice zk1 ZOOKEEPER cdh4",
            "createrole server1 zk1 foo SERVER"));
    // Starts every host and the ZooKeeper server role; NameNodes and failover controllers are left
    // for each test to start.
    runInTransaction(true, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        TestUtils.startAllHosts(cmfEM, Enums.HostCDHVersion.CDH4);
        TestUtils.startRole(cmfEM, "server1");
      }
    });
  }

  @Override
  String getCommandName() {
    return "DisableAutoFailover";
  }

  @Override
  HaFedCommandArguments getArguments(CmfEntityManager cmfEM) {
    // Arguments come from the wizard helper for the service's nameservice; the helper name is used
    // as it is spelled.
    DbService hdfs = cmfEM.findServiceByName(serviceName);
    HdfsServiceHandler hdfsSH = (HdfsServiceHandler) shr.get(hdfs);
    AutoFailoverCommandArguments args = HaFedWizardUtils
            .prepareDisableAutoFailoverArguemnts(cmfEM, hdfsSH, hdfs, nameservice);
    return args;
  }

  @Override
  int getStepDescLength() {
    return DisableAutoFailoverCommand.DisableAutoFailoverStepDesc.values().length - 2;  // two steps are not counted
  }

  @Override
  String getMsgPrefix() {
    // Step messages are looked up under this key prefix.
    return "message.disableAutoFailover.step.";
  }


  @Test
  public void testRoleDeletedBetweenUpdates() {
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // start failover controllers for validation phase to pass
        TestUtils.startRole(cmfEM, annFCName, shr);
        TestUtils.startRole(cmfEM, sbnFCName, shr);

        DbCommand cmd = makeCmd(cmfEM);
        // Right after creation the command is expected in the (true, false) state, the same state
        // checked after each step that succeeds.
        check(cmd, true, false);

        DbService service = cmfEM.findServiceByName(serviceName);
        CommandHandler cmdHandler = shr.get(service).getServiceCommand(getCommandName());

        // update command, stop failover controllers
        checkCommandStep(cmfEM, cmdHandler, cmd, DisableAutoFailoverCommand.DisableAutoFailoverStepDesc.STOP_FCS);

        TestUtils.simulateStopRole(cmfEM, annFCName);
        TestUtils.simulateStopRole(cmfEM, sbnFCName);
        // The recursive update lets the finished stop children report back to cmd.
        TestUtils.recursiveUpdateCommand(cmfEM, cmd, shr);

        // delete the failover controller for sbn
        om.deleteRole(cmfEM, sbnFCName);

        // This update fails because sbnfc1 is gone, and the result message names the missing role.
        cmdHandler.update(cmfEM, cmd);
        check(cmd, false, false);
        Assert
                .assertEquals(I18n.t("message.command.service.hdfs.ha.missingRole", new String[] {"sbnfc1"}),
                        cmd.getResultMessage());
      }
    });
  }

  @Test
  public void testUpdate() {
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Expected count of child commands on cmd: STOP_NAMENODES gives 1, STOP_FCS 2, DELETE_FCS
        // and CONFIGURE_NAMENODES keep 2, START_NAMENODES 3, then the wait and failover steps 4, 5
        // and 6.
        int numChildren = 0;

        // start everything for validation phase to pass: hosts, namenode and failover controllers
        TestUtils.startAllHosts(cmfEM, Enums.HostCDHVersion.CDH4);
        // Only the active NameNode is started; sbn stays STOPPED, as asserted below, so the stop
        // step has to handle a mix of states.
        TestUtils.startRole(cmfEM, annName, shr);
        TestUtils.startRole(cmfEM, annFCName, shr);
        TestUtils.startRole(cmfEM, sbnFCName, shr);

        DbCommand cmd = makeCmd(cmfEM);
        check(cmd, true, false);

        DbService service = cmfEM.findServiceByName(serviceName);
        CommandHandler cmdHandler = shr.get(service).getServiceCommand(getCommandName());

        // update command, stop namenode
        DbRole ann = cmfEM.findRoleByName(annName);
        Assert.assertEquals(RoleState.RUNNING, ann.getConfiguredStatusEnum());
        DbRole sbn = cmfEM.findRoleByName(sbnName);
        Assert.assertEquals(RoleState.STOPPED, sbn.getConfiguredStatusEnum());

        // Here update runs before checkCommandStep; at START_NAMENODES below the order is
        // reversed.
        cmdHandler.update(cmfEM, cmd);
        checkCommandStep(cmfEM, cmdHandler, cmd, DisableAutoFailoverCommand.DisableAutoFailoverStepDesc.STOP_NAMENODES);
        numChildren++;
        Assert.assertEquals(numChildren, cmd.getChildren().size());

        // stop namenodes
        TestUtils.simulateStopRole(cmfEM, annName);
        TestUtils.recursiveUpdateCommand(cmfEM, cmd, shr);

        Assert.assertEquals(RoleState.STOPPED, ann.getConfiguredStatusEnum());
        Assert.assertEquals(RoleState.STOPPED, sbn.getConfiguredStatusEnum());
        check(cmd, true, false);

        DbRole annFC = cmfEM.findRoleByName(annFCName);
        Assert.assertEquals(RoleState.RUNNING, annFC.getConfiguredStatusEnum());
        DbRole sbnFC = cmfEM.findRoleByName(sbnFCName);
        Assert.assertEquals(RoleState.RUNNING, sbnFC.getConfiguredStatusEnum());

        // update, stop failover controllers
        cmdHandler.update(cmfEM, cmd);
        checkCommandStep(cmfEM, cmdHandler, cmd, DisableAutoFailoverCommand.DisableAutoFailoverStepDesc.STOP_FCS);
        numChildren++;
        Assert.assertEquals(numChildren, cmd.getChildren().size());

        TestUtils.simulateStopRole(cmfEM, annFCName);
        TestUtils.simulateStopRole(cmfEM, sbnFCName);
        TestUtils.recursiveUpdateCommand(cmfEM, cmd, shr);

        Assert.assertEquals(RoleState.STOPPED, annFC.getConfiguredStatusEnum());
        Assert.assertEquals(RoleState.STOPPED, sbnFC.getConfiguredStatusEnum());
        check(cmd, true, false);

        // confirm failover controllers still exist
        Assert.assertNotNull(cmfEM.findRoleByName(annFCName));
        // The controllers still exist after being stopped; deleting them is a separate later step.
        Assert.assertNotNull(cmfEM.findRoleByName(sbnFCName));

        // update, delete failover controllers
        checkAndCompleteStep(cmfEM, cmdHandler, cmd,
                DisableAutoFailoverCommand.DisableAutoFailoverStepDesc.DELETE_FCS, numChildren);

        // The roles are looked up again by name, and null shows they were deleted.
        annFC = cmfEM.findRoleByName(annFCName);
        sbnFC = cmfEM.findRoleByName(sbnFCName);
        Assert.assertNull(annFC);
        Assert.assertNull(sbnFC);

        // update, update config
        checkAndCompleteStep(cmfEM, cmdHandler, cmd,
                DisableAutoFailoverCommand.DisableAutoFailoverStepDesc.CONFIGURE_NAMENODES, numChildren);

        // autofailover_enabled is read from each NameNode's own config map at the service version;
        // ParamParseException is checked, so it is wrapped in an unchecked exception.
        try {
          Assert.assertFalse(HdfsParams.AUTOFAILOVER_ENABLED
                  .extractFromStringMap(ann.getConfigsMap(), service.getServiceVersion()));
          Assert.assertFalse(HdfsParams.AUTOFAILOVER_ENABLED
                  .extractFromStringMap(sbn.getConfigsMap(), service.getServiceVersion()));
        } catch (ParamParseException e) {
          throw new RuntimeException(e);
        }

        // update, restart namenodes
        checkCommandStep(cmfEM, cmdHandler, cmd, DisableAutoFailoverCommand.DisableAutoFailoverStepDesc.START_NAMENODES);
        cmdHandler.update(cmfEM, cmd);
        numChildren++;
        Assert.assertEquals(numChildren, cmd.getChildren().size());

        // Both NameNodes are started so the wait steps that follow can complete.
        TestUtils.simulateStartRole(cmfEM, annName, shr);
        TestUtils.simulateStartRole(cmfEM, sbnName, shr);
        TestUtils.recursiveUpdateCommand(cmfEM, cmd, shr);

        Assert.assertEquals(RoleState.RUNNING, ann.getConfiguredStatusEnum());
        Assert.assertEquals(RoleState.RUNNING, sbn.getConfiguredStatusEnum());
        check(cmd, true, false);

        // The pre-increment makes each of these three steps expect exactly one more child than the
        // one before.
        checkAndCompleteStep(cmfEM, cmdHandler, cmd,
                DisableAutoFailoverCommand.DisableAutoFailoverStepDesc.WAIT_ANN_START, ++numChildren);
        checkAndCompleteStep(cmfEM, cmdHandler, cmd,
                DisableAutoFailoverCommand.DisableAutoFailoverStepDesc.WAIT_SBN_START, ++numChildren);
        checkAndCompleteStep(cmfEM, cmdHandler, cmd,
                DisableAutoFailoverCommand.DisableAutoFailoverStepDesc.FAILOVER, ++numChildren);
        // A final update after FAILOVER finishes the command, checked as (false, true), unlike the
        // (false, false) of the failure cases.
        cmdHandler.update(cmfEM, cmd);
        check(cmd, false, true);
      }
    });
  }

  @Override
  protected I18nKey[] getI18nKeyValues() {
    return DisableAutoFailoverCommand.I18nKeys.values();
  }

  /**
   * Overrides the base test with AutoFailoverCommandArguments, an empty role set, and a check for
   * the illegal-argument message.
   */
  @Override
  public void testIllegalArgument() {
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        AutoFailoverCommandArguments args = new AutoFailoverCommandArguments();
        DbCommand cmd = makeCmd(cmfEM, serviceName, getCommandName(), ImmutableSet.<DbRole>of(), args);
        check(cmd, false, false);
        Assert.assertEquals(I18n.t("message.command.service.hdfs.ha.illegalArgument"), cmd.getResultMessage());
      }
    });
  }
}
