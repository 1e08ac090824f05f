/*
 * Exercises the AddNameservice command against a simulated cluster where HDFS already has
 * nameservice ns1 and a MapReduce service depends on it. createService builds that cluster before
 * each test. getArguments runs the same wizard helpers the web flow uses to compute auto-configs
 * and arguments for a new nameservice ns2, then layers directory settings on top. The tests drive
 * the command through its handler step by step, simulating role processes and config deploys, and
 * check progress summaries, child command counts and the result message. Subclasses pick the
 * layout through isHA, which decides whether the second new role is a standby NameNode or a
 * SecondaryNameNode and which extra steps are expected.
 */
package com.wellerix.cmf.service.hdfs;

import static com.wellerix.cmf.model.RoleState.RUNNING;
import static com.wellerix.cmf.model.RoleState.STOPPED;
import static com.wellerix.cmf.model.RoleState.STOPPING;
import static com.wellerix.cmf.version.CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.command.HaFedCommandArguments;
import com.wellerix.cmf.command.ProgressSummary;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.server.cmf.cluster.AutoConfigCollection;
import com.wellerix.server.cmf.cluster.AutoConfigComparator;
import com.wellerix.server.web.cmf.hdfs.HaFedWizardUtils;
import com.wellerix.server.web.cmf.hdfs.NameserviceCreateInfo;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Common tests for AddNameservice, which applies to both HDFS HA and Federation.
 */
public abstract class AbstractAddNameserviceCommandTest extends AbstractHaFedCommandTest {
  /**
   * Must match the MapReduce service created in createService, because testUpdate looks it up by
   * this name to simulate its client config deploys.
   */
  private static final String mrServiceName = "mapred1";
  /**
   * Host ids must match hosts created in createService; "dos" receives the new active NameNode and
   * "tres" (otherHostId) the standby or SecondaryNameNode, depending on isHA.
   */
  protected static final String annHostId = "dos";
  protected static final String otherHostId = "tres";
  /**
   * testUpdate asserts that both new roles end up configured with this nameservice, distinct from
   * the existing ns1.
   */
  protected static final String newNameservice = "ns2";

