/*
 * Tests for EnableNNHACommand, the command that turns a single NameNode of an HDFS service into an
 * active/standby pair. @Before builds a mocked cluster and HDFS service, and populateCluster adds
 * hosts, the existing NameNode and SecondaryNameNode, a running ZooKeeper service and a MapReduce
 * service that depends on HDFS. getArgs builds request arguments for three JournalNodes. The
 * construct-work tests pass these to constructWork and walk the returned SeqCmdWork step by step
 * with the check helpers, asserting each step's type, target role, command name and config value
 * in order. The remaining tests cover checkAvailabilityImpl, each rejection in validateArgs, and
 * that every I18n key has a translation.
 */
package com.wellerix.cmf.service.hdfs;

import static com.wellerix.cmf.service.TestUtils.verifyHostValidateWritableEmptyDirsCmdWork;
import static com.wellerix.cmf.service.TestUtils.verifyParallelServicesStartWork;
import static com.wellerix.cmf.service.TestUtils.verifyParallelServicesStopWork;
import static com.wellerix.cmf.service.hdfs.HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE;
import static com.wellerix.cmf.service.hdfs.HdfsParams.DFS_NAMENODE_QUORUM_JOURNAL_NAME;
import static com.wellerix.cmf.service.mapreduce.MapReduceParams.DFS_CONNECTOR;
import static com.wellerix.cmf.version.CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.EnableNnHaJnArgs;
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
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.command.flow.work.SetConfigCmdWork;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.zookeeper.ZooKeeperServiceHandler;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/**
 * Relies on MockBaseTest for the mocked entity manager em, the handler registry shr, sdp and the
 * create/start helpers; entities made by those helpers have stubbable getters.
 */
public class EnableNNHACommandTest extends MockBaseTest {

  // Cluster and service
  private DbCluster cluster;
  /**
   * Recreated for each test by setupCluster; both get id 1, which the expected service and cluster
   * ids in the assertions use.
   */
  private DbService hdfs;
  // Service and role types
  private static final String NN = HdfsServiceHandler.RoleNames.NAMENODE.name();
  private static final String SNN = HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.name();
  private static final String FC = HdfsServiceHandler.RoleNames.FAILOVERCONTROLLER.name();
  private static final String JN = HdfsServiceHandler.RoleNames.JOURNALNODE.name();
  private static final String ZKS = ZooKeeperServiceHandler.RoleNames.SERVER.name();
  /**
   * Service type strings passed to createService and shr.get.
   */
  private static final String ZK = "ZOOKEEPER";
  private static final String HDFS = "HDFS";
  private static final String MR = "MAPREDUCE";

  // HDFS handler for the oldest supported CDH release.
  private HdfsServiceHandler sh = (HdfsServiceHandler) shr.get(HDFS,
      OLDEST_SUPPORTED_CDH_RELEASE);

  /**
   * Built from instance fields during construction, before setupCluster runs, so it holds no
   * cluster state of its own and receives the service on each call.
   */
  private EnableNNHACommand ch = new EnableNNHACommand(sh, sdp);

  // Role id or role key.
  private static final String SBN_KEY = "__ENABLE_NN_HA_SBN__";
  /**
   * Keys that the command's role getters use to refer to roles it creates later in the same run,
   * since those roles have no id when the work is built.
   */
  private static final String ANN_FC_KEY = "__ENABLE_NN_HA_ANN_FC__";
  private static final String SBN_FC_KEY = "__ENABLE_NN_HA_SBN_FC__";
  /**
   * JournalNode keys are the prefix plus the host id, so they line up with the JournalNode hosts
   * h1, h2 and h3 set in getArgs.
   */
  private static final String JN1_KEY = "__ENABLE_NN_HA_JN__h1";
  private static final String JN2_KEY = "__ENABLE_NN_HA_JN__h2";
  private static final String JN3_KEY = "__ENABLE_NN_HA_JN__h3";
  // Param spec
  private static final PathParamSpec JN_EDITS_PS = HdfsParams.DFS_JOURNALNODE_EDITS_DIR;

