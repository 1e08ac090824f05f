/*
 * Tests that DisableNNHACommand turns an HA NameNode pair into one NameNode plus a
 * SecondaryNameNode. Each constructWork test first builds a mocked cluster with populateCluster
 * and then calls constructWork with getArgs. checkConstructedWork then walks the returned
 * SeqCmdWork in order with a running index, asserting every step and the exact step count. Four
 * flags pick which optional steps and config writes are expected: security, journal-node deletion,
 * automatic failover, and a preset SNN group checkpoint dir. The other tests cover availability
 * checks, validateArgs rejections and I18n keys. setupCluster runs before each test and creates
 * the cluster and HDFS service that populateCluster and the assertions depend on.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.CmdWorkRoleGetterById;
import com.wellerix.cmf.command.flow.work.CmdWorkRoleGetterByKey;
import com.wellerix.cmf.command.flow.work.CreateRoleCmdWork;
import com.wellerix.cmf.command.flow.work.DeleteRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ExecClusterCmdWork;
import com.wellerix.cmf.command.flow.work.ExecGlobalCmdWork;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.command.flow.work.SetConfigCmdWork;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class DisableNNHACommandTest extends MockBaseTest {

  private DbCluster cluster;
  private DbService hdfs;

  /**
   * Role types are the enum constant names; these strings are passed to createGroup, createRole
   * and getRolesOfType, so they must match what the command queries.
   */
  private static final String NN = HdfsServiceHandler.RoleNames.NAMENODE.name();
  private static final String SNN =
      HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.name();
  private static final String FC =
      HdfsServiceHandler.RoleNames.FAILOVERCONTROLLER.name();
  private static final String JN = HdfsServiceHandler.RoleNames.JOURNALNODE.name();

  private static final String HDFS = "HDFS";
  private static final String MR = "MAPREDUCE";

  /**
   * Matches the service id given in setupCluster; checkExecSvcCmdWork and the parallel stop/start
   * checks compare against it.
   */
  private static final long HDFS_ID = 1L;
  private static final long MR_ID = 2L;

  /**
   * Role and group ids line up with the createRole/createGroup calls in populateCluster, so
   * assertions can name roles by id without keeping the mock objects.
   */
  private static final long ANN_ID = 1L;
  private static final long SBN_ID = 2L;
  private static final long JN_ID = 3L;
  private static final long ANN_FC_ID = 101L;
  private static final long SBN_FC_ID = 102L;

  /**
   * Group 1 is the NameNode group that ann is created in, and group 2 is the SNN group;
   * config-work checks and testWithSnnRCGConfig look them up by these ids.
   */
  private static final long ANN_RCG_ID = 1L;
  private static final long SNN_RCG_ID = 2L;

  private HdfsServiceHandler sh = (HdfsServiceHandler) shr.get(HDFS,
      CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
  /**
   * Each test instance gets its own command built from the handler for the oldest supported
   * release.
   */
  private DisableNNHACommand ch = new DisableNNHACommand(sh, sdp);

  /**
   * Key under which the newly created SNN role is resolved by later steps; checkConfigWork asserts
   * that CmdWorkRoleGetterByKey returns exactly this key.
   */
  private static final String SNN_KEY = "__DISABLE_NN_HA_SNN__";

  /**
   * HA config in nameservice ns1 with auto failover on; NAMENODE_ID is the role id, so ann gets
   * "1" and sbn gets "2".
   */
  private static final Map<String, String> makeNs1Conf(long nnId) {
    return ImmutableMap.of(
        HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE.getTemplateName(), "ns1",
        HdfsParams.AUTOFAILOVER_ENABLED.getTemplateName(), "true",
        HdfsParams.NAMENODE_ID.getTemplateName(), Long.toString(nnId));
  }

  /**
   * Builds a config map of a NameNode which is configured to have HA but where manual
   * failover is enabled
   */
  private static final Map<String, String> makeNs1ConfManual(long nnId) {
    // Leaving out AUTOFAILOVER_ENABLED is the only difference from makeNs1Conf.
    return ImmutableMap.of(
        HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE.getTemplateName(), "ns1",
        HdfsParams.NAMENODE_ID.getTemplateName(), Long.toString(nnId));
  }

  /**
   * Second-nameservice NameNode without HA: it has a local edits dir and no auto-failover key.
   */
  private static final Map<String, String> NS2_NON_HA_CONF = ImmutableMap.of(
        HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE.getTemplateName(), "ns2",
        HdfsParams.DFS_NAMENODE_EDITS_DIR.getTemplateName(), "/dfs/nn");

  /**
   * Used for both ns2 NameNodes when the federated cluster is HA in both nameservices.
   */
  private static final Map<String, String> NS2_HA_CONF = ImmutableMap.of(
      HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE.getTemplateName(), "ns2",
      HdfsParams.AUTOFAILOVER_ENABLED.getTemplateName(), "true");

  /**
   * ann and its FC go on h1 and sbn and its FC on h2; the JN also goes on h1. FCs exist only with
   * autoFailover, and every ns1 role is started. federated adds an ns2 NameNode on h3, and bothHA
   * adds a second one on h4.
   */
  private void populateCluster(boolean federated, boolean bothHA, boolean autoFailover) {
    DbHost h1 = createHost(1L, "h1", "h1", cluster);
    DbHost h2 = createHost(2L, "h2", "h2", cluster);
    // Created first so it gets ANN_RCG_ID; ann joins this group, while sbn is created by role type
    // only.
    DbRoleConfigGroup nnRcg = createGroup(1L, NN, hdfs, true);
    createGroup(2L, SNN, hdfs, true);
    DbRole ann = createRole(ANN_ID, nnRcg, h1, hdfs);
    // Name "ann" matches setActiveNnName in getArgs, which is how the command finds the active
    // NameNode.
    Mockito.when(em.findRoleByName("ann")).thenReturn(ann);
    Mockito.when(ann.getConfigsMap())
        .thenReturn(autoFailover ? makeNs1Conf(ANN_ID) : makeNs1ConfManual(ANN_ID));
    startRole(ann);
    if (autoFailover) {
      DbRole annFc = createRole(ANN_FC_ID, FC, h1, hdfs);
      startRole(annFc);
      // Per-host FC lookup is what lets the command find the FC next to each NameNode to stop and
      // delete.
      Mockito.when(h1.getRolesOfType(HDFS, FC)).thenReturn(ImmutableSet.of(annFc));
    } else {
      // Empty set, so the manual-failover case expects no FC stop or delete steps.
      Mockito.when(h1.getRolesOfType(HDFS, FC)).thenReturn(ImmutableSet.<DbRole>of());
    }
    DbRole sbn = createRole(SBN_ID, NN, h2, hdfs);
    Mockito.when(em.findRoleByName("sbn")).thenReturn(sbn);
    Mockito.when(sbn.getConfigsMap())
        .thenReturn(autoFailover ? makeNs1Conf(SBN_ID) : makeNs1ConfManual(SBN_ID));
    startRole(sbn);
    if (autoFailover) {
      DbRole sbnFc = createRole(SBN_FC_ID, FC, h2, hdfs);
      startRole(sbnFc);
      Mockito.when(h2.getRolesOfType(HDFS, FC)).thenReturn(ImmutableSet.of(sbnFc));
    } else {
      Mockito.when(h2.getRolesOfType(HDFS, FC)).thenReturn(ImmutableSet.<DbRole>of());
    }
    DbRole jn = createRole(JN_ID, JN, h1, hdfs);
    startRole(jn);
    // Add a dependent service
    DbService mr = createService(MR_ID, "mr1", MR, cluster);
    // Running roles plus DFS_CONNECTOR pointing at hdfs is what makes mr1 appear in the expected
    // parallel stop and start steps.
    Mockito.when(mr.hasRunningRoles()).thenReturn(true);
    createConfig(mr, MapReduceParams.DFS_CONNECTOR, hdfs);
    // Setup federation, if relevant.
    if (federated) {
      DbHost h3 = createHost(3L, "h3", "h3", cluster);
      DbHost h4 = createHost(4L, "h4", "h4", cluster);
      DbRole ann2 = createRole(4L, NN, h3, hdfs);
      Mockito.when(ann2.getConfigsMap()).thenReturn(NS2_NON_HA_CONF);
      // Tests that pass bothHA expect no JN stop or delete steps, while federated tests without it
      // still expect them.
      if (bothHA) {
        DbRole sbn2 = createRole(5L, NN, h4, hdfs);
        // Re-stubbing replaces NS2_NON_HA_CONF, because Mockito uses the latest stubbing for the
        // same call.
        Mockito.when(ann2.getConfigsMap()).thenReturn(NS2_HA_CONF);
        Mockito.when(sbn2.getConfigsMap()).thenReturn(NS2_HA_CONF);
      }
    }
  }

  private void checkCreateRoleWork(CmdStep step, String hostId, String roleType) {
    CreateRoleCmdWork crWork = (CreateRoleCmdWork) step.getWork();
    Assert.assertEquals(hostId, crWork.getHostId());
    Assert.assertEquals(roleType, crWork.getRoleType());
  }

  /**
   * A null roleId and roleKey means the role getter is not checked; a null value means the config
   * is expected to be cleared.
   */
  private void checkConfigWork(CmdWork work, Long serviceId, Long rcgId, Long roleId,
      String roleKey, ParamSpec<?> ps, String value) {
    SetConfigCmdWork scWork = (SetConfigCmdWork) work;
    Assert.assertEquals(serviceId, scWork.getServiceId());
    Assert.assertEquals(rcgId, scWork.getRcgId());
    if (roleId != null) {
      Assert.assertEquals(roleId.longValue(), ((CmdWorkRoleGetterById) scWork
          .getRoleGetter()).getRoleId());
    } else if (roleKey != null) {
      Assert.assertEquals(roleKey, ((CmdWorkRoleGetterByKey) scWork.getRoleGetter())
          .getRoleIdKey());
    }
    Assert.assertEquals(ps.getTemplateName(), scWork.getTemplateName());
    Assert.assertEquals(value, scWork.getValue());
  }

  private void checkExecRoleWork(CmdWork erWork, Long roleId, String roleKey,
      String cmdName, List<String> args) {
    ExecRoleCmdWork work = (ExecRoleCmdWork) erWork;
    if (roleId != null) {
      Assert.assertEquals(roleId.longValue(), ((CmdWorkRoleGetterById) work
          .getRoleGetter()).getRoleId());
    } else {
      Assert.assertEquals(roleKey, ((CmdWorkRoleGetterByKey) work.getRoleGetter())
          .getRoleIdKey());
    }
    Assert.assertEquals(cmdName, work.getCmdName());
    // Compares the whole argument list, so both order and count of arguments matter.
    Assert.assertEquals(args, work.getCmdArgs().getArgs());
  }

  /**
   * Overload that unwraps a step so the sequential checks can pass steps directly.
   */
  private void checkExecRoleWork(CmdStep step, Long roleId, String roleKey,
      String cmdName, List<String> args) {
    checkExecRoleWork(step.getWork(), roleId, roleKey, cmdName, args);
  }

  private void checkExecSvcCmdWork(CmdStep step, long serviceId, SvcCmdArgs args,
      String cmdName) {
    ExecSvcCmdWork work = (ExecSvcCmdWork) step.getWork();
    Assert.assertEquals(serviceId, work.getServiceId().longValue());
    Assert.assertEquals(args, work.getArgs());
    Assert.assertEquals(cmdName, work.getCmdName());
  }

  private void checkConstructedWork(CmdWork cmdWork, boolean secure,
      boolean deleteQJ, boolean autoFailover) {
    checkConstructedWork(cmdWork, secure, deleteQJ, autoFailover, false);
  }

  /**
   * Expected step count is 12 base steps, plus 2 FC stops with autoFailover, plus 1 credential
   * step when secure, plus 3 (ANN stop, JN stop, JN delete) with deleteQJ. Example: unsecure,
   * deleteQJ, autoFailover gives 12+2+3 = 17; the same without autoFailover gives 15.
   */
  private void checkConstructedWork(CmdWork cmdWork, boolean secure,
      boolean deleteQJ, boolean autoFailover, boolean snnRCGCheckpointDirSet) {
    SeqCmdWork work = (SeqCmdWork) cmdWork;

    int steps = 12;
    if (autoFailover) {
      steps += 2;
    }
    if (secure) {
      steps += 1;
    }
    if (deleteQJ) {
      steps += 3;
    }
    Assert.assertEquals(steps, work.getSteps().size());

    // i advances once per checked step; the final assertion that i equals the size proves no step
    // went unchecked.
    int i = 0;
    List<String> depNames = ImmutableList.of("mr1");
    TestUtils.verifyParallelServicesStopWork(work.getSteps().get(i++)
        .getWork(), HDFS_ID, depNames);
    // Run failover
    checkExecRoleWork(work.getSteps().get(i++), ANN_ID, null,
        "NameNodesFailover", ImmutableList.of("ns1", "namenode2", "namenode1",
            Boolean.toString(!autoFailover)));
    // Enter safemode on the ANN
    checkExecRoleWork(work.getSteps().get(i++), ANN_ID, null,
        NameNodeSafemodeCommand.Operation.ENTER.getCommandName(), ImmutableList
            .<String> of());
    // Save namespace on the ANN
    checkExecRoleWork(work.getSteps().get(i++), ANN_ID, null,
        "NameNodeSaveNamespace", ImmutableList.<String> of());
    // Exit safemode on the ANN
    checkExecRoleWork(work.getSteps().get(i++), ANN_ID, null,
        NameNodeSafemodeCommand.Operation.LEAVE.getCommandName(), ImmutableList
            .<String> of());
    // Stop the old SBN
    checkExecRoleWork(work.getSteps().get(i++), SBN_ID, null, "Stop",
        ImmutableList.<String> of());
    // With auto failover, the SBN's FC is stopped before the ANN's FC, both after the SBN itself.
    if (autoFailover) {
      checkExecRoleWork(work.getSteps().get(i++), SBN_FC_ID, null, "Stop",
          ImmutableList.<String> of());

      checkExecRoleWork(work.getSteps().get(i++), ANN_FC_ID, null, "Stop",
          ImmutableList.<String> of());
    }
    // Create SNN
    checkCreateRoleWork(work.getSteps().get(i++), "h2", SNN);
    // Secure clusters get a GlobalWait step right after creating the SNN, whose only argument is
    // GenerateCredentials.
    if (secure) {
      ExecGlobalCmdWork genCred = (ExecGlobalCmdWork) (work.getSteps().get(i++))
          .getWork();
      Assert.assertEquals("GlobalWait", genCred.getCommandName());
      Assert.assertEquals("GenerateCredentials", Iterables.getOnlyElement(genCred
          .getArgs().getArgs()));
    }
    // Delete old SBN
    ScatterCmdWork delWorks = (ScatterCmdWork) (work.getSteps().get(i++))
        .getWork();
    // Deletions run as one scatter: the SBN first, then the SBN FC, then the ANN FC.
    Assert.assertEquals(autoFailover ? 3 : 1, delWorks.getWorks().size());
    Assert.assertEquals(SBN_ID, ((DeleteRoleCmdWork) delWorks.getWorks().get(0))
        .getDeleteRoleId());
    if (autoFailover) {
      Assert.assertEquals(SBN_FC_ID, ((DeleteRoleCmdWork) delWorks.getWorks().get(1))
          .getDeleteRoleId());
      Assert.assertEquals(ANN_FC_ID, ((DeleteRoleCmdWork) delWorks.getWorks().get(2))
          .getDeleteRoleId());
    }
    // Possibly delete the QJ service, if we are not reusing QJs.
    if (deleteQJ) {
      // Stop the ANN
      checkExecRoleWork(work.getSteps().get(i++), ANN_ID, null, "Stop",
          ImmutableList.<String> of());
      // Stop Qj service
      checkExecSvcCmdWork(work.getSteps().get(i++), HDFS_ID, SvcCmdArgs
          .of(ImmutableSet.of(em.findRole(JN_ID))), "Stop");
      // Delete the qj role
      ScatterCmdWork delJnWorks = (ScatterCmdWork) (work.getSteps().get(i++))
          .getWork();
      Assert.assertEquals(1, delJnWorks.getWorks().size());
      Assert.assertEquals(JN_ID, ((DeleteRoleCmdWork) delJnWorks.getWorks().get(0))
          .getDeleteRoleId());
    }
    // Cleanup configs
    ScatterCmdWork configWorks = (ScatterCmdWork) (work.getSteps().get(i++))
        .getWork();
    // populateCluster creates 2 NameNodes, 3 when federated and 4 with bothHA, so more than 2
    // means federated.
    boolean isFederated = hdfs.getRolesWithType(NN).size() > 2;
    // Non-federated: 4 nameservice clears, 3 ANN role clears, 3 ANN group clears and 1 SNN
    // checkpoint = 11. Federated: 1 SNN nameservice set to ns1 instead of the 4 clears, giving 8.
    // One more is added when the SNN group had no checkpoint dir, so the default non-federated
    // case expects 12.
    int expectedSize = isFederated ? 8 : 11;
    if (!snnRCGCheckpointDirSet) {
      expectedSize++;
    }
    Assert.assertEquals(expectedSize, configWorks.getWorks().size());
    int j = 0;
    if (!isFederated) {
      // Remove ANN nameservice
      checkConfigWork(configWorks.getWorks().get(j++), null, null, ANN_ID,
          null, HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE, null);
      // Remove ANN RCG NN nameservice
      checkConfigWork(configWorks.getWorks().get(j++), null, ANN_RCG_ID,
          null, null, HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE, null);
      // Clear SNN nameservice
      checkConfigWork(configWorks.getWorks().get(j++), null, null, null,
          SNN_KEY, HdfsParams.DFS_SECONDARYNAMENODE_NAMESERVICE, null);
      // Remove SNN RCG nameservice config
      checkConfigWork(configWorks.getWorks().get(j++), null, SNN_RCG_ID,
          null, null, HdfsParams.DFS_SECONDARYNAMENODE_NAMESERVICE, null);
    } else {
      // In federated clusters the nameservice entries of the ANN are kept, and the SNN is pointed
      // at ns1 instead.
      checkConfigWork(configWorks.getWorks().get(j++), null, null, null,
          SNN_KEY, HdfsParams.DFS_SECONDARYNAMENODE_NAMESERVICE, "ns1");
    }
    // Non-HA configs ANN on specified host
    checkConfigWork(configWorks.getWorks().get(j++), null, null, ANN_ID,
        null, HdfsParams.DFS_NAMENODE_SHARED_EDITS_DIR, null);
    checkConfigWork(configWorks.getWorks().get(j++), null, null, ANN_ID,
        null, HdfsParams.AUTOFAILOVER_ENABLED, null);
    checkConfigWork(configWorks.getWorks().get(j++), null, null, ANN_ID,
        null, HdfsParams.DFS_NAMENODE_QUORUM_JOURNAL_NAME, null);
    // Cleanup ANN RCG config
    checkConfigWork(configWorks.getWorks().get(j++), null, ANN_RCG_ID, null,
        null, HdfsParams.DFS_NAMENODE_SHARED_EDITS_DIR, null);
    checkConfigWork(configWorks.getWorks().get(j++), null, ANN_RCG_ID, null,
        null, HdfsParams.AUTOFAILOVER_ENABLED, null);
    checkConfigWork(configWorks.getWorks().get(j++), null, ANN_RCG_ID, null,
        null, HdfsParams.DFS_NAMENODE_QUORUM_JOURNAL_NAME, null);
    // Set the RoleKey config
    checkConfigWork(configWorks.getWorks().get(j++), null, null, null,
        SNN_KEY, HdfsParams.FS_CHECKPOINT_DIR_LIST, "/dfs/snn");
    // If not set, move the config to the SNN RCG
    if (!snnRCGCheckpointDirSet) {
      checkConfigWork(configWorks.getWorks().get(j++), null, SNN_RCG_ID,
          null, null, HdfsParams.FS_CHECKPOINT_DIR_LIST, "/dfs/snn");
    }
    // Also proves that the config works follow exactly this order, with nothing extra.
    Assert.assertEquals(j, configWorks.getWorks().size());
    // Restart HDFS
    checkExecSvcCmdWork(work.getSteps().get(i++), HDFS_ID, SvcCmdArgs
        .of(), "Restart");
    // Start parallel services
    TestUtils.verifyParallelServicesStartWork(work.getSteps().get(i++)
        .getWork(), HDFS_ID, depNames);
    // Redeploy client configs
    ExecClusterCmdWork deployWork = (ExecClusterCmdWork) (work.getSteps()
        .get(i++)).getWork();
    // Cluster id 1 comes from setupCluster.
    Assert.assertEquals(1, deployWork.getClusterId().longValue());
    Assert.assertEquals("DeployClusterClientConfig", deployWork.getCmdName());
    Assert.assertEquals(i, work.getSteps().size());
  }

  /**
   * Active name "ann" matches the stub in populateCluster; the SNN goes on h2, where the SBN was,
   * and "/dfs/snn" is the checkpoint value the config checks expect.
   */
  private DisableNNHACmdArgs getArgs() {
    DisableNNHACmdArgs args = new DisableNNHACmdArgs();
    args.setActiveNnName("ann");
    args.setSnnHostId("h2");
    args.setSnnCheckpointDirList(ImmutableList.of("/dfs/snn"));
    return args;
  }

  @Test
  public void testConstructWorkUnsecureDeleteQJ() {
    populateCluster(false, false, true);
    checkConstructedWork(ch.constructWork(hdfs, getArgs()), false, true, true);
  }

  /**
   * Tests disabling highly available HDFS with manual failover.
   */
  @Test
  public void testConstructWorkUnsecureDeleteQJManualFailover() {
    populateCluster(false, false, false);
    checkConstructedWork(ch.constructWork(hdfs, getArgs()), false, true, false);
  }

  @Test
  public void testConstructWorkSecureDeleteQJ() {
    populateCluster(false, false, true);
    // Kerberos authentication makes the command add the credential-generation step.
    createConfig(hdfs, SecurityParams.SECURE_AUTHENTICATION, "kerberos");
    checkConstructedWork(ch.constructWork(hdfs, getArgs()), true, true, true);
  }

  @Test
  public void testConstructWorkUnsecureDeleteQJWithFederation() {
    // Federated, but ns2 has a single non-HA NameNode, so the JN is still expected to be deleted.
    populateCluster(true, false, true);
    checkConstructedWork(ch.constructWork(hdfs, getArgs()), false, true, true);
  }

  @Test
  public void testConstructWorkSecureDeleteQJWithFederation() {
    populateCluster(true, false, true);
    createConfig(hdfs, SecurityParams.SECURE_AUTHENTICATION, "kerberos");
    checkConstructedWork(ch.constructWork(hdfs, getArgs()), true, true, true);
  }

  @Test
  public void testConstructWorkUnsecureRetainQJ() {
    // Both nameservices are HA, so the expected work keeps the JN and has no JN steps.
    populateCluster(true, true, true);
    checkConstructedWork(ch.constructWork(hdfs, getArgs()), false, false, true);
  }

  @Test
  public void testConstructWorkSecureRetainQJ() {
    populateCluster(true, true, true);
    createConfig(hdfs, SecurityParams.SECURE_AUTHENTICATION, "kerberos");
    checkConstructedWork(ch.constructWork(hdfs, getArgs()), true, false, true);
  }

  /**
   * Runs before each test, so cluster and hdfs exist before populateCluster or the availability
   * checks use them.
   */
  @Before
  public void setupCluster() {
    cluster = createCluster(1L, "cluster",
        CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
    hdfs = createService(HDFS_ID, "hdfs1", HDFS, cluster);
  }

  @Test
  public void testCheckAvailabilityImpl() {
    // A cluster without any roles of the relevant types is not available
    Assert.assertNotNull(ch.checkAvailabilityImpl(hdfs));
    // Add a NN, and it's still not available because there's no HA
    DbHost h100 = createHost(100L, "h100", "h100", cluster);
    // A lone NameNode without HA config or a partner still leaves the command unavailable.
    createRole(100L, NN, h100, hdfs);
    Assert.assertNotNull(ch.checkAvailabilityImpl(hdfs));
    // Populate the cluster
    populateCluster(false, false, true);
    Assert.assertNull(ch.checkAvailabilityImpl(hdfs));
  }

  @Test
  public void testWithSnnRCGConfig() {
    populateCluster(false, false, true);
    // Group 2 was created by populateCluster; presetting its checkpoint dir drops the extra group
    // config work, so 11 config works are expected.
    DbRoleConfigGroup snnRCG = em.findRoleConfigGroup(SNN_RCG_ID);
    createConfig(snnRCG, HdfsParams.FS_CHECKPOINT_DIR_LIST,
        ImmutableList.of("/data/dfs/snn"));
    checkConstructedWork(ch.constructWork(hdfs, getArgs()), false, true, true, true);
  }

  @Test
  public void testI18nKeys() {
    // Every key the command declares must resolve through the helper.
    for (I18nKey k : DisableNNHACommand.I18nKeys.values()) {
      I18nKeyTestHelper.t(k);
    }
  }

  @Test(expected = IllegalArgumentException.class)
  public void testInvalidArgsMissingAnnName() {
    populateCluster(false, false, true);
    DisableNNHACmdArgs args = getArgs();
    // No role named "foo" was stubbed, so the active NameNode cannot be found and validateArgs
    // must throw.
    args.setActiveNnName("foo");
    ch.validateArgs(hdfs, args);
  }

  @Test(expected = IllegalArgumentException.class)
  public void testInvalidArgsAnnNonHA() {
    populateCluster(false, false, true);
    DisableNNHACmdArgs args = getArgs();
    DbRole ann = em.findRole(ANN_ID);
    // Replaces the ANN config with one that names only nameservice "ns_foo", without the HA keys,
    // which validateArgs must reject.
    Map<String, String> nnConfigs = ImmutableMap.of(
        HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE.getTemplateName(), "ns_foo");
    Mockito.when(ann.getConfigsMap()).thenReturn(nnConfigs);
    ch.validateArgs(hdfs, args);
  }

}