  /**
   * Hosts dos and tres carry no roles, so the new nameservice's roles land on otherwise empty
   * hosts; jt1 gives testUpdate a role to start so that STOP_CLUSTER has something to stop.
   */
  @Before
  public void createService() {
    // An HDFS service with an existing nameservice ns1, plus a dependent MapReduce service.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createhost bar bar 2.2.2.2 /default",
        "createhost dos dos 1.1.1.2 /default",
        "createhost tres tres 1.1.1.3 /default",
        "createcluster cluster1 5",
        "createservice hdfs1 HDFS cluster1",
        "createrole dn1 hdfs1 bar DATANODE",
        "createconfig dfs_data_dir_list /data hdfs1 DATANODE",
        "createrole nn1 hdfs1 foo NAMENODE",
        "createrole sbn1 hdfs1 bar NAMENODE",
        "createconfig dfs_name_dir_list /data hdfs1 nn1",
        "createconfig dfs_name_dir_list /data hdfs1 sbn1",
        "createconfig dfs_federation_namenode_nameservice ns1 hdfs1 nn1",
        "createconfig dfs_federation_namenode_nameservice ns1 hdfs1 sbn1",
        // mapreduce service depends on HDFS
        "createservice mapred1 MAPREDUCE cluster1",
        "createrole jt1 mapred1 foo JOBTRACKER",
        "createconfig hdfs_service hdfs1 mapred1",
        "createrole tt1 mapred1 bar TASKTRACKER",
        "createconfig jobtracker_mapred_local_dir_list /data mapred1 JOBTRACKER",
        "createconfig tasktracker_mapred_local_dir_list /data mapred1 TASKTRACKER"
    ));
  }

  /**
   * Used both to look up the command handler on the HDFS service handler and to create the
   * command, so it must match the name that handler registers.
   */
  @Override
  String getCommandName() {
    return "AddNameservice";
  }

  @Override
  HaFedCommandArguments getArguments(CmfEntityManager cmfEM) {
    // Simulate the HDFS service & wizard. Since we aren't going through the web.
    DbService hdfs = cmfEM.findServiceByName(serviceName);
    // The cast assumes the registry returns an HdfsServiceHandler for an HDFS service; any other
    // handler type would throw ClassCastException here.
    HdfsServiceHandler hdfsSH = (HdfsServiceHandler)shr.get(hdfs);

    NameserviceCreateInfo nsci = getNameserviceCreateInfo();
    AutoConfigComparator cmp = new AutoConfigComparator(shr);

    // Auto-configs are computed from the same wizard input later turned into arguments, so the
    // role placement in nsci drives both steps.
    AutoConfigCollection acc = HaFedWizardUtils.getAutoConfigsForAddNameservice(cmfEM, hdfsSH, hdfs, nsci, cmp);
    HaFedCommandArguments args =
        HaFedWizardUtils.prepareAddNameserviceArguments(cmfEM, hdfs, nsci, acc, false, true);

    // Add directory configs on top of the prepared arguments
    Map<String, String> annConfigs = Maps.newHashMap(args.getAnnConfigs());

    // The wizard's ANN configs were copied into a new mutable map first, so adding the name and
    // shared edits dirs leaves the map held by args untouched until it is set back; putAll
    // replaces any values the wizard had already chosen for these two keys.
    annConfigs.putAll(ImmutableMap.of(
        HdfsParams.DFS_NAME_DIR_LIST.getTemplateName(), "/dfs/nn",
        HdfsParams.DFS_NAMENODE_SHARED_EDITS_DIR.getTemplateName(), "/dfs/shared"));

    // The same map is set as the standby's configs, so in HA runs both NameNodes get identical
    // name and shared edits dirs; it is set even when isHA is false.
    args.setAnnConfigs(annConfigs);
    args.setSbnConfigs(annConfigs);

    // Copied for the same reason as the ANN map; the SecondaryNameNode only gets a checkpoint dir
    // added.
    Map<String, String> snnConfigs = Maps.newHashMap(args.getSnnConfigs());
    snnConfigs.put(HdfsParams.FS_CHECKPOINT_DIR_LIST.getTemplateName(), "/dfs/snn");
    args.setSnnConfigs(snnConfigs);
    return args;
  }

  /**
   * Prefix of the i18n keys for the step messages of this command, matching the
   * "message.addNameservice.step." keys.
   */
  @Override
  String getMsgPrefix() {
    return "message.addNameservice.step.";
  }

  /**
   * True makes the wizard input enable HA with a standby on otherHostId; false puts a
   * SecondaryNameNode there instead, and testUpdate expects the HA-only steps only when true.
   */
  protected abstract boolean isHA();

  /**
   * Builds the wizard input that getArguments feeds to both HaFedWizardUtils calls; the new roles
   * go on annHostId and otherHostId.
   */
  private NameserviceCreateInfo getNameserviceCreateInfo() {
    NameserviceCreateInfo nsci = new NameserviceCreateInfo();
    nsci.setAnnHostId(annHostId);
    if (isHA()) {
      nsci.setEnableHA(true);
      nsci.setSbnHostId(otherHostId);
    } else {
      nsci.setSnnHostId(otherHostId);
    }
    nsci.setName(newNameservice);
    // Two mount points for ns2.
    nsci.setMountPoints(Lists.newArrayList("/ns2Eins", "/ns2Zwei"));
    return nsci;
  }

  /**
   * Setting both an SBN and an SNN name on one argument set is expected to be rejected with the
   * illegalArgument result message instead of starting any step.
   */
  @Test
  public void testIllegalArgumentBothSbnSnnSpecified() {
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        HaFedCommandArguments args = getArguments(cmfEM);
        args.setAnnName("blah");
        args.setSbnName("sbn");
        args.setSnnName("snn");

        DbCommand cmd = makeCmd(cmfEM, serviceName, getCommandName(), ImmutableSet.<DbRole>of(), args);

        check(cmd, false, false);
        assertEquals(I18n.t("message.command.service.hdfs.ha.illegalArgument"),
            cmd.getResultMessage());
      }
    });
  }

  /**
   * An SBN name without an SBN host id, and no SNN at all, is expected to be rejected with the
   * same illegalArgument message as naming both.
   */
  @Test
  public void testIllegalArgumentHostIdNotSpecified() {
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        HaFedCommandArguments args = getArguments(cmfEM);
        args.setAnnName("blah");
        args.setSbnName("sbn");
        args.setSbnHostId(null);
        args.setSnnName(null);
        args.setSnnHostId(null);

        DbCommand cmd = makeCmd(cmfEM, serviceName, getCommandName(), ImmutableSet.<DbRole>of(), args);

        check(cmd, false, false);
        assertEquals(I18n.t("message.command.service.hdfs.ha.illegalArgument"),
            cmd.getResultMessage());
      }
    });
  }
  /**
   * Deleting the new ANN role after CREATE_ROLES must make the next update fail with a missingRole
   * message naming that role; no roles were started, so both steps complete with zero child
   * commands.
   */
  @Test
  public void testAnnDeletedBetweenUpdates() {
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCommand cmd = makeCmd(cmfEM);

        // command has been created but update hasn't been called
        check(cmd, /* msgIsSet */ true, false);
        DbService service = cmfEM.findServiceByName(serviceName);
        CommandHandler cmdHandler =
            shr.get(service).getServiceCommand(getCommandName());

        // Now progress the command, get to the end of CREATE_ROLES
        checkAndCompleteStep(cmfEM, cmdHandler, cmd,
            AddNameserviceCommand.AddNameserviceStepDesc.STOP_CLUSTER, 0);
        checkAndCompleteStep(cmfEM, cmdHandler, cmd,
            AddNameserviceCommand.AddNameserviceStepDesc.CREATE_ROLES, 0);

        // Now delete added role
        String annName = HaFedWizardUtils.getRoleName(cmfEM, service,
            HdfsServiceHandler.RoleNames.NAMENODE.name(), annHostId);
        // Removed between updates, so the command finds the role gone on its next update.
        om.deleteRole(cmfEM, annName);

        cmdHandler.update(cmfEM, cmd);
        check(cmd, false, false);
        assertEquals(I18n.t("message.command.service.hdfs.ha.missingRole", annName),
            cmd.getResultMessage());
      }
    });
  }

  /**
   * Walks the full step order of the command, checking which steps run in HA and non-HA mode and
   * how many child commands exist after each.
   */
  @Test
  public void testUpdate() {
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // The current jt role need to be running but not the tt roles.
        TestUtils.startAllHosts(cmfEM, OLDEST_SUPPORTED_CDH_RELEASE);
        TestUtils.startRole(cmfEM, jtName, shr);
        DbRole jtRole = cmfEM.findRoleByName(jtName);
        assertEquals(RoleState.RUNNING, jtRole.getConfiguredStatusEnum());

        DbCommand cmd = makeCmd(cmfEM);

        // command has been created but update hasn't been called
        check(cmd, /* msgIsSet */ true, false);
        DbService service = cmfEM.findServiceByName(serviceName);
        CommandHandler cmdHandler =
            shr.get(service).getServiceCommand(getCommandName());

        // Expected number of child commands; it is incremented before each step that spawns one,
        // while CREATE_ROLES and CONFIGURE_ROLES pass it unchanged because they add none. Non-HA
        // ends at 7 (stop, format, start ANN, wait, start other, restart DNs, deploy); HA adds
        // validate, shared edits, SBN name dirs, wait SBN and failover, ending at 12.
        int numChildren = 0;

        // Now update - this should stop cluster
        List<ProgressSummary> progressSummary = cmdHandler.getProgress(cmfEM, cmd);
        // Before any update, the summary already lists STOP_CLUSTER first as RUNNING and every
        // later step as NOT_RUN with no commands.
        assertEquals(I18n.t(AddNameserviceCommand.AddNameserviceStepDesc.STOP_CLUSTER.getMsgId()),
            progressSummary.get(0).getDescription());
        Assert.assertEquals(ProgressSummary.State.RUNNING, progressSummary.get(0).getState());
        for (int i = 1; i < progressSummary.size(); i++) {
          assertEquals(ProgressSummary.State.NOT_RUN, progressSummary.get(i).getState());
          assertEquals(0, progressSummary.get(i).getCommands().size());
        }

        // Because jt1 is running, stopping the cluster yields the first child command, so the
        // count becomes 1.
        checkAndCompleteStep(cmfEM, cmdHandler, cmd,
            AddNameserviceCommand.AddNameserviceStepDesc.STOP_CLUSTER, ++numChildren);

        // The jt role is stopping; stop its process and update the command
        assertEquals(STOPPING, jtRole.getConfiguredStatusEnum());
        // Stopping the process alone is not enough; the recursive update lets the child stop
        // command see it, moving jt1 from STOPPING to STOPPED.
        TestUtils.stopRoleProcesses(jtRole);
        TestUtils.recursiveUpdateCommand(cmfEM, cmd, shr);
        assertEquals(STOPPED, jtRole.getConfiguredStatusEnum());

        String nnRoleType = HdfsServiceHandler.RoleNames.NAMENODE.name();
        String annName = HaFedWizardUtils.getRoleName(cmfEM, service, nnRoleType, annHostId);
        // In HA mode the second role is another NameNode; otherwise it is a SecondaryNameNode,
        // which changes the role name looked up on otherHostId.
        String roleType = isHA() ? nnRoleType : HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.name();
        String otherName = HaFedWizardUtils.getRoleName(cmfEM, service, roleType, otherHostId);

        // The role has not been created yet.
        assertNull(cmfEM.findRoleByName(annName));
        assertNull(cmfEM.findRoleByName(otherName));

        // With the cluster stopped, entry 0 must be SUCCEEDED and entry 1, CREATE_ROLES, RUNNING,
        // while later entries stay NOT_RUN and empty.
        progressSummary = cmdHandler.getProgress(cmfEM, cmd);
        assertEquals(I18n.t(AddNameserviceCommand.AddNameserviceStepDesc.STOP_CLUSTER.getMsgId()),
            progressSummary.get(0).getDescription());
        assertEquals(I18n.t(AddNameserviceCommand.AddNameserviceStepDesc.CREATE_ROLES.getMsgId()),
            progressSummary.get(1).getDescription());
        assertEquals(ProgressSummary.State.SUCCEEDED, progressSummary.get(0).getState());
        assertEquals(ProgressSummary.State.RUNNING, progressSummary.get(1).getState());
        for (int i = 2; i < progressSummary.size(); i++) {
          assertEquals(ProgressSummary.State.NOT_RUN, progressSummary.get(i).getState());
          assertEquals(0, progressSummary.get(i).getCommands().size());
        }

        // Now create the roles
        checkAndCompleteStep(cmfEM, cmdHandler, cmd,
            AddNameserviceCommand.AddNameserviceStepDesc.CREATE_ROLES, numChildren);
        assertNotNull(cmfEM.findRoleByName(annName));
        assertNotNull(cmfEM.findRoleByName(otherName));

        checkAndCompleteStep(cmfEM, cmdHandler, cmd,
            AddNameserviceCommand.AddNameserviceStepDesc.CONFIGURE_ROLES, numChildren);
        DbRole ann = cmfEM.findRoleByName(annName);
        DbRole otherRole = cmfEM.findRoleByName(otherName);
        // The nameservice key depends on the second role's type: a standby NameNode uses the
        // federation namenode key, a SecondaryNameNode its own secondarynamenode key.
        StringParamSpec sps = isHA() ? HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE :
            HdfsParams.DFS_SECONDARYNAMENODE_NAMESERVICE;
        try {
          String ns = HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE.extractFromStringMap(
              ann.getConfigsMap(), service.getServiceVersion());
          assertEquals(newNameservice, ns);

          String otherNs = sps.extractFromStringMap(
              otherRole.getConfigsMap(), otherRole.getService().getServiceVersion());
          assertEquals(newNameservice, otherNs);
        } catch (ParamParseException e) {
          // Rethrown unchecked so that a parse failure fails the test from inside run.
          throw new RuntimeException(e);
        }

        if (isHA()) {
          // check that name dirs are valid
          checkAndCompleteStep(cmfEM, cmdHandler, cmd,
              AddNameserviceCommand.AddNameserviceStepDesc.VALIDATE_SBN_NAME_DIRS, ++numChildren);
        }

        checkAndCompleteStep(cmfEM, cmdHandler, cmd,
            AddNameserviceCommand.AddNameserviceStepDesc.FORMAT, ++numChildren);

        if (isHA()) {
          checkAndCompleteStep(cmfEM, cmdHandler, cmd,
              AddNameserviceCommand.AddNameserviceStepDesc.INITIALIZE_SHARED_EDITS,
              ++numChildren);
        }

        // START_ANN issues one child start command, but the role only reaches RUNNING after
        // simulateStartRole and a recursive update, and the command must still be incomplete.
        checkCommandStep(cmfEM, cmdHandler, cmd,
            AddNameserviceCommand.AddNameserviceStepDesc.START_ANN);
        cmdHandler.update(cmfEM, cmd);
        ++numChildren;
        assertEquals(numChildren, cmd.getChildren().size());

        TestUtils.simulateStartRole(cmfEM, annName, shr);
        TestUtils.recursiveUpdateCommand(cmfEM, cmd, shr);
        assertEquals(RUNNING, ann.getConfiguredStatusEnum());
        check(cmd, /*msgIsSet*/ true, /*complete*/ false);

        checkAndCompleteStep(cmfEM, cmdHandler, cmd,
            AddNameserviceCommand.AddNameserviceStepDesc.WAIT_ANN_START, ++numChildren);

        if (isHA()) {
          checkAndCompleteStep(cmfEM, cmdHandler, cmd,
              AddNameserviceCommand.AddNameserviceStepDesc.INITIALIZE_SBN_NAME_DIRS,
              ++numChildren);
        }

        checkCommandStep(cmfEM, cmdHandler, cmd,
            AddNameserviceCommand.AddNameserviceStepDesc.START_OTHER_ROLE);
        cmdHandler.update(cmfEM, cmd);
        ++numChildren;
        assertEquals(numChildren, cmd.getChildren().size());

        // Same pattern as the ANN start: the start is simulated, then propagated through the child
        // commands before checking the role state.
        TestUtils.simulateStartRole(cmfEM, otherName, shr);
        TestUtils.recursiveUpdateCommand(cmfEM, cmd, shr);
        assertEquals(RUNNING, otherRole.getConfiguredStatusEnum());
        check(cmd, /*msgIsSet*/ true, /*complete*/ false);

        if (isHA()) {
          checkAndCompleteStep(cmfEM, cmdHandler, cmd,
              AddNameserviceCommand.AddNameserviceStepDesc.WAIT_SBN_START, ++numChildren);
          checkAndCompleteStep(cmfEM, cmdHandler, cmd,
              AddNameserviceCommand.AddNameserviceStepDesc.FAILOVER, ++numChildren);
        }

        // DNs restart when the nameservice is added
        checkCommandStep(cmfEM, cmdHandler, cmd,
            AddNameserviceCommand.AddNameserviceStepDesc.RESTART_DNS_HTTPFS);
        cmdHandler.update(cmfEM, cmd);
        ++numChildren;
        assertEquals(numChildren, cmd.getChildren().size());

        // Only the DataNode is restarted; dnName, like jtName, is an inherited field.
        TestUtils.simulateRestartRoles(cmfEM, shr, cmd, Lists.newArrayList(dnName));
        DbRole dn = cmfEM.findRoleByName(dnName);
        assertEquals(RUNNING, dn.getConfiguredStatusEnum());

        checkAndCompleteStep(cmfEM, cmdHandler, cmd,
            AddNameserviceCommand.AddNameserviceStepDesc.DEPLOY_CLIENT_CONFIGS, ++numChildren);

        // Each of the four hosts from createService gets a simulated HDFS client config deploy,
        // followed by a recursive update.
        TestUtils.simulateDeployHostConfig(cmfEM, service, "foo");
        TestUtils.simulateDeployHostConfig(cmfEM, service, "bar");
        TestUtils.simulateDeployHostConfig(cmfEM, service, "dos");
        TestUtils.simulateDeployHostConfig(cmfEM, service, "tres");

        // Update the command after the simulated deploys
        TestUtils.recursiveUpdateCommand(cmfEM, cmd, shr);

        // Deploy configs for the dependent MapReduce service too
        DbService mr = cmfEM.findServiceByName(mrServiceName);
        // Client configs are also expected for the dependent MapReduce service on every host
        // before the command can finish.
        TestUtils.simulateDeployHostConfig(cmfEM, mr, "foo");
        TestUtils.simulateDeployHostConfig(cmfEM, mr, "bar");
        TestUtils.simulateDeployHostConfig(cmfEM, mr, "dos");
        TestUtils.simulateDeployHostConfig(cmfEM, mr, "tres");

        TestUtils.recursiveUpdateCommand(cmfEM, cmd, shr);
        cmdHandler.update(cmfEM, cmd);
        // After the final update the command is complete and its progress message is cleared.
        check(cmd, /*msgIsSet*/ false, /*complete*/ true);
      }
    });
  }

  @Override
  protected I18nKey[] getI18nKeyValues() {
    // Supplies this command's own key set to the inherited checks.
    return AddNameserviceCommand.I18nKeys.values();
  }
}