  /**
   * Runs before each test; populateCluster is not called here because testCheckAvailabilityImpl
   * needs to start from an empty cluster.
   */
  @Before
  public void setupCluster() {
    cluster = createCluster(1L, "cluster", OLDEST_SUPPORTED_CDH_RELEASE);
    hdfs = createService(1L, "hdfs1", HDFS, cluster);
  }

  /**
   * Populates the other services and roles needed for this command to run.
   */
  private void populateCluster() {
    // Add a JN role config group.
    when(hdfs.hasRunningRoles()).thenReturn(true);
    // Group id 99 is the rcgId expected for the shared JournalNode edits-dir config, and getArgs
    // needs this group when the edits dir is set on the group.
    createGroup(99L, JN, hdfs, true);

    // Create active NN host
    DbHost h1 = createHost(1L, "h1", "h1", cluster);
    // Only h1 is started; h2 takes the standby NameNode and h3 only a JournalNode.
    startHost(h1);

    // New SBN host
    createHost(2L, "h2", "h2", cluster);

    // New JN hosts
    createHost(3L, "h3", "h3", cluster);

    // Now add a NN and SNN.
    DbRole ann = createRole(1L, NN, h1, hdfs);
    // Lets the active NameNode name "ann" given in getArgs resolve to role id 1, which the later
    // assertions expect as the active NameNode.
    when(em.findRoleByName("ann")).thenReturn(ann);
    // The SecondaryNameNode gets id 2, the role the delete step must remove.
    createRole(2L, SNN, h1, hdfs);

    // Add ZK
    DbService zk = createService(2L, "zk1", ZK, cluster);
    DbRole zks = createRole(101L, ZKS, h1, zk);
    // A started ZooKeeper server lets zk1 serve as the auto-failover ZooKeeper named in getArgs.
    startRole(zks);

    // Create MR depender
    DbService mr = createService(3L, "mr1", MR, cluster);
    when(mr.hasRunningRoles()).thenReturn(true);
    // Links mr1 to hdfs through DFS_CONNECTOR; with running roles stubbed on both services, hdfs1
    // and mr1 are the expected names for the stop and start steps.
    createConfig(mr, DFS_CONNECTOR, hdfs);
  }

  /**
   * Casts the step's work, so a step of another work type fails with ClassCastException rather
   * than an assertion message.
   */
  private void checkCreateRoleWork(CmdStep step, String hostId, String roleType) {
    CreateRoleCmdWork crWork = (CreateRoleCmdWork)step.getWork();
    assertEquals(hostId, crWork.getHostId());
    assertEquals(roleType, crWork.getRoleType());
  }

  /**
   * Checks one config write; pass a service id, a group id, a role id or a role key to say where
   * the value must be set, and null for the rest.
   */
  private void checkConfigWork(CmdStep step, Long serviceId, Long rcgId, Long roleId,
                               String roleKey, ParamSpec<?> ps, String value) {
    SetConfigCmdWork scWork = (SetConfigCmdWork)step.getWork();
    assertEquals(serviceId, scWork.getServiceId());
    assertEquals(rcgId, scWork.getRcgId());
    // A role id wins over a key; when both are null, as for group and service configs, the role
    // getter is not checked at all.
    if (roleId != null) {
      assertEquals(roleId.longValue(),
          ((CmdWorkRoleGetterById)scWork.getRoleGetter()).getRoleId());
    } else if (roleKey != null) {
      assertEquals(roleKey, ((CmdWorkRoleGetterByKey)scWork.getRoleGetter()).getRoleIdKey());
    }
    assertEquals(ps.getTemplateName(), scWork.getTemplateName());
    assertEquals(value, scWork.getValue());
  }

  /**
   * Unlike checkConfigWork, a null roleId always means the role is looked up by key, so one of the
   * two must be given.
   */
  private void checkExecRoleWork(CmdWork erWork, Long roleId, String roleKey, String cmdName,
                                 List<String> args) {
    ExecRoleCmdWork work = (ExecRoleCmdWork)erWork;
    if (roleId != null) {
      assertEquals(roleId.longValue(),
          ((CmdWorkRoleGetterById)work.getRoleGetter()).getRoleId());
    } else {
      assertEquals(roleKey, ((CmdWorkRoleGetterByKey)work.getRoleGetter()).getRoleIdKey());
    }
    assertEquals(cmdName, work.getCmdName());
    assertEquals(args, work.getCmdArgs().getArgs());
  }

