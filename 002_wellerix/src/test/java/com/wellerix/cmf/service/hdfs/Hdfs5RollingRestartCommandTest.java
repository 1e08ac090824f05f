package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.LicenseData;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.CmdWorkRoleGetterById;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.license.MockLicenseDataProvider;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.AbstractRollingRestartCommandTest;
import com.wellerix.cmf.service.GenericRollingRestartCommand;
import com.wellerix.cmf.service.RollingRestartCmdArgs;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.Test;
import org.mockito.Mockito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Tests specific to HDFS 5+ rolling restart.
 */
public class Hdfs5RollingRestartCommandTest extends AbstractRollingRestartCommandTest {

  /**
   * Role IDs are grouped by hundreds per role kind: 1xx for the namespace without HA, 2xx for
   * manual HA, 3xx for auto HA namenodes and their failover controllers, 4xx for JournalNodes, and
   * so on. Several checks use the literals 101l, 102l, 501l and 701l, so those must stay in sync
   * with these constants.
   */
  private static final long SNN_ID  = 101;
  private static final long NN_ID  = 102;
  
  private static final long NN_MANUAL1 = 201;
  private static final long NN_MANUAL2 = 202;
  
  private static final long NN_AUTO1 = 301;
  private static final long NN_AUTO2 = 302;

  private static final long FC_AUTO1 = 303;
  private static final long FC_AUTO2 = 304;

  private static final long JN1_ID = 401;
  private static final long JN2_ID = 402;
  private static final long JN3_ID = 403;
  
  private static final long HTTPFS_ID = 501;

  private static final long BALANCER_ID = 601;

  /**
   * This is the per-role config key that assigns a namenode to a namespace. The checks group
   * namenodes by the values "nsSimple", "nsManual" and "nsAuto".
   */
  private final String namePS =
      HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE.getTemplateName();

  private static final ServiceDataProvider MOCK_SDP = MockUtil.mockSdp();

  private static final long NFS_ID = 701;

  /**
   * Setup the rolling restart test case. We use CDH5.
   */
  public Hdfs5RollingRestartCommandTest() {
    super(new HdfsServiceHandler(MOCK_SDP, CdhReleases.CDH5_0_0));
    // Any provider left over from earlier tests is cleared before this test's licensed mock is
    // installed.
    LicenseData.clearLicenseDataProvider();
    LicenseData.setLicenseDataProvider(
        new MockLicenseDataProvider(LicenseData.State.LICENSED),
        "hdfs5RollingRestartCommandTest");
    cmd = (GenericRollingRestartCommand) rollingSH.getServiceCommand(
        "RollingRestart");
  }
  
  /**
   * The static license provider would otherwise outlive this class and leak into other test
   * classes.
   */
  @AfterClass
  public static void afterClass() {
    LicenseData.clearLicenseDataProvider();
  }

