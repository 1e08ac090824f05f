/*
 * Tests the HDFS DisableHA command by building a two-NameNode HA cluster with a dependent
 * MapReduce service, then driving the command through its steps and checking roles, configs and
 * result messages. Each test runs inside runInTransaction and builds its command from
 * getArguments, which derives the arguments the same way the wizard does. The happy path in
 * testUpdate calls cmdHandler.update, simulates role start, stop and restart, and then checks the
 * expected number of child commands at each step. Subclasses decide through isDisableQJ whether
 * JournalNodes exist and must be stopped and deleted, and both the fixture and the expected step
 * sequence branch on that flag.
 */
package com.wellerix.cmf.service.hdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.command.HaFedCommandArguments;
import com.wellerix.cmf.command.QuorumJournalArguments;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.ProcessState;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.server.cmf.cluster.AutoConfigCollection;
import com.wellerix.server.cmf.cluster.AutoConfigComparator;
import com.wellerix.server.web.cmf.hdfs.HaFedWizardUtils;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Matchers;
import org.mockito.Mockito;

/**
 * Subclasses supply only isDisableQJ, so one set of tests covers disabling HA both with and
 * without removing the quorum journal roles.
 */
public abstract class AbstractDisableHACommandTest extends AbstractHaFedCommandTest {

  @Override
  String getCommandName() {
    return "DisableHA";
  }

  @Override
  HaFedCommandArguments getArguments(CmfEntityManager cmfEM) {
    // The service handler, the active NameNode role and an AutoConfigComparator are gathered so
    // the auto-configs and arguments are computed exactly as the disable-HA wizard would compute
    // them for the SNN host snnHostId.
    DbService hdfs = cmfEM.findServiceByName(serviceName);
    HdfsServiceHandler hdfsSH = (HdfsServiceHandler) shr.get(hdfs);
    DbRole nn1 = cmfEM.findRoleByName(annName);
    AutoConfigComparator cmp = new AutoConfigComparator(shr);
    AutoConfigCollection acc =
        HaFedWizardUtils.getAutoConfigsForDisableHA(
            cmfEM, hdfsSH, nn1, snnHostId, cmp);
    // The QJ flag is passed through from isDisableQJ, so the arguments ask for JournalNode removal
    // only in the QJ variant; the two boolean literals before it are fixed for every test here.
    HaFedCommandArguments args =
        HaFedWizardUtils.prepareDisableHaArguments(
            cmfEM, hdfsSH, nn1, snnHostId,
            acc, true, false, isDisableQJ());
    // Use a fixed checkpoint directory for the SNN.
    Map<String, String> snnConfigs = Maps.newHashMap(args.getSnnConfigs());
    snnConfigs.put(HdfsParams.FS_CHECKPOINT_DIR_LIST.getTemplateName(),
        "/dfs/snn");
    args.setSnnConfigs(snnConfigs);
    return args;
  }

  /**
   * @return whether or not we should disable QJ
   */
  abstract boolean isDisableQJ();

  @Override
  String getMsgPrefix() {
    // Step messages for this command are looked up under this prefix followed by the step name.
    return "message.disableHA.step.";
  }

  /**
   * Runs before every test: two hosts, an HDFS service whose NameNodes nn1 on foo and sbn1 on bar
   * share nameservice ns2 and a shared edits directory, one DataNode, and a MapReduce service
   * pointed at hdfs1 through hdfs_service so disabling HA has another service to stop and start.
   */
  @Before
  public void createService() {
    // Base setup
    TestUtils
        .interpretCli(
            sdp,
            Lists.newArrayList("createhost foo foo 1.1.1.1 /default",
                "createhost bar bar 2.2.2.2 /default",
                "createcluster cluster1 5", "createservice hdfs1 HDFS cluster1",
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

                "createservice mapred1 MAPREDUCE cluster1",
                "createconfig hdfs_service hdfs1 mapred1",
                "createrole jt1 mapred1 foo JOBTRACKER",
                "createrole tt1 mapred1 bar TASKTRACKER",
                "createconfig jobtracker_mapred_local_dir_list /data mapred1 JOBTRACKER",
                "createconfig tasktracker_mapred_local_dir_list /data mapred1 TASKTRACKER"));

    // Add QJ stuff if needed
    if (isDisableQJ()) {
      // The QJ variant adds a third host so that three JournalNodes, one per host, exist for the
      // STOP_JNS and DELETE_JNS steps to act on.
      TestUtils
          .interpretCli(
              sdp,
              Lists.newArrayList("createhost baz baz 3.3.3.3 /default",
                  "createrole jn1 hdfs1 foo JOURNALNODE",
                  "createrole jn2 hdfs1 bar JOURNALNODE",
                  "createrole jn3 hdfs1 baz JOURNALNODE",
                  "createconfig dfs_journalnode_edits_dir /data hdfs1 JOURNALNODE"));
    }
  }

