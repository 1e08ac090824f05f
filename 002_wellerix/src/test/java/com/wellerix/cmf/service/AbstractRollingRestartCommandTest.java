package com.wellerix.cmf.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.CmdWorkRoleGetterById;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.command.flow.work.FailThreshSeqCmdWork;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.Humanize;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/**
 * Generic test class for rolling restarts.
 */
public abstract class AbstractRollingRestartCommandTest {
  protected DbCluster cluster;
  protected DbService service;
  protected List<DbHost> hosts;
  protected static final int HOST_COUNT = 5;
  protected static final int SLAVE_BATCH = 3;
  private static final int SLEEP_SECS = 60;
  /**
   * The sleep is set in seconds on the arguments, but the sleep command is expected to receive it
   * as a millisecond string, here "60000".
   */
  private static final String SLEEP_MS = String.valueOf(SLEEP_SECS * 1000);

  protected GenericRollingRestartCommand cmd;

  protected ServiceHandler rollingSH;

  /**
   * Initializes the rolling restart command from the given service handler.
   * @param rollingSH the service handler class implementing rolling restart.
   */
  protected AbstractRollingRestartCommandTest(ServiceHandler rollingSH) {
    this.rollingSH = rollingSH;
    // The subclass's handler must register a "RollingRestart" command of the generic rolling
    // restart type, or the cast fails when the test is built.
    cmd = (GenericRollingRestartCommand) rollingSH.getServiceCommand("RollingRestart");
  }

  @Before
  public void createService() {
    String slaveType = rollingSH.getRollingRestartProvider().getRoleTypeForBatchRestart();
    this.createClusterAndService(rollingSH.getServiceType(),
        rollingSH.getServiceVersion(), slaveType);
    // Slaves are created first with ids 0 to 4. Subclasses add the other roles afterwards, and
    // those ids must not clash with the slave ids.
    addNonSlaves();
  }

  @Test
  public void testAllRestartableRolesCreated() {
    // Every daemon role type must have at least one instance, or the normal-steps checks would
    // miss that type.
    for (DaemonRoleHandler rh : rollingSH.getDaemonRoleHandlers()) {
      assertTrue("No roles of type " + rh.getRoleName(),
          service.getRoleInstanceCountOfRoleType(rh.getRoleName()) > 0);
    }
  }

  protected RollingRestartCmdArgs makeCommonRRArgs() {
    return new RollingRestartCmdArgs();
  }

  /**
   * Ensures the sequence of steps returned for a service with
   * roles of each type when no restricted roles or role types
   * specified.
   */
  @Test
  public void testWithNoRolesNoRoleTypes() {
    final RollingRestartCmdArgs rollingArgs = makeCommonRRArgs();
    rollingArgs.setSlaveBatchSize(SLAVE_BATCH);
    checkNormalSteps(
        GenericRollingRestartCommand.constructRollingRestartSteps(
            rollingSH, service, rollingArgs));
  }

  /**
   * Ensure selecting all roles gives correct steps
   */
  @Test
  public void testWithOnlyRoles() {
    final RollingRestartCmdArgs rollingArgs = makeCommonRRArgs();
    rollingArgs.setSlaveBatchSize(SLAVE_BATCH);
    rollingArgs.targetRoles = service.getRoles();
    checkNormalSteps(
        GenericRollingRestartCommand.constructRollingRestartSteps(
            rollingSH, service, rollingArgs));
  }

  /**
   * Ensure selecting all role types gives correct steps
   */
  @Test
  public void testWithOnlyRoleTypes() {
    final RollingRestartCmdArgs rollingArgs = makeCommonRRArgs();
    rollingArgs.setSlaveBatchSize(SLAVE_BATCH);
    // Choosing every role type should give the same steps as choosing no filter at all.
    for (RoleHandler rh : rollingSH.getRoleHandlers()) {
      rollingArgs.getRestartRoleTypes().add(rh.getRoleName());
    }
    checkNormalSteps(
        GenericRollingRestartCommand.constructRollingRestartSteps(
            rollingSH, service, rollingArgs));
  }