  @Override
  protected void addNonSlaves() {
    // A secondary name node.
    DbRole role = new DbRole("snn", HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.name());
    role.setId(SNN_ID);
    service.addRole(role);
    hosts.get(0).addRole(role);
    // The SNN is tied to "nsSimple", the same namespace as the non-HA namenode. checkSimpleNsSteps
    // expects the SNN restart to come right before that namenode's restart.
    service.addConfig(new DbConfig(role,
                                   HdfsParams.DFS_SECONDARYNAMENODE_NAMESERVICE.getTemplateName(),
                                   "nsSimple"));
    
    // A name node without HA enabled.
    role = new DbRole("nn", HdfsServiceHandler.RoleNames.NAMENODE.name());
    role.setId(NN_ID);
    role.setConfiguredStatusEnum(RoleState.RUNNING);
    service.addRole(role);
    hosts.get(0).addRole(role);
    service.addConfig(new DbConfig(role, namePS, "nsSimple"));
    service.addConfig(new DbConfig(role, HdfsParams.DFS_NAMENODE_EDITS_DIR.getTemplateName(), "/xyz"));
    
    // HDFS federation - name nodes with manual HA configured. Here we setup two
    // name nodes on two different hosts.
    role = new DbRole("nn_manual1", HdfsServiceHandler.RoleNames.NAMENODE.name());
    role.setId(NN_MANUAL1);
    role.setConfiguredStatusEnum(RoleState.RUNNING);
    service.addRole(role);
    hosts.get(1).addRole(role);
    service.addConfig(new DbConfig(role, namePS, "nsManual"));

    role = new DbRole("nn_manual2", HdfsServiceHandler.RoleNames.NAMENODE.name());
    role.setId(NN_MANUAL2);
    role.setConfiguredStatusEnum(RoleState.RUNNING);
    service.addRole(role);
    hosts.get(2).addRole(role);
    service.addConfig(new DbConfig(role, namePS, "nsManual"));

    // HDFS federation - name nodes with auto HA configured. Here we setup two
    // name nodes on two different hosts, plus a pair of failover controllers.
    role = new DbRole("nn_auto1", HdfsServiceHandler.RoleNames.NAMENODE.name());
    role.setId(NN_AUTO1);
    role.setConfiguredStatusEnum(RoleState.RUNNING);
    service.addRole(role);
    hosts.get(3).addRole(role);
    service.addConfig(new DbConfig(role, namePS, "nsAuto"));
    
    role = new DbRole("nn_auto2", HdfsServiceHandler.RoleNames.NAMENODE.name());
    role.setId(NN_AUTO2);
    role.setConfiguredStatusEnum(RoleState.RUNNING);
    service.addRole(role);
    hosts.get(4).addRole(role);
    service.addConfig(new DbConfig(role, namePS, "nsAuto"));

    // These failover controllers share hosts 3 and 4 with nn_auto1 and nn_auto2. The checks pair
    // FC_AUTO1 with NN_AUTO1 and FC_AUTO2 with NN_AUTO2.
    role = new DbRole("fc_auto1", HdfsServiceHandler.RoleNames.FAILOVERCONTROLLER.name());
    role.setId(FC_AUTO1);
    role.setConfiguredStatusEnum(RoleState.RUNNING);
    service.addRole(role);
    hosts.get(3).addRole(role);

    role = new DbRole("fc_auto2", HdfsServiceHandler.RoleNames.FAILOVERCONTROLLER.name());
    role.setId(FC_AUTO2);
    role.setConfiguredStatusEnum(RoleState.RUNNING);
    service.addRole(role);
    hosts.get(4).addRole(role);
    
    // JournalNodes
    role = new DbRole("jn1", HdfsServiceHandler.RoleNames.JOURNALNODE.name());
    role.setId(JN1_ID);
    service.addRole(role);
    hosts.get(1).addRole(role);
    
    role = new DbRole("jn2", HdfsServiceHandler.RoleNames.JOURNALNODE.name());
    role.setId(JN2_ID);
    service.addRole(role);
    hosts.get(2).addRole(role);
    
    role = new DbRole("jn3", HdfsServiceHandler.RoleNames.JOURNALNODE.name());
    role.setId(JN3_ID);
    service.addRole(role);
    hosts.get(3).addRole(role);
    
    // httpfs
    role = new DbRole("httpfs1", HdfsServiceHandler.RoleNames.HTTPFS.name());
    role.setId(HTTPFS_ID);
    service.addRole(role);
    hosts.get(0).addRole(role);

    // balancer
    role = new DbRole("balancer", HdfsServiceHandler.RoleNames.BALANCER.name());
    role.setConfiguredStatusEnum(RoleState.NA);
    role.setId(BALANCER_ID);
    service.addRole(role);
    hosts.get(0).addRole(role);
    
    // nfs gw
    role = new DbRole("nfs1", HdfsServiceHandler.RoleNames.NFSGATEWAY.name());
    role.setId(NFS_ID);
    service.addRole(role);
    hosts.get(0).addRole(role);
  }

  /**
   * This is the top-level step count for the roles added in addNonSlaves. It must change whenever
   * a role is added or removed there.
   */
  protected int getNormalStepCount() {
    return 13;
  }
  
  /**
   * Checks the steps of the baseline case, where the service has all of the
   * non-slave roles set up in <code>addNonSlaves</code>.
   */
  @Override
  protected void checkNormalSteps(SeqCmdWork seqCmdWork) {
    testCmdIsAvailable();
    List<CmdStep> steps = seqCmdWork.getSteps();
    assertEquals(getNormalStepCount(), steps.size());

    // SNN
    checkSimpleNsSteps(steps);
    
    // HDFS NN-Federation (Manual HA)
    checkManualNsSteps(steps);

    // HDFS NN-Federation (Auto (QJM) HA)
    checkAutoNsSteps(steps);
    
    // JournalNodes
    checkJnSteps(steps, 0);

    // HTTP FS
    checkExecRoleCmdWork(steps.get(steps.size() - 2).getWork(),
        "Restart", 501l);
    checkSlaveSteps(
        steps.get(steps.size() - 1).getWork(), getNormalSlaveIds(), false);
    assertNull(seqCmdWork.getFinallyStep());
    
    // NFS Gateway
    checkExecRoleCmdWork(steps.get(steps.size() - 3).getWork(),
        "Restart", 701l);
  }
  