  /**
   * Unwraps a top-level step so scatter entries and plain steps can share the same checks.
   */
  private void checkExecRoleWork(CmdStep step, Long roleId, String roleKey, String cmdName,
                                 List<String> args) {
    checkExecRoleWork(step.getWork(), roleId, roleKey, cmdName, args);
  }

  /**
   * The flags select the expected variant: secure adds a credentials step, jnsSame means one edits
   * dir for all JournalNodes, and jnEditsSetInRcg means that dir came from the role config group
   * rather than the arguments.
   */
  private void checkConstructedWork(CmdWork cmdWork, boolean secure, boolean jnsSame,
                                    boolean jnEditsSetInRcg) {
    SeqCmdWork work = (SeqCmdWork)cmdWork;

    // Twenty fixed steps, or 21 when security adds the credentials step; the index i must end
    // equal to this count.
    int expectedStepCount = 20;
    if (secure) {
      expectedStepCount++;
    }

    List<CmdStep> steps = work.getSteps();
    assertEquals(expectedStepCount, steps.size());

    int i = 0;
    // Step 0: Validate SBN hosts basic checks
    verifyHostValidateWritableEmptyDirsCmdWork(steps.get(i++).getWork(), 2L, "hdfs", "hdfs", true,
        ImmutableList.of("/dfs/nn"));
    // Step 1: Validate JN hosts basic checks
    ScatterCmdWork jnEdits = (ScatterCmdWork)steps.get(i++).getWork();
    // The nameservice is appended to each edits dir, so "/dfs/" + "jn/ns1" gives "/dfs/jn/ns1",
    // and the group value "/dfs/rcg/jn" gives "/dfs/rcg/jn/ns1".
    String jnBase = jnEditsSetInRcg ? "/dfs/rcg/" : "/dfs/";
    // Entries follow the JournalNode order of the LinkedHashSet in getArgs: h1, h2, h3 are host
    // ids 1, 2, 3.
    verifyHostValidateWritableEmptyDirsCmdWork(jnEdits.getWorks().get(0), 1L, "hdfs", "hdfs",
        true, ImmutableList.of(jnBase + (jnsSame ? "jn/ns1" : "jn1/ns1")));
    verifyHostValidateWritableEmptyDirsCmdWork(jnEdits.getWorks().get(1), 2L, "hdfs", "hdfs",
        true, ImmutableList.of(jnBase + (jnsSame ? "jn/ns1" : "jn2/ns1")));
    verifyHostValidateWritableEmptyDirsCmdWork(jnEdits.getWorks().get(2), 3L, "hdfs", "hdfs",
        true, ImmutableList.of(jnBase + (jnsSame ? "jn/ns1" : "jn3/ns1")));
    // Step 2: Stop HDFS and MR
    List<String> depNames = ImmutableList.of("hdfs1", "mr1");
    // Stops the HDFS service and its MapReduce dependent before any role is created or
    // reconfigured.
    verifyParallelServicesStopWork(steps.get(i++).getWork(), 1L, depNames);
    // Step3: Create roles
    SeqCmdWork createRoleWorks = (SeqCmdWork)steps.get(i++).getWork();
    List<CmdStep> createRoleSteps = createRoleWorks.getSteps();
    checkCreateRoleWork(createRoleWorks.getSteps().get(0), "h2", NN);
    // One standby NameNode, two failover controllers and three JournalNodes make six creations.
    assertEquals(6L, createRoleSteps.size());
    checkCreateRoleWork(createRoleSteps.get(1), "h1", FC);
    checkCreateRoleWork(createRoleSteps.get(2), "h2", FC);
    checkCreateRoleWork(createRoleSteps.get(3), "h1", JN);
    checkCreateRoleWork(createRoleSteps.get(4), "h2", JN);
    checkCreateRoleWork(createRoleSteps.get(5), "h3", JN);
    // Step 4: Optionally generate credentials
    if (secure) {
      // Present only when the service has Kerberos authentication, so it shifts every later step
      // index by one.
      ExecGlobalCmdWork genCred = (ExecGlobalCmdWork)steps.get(i++).getWork();
      assertEquals("GlobalWait", genCred.getCommandName());
      assertEquals("GenerateCredentials", Iterables.getOnlyElement(genCred.getArgs().getArgs()));
    }
    // Step 5: Delete SNN
    DeleteRoleCmdWork delWork = (DeleteRoleCmdWork)steps.get(i++).getWork();
    // Id 2 is the SecondaryNameNode created in populateCluster.
    assertEquals(2L, delWork.getDeleteRoleId());
    // Step6: Set configs
    SeqCmdWork configWorks = (SeqCmdWork)steps.get(i++).getWork();
    List<CmdStep> configSteps = configWorks.getSteps();
    // Four writes on the active NameNode, six on the standby and two service configs make 12; one
    // group-level edits dir gives 13, three per-role edits dirs give 15.
    int configCount = 0;
    // The order and the exact values of the configurations are checked.
    assertEquals(jnsSame && !jnEditsSetInRcg ? 13L : 15L, configSteps.size());
    // Set configs on the existing NN role
    checkConfigWork(configSteps.get(configCount++), null, null, 1L, null,
        HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE, "ns1");
    checkConfigWork(configSteps.get(configCount++), null, null, 1L, null,
        HdfsParams.DFS_NAMENODE_QUORUM_JOURNAL_NAME, "ns1");
    checkConfigWork(configSteps.get(configCount++), null, null, 1L, null,
        HdfsParams.AUTOFAILOVER_ENABLED, "true");
    checkConfigWork(configSteps.get(configCount++), null, null, 1L, null,
        HdfsParams.DFS_NAMENODE_SHARED_EDITS_DIR, null);
    // Set configs for new roles
    checkConfigWork(configSteps.get(configCount++), null, null, null, SBN_KEY,
        HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE, "ns1");
    checkConfigWork(configSteps.get(configCount++), null, null, null, SBN_KEY,
        HdfsParams.DFS_NAMENODE_QUORUM_JOURNAL_NAME, "ns1");
    checkConfigWork(configSteps.get(configCount++), null, null, null, SBN_KEY,
        HdfsParams.AUTOFAILOVER_ENABLED, "true");
    checkConfigWork(configSteps.get(configCount++), null, null, null, SBN_KEY,
        HdfsParams.NAMESERVICE_MOUNTPOINTS, "/");
    checkConfigWork(configSteps.get(configCount++), null, null, null, SBN_KEY,
        HdfsParams.DFS_NAME_DIR_LIST, "/dfs/nn");
    checkConfigWork(configSteps.get(configCount++), null, null, null, SBN_KEY,
        HdfsParams.DFS_NAMENODE_SHARED_EDITS_DIR, null);
    // Set JN configs
    if (jnsSame) {
      // With matching dirs from the arguments a single group write suffices; when the group
      // already holds the dir, each new JournalNode gets a null value instead.
      if (!jnEditsSetInRcg) {
        // Set at role config group level, since they are the same
        checkConfigWork(configSteps.get(configCount++), null, 99L, null, null, JN_EDITS_PS,
            "/dfs/jn");
      } else {
        // Already set by user, just check that we will set these roles to inherit.
        checkConfigWork(configSteps.get(configCount++), null, null, null, JN1_KEY,
            JN_EDITS_PS, null);
        checkConfigWork(configSteps.get(configCount++), null, null, null, JN2_KEY,
            JN_EDITS_PS, null);
        checkConfigWork(configSteps.get(configCount++), null, null, null, JN3_KEY,
            JN_EDITS_PS, null);
      }
    } else {
      // Differing dirs cannot come from the group, so this combination is never built by getArgs.
      assertFalse(jnEditsSetInRcg);
      // Set at role level, since they differ
      checkConfigWork(configSteps.get(configCount++), null, null, null, JN1_KEY,
          JN_EDITS_PS, "/dfs/jn1");
      checkConfigWork(configSteps.get(configCount++), null, null, null, JN2_KEY,
          JN_EDITS_PS, "/dfs/jn2");
      checkConfigWork(configSteps.get(configCount++), null, null, null, JN3_KEY,
          JN_EDITS_PS, "/dfs/jn3");
    }
    // Set service configs
    checkConfigWork(configSteps.get(configCount++), 1L, null, null, null,
        HdfsParams.DFS_HA_FENCING_METHODS, null);
    checkConfigWork(configSteps.get(configCount++), 1L, null, null, null,
        HdfsParams.ZOOKEEPER, "zk1");
    // Confirms no unexpected config writes follow the service-level ones.
    assertEquals(configCount, configSteps.size());
    // Step7: Initialize ZNode in ZK
    checkExecRoleWork(steps.get(i++), null, ANN_FC_KEY, "FailoverControllerInitializeZNodeCommand",
        ImmutableList.of("force"));
    // Step8: Start JNs
    ScatterCmdWork jnStarts = (ScatterCmdWork)steps.get(i++).getWork();
    // JournalNodes start before the active NameNode is formatted and its shared edits are
    // initialized, since those steps write to the quorum journal.
    checkExecRoleWork(jnStarts.getWorks().get(0), null, JN1_KEY, "Start",
        ImmutableList.<String>of());
    checkExecRoleWork(jnStarts.getWorks().get(1), null, JN2_KEY, "Start",
        ImmutableList.<String>of());
    checkExecRoleWork(jnStarts.getWorks().get(2), null, JN3_KEY, "Start",
        ImmutableList.<String>of());
    // Step9: Format NN
    checkExecRoleWork(steps.get(i++), 1L, null, "Format", ImmutableList.<String>of());
    // Step 10: NameNodeInitializeSharedEditsCommand
    checkExecRoleWork(steps.get(i++), 1L, null, "NameNodeInitializeSharedEditsCommand",
        ImmutableList.<String>of());
    // Step 11: Start NN
    checkExecRoleWork(steps.get(i++), 1L, null, "Start", ImmutableList.<String>of());
    // Step 12: NamenodeRpcWait
    checkExecRoleWork(steps.get(i++), 1L, null, "NamenodeRpcWait", ImmutableList.<String>of());
    // Step 13: Bootstrap SBN
    checkExecRoleWork(steps.get(i++), null, SBN_KEY, "BootstrapStandbyNameNode",
        ImmutableList.<String>of());
    // Step 14: Start SBN
    checkExecRoleWork(steps.get(i++), null, SBN_KEY, "Start", ImmutableList.<String>of());
    // Step 15: Start ANN FC
    checkExecRoleWork(steps.get(i++), null, ANN_FC_KEY, "Start", ImmutableList.<String>of());
    // Step 16: Start SBN FC
    checkExecRoleWork(steps.get(i++), null, SBN_FC_KEY, "Start", ImmutableList.<String>of());
    // Step 17: NamenodeRpcWait on SBN
    checkExecRoleWork(steps.get(i++), null, SBN_KEY, "NamenodeRpcWait", ImmutableList.<String>of());
    // Step 18: CreateTmp on ANN
    checkExecRoleWork(steps.get(i++), 1L, null, "CreateTmp", ImmutableList.<String>of());
    // Step 19: Start HDFS and MR
    verifyParallelServicesStartWork(steps.get(i++).getWork(), 1L, depNames);
    // Step 20: Deploy client configs
    ExecClusterCmdWork deployWork = (ExecClusterCmdWork)steps.get(i++).getWork();
    assertEquals(1L, deployWork.getClusterId().longValue());
    assertEquals("DeployClusterClientConfig", deployWork.getCmdName());

    // Fails if any step was left unchecked.
    assertEquals(expectedStepCount, i);
  }