  /**
   * Naming both target roles and restart role types at once must be rejected.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testWithBothRolesAndRoleTypesSpecified() {
    final RollingRestartCmdArgs rollingArgs = makeCommonRRArgs();
    rollingArgs.targetRoles = service.getRoles();
    rollingArgs.setRestartRoleTypes(ImmutableSet.of(
        Iterables.getFirst(service.getRoles(), null).getRoleType()));
    GenericRollingRestartCommand.constructRollingRestartSteps(
        rollingSH, service, rollingArgs);
  }

  private String getSlaveRoleType() {
    return rollingSH.getRollingRestartProvider().getRoleTypeForBatchRestart();
  }

  /**
   * Returns the list of hostIds for each batch, where a slave roleId = hostId.
   */
  protected List<List<Long>> getNormalSlaveIds() {
    final List<List<Long>> ret = Lists.newArrayList();
    // With five slaves and a batch size of 3, the first batch takes hosts 0 to 2. The two hosts
    // left are split one per batch because h4 sits in a different rack from h3.
    ret.add(ImmutableList.of(0L, 1L, 2L));
    ret.add(ImmutableList.of(3L));
    ret.add(ImmutableList.of(4L));
    return ret;
  }

  /**
   * Returns all slave roles as a set.
   */
  protected Set<Long> getSlaveIds() {
    return ImmutableSet.of(0L, 1L, 2L, 3L, 4L);
  }

  /**
   * Checks that the given steps for slave role restarts were correctly added, with hostnames broken up correctly
   * into batches. Depending on whether sleep is enabled, <tt>sleep</tt> should be set accordingly.
   */
  protected void checkSlaveSteps(CmdWork work,
      List<List<Long>> expectedSlaveIds, boolean sleep) {
    // Slave batches are expected to be wrapped in a failure-threshold sequence, and the cast fails
    // if they are not.
    final FailThreshSeqCmdWork rollingWork = (FailThreshSeqCmdWork) work;
    final List<CmdStep> rollingSteps = rollingWork.getSteps();
    // There is one rolling step per expected batch, in the same order.
    assertEquals(expectedSlaveIds.size(), rollingSteps.size());
    for (int i = 0; i < rollingSteps.size(); i++) {
      final List<String> hosts = Lists.newArrayList();
      for (Long roleId : expectedSlaveIds.get(i)) {
        // Host names are rebuilt from role ids, which relies on slave role i living on host "h" +
        // i.
        hosts.add("h" + roleId);
      }
      assertEquals(
          MessageWithArgs.of("message.command.rollingRestart.step.slaveRestart",
              Humanize.humanizeRoleType(getSlaveRoleType()), Joiner.on(',').join(hosts)),
          rollingSteps.get(i).getDescription());

      // All slave restart steps. These can be anything (e.g. for HBase), so subclasses should set them as
      // appropriate
      final List<String> slaveStepCmdNames = getSlaveStepCmdNames();

      final SeqCmdWork seq = (SeqCmdWork)rollingSteps.get(i).getWork();
      // The sleep step follows every batch but the last, so with three batches only the first two
      // carry a trailing SleepCommand.
      final boolean sleepStepPresent = sleep && (i < rollingSteps.size() - 1);
      // Each batch runs the subclass's slave commands in order, plus one extra step when a sleep
      // is expected.
      assertEquals(slaveStepCmdNames.size() + (sleepStepPresent ? 1 : 0),
          seq.getSteps().size());
      for (int j = 0; j < slaveStepCmdNames.size(); j++) {
        checkExecSvcCmdWork(seq.getSteps().get(j).getWork(), slaveStepCmdNames.get(j), Sets.newHashSet(expectedSlaveIds.get(i)));
      }
      if (sleepStepPresent) {
        // The sleep step targets no roles and takes the sleep length in milliseconds as its single
        // argument.
        checkExecSvcCmdWork(Iterables.getLast(seq.getSteps()).getWork(), "SleepCommand", ImmutableSet.<Long>of(),
              SvcCmdArgs.of(ImmutableList.of(SLEEP_MS)));
      }
    }
  }