  /**
   * Check that each JN is restarted, then edits are rolled in each HA
   * namespace and all HA namenodes wait to sync with the restarted JN.
   * 
   * @param steps The list of steps; must be the full list because it makes
   *          assumptions on the order jn platoons are in.
   * @param startIndex Index of the first JN step.
   */
  private void checkJnSteps(List<CmdStep> steps, int startIndex) {
    Set<Long> jnsPresent = Sets.newHashSet(JN1_ID, JN2_ID, JN3_ID);
    
    // Iterate through the JN platoons restarting.
    for (int i = startIndex; i < startIndex + 3; i++) {
      CmdWork w = steps.get(i).getWork();
      SeqCmdWork jnSeqWork = (SeqCmdWork) w;
      List<CmdStep> jnSteps = jnSeqWork.getSteps();
      
      // There's 1 JN, 1 "roll edits" command, and then 1 command to wait on
      // journal node.
      assertEquals(3, jnSteps.size());
      
      // First step is the jn platoon step
      CmdWork platoonWork = jnSteps.get(0).getWork();
      // Each platoon restarts exactly one JN. Removing its ID from jnsPresent and checking the set
      // is empty at the end proves that every JN appears once.
      ExecRoleCmdWork jnWork = (ExecRoleCmdWork) platoonWork;
      assertEquals("Restart", jnWork.getCmdName());
      jnsPresent.remove(((CmdWorkRoleGetterById) jnWork.getRoleGetter()).getRoleId());
      
      // Second step is "roll edits" with the namespace as an argument.
      ScatterCmdWork rollEditsWork = (ScatterCmdWork) jnSteps.get(1).getWork();
      Set<String> nsPresent = Sets.newHashSet("nsManual", "nsAuto");
      for (CmdWork nsWork : rollEditsWork.getWorks()) {
        ExecSvcCmdWork svcWork = (ExecSvcCmdWork)nsWork;
        assertEquals("Roll edits", svcWork.getCmdName());
        // Each roll-edits command takes exactly one argument, the namespace name; getOnlyElement
        // fails on any other count. "nsSimple" has no HA, so it is not expected here.
        nsPresent.remove(Iterables.getOnlyElement(svcWork.getArgs().args));
      }
      assertTrue(nsPresent.isEmpty());
      
      // Third step is a wait for sync of all NNs to the restarting JN.
      ScatterCmdWork jnSyncWaitWork = (ScatterCmdWork) jnSteps.get(2).getWork();
      Set<Long> nnPresent = Sets.newHashSet(
          NN_MANUAL1, NN_MANUAL2, NN_AUTO1, NN_AUTO2);
      for (CmdWork nnWork : jnSyncWaitWork.getWorks()) {
        ExecRoleCmdWork roleWork = (ExecRoleCmdWork) nnWork;
        assertEquals("JournalNodeSyncWait", roleWork.getCmdName());
        // Wrapping remove in assertTrue fails on duplicate or unexpected namenode IDs. The isEmpty
        // check below fails if a namenode is missing.
        assertTrue(
            nnPresent.remove(
                ((CmdWorkRoleGetterById)roleWork.getRoleGetter()).getRoleId()));
      }
      assertTrue(nnPresent.isEmpty());
    }
    
    assertTrue(jnsPresent.isEmpty());
  }
  
  /**
   * Find the restart step of the given namenode, check it has no arguments,
   * and return the index of the step before it, or -1 if there is none.
   */
  protected int checkNNRestartAndReturnPrev(
      List<CmdStep> steps,
      long nnId) {
    // Only ExecRoleCmdWork steps are inspected; nested sequences are not searched.
    for (int i = 0; i < steps.size(); i++) {
      CmdWork w = steps.get(i).getWork();
      if (!(w instanceof ExecRoleCmdWork)) continue;
      ExecRoleCmdWork roleWork = (ExecRoleCmdWork) w;
      if (((CmdWorkRoleGetterById) roleWork.getRoleGetter()).getRoleId() ==
          nnId) {
        assertEquals("Restart", roleWork.getCmdName());
        assertTrue(roleWork.getCmdArgs().getArgs().isEmpty());
        // If the restart is the first step, this returns -1, the same as "not found". Callers
        // treat both cases as not found.
        return i - 1;
      }
    }
    return -1;
  }
  