  /**
   * Builds valid arguments: active "ann", standby on h2 with "/dfs/nn", nameservice and journal
   * name "ns1", ZooKeeper "zk1", and JournalNodes on h1, h2 and h3.
   */
  private EnableNNHACmdArgs getArgs(boolean sameJnEdits, boolean setJnEditsInRcg) {
    // A group-level edits dir is one value for all JournalNodes, so it implies matching dirs.
    assertFalse(!sameJnEdits && setJnEditsInRcg);

    EnableNNHACmdArgs args = new EnableNNHACmdArgs();
    args.setActiveNnName("ann");
    args.setStandbyNnHostId("h2");
    args.setStandbyNameDirList(ImmutableList.<String>of("/dfs/nn"));
    args.setNameservice("ns1");
    args.setQjName("ns1");
    args.setZkNameForAutoFailover("zk1");
    // A LinkedHashSet keeps insertion order, which the scatter and creation order assertions
    // depend on.
    Set<EnableNnHaJnArgs> jnArgs = Sets.newLinkedHashSet();

    EnableNnHaJnArgs jn1 = new EnableNnHaJnArgs();
    jn1.setJnHostId("h1");
    EnableNnHaJnArgs jn2 = new EnableNnHaJnArgs();
    jn2.setJnHostId("h2");
    EnableNnHaJnArgs jn3 = new EnableNnHaJnArgs();
    jn3.setJnHostId("h3");

    if (setJnEditsInRcg) {
      // Needs the JournalNode group created by populateCluster, so populateCluster must run before
      // getArgs with the group option.
      DbRoleConfigGroup baseJnRcg = hdfs.getSingleRoleConfigGroup(JN);
      assertNotNull(baseJnRcg);
      // Set the JN edits dir on the role config group
      createConfig(baseJnRcg, JN_EDITS_PS, "/dfs/rcg/jn");
    } else {
      // In the group case no per-JournalNode dir is set, so the command must fall back to the
      // group value "/dfs/rcg/jn".
      jn1.setJnEditsDir(sameJnEdits ? "/dfs/jn" : "/dfs/jn1");
      jn2.setJnEditsDir(sameJnEdits ? "/dfs/jn" : "/dfs/jn2");
      jn3.setJnEditsDir(sameJnEdits ? "/dfs/jn" : "/dfs/jn3");
    }

    jnArgs.add(jn1);
    jnArgs.add(jn2);
    jnArgs.add(jn3);
    args.setJns(jnArgs);

    return args;
  }