  /**
   * Tests to make sure a restart with a single role type selected (the slave role
   * type in the normal service) is returned in the correct sequence.
   */
  @Test
  public void testWithOnlySlaves() {
    final String slaveRT = getSlaveRoleType();
    // Services without a batch-restart role type have no slave-only restart to build, so the test
    // passes without checking anything.
    if (slaveRT == null) {
      // Nothing to check!
      return;
    }
    final RollingRestartCmdArgs rollingArgs = makeCommonRRArgs();
    rollingArgs.setRestartRoleTypes(ImmutableSet.of(slaveRT));
    rollingArgs.setSlaveBatchSize(SLAVE_BATCH);
    checkSlaveOnlySteps(
        GenericRollingRestartCommand.constructRollingRestartSteps(
            rollingSH, service, rollingArgs), false);
  }

  /**
   * Tests that a restart with only slave roles and a sleep set is
   * returned in the correct sequence with sleeps.
   */
  @Test
  public void testSlavesOnlyWithSleep() {
    final String slaveRT = getSlaveRoleType();
    if (slaveRT == null) {
      // Nothing to check!
      return;
    }
    final RollingRestartCmdArgs rollingArgs = makeCommonRRArgs();
    rollingArgs.setRestartRoleTypes(ImmutableSet.of(slaveRT));
    rollingArgs.setSlaveBatchSize(SLAVE_BATCH);
    rollingArgs.setSleepSeconds(SLEEP_SECS);
    checkSlaveOnlySteps(
        GenericRollingRestartCommand.constructRollingRestartSteps(
            rollingSH, service, rollingArgs), true);
  }

  /**
   * Ensures we remove steps that have no roles to target.
   */
  @Test
  public void testWithZeroSteps() {
    final DbHost h0 = hosts.get(0);
    // Decommissioning h0 leaves every role it hosts with nothing to restart, so targeting only
    // those roles should yield no command at all, shown as null.
    h0.startDecommissioning();
    h0.finishDecommissioning();

    final RollingRestartCmdArgs rollingArgs = makeCommonRRArgs();
    rollingArgs.setSlaveBatchSize(SLAVE_BATCH);
    // This guards against a vacuous pass where an empty target list would give null for another
    // reason.
    assertTrue(h0.getRoles().size() > 0);
    rollingArgs.targetRoles = h0.getRoles();
    assertNull(GenericRollingRestartCommand.constructRollingRestartSteps(
        rollingSH, service, rollingArgs));
    // The host is recommissioned afterwards so later use of the shared hosts does not see it
    // decommissioned.
    h0.recommission();
  }

  /**
   * Ensures only roles with stale configs are returned.
   */
  @Test
  public void testWithStaleConfigsOnly() {
    final long staleRoleId = getRoleForStaleConfigsTest();
    DbRole staleConfigRole = null;
    // If no role matches the id from getRoleForStaleConfigsTest, staleConfigRole stays null and
    // the next call throws.
    for (DbRole r : service.getRoles()) {
      if (r.getId() == staleRoleId) {
        staleConfigRole = r;
        break;
      }
    }
    // A role is only restarted for stale configs when it is configured as running, so both the
    // state and the staleness are set here.
    staleConfigRole.setConfiguredStatusEnum(
        RoleState.RUNNING);
    staleConfigRole.setConfigStalenessStatus(
        ConfigStalenessStatus.STALE);

    final RollingRestartCmdArgs rollingArgs = makeCommonRRArgs();
    rollingArgs.setStaleConfigsOnly(true);
    checkStepsForRestartStaleConfigsOnly(rollingArgs, staleRoleId);
    // Staleness is reset so the shared role does not leak a stale status into other assertions.
    staleConfigRole.setConfigStalenessStatus(
        ConfigStalenessStatus.FRESH);
  }

  protected void checkStepsForRestartStaleConfigsOnly(
      RollingRestartCmdArgs rollingArgs, long staleRoleId) {

    // Every step produced must be a single-role command aimed at the stale role. No other role may
    // be restarted.
    for (CmdStep step :
        GenericRollingRestartCommand.constructRollingRestartSteps(rollingSH, service, rollingArgs).getSteps()) {
      ExecRoleCmdWork roleWork =  (ExecRoleCmdWork)step.getWork();
        assertEquals(staleRoleId, ((CmdWorkRoleGetterById) roleWork.getRoleGetter()).getRoleId());
    }
  }

  /**
   * Returns the roleId of the role whose staleness/configured status the test sets manually.
   */
  protected abstract long getRoleForStaleConfigsTest();