  /**
   * Check that the SNN is restarted immediately before the namenode of the
   * namespace without HA.
   */
  private void checkSimpleNsSteps(List<CmdStep> steps) {
    // This throws if the namenode restart is missing or is the first step, because the index would
    // be -1.
    checkExecRoleCmdWork(
        steps.get(checkNNRestartAndReturnPrev(steps, 102l)).getWork(),
        "Restart", 101l);
  }
  
  /**
   * Check that the HA namespace with the given namenode and fail-over-controller
   * is restarted appropriately.
   * 
   * The namespace should failover before restarting the namenode. If there is a
   * failover controller, it is stopped after the failover and started again
   * after waiting for the namenode RPC.
   * 
   * @param steps The sequential list of steps
   * @param nnId The ID of the namenode
   * @param fcId The ID of the failover controller (if null just check the NN).
   */
  private boolean checkHaNnFcSteps(
      List<CmdStep> steps,
      Long nnId,
      Long fcId,
      String nnName,
      String otherNnName) {
    // Expected layout with an FC: failover at index1-1, FC stop at index1, NN restart at index1+1,
    // RPC wait at index1+2, FC start at index1+3. Without an FC: failover at index1, restart at
    // index1+1, RPC wait at index1+2.
    int index1 = checkNNRestartAndReturnPrev(steps, nnId);
    if (index1 < 0) {
      // NN not restarted here.
      return false;
    }
    // NN restarted, now check FC and its ordering with NN.
    
    // Check that failover has the right name.
    checkExecSvcCmdWork(
        steps.get(fcId == null ? index1 : index1 - 1).getWork(),
        "HdfsFailover",
        ImmutableSet.of(),
        SvcCmdArgs.of(nnName,  otherNnName, "false"));    
            
    // The wait for the NN RPC comes before the FC is started.
    checkExecRoleCmdWork(
        steps.get(index1 + 2).getWork(),
        "NamenodeRpcWait", nnId);

    if (fcId != null) {
      checkExecRoleCmdWork(
          steps.get(index1).getWork(),
          "Stop", fcId);
      checkExecRoleCmdWork(
          steps.get(index1 + 3).getWork(),
          "Start", fcId);
    }
    return true;
  }
  
  private void checkManualNsSteps(List<CmdStep> steps) {
    // Find the steps restarting each namenode of the manual HA namespace.
    int index1 = -1;
    int index2 = -1;
    
    // Top-level steps that are not sequences, such as the JN platoons' siblings, HttpFS and NFS,
    // are skipped.
    for (CmdStep s : steps) {
      if (!(s.getWork() instanceof SeqCmdWork)) continue;
      SeqCmdWork seq = (SeqCmdWork)s.getWork();
      if (checkHaNnFcSteps(
          seq.getSteps(),
          NN_MANUAL1,
          null,
          "nn_manual1",
          "nn_manual2")) {
        // Each namenode must be restarted in exactly one sequence.
        assertTrue(index1 < 0);
        index1 = steps.indexOf(s);
        // The continue keeps the same sequence from also being matched against the second
        // namenode.
        continue;
      }
      
      if (checkHaNnFcSteps(
          seq.getSteps(),
          NN_MANUAL2,
          null,
          "nn_manual2",
          "nn_manual1")) {
        assertTrue(index2 < 0);
        index2 = steps.indexOf(s);
      }
    }
    assertTrue(index1 >= 0);
    assertTrue(index2 >= 0);
    
    // Assert that the NNs are restarted sequentially.
    assertEquals(1, Math.abs(index2 - index1));
    
    List<CmdStep> firstNNSteps = ((SeqCmdWork) steps.get(index1 > index2 ? index2 : index1).getWork()).getSteps();
    List<CmdStep> secondNNSteps = ((SeqCmdWork) steps.get(index1 > index2 ? index1 : index2).getWork()).getSteps();
    
    // The first sequence has failover, restart, RPC wait and safemode wait (4 steps). The second
    // has no safemode wait (3 steps).
    assertEquals(4, firstNNSteps.size());
    assertEquals(3, secondNNSteps.size());
    
    // Check that the first restarted namenode exits safemode before the
    // other one is handled. It is the step after the "wait for RPC" step.
    checkExecRoleCmdWork(
        firstNNSteps.get(3).getWork(),
        NameNodeSafemodeCommand.Operation.WAIT.getCommandName(),
        index1 > index2 ? NN_MANUAL2 : NN_MANUAL1);
  }
  