  /**
   * Each construct-work test pairs one getArgs choice with the same flags given to
   * checkConstructedWork.
   */
  @Test
  public void testConstructWorkUnsecure() {
    populateCluster();
    EnableNNHACmdArgs args = getArgs(true, false);
    checkConstructedWork(ch.constructWork(hdfs, args), false, true, false);
  }

  @Test
  public void testConstructWorkSecure() {
    populateCluster();
    EnableNNHACmdArgs args = getArgs(true, false);
    // Make security enabled
    createConfig(hdfs, SecurityParams.SECURE_AUTHENTICATION, "kerberos");
    // The Kerberos config on hdfs is what adds the credentials step counted by secure = true.
    checkConstructedWork(ch.constructWork(hdfs, args), true, true, false);
  }

  @Test
  public void testConstructWorkUnsecureDiffJns() {
    populateCluster();
    // Distinct dirs /dfs/jn1, /dfs/jn2, /dfs/jn3 force per-role edits-dir writes.
    EnableNNHACmdArgs args = getArgs(false, false);
    checkConstructedWork(ch.constructWork(hdfs, args), false, false, false);
  }

  @Test
  public void testConstructWorkSecureDiffJns() {
    populateCluster();
    EnableNNHACmdArgs args = getArgs(false, false);
    // Make security enabled
    createConfig(hdfs, SecurityParams.SECURE_AUTHENTICATION, "kerberos");
    checkConstructedWork(ch.constructWork(hdfs, args), true, false, false);
  }