  /**
   * Command arguments of the wrong type should be rejected as illegal.
   */
  @Override
  @Test
  public void testIllegalArgument() {
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // A QuorumJournalArguments object is a different argument type from HaFedCommandArguments,
        // which is what makes the command reject it.
        QuorumJournalArguments args = new QuorumJournalArguments();
        DbCommand cmd =
            makeCmd(cmfEM, serviceName, getCommandName(),
                ImmutableSet.<DbRole>of(), args);
        // The command must end in the same failed state asserted by every rejection test here,
        // with the illegalArgument message as its result.
        check(cmd, false, false);
        assertEquals(I18n
            .t("message.command.service.hdfs.ha.illegalArgument"), cmd
            .getResultMessage());
      }
    });
  }

  /**
   * It should fail if any of the provided role names doesn't exist in cmdb.
   */
  @Test
  public void testIllegalArgumentAnnNotExist() {
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        HaFedCommandArguments args = getArguments(cmfEM);
        args.setAnnName("blah");
        // The SNN configs are emptied as well, yet the expected message is missingRole and not
        // snnNotConfigurable, so the missing-role check has to run before the SNN config check.
        args.setSnnConfigs(ImmutableMap.<String, String> of());
        DbCommand cmd =
            makeCmd(cmfEM, serviceName, getCommandName(),
                ImmutableSet.<DbRole>of(), args);
        check(cmd, false, false);
        assertEquals(I18n.t("message.command.service.hdfs.ha.missingRole",
            "blah"), cmd.getResultMessage());
      }
    });
  }

  /**
   * In most of the cases, snn configs should not be empty. Check this.
   */
  @Test
  public void testIllegalArgumentEmptySnnConfigs() {
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        HaFedCommandArguments args = getArguments(cmfEM);
        // With valid role names but no SNN configs, the command rejects the request with the
        // snnNotConfigurable message, which names the SNN role from args.
        args.setSnnConfigs(ImmutableMap.<String, String> of());
        DbCommand cmd =
            makeCmd(cmfEM, serviceName, getCommandName(),
                ImmutableSet.<DbRole>of(), args);
        check(cmd, false, false);
        assertEquals(I18n.t(
            "message.command.service.hdfs.disableHA.snnNotConfigurable",
            args.getSnnName()), cmd.getResultMessage());
      }
    });
  }

  /**
   * Check that the command fails early when attempting to disable HA
   * with auto failover enabled.
   */
  @Test
  public void testAutoFailoverEnabled() {
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Config changes go through beginConfigWork first, and the flag is then set on the role
        // level of both NameNodes so the command finds auto failover enabled whichever one it
        // checks.
        om.beginConfigWork(cmfEM,
            "testing disable ha should fail when auto failover is enabled");

        // Set the auto failover flag on both Namenodes
        DbRole ann = cmfEM.findRoleByName("nn1");
        om.setConfig(cmfEM, HdfsParams.AUTOFAILOVER_ENABLED, true,
            ann.getService(), ann, null, null, null);
        DbRole sbn = cmfEM.findRoleByName("sbn1");
        om.setConfig(cmfEM, HdfsParams.AUTOFAILOVER_ENABLED, true,
            sbn.getService(), sbn, null, null, null);

        // The arguments are built after the flag is set, and the command fails at once with
        // autoFailoverEnabled before any step runs.
        HaFedCommandArguments args = getArguments(cmfEM);
        DbCommand cmd =
            makeCmd(cmfEM, serviceName, getCommandName(),
                ImmutableSet.<DbRole>of(), args);
        check(cmd, false, false);
        assertEquals(I18n
            .t("message.command.service.hdfs.disableHA.autoFailoverEnabled"),
            cmd.getResultMessage());
      }
    });
  }

  /**
   * If the intended ANN is deleted between updates, the command should fail
   * gracefully.
   */
  @Test
  public void testAnnDeletedBetweenUpdates() {
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCommand cmd = makeCmd(cmfEM);
        // The first check shows the command was accepted, so the later failure comes from the
        // update after the ANN is deleted and not from validation.
        check(cmd, true, false);
        DbService service = cmfEM.findServiceByName(serviceName);
        CommandHandler cmdHandler =
            shr.get(service).getServiceCommand(getCommandName());

        // Deleting the ANN between updates makes the next update end the command with missingRole
        // naming the deleted role.
        om.deleteRole(cmfEM, annName);
        cmdHandler.update(cmfEM, cmd);
        check(cmd, false, false);
        assertEquals(I18n.t("message.command.service.hdfs.ha.missingRole",
            annName), cmd.getResultMessage());
      }
    });
  }

  /**
   * If the intended SNN is deleted between updates, the command should fail
   * gracefully.
   */
  @Test
  public void testSnnDeletedBetweenUpdates() {
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Enable HDFS for this test.
        TestUtils.startRole(cmfEM, annName);
        // Enable MAPRED for this test (should test that it is disabled later).
        TestUtils.startService(cmfEM, "mapred1", shr);
        DbRole jtRole = cmfEM.findRoleByName("jt1");
        assertEquals(RoleState.RUNNING, jtRole.getConfiguredStatusEnum());

        DbCommand cmd = makeCmd(cmfEM);
        check(cmd, true, false);
        DbService service = cmfEM.findServiceByName(serviceName);
        CommandHandler cmdHandler =
            shr.get(service).getServiceCommand(getCommandName());

        // Let host health checks use the real implementation.
        Mockito.when(hostHandler.isHostHealthy(Matchers.any(DbHost.class))).thenCallRealMethod();

        cmdHandler.update(cmfEM, cmd);

        checkAndCompleteStep(cmfEM, cmdHandler, cmd,
            DisableHACommand.DisableStepDesc.STOP_CLUSTER, 1);

        // The JobTracker's processes are stopped by hand and the whole command tree updated so the
        // STOP_CLUSTER child can see the stop and let the NameNode steps proceed.
        TestUtils.stopRoleProcesses(jtRole);
        TestUtils.recursiveUpdateCommand(cmfEM, cmd, shr);
        assertEquals(RoleState.STOPPED, jtRole.getConfiguredStatusEnum());

        // Continue with the NN steps.
        checkAndCompleteStep(cmfEM, cmdHandler, cmd,
            DisableHACommand.DisableStepDesc.FAILOVER, 2);
        checkAndCompleteStep(cmfEM, cmdHandler, cmd,
            DisableHACommand.DisableStepDesc.SAFEMODE_ENTER, 3);
        checkAndCompleteStep(cmfEM, cmdHandler, cmd,
            DisableHACommand.DisableStepDesc.SAVE_NAMESPACE, 4);
        checkAndCompleteStep(cmfEM, cmdHandler, cmd,
            DisableHACommand.DisableStepDesc.SAFEMODE_LEAVE, 5);
        // This extra update moves past SAFEMODE_LEAVE; the SNN role is expected to exist once it
        // returns and the command is still running.
        cmdHandler.update(cmfEM, cmd);

        String snnName =
            HaFedWizardUtils.getRoleName(cmfEM, service,
                HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.name(), snnHostId);
        DbRole snn = cmfEM.findRoleByName(snnName);
        assertNotNull(snn);
        check(cmd, true, false);

        // Removing the newly created SNN before the next update makes the command fail with
        // missingRole naming that SNN.
        om.deleteRole(cmfEM, snnName);
        cmdHandler.update(cmfEM, cmd);
        check(cmd, false, false);
        assertEquals(I18n.t("message.command.service.hdfs.ha.missingRole",
            snnName), cmd.getResultMessage());
      }
    });
  }

  @Test
  public void testUpdate() {
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Simulate host heartbeats.
        TestUtils.startAllHosts(cmfEM, CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);

        TestUtils.startRole(cmfEM, sbnName, shr);
        // Enable MAPRED for this test (should test that it is disabled later).
        TestUtils.startRole(cmfEM, jtName, shr);
        DbRole jtRole = cmfEM.findRoleByName("jt1");
        assertEquals(RoleState.RUNNING, jtRole.getConfiguredStatusEnum());

        // Start the wizard.
        DbCommand cmd = makeCmd(cmfEM);
        check(cmd, true, false);
        DbService service = cmfEM.findServiceByName(serviceName);
        CommandHandler cmdHandler =
            shr.get(service).getServiceCommand(getCommandName());

        // Counts the child commands expected after each step. Traced through the calls below:
        // STOP_CLUSTER 1, START_ANN 2, WAIT_ANN_START 3, FAILOVER 4, SAFEMODE_ENTER 5,
        // SAVE_NAMESPACE 6, SAFEMODE_LEAVE 7, STOP_SBN 8, CREATE_SNN 8, DELETE_SBN 7. The QJ
        // variant adds STOP_ANN for 8, with STOP_JNS, DELETE_JNS and CONFIGURE_ROLES staying at 8,
        // then RESTART_SERVICE 9 and START_CLUSTER 10; without QJ the last three values are 7, 8
        // and 9.
        int numChildren = 0;

        // Begins by stopping the cluster.
        cmdHandler.update(cmfEM, cmd);
        checkAndCompleteStep(cmfEM, cmdHandler, cmd,
            DisableHACommand.DisableStepDesc.STOP_CLUSTER, ++numChildren);
        // Right after STOP_CLUSTER the JobTracker is only STOPPING; it reaches a stopped state
        // once its processes are stopped and the tree is updated.
        assertEquals(RoleState.STOPPING, jtRole.getConfiguredStatusEnum());

        TestUtils.stopRoleProcesses(jtRole);
        TestUtils.recursiveUpdateCommand(cmfEM, cmd, shr);

        // Starts the ANN.
        checkCommandStep(cmfEM, cmdHandler, cmd,
            DisableHACommand.DisableStepDesc.START_ANN);
        cmdHandler.update(cmfEM, cmd);
        // START_ANN is driven by hand rather than through checkAndCompleteStep because the ANN
        // must be started by the simulated start below.
        Assert.assertEquals(++numChildren, cmd.getChildren().size());

        // Simulate the start for this test. Also run all the descendants of the
        // command and the roles themselves to update the command tree state.
        TestUtils.simulateStartRole(cmfEM, annName, shr);
        TestUtils.recursiveUpdateCommand(cmfEM, cmd, shr);
        DbRole ann = cmfEM.findRoleByName(annName);
        assertEquals(RoleState.RUNNING, ann.getConfiguredStatusEnum());
        check(cmd, true, false);

        // Updates the command for the Wait ANN start step.
        cmdHandler.update(cmfEM, cmd);
        checkAndCompleteStep(cmfEM, cmdHandler, cmd,
            DisableHACommand.DisableStepDesc.WAIT_ANN_START, ++numChildren);

        // Continue with the NN steps.
        checkAndCompleteStep(cmfEM, cmdHandler, cmd,
            DisableHACommand.DisableStepDesc.FAILOVER, ++numChildren);
        checkAndCompleteStep(cmfEM, cmdHandler, cmd,
            DisableHACommand.DisableStepDesc.SAFEMODE_ENTER, ++numChildren);
        checkAndCompleteStep(cmfEM, cmdHandler, cmd,
            DisableHACommand.DisableStepDesc.SAVE_NAMESPACE, ++numChildren);
        checkAndCompleteStep(cmfEM, cmdHandler, cmd,
            DisableHACommand.DisableStepDesc.SAFEMODE_LEAVE, ++numChildren);

        // Stops the SBN.
        checkCommandStep(cmfEM, cmdHandler, cmd,
            DisableHACommand.DisableStepDesc.STOP_SBN);

        // Update the command for the stop SBN step.
        cmdHandler.update(cmfEM, cmd);
        Assert.assertEquals(++numChildren, cmd.getChildren().size());

        // The SBN stop is simulated here, and the recursive update that follows lets the STOP_SBN
        // child complete.
        TestUtils.simulateStopRole(cmfEM, sbnName);

        // Update the command tree for this test and then assert that the SBN
        // stops.
        TestUtils.recursiveUpdateCommand(cmfEM, cmd, shr);
        check(cmd, true, false);

        // Creates the SNN.
        String snnName =
            HaFedWizardUtils.getRoleName(cmfEM, service,
                HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.name(), snnHostId);
        // The SNN role must not exist before CREATE_SNN and must exist after it; its name comes
        // from the same getRoleName lookup the command uses for snnHostId.
        assertNull(cmfEM.findRoleByName(snnName));
        checkAndCompleteStep(cmfEM, cmdHandler, cmd,
            DisableHACommand.DisableStepDesc.CREATE_SNN, numChildren);
        DbRole snn = cmfEM.findRoleByName(snnName);
        assertNotNull(snn);

        // Delete SBN.
        assertNotNull(cmfEM.findRoleByName(sbnName));
        // The expected child count is one lower for DELETE_SBN than for CREATE_SNN.
        checkAndCompleteStep(cmfEM, cmdHandler, cmd,
            DisableHACommand.DisableStepDesc.DELETE_SBN, --numChildren);
        assertNull(cmfEM.findRoleByName(sbnName));
        check(cmd, true, false);

        // Stop + delete the QJ roles, if configured to do so
        if (isDisableQJ()) {
        // Stop the ANN next.
        checkCommandStep(cmfEM, cmdHandler, cmd,
            DisableHACommand.DisableStepDesc.STOP_ANN);
        // Update the command for the stop ANN step.
        cmdHandler.update(cmfEM, cmd);
        // Counts the STOP_ANN child added by the update above; STOP_JNS and DELETE_JNS are then
        // checked against this same count.
        ++numChildren;
        TestUtils.simulateStopRole(cmfEM, annName);

        // Update the command tree for this test and then assert that the ANN
        // stops.
        TestUtils.recursiveUpdateCommand(cmfEM, cmd, shr);
        assertEquals(RoleState.STOPPED, ann.getConfiguredStatusEnum());
        check(cmd, true, false);

        // Stop and delete the journal nodes.
        checkAndCompleteStep(cmfEM, cmdHandler, cmd,
            DisableHACommand.DisableStepDesc.STOP_JNS, numChildren);
        assertNotNull(cmfEM.findRoleByName("jn1"));
        assertNotNull(cmfEM.findRoleByName("jn2"));
        assertNotNull(cmfEM.findRoleByName("jn3"));
        checkAndCompleteStep(cmfEM, cmdHandler, cmd,
            DisableHACommand.DisableStepDesc.DELETE_JNS, numChildren);
        assertNull(cmfEM.findRoleByName("jn1"));
        assertNull(cmfEM.findRoleByName("jn2"));
        assertNull(cmfEM.findRoleByName("jn3"));
        check(cmd, true, false);
        } // (end isDisableQJ)

        // Configure the roles; the HA-related configs should be gone.
        checkAndCompleteStep(cmfEM, cmdHandler, cmd,
            DisableHACommand.DisableStepDesc.CONFIGURE_ROLES, numChildren);
        // After CONFIGURE_ROLES the SNN must have no nameservice and the ANN neither a federation
        // nameservice nor a shared edits directory; each value is read through its parameter for
        // the service version, and null means the config is absent.
        try {
          String snnNS =
              HdfsParams.DFS_SECONDARYNAMENODE_NAMESERVICE.extractFromStringMap(
                  snn.getConfigsMap(), service.getServiceVersion());
          String annNS =
              HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE
                  .extractFromStringMap(ann.getConfigsMap(),
                      service.getServiceVersion());
          String annSharedDir =
              HdfsParams.DFS_NAMENODE_SHARED_EDITS_DIR.extractFromStringMap(
                  ann.getConfigsMap(), service.getServiceVersion());

          assertNull(snnNS);
          assertNull(annNS);
          assertNull(annSharedDir);
        } catch (ParamParseException e) {
          // A ParamParseException is rethrown unchecked so that a parse failure fails the test.
          throw new RuntimeException(e);
        }

        // Restart NN.
        checkCommandStep(cmfEM, cmdHandler, cmd,
            DisableHACommand.DisableStepDesc.RESTART_SERVICE);
        cmdHandler.update(cmfEM, cmd);
        // Counts the RESTART_SERVICE child created by the update above before the restart is
        // simulated.
        ++numChildren;

        // Restart all roles in the service.
        TestUtils.simulateRestartRoles(cmfEM, shr, cmd,
            Lists.newArrayList(annName, snnName, dnName));
        // After the simulated restart the ANN is BUSY rather than RUNNING until its nnRpcWait
        // process is seen to exit.
        assertEquals(RoleState.BUSY, ann.getConfiguredStatusEnum());

        // Simulate the nnRpcWaitProc exit
        DbProcess rpcWaitProc = getRunningRpcWaitProcess(ann);
        rpcWaitProc.setProcessHeartbeat(
            TestUtils.makeProcessHeartbeat(rpcWaitProc, ProcessState.EXITED, 0));

        // Make sure the host is still marked good after restarting.
        TestUtils
            .goodHost(cmfEM, ann.getHost().getHostId(), Enums.HostCDHVersion.oldestSupportedVersion());

        // Simulate role restarts verbatim
        TestUtils.recursiveUpdateCommand(cmfEM, cmd, shr);
        assertEquals(RoleState.RUNNING, ann.getConfiguredStatusEnum());
        assertEquals(RoleState.RUNNING, snn.getConfiguredStatusEnum());
        DbRole dn = cmfEM.findRoleByName(dnName);
        assertEquals(RoleState.RUNNING, dn.getConfiguredStatusEnum());

        // Start other services.
        checkAndCompleteStep(cmfEM, cmdHandler, cmd,
            DisableHACommand.DisableStepDesc.START_CLUSTER, ++numChildren);
        // START_CLUSTER only sets the MapReduce roles to STARTING; they become RUNNING after their
        // starts are simulated and the tree is updated.
        assertEquals(RoleState.STARTING, jtRole.getConfiguredStatusEnum());
        DbRole ttRole = cmfEM.findRoleByName(ttName);
        assertEquals(RoleState.STARTING, ttRole.getConfiguredStatusEnum());
        TestUtils.simulateStartRole(cmfEM, jtName, shr);
        TestUtils.simulateStartRole(cmfEM, ttName, shr);
        TestUtils.recursiveUpdateCommand(cmfEM, cmd, shr);
        assertEquals(RoleState.RUNNING, jtRole.getConfiguredStatusEnum());
        assertEquals(RoleState.RUNNING, ttRole.getConfiguredStatusEnum());
        // A second recursive update lets the command tree record that the MapReduce roles are now
        // running before the final check expects success.
        TestUtils.recursiveUpdateCommand(cmfEM, cmd, shr);

        // At the end, the command should have all steps succeeded and result
        // message should show success.
        check(cmd, false, true);
      }
    });
  }

  /**
   * Returns the running nnRpcWait process of the given namenode, asserting
   * that there is at most one.
   */
  private DbProcess getRunningRpcWaitProcess(DbRole nn) {
    // Scans every process of the NameNode and keeps the one running process named
    // hdfs-NAMENODE-nnRpcWait. The assert fails as soon as a second match is found; with no match
    // the result is null.
    DbProcess rpcWaitProc = null;
    for (DbProcess proc : nn.getImmutableProcesses()) {
      if (proc.getName().equals("hdfs-NAMENODE-nnRpcWait") &&
          proc.isRunning()) {
        assertNull(
            "Multiple active nnRpcWait processes found; expected exactly one",
            rpcWaitProc);
        rpcWaitProc = proc;
      }
    }
    return rpcWaitProc;
  }

  @Override
  protected I18nKey[] getI18nKeyValues() {
    // Gives the base test every message key of DisableHACommand.
    return DisableHACommand.I18nKeys.values();
  }
}