  private void checkAutoNsSteps(List<CmdStep> steps) {
    // Find the steps restarting each namenode of the auto HA namespace.
    int index1 = -1;
    int index2 = -1;
    
    for (CmdStep s : steps) {
      if (!(s.getWork() instanceof SeqCmdWork)) continue;
      SeqCmdWork seq = (SeqCmdWork)s.getWork();
      if (checkHaNnFcSteps(
          seq.getSteps(),
          NN_AUTO1,
          FC_AUTO1,
          "nn_auto1",
          "nn_auto2")) {
        assertTrue(index1 < 0);
        index1 = steps.indexOf(s);
        continue;
      }
      
      if (checkHaNnFcSteps(
          seq.getSteps(),
          NN_AUTO2,
          FC_AUTO2,
          "nn_auto2",
          "nn_auto1")) {
        assertTrue(index2 < 0);
        index2 = steps.indexOf(s);
      }
    }
    assertTrue(index1 >= 0);
    assertTrue(index2 >= 0);
    
    // Assert that the NNs are restarted sequentially.
    assertEquals(1, Math.abs(index2 - index1));
    
    List<CmdStep> firstNNSteps = ((SeqCmdWork) steps.get(index1 > index2 ? index2 : index1).getWork()).getSteps();
    List<CmdStep> secondNNSteps = ((SeqCmdWork) steps.get(index1 > index2 ? index1 : index2).getWork()).getSteps();
    
    // These are the manual counts plus the FC stop and start: 4+2=6 for the first sequence and
    // 3+2=5 for the second.
    assertEquals(6, firstNNSteps.size());
    assertEquals(5, secondNNSteps.size());
    
    // Check that the first restarted namenode exits safemode before the
    // other one is handled. It is the last step, after the "wait for RPC"
    // and the FC stop and start.
    checkExecRoleCmdWork(
        firstNNSteps.get(5).getWork(),
        NameNodeSafemodeCommand.Operation.WAIT.getCommandName(),
        index1 > index2 ? NN_AUTO2 : NN_AUTO1);
  }
  
  /**
   * Check the steps when only slaves are restarted.
   */
  @Override
  protected void checkSlaveOnlySteps(SeqCmdWork seqCmdWork, boolean sleep) {
    testCmdIsAvailable();
    List<CmdStep> steps = seqCmdWork.getSteps();
    // With only slaves targeted, no namenode, JN or gateway steps appear; there is a single slave
    // step.
    assertEquals(1, steps.size()); 
    checkSlaveSteps(steps.get(0).getWork(), getNormalSlaveIds(), sleep);
    assertNull(seqCmdWork.getFinallyStep());
  }
  
  /** The role which should have stale configs during the test. */
  @Override
  protected long getRoleForStaleConfigsTest() {
    // This is NN_ID, the non-HA namenode.
    return 102l;
  }
  
  /**
   * Verify it correctly stops/starts FailoverController roles.
   */
  @Test
  public void testWithStoppedFC() {
    final DbRole fc = service.getRoleWithId(FC_AUTO1);
    
    RollingRestartCmdArgs rollingArgs = new RollingRestartCmdArgs();
    rollingArgs.targetRoles.add(fc);
    // The FC is configured as stopped, so a rolling restart must only start it and not stop it
    // first.
    fc.setConfiguredStatusEnum(RoleState.STOPPED);
    SeqCmdWork seq = GenericRollingRestartCommand.constructRollingRestartSteps(rollingSH, service, rollingArgs);
    List<CmdStep> steps = seq.getSteps();
    
    // We should start the role, because it is already stopped.
    SeqCmdWork seqWork = (SeqCmdWork) Iterables.getOnlyElement(steps).getWork();
    // getOnlyElement fails unless there is exactly one step, so this also proves no Stop was
    // added.
    CmdStep step = Iterables.getOnlyElement(seqWork.getSteps());
    checkExecRoleCmdWork(
        step.getWork(), "Start", FC_AUTO1);
    
    // Try with a running role.
    fc.setConfiguredStatusEnum(RoleState.RUNNING);
    seq = GenericRollingRestartCommand.constructRollingRestartSteps(rollingSH, service, rollingArgs);
    steps = seq.getSteps();
    seqWork = (SeqCmdWork) Iterables.getOnlyElement(steps).getWork();
    
    // A running role is stopped and started again.
    assertEquals(2, seqWork.getSteps().size());
    checkExecRoleCmdWork(
        seqWork.getSteps().get(0).getWork(),
        "Stop", FC_AUTO1);
    checkExecRoleCmdWork(
        seqWork.getSteps().get(1).getWork(),
        "Start", FC_AUTO1);
  }
  