  @Test
  public void testConstructWorkUnsecureJnEditsSetInRcg() {
    populateCluster();
    // The group dir "/dfs/rcg/jn" replaces the per-JournalNode dirs.
    EnableNNHACmdArgs args = getArgs(true, true);
    checkConstructedWork(ch.constructWork(hdfs, args), false, true, true);
  }

  @Test
  public void testConstructWorkSecureJnEditsSetInRcg() {
    populateCluster();
    EnableNNHACmdArgs args = getArgs(true, true);
    // Make security enabled
    createConfig(hdfs, SecurityParams.SECURE_AUTHENTICATION, "kerberos");
    checkConstructedWork(ch.constructWork(hdfs, args), true, true, true);
  }

  @Test
  public void testConstructWorkExistingJnUsesJnClearFlag() {
    // Role 50 on the new host h4 is a JournalNode already present before the command runs.
    populateCluster();
    EnableNNHACmdArgs args = getArgs(true, true);
    // The edits dir of a JN that already exists is cleared by the JN flag, not the standby one.
    createRole(50L, JN, createHost(4L, "h4", "h4", cluster), hdfs);
    args.setClearExistingStandbyNameDirs(false);
    // Step 1 is the JournalNode edits-dir validation scatter.
    ScatterCmdWork jnEdits = (ScatterCmdWork)((SeqCmdWork)ch.constructWork(hdfs, args))
        .getSteps().get(1).getWork();
    // The existing JournalNode adds a fourth entry, on host id 4, validated against the group dir
    // plus the nameservice even though the standby clear flag is off.
    verifyHostValidateWritableEmptyDirsCmdWork(jnEdits.getWorks().get(3), 4L, "hdfs",
        "hdfs", true, ImmutableList.of("/dfs/rcg/jn/ns1"));
  }

