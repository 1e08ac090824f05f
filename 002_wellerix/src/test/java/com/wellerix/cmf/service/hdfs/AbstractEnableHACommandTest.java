/*
 * Abstract JUnit base that drives the EnableHA command through its step sequence on a small
 * fixture cluster with HDFS and a dependent MapReduce service. Subclasses choose whether a quorum
 * journal is enabled and which hosts get JournalNodes, and getArguments feeds those choices into
 * the wizard helpers to build the command arguments. createService builds the fixture before each
 * test and after() wipes the database. testUpdate advances the command one step at a time,
 * simulating role state changes and counting the child commands each step should create.
 */
package com.wellerix.cmf.service.hdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.command.HaFedCommandArguments;
import com.wellerix.cmf.command.JournalNodeArguments;
import com.wellerix.cmf.command.QuorumJournalArguments;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.hdfs.AbstractHaFedCommand.Step;
import com.wellerix.cmf.service.hdfs.EnableHACommand.EnableStepDesc;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.cmf.cluster.AutoConfigCollection;
import com.wellerix.server.cmf.cluster.AutoConfigComparator;
import com.wellerix.server.web.cmf.hdfs.HaFedWizardUtils;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public abstract class AbstractEnableHACommandTest extends AbstractHaFedCommandTest {

  /**
   * Must match the MapReduce service created in createService; testUpdate uses it to simulate
   * client config deployment for that service.
   */
  private static final String mrServiceName = "mapred1";

  @Override
  String getCommandName() {
    return "EnableHA";
  }

  /**
   * Builds arguments the way the wizard would: it computes auto-configs for the active NameNode
   * and the standby host, prepares QuorumJournalArguments from them, then swaps the NameNode
   * configs for a small fixed map. From the auto-configs only the nameservice value is kept.
   */
  @Override
  HaFedCommandArguments getArguments(CmfEntityManager cmfEM) {
    DbService hdfs = cmfEM.findServiceByName(serviceName);
    HdfsServiceHandler hdfsSH = (HdfsServiceHandler) shr.get(hdfs);
    DbRole nn1 = cmfEM.findRoleByName(annName);
    AutoConfigComparator cmp = new AutoConfigComparator(shr);
    // The auto-config result depends on the QJ choice and the JournalNode host set, so both
    // subclass hooks are passed in here as well as below.
    AutoConfigCollection acc =
        HaFedWizardUtils.getAutoConfigsForEnableHA(cmfEM, hdfsSH, nn1, sbnHostId, isEnableQJ(),
            getJnHostIds(), cmp);
    QuorumJournalArguments args =
        HaFedWizardUtils.prepareEnableHaArguments(cmfEM, hdfsSH, nn1, sbnHostId, isEnableQJ(),
            getJnHostIds(), acc, true, true);
    // use nameservice name from auto-confs
    String nameservice =
        args.getAnnConfigs().get(HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE.getTemplateName());
    // This new map replaces the prepared NameNode configs wholesale, so any other auto-config key
    // the wizard produced for the NameNodes is dropped.
    Map<String, String> annConfigs = Maps.newHashMap();
    annConfigs.put(HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE.getTemplateName(), nameservice);
    annConfigs.put(HdfsParams.DFS_NAME_DIR_LIST.getTemplateName(), "/dfs/nn");
    // Without QJ the NameNodes get a shared edits directory. With QJ each JournalNode gets an
    // edits dir and the quorum journal name is set to the nameservice, which testUpdate later
    // expects to read back as "nameservice1".
    if (!isEnableQJ()) {
      annConfigs.put(HdfsParams.DFS_NAMENODE_SHARED_EDITS_DIR.getTemplateName(), "/dfs/shared");
    } else {
      for (JournalNodeArguments jnArgs : args.getJns()) {
        Map<String, String> jnConfigs = Maps.newHashMap();
        // Entries are copied into a fresh HashMap before the edits dir is added, so the map
        // returned by getJnConfigs is not changed in place.
        jnConfigs.putAll(jnArgs.getJnConfigs());
        jnConfigs.put(HdfsParams.DFS_JOURNALNODE_EDITS_DIR.getTemplateName(), "/dfs/jn");
        jnArgs.setJnConfigs(jnConfigs);
      }
      annConfigs.put(HdfsParams.DFS_NAMENODE_QUORUM_JOURNAL_NAME.getTemplateName(), nameservice);
    }
    args.setAnnConfigs(annConfigs);
    // The same map instance is given to both NameNodes, so later changes to one set would show in
    // the other.
    args.setSbnConfigs(annConfigs);
    return args;
  }

  /**
   * Returns true for tests that enable QJ.
   */
  abstract boolean isEnableQJ();

  /**
   * Returns host IDs which should have JournalNode.
   */
  abstract Set<String> getJnHostIds();

  @Override
  String getMsgPrefix() {
    return "message.enableHA.step.";
  }

  /**
   * Fixture with three hosts: nn1 on foo, snn1 and dn1 on bar, and MapReduce (jt1 on foo, tt1 on
   * bar) tied to hdfs1 through hdfs_service. baz has no roles here; in the QJ flow testUpdate
   * expects a JournalNode on it. The MapReduce dependency is why the command passes through
   * STOP_CLUSTER.
   */
  @Before
  public void createService() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createhost bar bar 2.2.2.2 /default",
        "createhost baz baz 3.3.3.3 /default",
        "createcluster cluster1 5",
        "createservice hdfs1 HDFS cluster1",
        "createrole nn1 hdfs1 foo NAMENODE",
        "createrole snn1 hdfs1 bar SECONDARYNAMENODE",
        "createrole dn1 hdfs1 bar DATANODE",
        "createconfig dfs_name_dir_list /data hdfs1 nn1",
        "createconfig fs_checkpoint_dir_list /data hdfs1 SECONDARYNAMENODE",
        "createconfig dfs_data_dir_list /data hdfs1 DATANODE",
        "createservice mapred1 MAPREDUCE cluster1",
        "createconfig hdfs_service hdfs1 mapred1",
        "createrole jt1 mapred1 foo JOBTRACKER",
        "createrole tt1 mapred1 bar TASKTRACKER",
        "createconfig jobtracker_mapred_local_dir_list /data mapred1 JOBTRACKER",
        "createconfig tasktracker_mapred_local_dir_list /data mapred1 TASKTRACKER"));
  }

  /**
   * Clearing the database after each test lets the next createService recreate the same hosts and
   * names without clashes.
   */
  @After
  public void after() {
    cleanDatabase();
  }

  /**
   * Advances past CREATE_ROLES, deletes the standby NameNode it just created, and expects the next
   * update to end the command without success, with a missingRole message naming that role.
   */
  @Test
  public void testRoleDeletedBetweenUpdates() {
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // This should transition from CREATED -> STOP_CLUSTER
        DbCommand cmd = makeCmd(cmfEM);
        check(cmd, true, false);

        // We should stop in the STOP_CLUSTER step because of MAPREDUCE
        DbService service = cmfEM.findServiceByName(serviceName);
        CommandHandler cmdHandler = shr.get(service).getServiceCommand(getCommandName());
        // Nothing was started in this test, so STOP_CLUSTER is expected to finish with 0 children;
        // in testUpdate, where jt1 is running, the same step yields one child.
        checkAndCompleteStep(cmfEM, cmdHandler, cmd, EnableStepDesc.STOP_CLUSTER, 0);

        // This should transition from STOP_CLUSTER -> CREATE_ROLES
        checkAndCompleteStep(cmfEM, cmdHandler, cmd, EnableStepDesc.CREATE_ROLES, 0);

        // Delete one of the roles and update command: we should fail because
        // we removed a role.
        String sbnName =
            HaFedWizardUtils.getRoleName(cmfEM, service,
                HdfsServiceHandler.RoleNames.NAMENODE.name(), sbnHostId);
        // The standby NameNode exists only after CREATE_ROLES, so it has to be deleted at this
        // point for the missing-role path to be reached.
        om.deleteRole(cmfEM, sbnName);
        cmdHandler.update(cmfEM, cmd);
        check(cmd, false, false);
        assertTrue(cmd.getResultMessage().contains(
            I18n.t("message.command.service.hdfs.ha.missingRole", sbnName)));
      }
    });
  }

  /**
   * With snnName null, the step list built at creation should omit DELETE_SNN, so it is one entry
   * shorter than the full step description list.
   */
  @Test
  public void testNoSnnNoDeleteRole() {
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        HaFedCommandArguments args = getArguments(cmfEM);
        // if snnName is set to null, should skip DELETE_SNN step
        args.setSnnName(null);
        DbCommand cmd = makeCmd(cmfEM, serviceName, getCommandName(), ImmutableSet.<DbRole>of(), args);
        check(cmd, true, false);
        // The internal state is JSON bytes; the anonymous TypeReference keeps the generic
        // parameter so the steps deserialize as Step objects.
        HaFedCommandState<HaFedCommandArguments> state =
            JsonUtil2.valueFromBytes(new TypeReference<HaFedCommandState<HaFedCommandArguments>>() {
            }, cmd.getInternalState());
        assertEquals(getStepDescLength() - 1, state.steps.size());
        for (Step s : state.steps) {
          // Enum constants are singletons, so the reference comparison made by assertNotSame is
          // enough to rule out DELETE_SNN.
          assertNotSame(EnableStepDesc.DELETE_SNN, s.desc);
        }
      }
    });
  }

  /**
   * Full happy-path walk through every step. numChildren holds the expected child command count:
   * steps that issue work increment it, and CREATE_ROLES, DELETE_SNN and CONFIGURE_ROLES keep it
   * unchanged. Trace: STOP_CLUSTER 1, STOP_HDFS 2, still 2 through CONFIGURE_ROLES,
   * VALIDATE_SBN_NAME_DIRS 3, START_JNS 4 with QJ, then FORMAT 5 (or 4 without QJ).
   */
  @Test
  public void testUpdate() {
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {

        // Hosts are started and jt1 is running, so STOP_CLUSTER has a real role to stop rather
        // than completing at once.
        TestUtils.startAllHosts(cmfEM, Enums.HostCDHVersion.oldestSupportedVersion());
        TestUtils.startRole(cmfEM, annName, shr);
        TestUtils.startRole(cmfEM, snnName, shr);
        TestUtils.startRole(cmfEM, dnName, shr);
        TestUtils.startRole(cmfEM, jtName, shr);
        DbRole jtRole = cmfEM.findRoleByName("jt1");
        assertEquals(RoleState.RUNNING, jtRole.getConfiguredStatusEnum());

        // This should transition from CREATED -> STOP_CLUSTER
        DbCommand cmd = makeCmd(cmfEM);
        check(cmd, true, false);

        // We should stop in the STOP_CLUSTER step because MAPREDUCE is running
        DbService service = cmfEM.findServiceByName(serviceName);
        CommandHandler cmdHandler = shr.get(service).getServiceCommand(getCommandName());
        int numChildren = 0;

        // This update makes the STOP_CLUSTER child, which is why jt1 is STOPPING just after.
        cmdHandler.update(cmfEM, cmd);
        checkAndCompleteStep(cmfEM, cmdHandler, cmd, EnableStepDesc.STOP_CLUSTER, ++numChildren);
        assertEquals(RoleState.STOPPING, jtRole.getConfiguredStatusEnum());
        // The role process is stopped first and then the update is pushed down the command tree,
        // so both the child and the parent see the stop before the next step.
        TestUtils.stopRoleProcesses(jtRole);
        TestUtils.recursiveUpdateCommand(cmfEM, cmd, shr);

        // Now that the cluster is stopped, should see STOP_HDFS
        cmdHandler.update(cmfEM, cmd);
        // checkCommandStep only checks the current step; the child count is then checked by hand
        // once the update has created the stop command.
        checkCommandStep(cmfEM, cmdHandler, cmd, EnableStepDesc.STOP_HDFS);
        ++numChildren;
        assertEquals(numChildren, cmd.getChildren().size());
        TestUtils.simulateStopRole(cmfEM, annName);
        TestUtils.simulateStopRole(cmfEM, snnName);
        TestUtils.simulateStopRole(cmfEM, dnName);
        TestUtils.recursiveUpdateCommand(cmfEM, cmd, shr);

        // Make sure the roles are really stopped
        DbRole ann = cmfEM.findRoleByName(annName);
        assertEquals(RoleState.STOPPED, ann.getConfiguredStatusEnum());
        DbRole snn = cmfEM.findRoleByName(snnName);
        assertEquals(RoleState.STOPPED, snn.getConfiguredStatusEnum());
        DbRole dn = cmfEM.findRoleByName(dnName);
        assertEquals(RoleState.STOPPED, dn.getConfiguredStatusEnum());

        // Will complete instantly, nothing else to do
        check(cmd, true, false);

        // Should be no SBN
        String sbnName =
            HaFedWizardUtils.getRoleName(cmfEM, service,
                HdfsServiceHandler.RoleNames.NAMENODE.name(), sbnHostId);
        // The standby NameNode must not exist before CREATE_ROLES; the next two asserts show that
        // step adds it while leaving the SecondaryNameNode in place.
        assertNull(cmfEM.findRoleByName(sbnName));

        // Now we should be in CREATE_ROLES
        checkAndCompleteStep(cmfEM, cmdHandler, cmd, EnableStepDesc.CREATE_ROLES, numChildren);

        assertNotNull(cmfEM.findRoleByName(sbnName));
        assertNotNull(cmfEM.findRoleByName(snnName));

        // Now we should be in DELETE_SNN
        checkAndCompleteStep(cmfEM, cmdHandler, cmd, EnableStepDesc.DELETE_SNN, numChildren);

        // DELETE_SNN is the step that removes the SecondaryNameNode.
        assertNull(cmfEM.findRoleByName(snnName));

        // Will complete instantly, nothing else to do
        check(cmd, true, false);

        // Now we should be in CONFIGURE_ROLES
        checkAndCompleteStep(cmfEM, cmdHandler, cmd, EnableStepDesc.CONFIGURE_ROLES, numChildren);

        // Make sure the nameservice and nn ensembles are properly configured
        DbRole sbn = cmfEM.findRoleByName(sbnName);
        // extractFromStringMap can throw the checked ParamParseException; the catch rethrows it
        // unchecked so a parse failure fails the test.
        try {
          String ns =
              HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE.extractFromStringMap(
                  sbn.getConfigsMap(), service.getServiceVersion());
          assertEquals("nameservice1", ns);

          // Check fencing method
          String fencingScript =
              Iterables.getOnlyElement(HdfsParams.DFS_HA_FENCING_METHODS.extractFromStringMap(
                  service.getServiceConfigsMap(), service.getServiceVersion()));
          if (isEnableQJ()) {
            assertEquals("shell(true)", fencingScript);
            // Check quorum journal name
            String qjName =
                HdfsParams.DFS_NAMENODE_QUORUM_JOURNAL_NAME.extractFromStringMap(
                    sbn.getConfigsMap(), service.getServiceVersion());
            assertEquals("nameservice1", qjName);
            qjName =
                HdfsParams.DFS_NAMENODE_QUORUM_JOURNAL_NAME.extractFromStringMap(
                    ann.getConfigsMap(), service.getServiceVersion());
            assertEquals("nameservice1", qjName);
            // The edits dir from getArguments is checked at the JournalNode base role config group
            // and again on every JournalNode role in it.
            DbRoleConfigGroup jnRcg =
                service.getBaseRoleConfigGroup(HdfsServiceHandler.RoleNames.JOURNALNODE.name());
            // journal node base
            assertEquals("/dfs/jn", HdfsParams.DFS_JOURNALNODE_EDITS_DIR.extractFromStringMap(
                service.getServiceConfigsMap(jnRcg), service.getServiceVersion()));
            // journal node role
            for (DbRole jn : jnRcg.getRoles()) {
              assertEquals("/dfs/jn", HdfsParams.DFS_JOURNALNODE_EDITS_DIR.extractFromStringMap(
                  jn.getConfigsMap(), service.getServiceVersion()));
            }
          } else {
            // no QJ, use default fencing script
            assertEquals("shell(./cloudera_manager_agent_fencer.py)", fencingScript);
          }
        } catch (ParamParseException e) {
          throw new RuntimeException(e);
        }

        // Now we should be in VALIDATE_SBN_NAME_DIRS
        checkAndCompleteStep(cmfEM, cmdHandler, cmd, EnableStepDesc.VALIDATE_SBN_NAME_DIRS,
            ++numChildren);

        // Check if QJ is enabled.
        if (isEnableQJ()) {

          // Should now be in START_JNS.
          checkCommandStep(cmfEM, cmdHandler, cmd, EnableStepDesc.START_JNS);

          // Issue updates so children are created.
          cmdHandler.update(cmfEM, cmd);
          // The update just issued creates the START_JNS child that starts the JournalNodes.
          ++numChildren;
          assertEquals(numChildren, cmd.getChildren().size());

          // Now simulate the roles starting running.
          String jn1Name =
              HaFedWizardUtils.getRoleName(cmfEM, service,
                  HdfsServiceHandler.RoleNames.JOURNALNODE.name(), annHostId);
          String jn2Name =
              HaFedWizardUtils.getRoleName(cmfEM, service,
                  HdfsServiceHandler.RoleNames.JOURNALNODE.name(), sbnHostId);
          String jn3Name =
              HaFedWizardUtils.getRoleName(cmfEM, service,
                  HdfsServiceHandler.RoleNames.JOURNALNODE.name(), "baz");
          // JournalNodes are expected on the active NameNode host, the standby host and baz; jn1
          // is STARTING until its start is simulated.
          DbRole jn1 = cmfEM.findRoleByName(jn1Name);
          assertEquals(RoleState.STARTING, jn1.getConfiguredStatusEnum());

          TestUtils.simulateStartRole(cmfEM, jn1Name, shr);
          TestUtils.simulateStartRole(cmfEM, jn2Name, shr);
          TestUtils.simulateStartRole(cmfEM, jn3Name, shr);
          TestUtils.recursiveUpdateCommand(cmfEM, cmd, shr);

          // After the simulated start is pushed through the command tree, jn1 is RUNNING and
          // START_JNS can complete.
          assertEquals(RoleState.RUNNING, jn1.getConfiguredStatusEnum());

          // Will complete instantly, nothing else to do
          check(cmd, true, false);
        }

        // Now on to FORMAT
        checkAndCompleteStep(cmfEM, cmdHandler, cmd, EnableStepDesc.FORMAT, ++numChildren);

        // INITIALIZE_SHARED_EDITS runs in both modes and adds one child each time.
        checkAndCompleteStep(cmfEM, cmdHandler, cmd, EnableStepDesc.INITIALIZE_SHARED_EDITS,
            ++numChildren);

        // Issue update to start creating the command
        checkCommandStep(cmfEM, cmdHandler, cmd, EnableStepDesc.START_ANN);
        // START_ANN only creates its child on this update; the child is then driven to RUNNING by
        // the simulated start.
        cmdHandler.update(cmfEM, cmd);
        ++numChildren;
        assertEquals(numChildren, cmd.getChildren().size());
        TestUtils.simulateStartRole(cmfEM, annName, shr);
        TestUtils.recursiveUpdateCommand(cmfEM, cmd, shr);
        assertEquals(RoleState.RUNNING, ann.getConfiguredStatusEnum());

        // Will complete instantly, nothing else to do
        check(cmd, true, false);

        // Should be in WAIT_ANN_START
        checkAndCompleteStep(cmfEM, cmdHandler, cmd, EnableStepDesc.WAIT_ANN_START, ++numChildren);

        // Should be in INITIALIZE_SBN_NAME_DIRS
        checkAndCompleteStep(cmfEM, cmdHandler, cmd, EnableStepDesc.INITIALIZE_SBN_NAME_DIRS,
            ++numChildren);

        // Now should be in START_SBN
        checkCommandStep(cmfEM, cmdHandler, cmd, EnableStepDesc.START_SBN);
        // START_SBN follows the same pattern as START_ANN: update to create the child, then
        // simulate the start.
        cmdHandler.update(cmfEM, cmd);
        ++numChildren;
        assertEquals(numChildren, cmd.getChildren().size());

        TestUtils.simulateStartRole(cmfEM, sbnName, shr);
        TestUtils.recursiveUpdateCommand(cmfEM, cmd, shr);
        assertEquals(RoleState.RUNNING, sbn.getConfiguredStatusEnum());
        check(cmd, true, false);

        // Will complete instantly, nothing else to do
        // Should be in WAIT_SBN_START
        checkAndCompleteStep(cmfEM, cmdHandler, cmd, EnableStepDesc.WAIT_SBN_START, ++numChildren);

        // Will complete instantly, nothing else to do
        // Should be in FAILOVER
        checkAndCompleteStep(cmfEM, cmdHandler, cmd, EnableStepDesc.FAILOVER, ++numChildren);

        // Will complete instantly, nothing else to do
        // Should be in CREATE_TMP_DIR
        checkAndCompleteStep(cmfEM, cmdHandler, cmd, EnableStepDesc.CREATE_TMP_DIR, ++numChildren);

        // should be in started hdfs
        checkCommandStep(cmfEM, cmdHandler, cmd, EnableStepDesc.START_HDFS);
        // Issue update to start creating the command
        cmdHandler.update(cmfEM, cmd);
        // The START_HDFS child is counted here; dn1 stays STARTING until its start is simulated
        // below.
        ++numChildren;
        assertEquals(numChildren, cmd.getChildren().size());

        // We should be waiting on dn still.
        assertEquals(RoleState.STARTING, dn.getConfiguredStatusEnum());
        // Simulate the roles starting.
        TestUtils.simulateStartRole(cmfEM, dnName, shr);
        // START_HDFS covers all HDFS roles, so both NameNodes are started again along with the
        // DataNode.
        TestUtils.simulateStartRole(cmfEM, annName, shr);
        TestUtils.simulateStartRole(cmfEM, sbnName, shr);
        TestUtils.recursiveUpdateCommand(cmfEM, cmd, shr);
        assertEquals(RoleState.RUNNING, dn.getConfiguredStatusEnum());

        // Will complete instantly, nothing else to do
        // Should be in START_CLUSTER
        check(cmd, true, false);
        // START_CLUSTER restarts the MapReduce roles stopped at STOP_CLUSTER, leaving jt1 and tt1
        // STARTING until simulated.
        checkAndCompleteStep(cmfEM, cmdHandler, cmd, EnableStepDesc.START_CLUSTER, ++numChildren);

        assertEquals(RoleState.STARTING, jtRole.getConfiguredStatusEnum());
        DbRole ttRole = cmfEM.findRoleByName(ttName);
        assertEquals(RoleState.STARTING, ttRole.getConfiguredStatusEnum());
        TestUtils.simulateStartRole(cmfEM, jtName, shr);
        TestUtils.simulateStartRole(cmfEM, ttName, shr);
        TestUtils.recursiveUpdateCommand(cmfEM, cmd, shr);
        assertEquals(RoleState.RUNNING, jtRole.getConfiguredStatusEnum());
        assertEquals(RoleState.RUNNING, ttRole.getConfiguredStatusEnum());

        // Will complete instantly, nothing else to do
        checkAndCompleteStep(cmfEM, cmdHandler, cmd, EnableStepDesc.DEPLOY_CLIENT_CONFIGS,
            ++numChildren);
        // Client configs are deployed on every host with HDFS roles; baz holds a JournalNode only
        // in the QJ flow, so it is deployed only then.
        TestUtils.simulateDeployHostConfig(cmfEM, service, "foo");
        TestUtils.simulateDeployHostConfig(cmfEM, service, "bar");
        if (isEnableQJ()) {
          TestUtils.simulateDeployHostConfig(cmfEM, service, "baz");
        }
        TestUtils.recursiveUpdateCommand(cmfEM, cmd, shr);

        // The MapReduce service's client configs are deployed on the same hosts.
        DbService mr = cmfEM.findServiceByName(mrServiceName);
        TestUtils.simulateDeployHostConfig(cmfEM, mr, "foo");
        TestUtils.simulateDeployHostConfig(cmfEM, mr, "bar");
        if (isEnableQJ()) {
          TestUtils.simulateDeployHostConfig(cmfEM, mr, "baz");
        }

        TestUtils.recursiveUpdateCommand(cmfEM, cmd, shr);
        cmdHandler.update(cmfEM, cmd);
        // After the last update the command is checked as finished and successful, unlike the
        // earlier checks made while it was still running.
        check(cmd, false, true);
      }
    });
  }

  @SuppressWarnings("serial")
  @Override
  public void testIllegalArgument() {
    // An empty QuorumJournalArguments is rejected when the command is created, leaving it ended
    // without success and holding the illegalArgument message.
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        QuorumJournalArguments args = new QuorumJournalArguments();
        DbCommand cmd =
            makeCmd(cmfEM, serviceName, getCommandName(), ImmutableSet.<DbRole>of(), args);
        check(cmd, false, false);
        assertEquals(I18n.t("message.command.service.hdfs.ha.illegalArgument"),
            cmd.getResultMessage());
      }
    });
  }

  /**
   * Supplies the EnableHACommand I18n keys to the parent test class.
   */
  @Override
  protected I18nKey[] getI18nKeyValues() {
    return EnableHACommand.I18nKeys.values();
  }
}