  /**
   * Checks that the ExecSvcCmdWork provides the command and target roles
   * passed.
   */
  protected final void checkExecSvcCmdWork(CmdWork work, String name, Set<Long> roleIds) {
    checkExecSvcCmdWork(work, name, roleIds, null);
  }

  /**
   * Checks that the ExecSvcCmdWork provides the command, target roles, and
   * service command args passed.
   */
  protected final void checkExecSvcCmdWork(CmdWork work, String name, Set<Long> roleIds, SvcCmdArgs args) {
    // A wrong work type is reported as IllegalArgumentException rather than an assertion failure.
    Preconditions.checkArgument(work instanceof ExecSvcCmdWork);
    ExecSvcCmdWork svcWork = (ExecSvcCmdWork)work;
    assertEquals(name, svcWork.getCmdName());
    // Target roles are compared as sets, so their order does not matter.
    assertEquals(roleIds, Sets.newHashSet(svcWork.getTargetRoleIds()));
    // A null args skips the argument check.
    if (args != null) {
      assertEquals(args, svcWork.getArgs());
    }
  }

  /**
   * Checks that the ExecRoleCmdWork provides the command and target role
   * passed, with no command args.
   */
  protected final void checkExecRoleCmdWork(CmdWork work, String name, Long roleId) {
    // Role commands with no arguments are expected to carry an empty list, not null.
    checkExecRoleCmdWork(work, name, roleId, ImmutableList.<String>of());
  }

  /**
   * Checks that the ExecRoleCmdWork provides the command, target role, and
   * command args passed.
   */
  protected final void checkExecRoleCmdWork(CmdWork work, String name, Long roleId, List<String> args) {
    Preconditions.checkArgument(work instanceof ExecRoleCmdWork);
    ExecRoleCmdWork roleWork = (ExecRoleCmdWork)work;
    assertEquals(name, roleWork.getCmdName());
    assertEquals((long) roleId,
        ((CmdWorkRoleGetterById)roleWork.getRoleGetter()).getRoleId());
    assertEquals(args, roleWork.getCmdArgs().getArgs());
  }

  private void createClusterAndService(String serviceType, long serviceVersion, String slaveType) {
    cluster = new DbCluster("testCluster", serviceVersion);
    service = new DbService(cluster, "testService", serviceType);
    // The service id is fixed so expected target ids stay predictable.
    service.setId(0L);

    // 5 hosts, each with a "slave" role if there is a slave type; h4 is in /default/r1
    // Other roles are added in addNonSlaves()
    hosts = Lists.newArrayList();
    for (int i = 0; i < HOST_COUNT; i++) {
      // Hosts h0 to h3 are placed in /default and only h4 in /default/r1. The batch split in
      // getNormalSlaveIds depends on this rack layout.
      DbHost h = new DbHost("h" + i, "h"+i, "1.1.1.1", i > 3 ? "/default/r1" : "/default");
      hosts.add(h);
      h.setCluster(cluster);
      h.setConfigContainer(new DbConfigContainer(com.wellerix.cmf.model.Enums.ConfigContainerType.ALL_HOSTS));

      // With no slave type, the hosts are created with no roles on them.
      if (slaveType != null) {
        final DbRole role = new DbRole("slave" + i, slaveType);
        // Each slave role id equals its host index, so the expected batches can be written as host
        // ids and turned into names "h" + id.
        role.setId((long)i);
        role.setConfiguredStatusEnum(RoleState.RUNNING);
        service.addRole(role);
        h.addRole(role);
      }
    }
  }

  /**
   * Add the non-slave roles and hosts to this service.
   */
  protected abstract void addNonSlaves();

  /**
   * Check steps for a normal service, where at least one role type
   * is not a slave.
   */
  protected abstract void checkNormalSteps(SeqCmdWork seqWork);

  /**
   * Given the list of steps pertaining only to a service's slave roles,
   * check that it is correct for each implementing client. The sleep flag
   * passed indicates whether sleep should be enabled in the corresponding test and
   * implementors should check for sleeps as necessary.
   */
  protected abstract void checkSlaveOnlySteps(SeqCmdWork seqWork, boolean sleep);

  /**
   * Returns a list of command names corresponding to the steps executed for each slave batch.
   */
  protected abstract List<String> getSlaveStepCmdNames();
}