  @Test
  public void testI18nKeys() {
    // Ensure that all translation keys that are used have a translation.
    for (I18nKey k : EnableNNHACommand.I18nKeys.values()) {
      I18nKeyTestHelper.t(k);
    }
  }

  @Test
  public void testCheckAvailabilityImpl() {
    // Runs on the bare service from setupCluster, then adds prerequisites one at a time, checking
    // the message after each.
    MessageWithArgs msg = ch.checkAvailabilityImpl(hdfs);
    // No ZK
    assertEquals("message.command.enableHA.dependentServiceNotFound", msg.messageId);

    // A ZooKeeper service with no roles moves the failure from a missing dependency to too few
    // running roles.
    DbService zk = createService(2L, "zk1", ZK, cluster);
    msg = ch.checkAvailabilityImpl(hdfs);
    // ZK not started
    assertEquals("message.command.enableHA.dependencyNotSufficientRunningRoles", msg.messageId);

    DbHost h = createHost(1L, "h1", "h1", cluster);
    startHost(h);
    // A started host and a started server make the ZooKeeper handler report no problem, shown by
    // the null below.
    DbRole zks = createRole(1L, ZKS, h, zk);
    startRole(zks);

    assertNull(shr.get(zk).hasSufficientRunningRoles(zk));
    // ZK started, ok
    msg = ch.checkAvailabilityImpl(hdfs);
    // Now no NNs
    assertEquals(EnableNNHACommand.I18nKeys.NO_NAMENODES.getKey(), msg.messageId);

    // One nn
    DbRole ann = createRole(1L, NN, h, hdfs);
    // A null message means the command is available.
    msg = ch.checkAvailabilityImpl(hdfs);
    // Only one NN, ok
    assertNull(msg);

    Map<String, String> nnConfigs = ImmutableMap.of(
        DFS_FEDERATION_NAMENODE_NAMESERVICE.getTemplateName(), "ns1");
    when(ann.getConfigsMap()).thenReturn(nnConfigs);

    // Both NameNodes report a nameservice, which marks the service as already highly available.
    DbRole sbn = createRole(2L, NN, h, hdfs);
    when(sbn.getConfigsMap()).thenReturn(nnConfigs);

    msg = ch.checkAvailabilityImpl(hdfs);
    // Now two nns, with nameservice set, already HA
    assertEquals(EnableNNHACommand.I18nKeys.ALREADY_HA.getKey(), msg.messageId);
  }