  private void testCmdIsAvailable() {
    assertTrue("Command is not available", cmd.isAvailable(service));
  }
  
  /**
   * Every role given here is marked stopped before availability is checked. The tests below show
   * that stopping an auto HA namenode, an FC, or both makes the command unavailable.
   */
  protected void testCmdIsNotAvailable(Long... rolesToStop) {
    for (Long roleId : rolesToStop) {
      DbRole role = service.getRoleWithId(roleId);
      role.setConfiguredStatusEnum(RoleState.STOPPED);
    }
    assertFalse("Command should not be available", cmd.isAvailable(service));
  }
  
  @Override
  protected List<String> getSlaveStepCmdNames() {
    return ImmutableList.of(
        "Stop",
        "Start");
  }
  
  /**
   * Test the HDFS specific caveat messages of the rolling restart.
   */
  @Test
  public void testCaveatMessage() {
    // A spy is used so that only isFullyHA is overridden. doReturn is used to stub without
    // invoking the real method.
    HdfsServiceHandler sh = (HdfsServiceHandler) Mockito.spy(rollingSH);
    Mockito.doReturn(false).when(sh).isFullyHA(service);
    
    // With no roles, or only the SNN, there is no caveat (null).
    assertEquals(
        null,
        sh.getCaveatMessage(service, ImmutableSet.<String>of()));
    assertEquals(
        null,
        sh.getCaveatMessage(
            service, ImmutableSet.of(HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.name())));
    String nnWithoutHaCaveat = I18n.t("message.rollingRestart.hdfsNNWithoutHACaveatMessage",
        service.getDisplayName());
    assertEquals(
        nnWithoutHaCaveat,
        sh.getCaveatMessage(
            service, ImmutableSet.of(HdfsServiceHandler.RoleNames.NAMENODE.name())));
    assertEquals(
            I18n.t("message.rollingRestart.hdfsDNOneAtATimeCaveatMessage"),
            sh.getCaveatMessage(service,
                ImmutableSet.of(HdfsServiceHandler.RoleNames.DATANODE.name())));
    // When both caveats apply, the NN caveat comes first, separated by "<br/>".
    assertEquals(
        nnWithoutHaCaveat +
            "<br/>" + I18n.t("message.rollingRestart.hdfsDNOneAtATimeCaveatMessage"),
        sh.getCaveatMessage(
            service, ImmutableSet.of(HdfsServiceHandler.RoleNames.NAMENODE.name(),
                HdfsServiceHandler.RoleNames.DATANODE.name())));
    
    // The spy is already stubbed, so this when() call returns the stub rather than running real
    // logic. Once fully HA, the NN caveat is dropped and only the DN caveat is left.
    Mockito.when(sh.isFullyHA(service)).thenReturn(true);
    assertEquals(
        I18n.t("message.rollingRestart.hdfsDNOneAtATimeCaveatMessage"),
        sh.getCaveatMessage(service, ImmutableSet.of(HdfsServiceHandler.RoleNames.NAMENODE.name(),
            HdfsServiceHandler.RoleNames.DATANODE.name())));
  }
  
  @Test
  public void testWithNameNodesNotAvailable() {
    testCmdIsNotAvailable(NN_AUTO2);
  }
  
  @Test
  public void testWithFailoverControllerNotAvailable() {
    testCmdIsNotAvailable(FC_AUTO1);
  }
  
  @Test
  public void testWithNameNodeAndFailoverControllersNotAvailable() {
    testCmdIsNotAvailable(NN_AUTO2, FC_AUTO1);
  }
}