  @Test(expected = IllegalArgumentException.class)
  public void testInvalidArgsNoAnn() {
    populateCluster();

    EnableNNHACmdArgs args = getArgs(true, false);
    // Old active nn id is blank
    args.setActiveNnName(null);
    // Each validateArgs test starts from valid arguments and changes one thing, so the expected
    // IllegalArgumentException comes from that change.
    ch.validateArgs(hdfs, args);
  }

  @Test(expected = IllegalArgumentException.class)
  public void testInvalidArgsMissingAnnName() {
    populateCluster();

    EnableNNHACmdArgs args = getArgs(true, false);
    // Old active nn id does not exist
    args.setActiveNnName("foo");
    ch.validateArgs(hdfs, args);
  }

  @Test(expected = IllegalArgumentException.class)
  public void testInvalidArgsAnnAlreadyHA() {
    populateCluster();

    EnableNNHACmdArgs args = getArgs(true, false);
    // Old active nn id already has nameservice set.
    DbRole ann = em.findRole(1L);
    Map<String, String> nnConfigs = ImmutableMap.of(
        DFS_FEDERATION_NAMENODE_NAMESERVICE.getTemplateName(), "ns1");
    // The existing active NameNode and a second NameNode on h2 both have a nameservice, so HA is
    // already enabled.
    when(ann.getConfigsMap()).thenReturn(nnConfigs);
    DbHost h2 = em.findHostByHostId("h2");
    DbRole sbn = createRole(2L, NN, h2, hdfs);
    when(sbn.getConfigsMap()).thenReturn(nnConfigs);
    ch.validateArgs(hdfs, args);
  }

  @Test(expected = IllegalArgumentException.class)
  public void testInvalidArgsDifferentNameservice() {
    populateCluster();
    EnableNNHACmdArgs args = getArgs(true, false);
    DbRole ann = em.findRole(1L);
    Map<String, String> nnConfigs = ImmutableMap.of(
        DFS_FEDERATION_NAMENODE_NAMESERVICE.getTemplateName(), "ns1");
    // The active NameNode reports "ns1" while the arguments ask for "ns2".
    when(ann.getConfigsMap()).thenReturn(nnConfigs);
    // Ann's nameservice is different from the argument
    args.setNameservice("ns2");
    ch.validateArgs(hdfs, args);
  }

  @Test(expected = IllegalArgumentException.class)
  public void testInvalidArgsDifferentQJName() {
    populateCluster();
    EnableNNHACmdArgs args = getArgs(true, false);
    DbRole ann = em.findRole(1L);
    Map<String, String> nnConfigs = ImmutableMap.of(
        DFS_NAMENODE_QUORUM_JOURNAL_NAME.getTemplateName(), "qj1");
    // The active NameNode reports journal name "qj1" while the arguments ask for "qj2".
    when(ann.getConfigsMap()).thenReturn(nnConfigs);
    // Ann's quorum journal name is different from the argument
    args.setQjName("qj2");
    ch.validateArgs(hdfs, args);
  }

  @Test(expected = IllegalArgumentException.class)
  public void testInvalidArgsMissingZk() {
    populateCluster();
    EnableNNHACmdArgs args = getArgs(true, false);
    // No ZK
    args.setZkNameForAutoFailover(null);
    ch.validateArgs(hdfs, args);
  }

  @Test(expected = IllegalArgumentException.class)
  public void testInvalidArgsMissingQJ() {
    populateCluster();
    EnableNNHACmdArgs args = getArgs(true, false);
    // No qj
    args.setJns(ImmutableSet.<EnableNnHaJnArgs>of());
    // An empty JournalNode set leaves no quorum journal.
    ch.validateArgs(hdfs, args);
  }

  @Test(expected = IllegalArgumentException.class)
  public void testInvalidArgsMissingSBNCluster() {
    populateCluster();
    EnableNNHACmdArgs args = getArgs(true, false);
    // Make sure that the host SBN is going on doesn't have a cluster, so that we
    // make sure to check it.
    DbHost h2 = em.findHostByHostName("h2");
    // h2 serves as both host name and host id, so this lookup returns the standby host that the
    // arguments name.
    when(h2.getCluster()).thenReturn(null);
    ch.validateArgs(hdfs, args);
  }
}
