/*
 * Tests the offline service command on a seven-host mock cluster with one HDFS service, which gets
 * a second NameNode when HA is requested. Each construction test asks the command to build its
 * work for chosen DataNode roles. checkConstructedWork then compares the built SeqCmdWork with a
 * named JSON fixture or, when construction throws, compares the thrown message ids with the
 * expected keys. setupCluster must run first in every test, because it creates the cluster and the
 * offlineCommand field that the helpers and checks read. Other tests cover JSON round-trips of the
 * command's step objects, which host-list files the NameNode generates under each feature flag,
 * and when the command reports itself available.
 */
package com.wellerix.cmf.service;

import static com.wellerix.server.cmf.MockTestCluster.DN_RT;
import static com.wellerix.server.cmf.MockTestCluster.NN_RT;
import static com.wellerix.server.cmf.MockTestCluster.SNN_RT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.ProductState.Feature;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CmdWorkConstructionBaseTest;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.server.common.Util;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;

public class OfflineCommandTest extends CmdWorkConstructionBaseTest {

  /**
   * An empty expected-error set makes checkConstructedWork rethrow any construction exception, so
   * a test using it passes only if construction succeeds.
   */
  private static final Set<I18nKey> NO_ERRORS = ImmutableSet.of();
  /**
   * Passed when construction is expected to fail; if it succeeds anyway, assertNotNull on this
   * null fixture name fails the test.
   */
  private static final String NO_FIXTURE = null;

  /**
   * Rebuilt by setupCluster at the start of each test.
   */
  private MockTestCluster cluster;
  /**
   * Taken from the HDFS service handler in setupCluster; checkConstructedWork calls constructWork
   * on it.
   */
  private OfflineCommand offlineCommand;

  @BeforeClass
  public static void setup() throws Exception {
    // Runs once per class, before any test, and loads bundles from the built target/classes/csd
    // directory.
    AbstractMockBaseTest.setup(CsdTestUtils.getInternalBundles("target/classes/csd"));
  }

  /**
   * Defaults to the 5.14-era flag on, the older flag off, and the release constant the handler
   * names for that feature.
   */
  private void setupCluster(boolean ha) {
    setupCluster(ha, false, true, HdfsServiceHandler.OFFLINE_CMD_SINCE_5_14);
 }

  private void setupCluster(boolean ha, boolean oldFeatureEnabled,
    boolean newFeatureEnabled, Release release) {
    // host1 always holds a NameNode and a DataNode, and host2 gets a second NameNode only for HA.
    // Both layouts have six DataNodes (host1 to host6) and a secondary NameNode on host7.
    String[] host1Roles = new String[] { NN_RT, DN_RT };
    String[] host2Roles = ha ?  new String[] { NN_RT, DN_RT } :
        new String[] { DN_RT };

    cluster = MockTestCluster.builder(this)
        .cdhVersion(release)
        .services("HDFS")
        .hostCount(7)
        .roles("hdfs1", "host1", host1Roles)
        .roles("hdfs1", "host2", host2Roles)
        .roles("hdfs1", "host3", DN_RT)
        .roles("hdfs1", "host4", DN_RT)
        .roles("hdfs1", "host5", DN_RT)
        .roles("hdfs1", "host6", DN_RT)
        .roles("hdfs1", "host7", SNN_RT)
        .build();
    // Both feature flags are stubbed on the shared mocked feature manager; later tests restub them
    // to switch behaviour mid-test.
    when(sdp.getFeatureManager().hasFeature(Feature.OFFLINE_CMD)).
        thenReturn(oldFeatureEnabled);
    when(sdp.getFeatureManager().hasFeature(Feature.OFFLINE_CMD_5_14)).
        thenReturn(newFeatureEnabled);
    // Writes the default transition timeout; testWithTransitionTimeout overwrites it after this
    // call.
    createScmConfig(ScmParams.OFFLINE_COMMAND_TIMEOUT,
        OfflineCommand.DEFAULT_TRANSITION_TIMEOUT);

    // Give the NameNode a name directory
    DbRole role = cluster.getRole("hdfs1", "host1", NN_RT);
    createConfig(role.getRoleConfigGroup(),
        HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/nn1"));

    // The command is looked up only after the config above exists, and the cast expects the
    // OFFLINE purpose to map to an OfflineCommand.
    ServiceHandler sh = shr.get(cluster.getService("hdfs1"));
    offlineCommand = (OfflineCommand) sh.getServiceCommand(CommandPurpose.OFFLINE);
  }

  /**
   * Starts every non-NameNode role on the host and starts or stops only the NameNode; e.g.
   * ("host1", false) leaves host1's DataNode started and stops its NameNode.
   */
  private void setNameNodeRunning(String host, boolean running) {
    for (DbRole role : cluster.getRolesOnHost(host)) {
      // Roles are built running (MockTestCluster starts all roles), so a NameNode that should be
      // down must be stopped, not merely left alone.
      if (running || !role.getRoleType().equals(NN_RT)) {
        startRole(role);
      } else {
        stopRole(role);
      }
    }
  }

  /**
   * Settles any in-progress decommission or offline first, then applies the transition calls for
   * the captured state and finally stubs the getter.
   */
  private void setDataNodeState(DbRole role, CommissionState toState) {
    CommissionState state = role.getCommissionState();
    if (state == CommissionState.DECOMMISSIONING) {
      role.finishDecommissioning();
    } else if (state == CommissionState.OFFLINING) {
      role.finishOfflining();
    }

    // From COMMISSIONED, reaching DECOMMISSIONED or OFFLINED uses the matching start/finish pair;
    // a request for the current state makes no transition call.
    if (state == CommissionState.COMMISSIONED) {
      if (toState == CommissionState.DECOMMISSIONED) {
        role.startDecommissioning();
        role.finishDecommissioning();
      } else if (toState == CommissionState.OFFLINED) {
        role.startOfflining();
        role.finishOfflining();
      }
    } else if (state == CommissionState.DECOMMISSIONED) {
      if (toState == CommissionState.COMMISSIONED) {
        role.recommission();
      } else if (toState == CommissionState.OFFLINED) {
        role.recommission();
        role.startOfflining();
        role.finishOfflining();
      }
    } else if (state == CommissionState.OFFLINED) {
      if (toState == CommissionState.COMMISSIONED) {
        role.recommission();
      } else if (toState == CommissionState.DECOMMISSIONED) {
        role.startDecommissioning();
        role.finishDecommissioning();
      }
    }

    // Stubbing the getter makes every later read return toState, whatever the transition calls
    // above did to the role.
    when(role.getCommissionState()).thenReturn(toState);
  }

  /**
   * Only DataNode roles on the listed hosts change; the NameNode and secondary NameNode on those
   * hosts keep their state.
   */
  private void setDataNodeState(Set<String> hosts, CommissionState toState) {
    for (String host : hosts) {
      for (DbRole role : cluster.getRolesOnHost(host)) {
        if (role.getRoleType().equals(DN_RT)) {
          setDataNodeState(role, toState);
        }
      }
    }
  }

  /**
   * Success path: the work must be a SeqCmdWork and match the fixture. Failure path: either
   * exception type is accepted only when errors were expected, and its message ids must match.
   */
  private void checkConstructedWork(SvcCmdArgs args,
      Collection<I18nKey> expectedErrors, String fixtureName)
      throws IOException {
    try {
      DbService hdfs = cluster.getService("hdfs1");
      SeqCmdWork work = (SeqCmdWork) offlineCommand.constructWork(hdfs, args);
      // Guards the case where errors were expected but construction succeeded, because NO_FIXTURE
      // is null.
      assertNotNull(fixtureName);
      testCmdWorkConstruction(work, fixtureName);
    } catch (CmdWorkCreationException e) {
      // With no expected errors the exception is rethrown, so the failure shows its real messages
      // instead of an assertion mismatch.
      if (expectedErrors.isEmpty()) {
        throw e;
      }
      // Compares the ids of the expected keys with the ids of every message the exception carries.
      assertEquals(TestUtils.keysToMsgIds(expectedErrors),
          TestUtils.msgsToMsgIds(e.getMsgs()));
    } catch (CmdNoopException e) {
      if (expectedErrors.isEmpty()) {
        throw e;
      }
      // A no-op exception carries a single message, so exactly one expected key is allowed and its
      // id must equal that message's id.
      assertEquals("Expected CndNoopException should have 1 expected message",
        1, expectedErrors.size());
      assertEquals(TestUtils.keysToMsgIds(expectedErrors).iterator().next(),
          e.getMsg().messageId);
    }
  }

  private List<DbRole> getDnRolesOnHosts(Set<String> hosts) {
    return getRolesOnHosts(DN_RT, hosts);
  }

  private List<DbRole> getNnRolesOnHosts(Set<String> hosts) {
    return getRolesOnHosts(NN_RT, hosts);
  }

  /**
   * The list follows the host set's iteration order (insertion order for ImmutableSet), then each
   * host's role order; an empty host set yields an empty list.
   */
  private List<DbRole> getRolesOnHosts(String roleType, Set<String> hosts) {
    List<DbRole> list = new ArrayList<>();
    for (String host : hosts) {
      for (DbRole role : cluster.getRolesOnHost(host)) {
        if (role.getRoleType().equals(roleType)) {
          list.add(role);
        }
      }
    }
    return list;
  }

  @Test
  public void testI18nKeys() {
    // Runs the helper's check on every key the command defines, so a key added to the enum is
    // covered automatically.
    for (OfflineCommand.I18nKeys key : OfflineCommand.I18nKeys.values()) {
      I18nKeyTestHelper.t(key);
    }
  }

  @Test
  public void testBasic() throws IOException {
    setupCluster(false);

    // Offlines three of the six DataNodes on the non-HA cluster, all still commissioned.
    checkConstructedWork(SvcCmdArgs.of(getDnRolesOnHosts(
        ImmutableSet.of("host4", "host5", "host6"))), NO_ERRORS,
        "offline-command-basic.json");
  }

  @Test
  public void testBasicHa() throws IOException {
    setupCluster(true);

    checkConstructedWork(SvcCmdArgs.of(getDnRolesOnHosts(
        ImmutableSet.of("host4", "host5", "host6"))), NO_ERRORS,
        "offline-command-basic-ha.json");
  }

  @Test
  public void testWithDecommissioned() throws IOException {
    setupCluster(false);
    // host4 and host6 are decommissioned beforehand, so of the three targets only host5 is still
    // commissioned.
    setDataNodeState(ImmutableSet.of("host4", "host6"),
        CommissionState.DECOMMISSIONED);

    checkConstructedWork(SvcCmdArgs.of(getDnRolesOnHosts(
        ImmutableSet.of("host4", "host5", "host6"))), NO_ERRORS,
        "offline-command-with-decommissioned.json");
  }

  @Test
  public void testWithDecommissionedHa() throws IOException {
    setupCluster(true);
    setDataNodeState(ImmutableSet.of("host4", "host6"),
        CommissionState.DECOMMISSIONED);

    checkConstructedWork(SvcCmdArgs.of(getDnRolesOnHosts(
        ImmutableSet.of("host4", "host5", "host6"))), NO_ERRORS,
        "offline-command-with-decommissioned-ha.json");
  }

  @Test
  public void testHaOneNameNodeDown() throws IOException {
    setupCluster(true);

    // In HA, host1's NameNode is stopped while host2's keeps running; host1's DataNode is started.
    setNameNodeRunning("host1", false);

    checkConstructedWork(SvcCmdArgs.of(getDnRolesOnHosts(
        ImmutableSet.of("host4", "host5", "host6"))), NO_ERRORS,
        "offline-command-ha-one-name-node-down.json");
  }

  @Test
  public void testWithTimeout() throws IOException, ParseException {
    setupCluster(true);

    // A fixed date far in the future keeps the fixture stable.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    // Fixing the zone makes the parsed instant, and so the fixture, the same on any machine.
    sdf.setTimeZone(TimeZone.getTimeZone("GMT-7"));
    Date future = sdf.parse("2117/03/14 12:00:00");
    // Epoch milliseconds of that instant, passed as the command's first string argument.
    Long timeout = future.getTime();

    checkConstructedWork(
        SvcCmdArgs.of(
            ImmutableList.of(timeout.toString()),
            getDnRolesOnHosts(ImmutableSet.of("host4", "host5", "host6"))),
        NO_ERRORS,
        "offline-command-with-timeout.json");
  }

  @Test
  public void testSerializeDeserialize() throws IOException {
    setupCluster(true);
    DbService hdfs = cluster.getService("hdfs1");
    // Ids of all six DataNode roles, used in every round-trip below.
    List<Long> slaveIds = Util.convertRolesToIds(hdfs.getRolesWithType(DN_RT));

    // Round-trips the offline-list step with a 500 timeout and checks that each field survives.
    String s = JsonUtil2.valueAsString(
        OfflineCommand.OfflineCommandUpdateOfflineListCmdWork.of(hdfs.getId(),
          DN_RT, slaveIds, 500L));
    OfflineCommand.OfflineCommandUpdateOfflineListCmdWork work2 = JsonUtil2.valueFromString(
        OfflineCommand.OfflineCommandUpdateOfflineListCmdWork.class, s);
    assertEquals(hdfs.getId(), work2.getServiceId());
    assertEquals(slaveIds, work2.getSlaveIds());
    assertEquals(DN_RT, work2.getSlaveRoleType());
    assertEquals(500L, (long) work2.getTimeout());

    // Update with multiple roles
    s = JsonUtil2.valueAsString(
        OfflineCommand.UpdateStateCmdWork.of(DN_RT, hdfs, slaveIds, true));
    OfflineCommand.UpdateStateCmdWork work3 = JsonUtil2.valueFromString(
        OfflineCommand.UpdateStateCmdWork.class, s);
    // With several roles the name-or-type field carries the role type itself.
    assertEquals(DN_RT, work3.getRoleNameOrType());
    assertEquals(slaveIds, work3.getSlaveIds());
    assertEquals(true, work3.getStarting());

    // Update with single role
    s = JsonUtil2.valueAsString(
        OfflineCommand.UpdateStateCmdWork.of(
            DN_RT, hdfs, slaveIds.subList(0, 1), false));
    work3 = JsonUtil2.valueFromString(
        OfflineCommand.UpdateStateCmdWork.class, s);
    // With exactly one role the same field carries that role's display name instead of the type.
    assertEquals(hdfs.getRoleWithId(slaveIds.get(0)).getDisplayName(),
        work3.getRoleNameOrType());
    assertEquals(slaveIds.subList(0, 1), work3.getSlaveIds());
    assertEquals(false, work3.getStarting());

    s = JsonUtil2.valueAsString(
        OfflineCommand.OfflineFinallyResetBlacklistCmdWork.of(hdfs.getId(), DN_RT, slaveIds));
    OfflineCommand.OfflineFinallyResetBlacklistCmdWork work4 =
        JsonUtil2.valueFromString(
            OfflineCommand.OfflineFinallyResetBlacklistCmdWork.class, s);
    assertEquals(hdfs.getId(), work4.getServiceId());
    assertEquals(slaveIds, work4.getSlaveIds());
    assertEquals(DN_RT, work4.getSlaveRoleType());

    // This step's factory takes no service id, so only the role ids and role type are checked.
    s = JsonUtil2.valueAsString(
        OfflineCommand.OfflineFinallyResetRoleDecommisionStateCmdWork.of(
            DN_RT, slaveIds));
    OfflineCommand.OfflineFinallyResetRoleDecommisionStateCmdWork work5 =
        JsonUtil2.valueFromString(
            OfflineCommand.OfflineFinallyResetRoleDecommisionStateCmdWork.class, s);
    assertEquals(slaveIds, work5.getSlaveIds());
    assertEquals(DN_RT, work5.getSlaveRoleType());
  }

  @Test
  public void testWithTransitionTimeout() throws IOException {
    setupCluster(true);
    // Must follow setupCluster, which writes the default timeout to the same parameter.
    createScmConfig(ScmParams.OFFLINE_COMMAND_TIMEOUT, 3600L);

    checkConstructedWork(SvcCmdArgs.of(getDnRolesOnHosts(
      ImmutableSet.of("host4", "host5", "host6"))), NO_ERRORS,
      "offline-command-with-transition-timeout.json");
  }

  @Test
  public void testWithNoRolesToOffline() throws IOException {
    setupCluster(false);
    // All four targets are already offlined or decommissioned, so the command is expected to fail
    // with NO_SLAVES_TO_OFFLINE.
    setDataNodeState(ImmutableSet.of("host3", "host4"), CommissionState.OFFLINED);
    setDataNodeState(ImmutableSet.of("host5", "host6"),
        CommissionState.DECOMMISSIONED);

    checkConstructedWork(SvcCmdArgs.of(getDnRolesOnHosts(
        ImmutableSet.of("host3", "host4", "host5", "host6"))),
        ImmutableSet.of(OfflineCommand.I18nKeys.NO_SLAVES_TO_OFFLINE), NO_FIXTURE);
  }

  @Test
  public void testWithNoArgs() throws IOException {
    setupCluster(false);

    // An empty host set gives an empty role list, which is expected to raise ARGS_ROLES_MISSING.
    checkConstructedWork(SvcCmdArgs.of(getDnRolesOnHosts(ImmutableSet.<String>of())),
        ImmutableSet.of(OfflineCommand.I18nKeys.ARGS_ROLES_MISSING),
        NO_FIXTURE);
  }

  @Test
  public void testWithWrongRoleTypes() throws IOException {
    setupCluster(false);

    // Passing the NameNode on host1 instead of DataNodes is expected to raise WRONG_ROLE_TYPE.
    checkConstructedWork(SvcCmdArgs.of(getNnRolesOnHosts(ImmutableSet.of("host1"))),
        ImmutableSet.of(OfflineCommand.I18nKeys.WRONG_ROLE_TYPE),
        NO_FIXTURE);
  }

  @Test
  public void testConfigFiles() {
    setupCluster(false);
    DbService service = cluster.getService("hdfs1");
    DbRole role = cluster.getRole("hdfs1", "host1", NN_RT);

    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    ServiceHandler sh = shr.get(service);
    RoleHandler rh = sh.getRoleHandler(NN_RT);

    // The prepared configuration map is the input generateConfigFiles reads.
    Map<String, Object> configs = rh.prepareConfiguration(role);
    Set<String> oldConfigFiles = ImmutableSet.of("dfs_hosts_allow.txt",
        "dfs_hosts_exclude.txt");
    Set<String> newConfigFiles = ImmutableSet.of("dfs_all_hosts.txt");

    // We should only see the new config files
    Set<String> generatedFiles = new HashSet<>();
    for (ConfigFile cf : rh.generateConfigFiles(service, role,
        configs).keySet()) {
      // Only the three host-list files are collected, so other files the role generates do not
      // affect the comparison.
      if (oldConfigFiles.contains(cf.getFilename()) ||
          newConfigFiles.contains(cf.getFilename())) {
        generatedFiles.add(cf.getFilename());
      }
    }
    assertEquals("Only new config files should exist", newConfigFiles,
        generatedFiles);

    // Swap the Feature and ensure we see the old files and not the new files
    when(sdp.getFeatureManager().hasFeature(Feature.OFFLINE_CMD_5_14)).
        thenReturn(false);
    // Configuration is prepared again after the restub, so both steps run under the new flag
    // value.
    configs = rh.prepareConfiguration(role);
    generatedFiles.clear();
    for (ConfigFile cf : rh.generateConfigFiles(service, role,
        configs).keySet()) {
      if (oldConfigFiles.contains(cf.getFilename()) ||
          newConfigFiles.contains(cf.getFilename())) {
        generatedFiles.add(cf.getFilename());
      }
    }
    assertEquals("Only old config files should exist", oldConfigFiles,
        generatedFiles);
  }

  @Test
  public void testConfigFiles_511() {
    // The older feature flag is on and the newer one off, on the 5.11-era release.
    setupCluster(false, true, false, HdfsServiceHandler.OFFLINE_CMD_SINCE_5_11);
    DbService service = cluster.getService("hdfs1");
    DbRole role = cluster.getRole("hdfs1", "host1", NN_RT);

    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    ServiceHandler sh = shr.get(service);
    RoleHandler rh = sh.getRoleHandler(NN_RT);

    Map<String, Object> configs = rh.prepareConfiguration(role);
    Set<String> oldConfigFiles = ImmutableSet.of("dfs_hosts_allow.txt",
        "dfs_hosts_exclude.txt");
    Set<String> newConfigFiles = ImmutableSet.of("dfs_all_hosts.txt");

    // We should only see the new config files
    Set<String> generatedFiles = new HashSet<>();
    for (ConfigFile cf : rh.generateConfigFiles(service, role,
        configs).keySet()) {
      if (oldConfigFiles.contains(cf.getFilename()) ||
          newConfigFiles.contains(cf.getFilename())) {
        generatedFiles.add(cf.getFilename());
      }
    }
    assertEquals("Only new config files should exist", newConfigFiles,
        generatedFiles);

    // Swap the Feature and ensure we see the old files and not the new files
    when(sdp.getFeatureManager().hasFeature(Feature.OFFLINE_CMD)).
        thenReturn(false);
    // As in the test above, configuration is prepared again after turning the older flag off.
    configs = rh.prepareConfiguration(role);
    generatedFiles.clear();
    for (ConfigFile cf : rh.generateConfigFiles(service, role,
        configs).keySet()) {
      if (oldConfigFiles.contains(cf.getFilename()) ||
          newConfigFiles.contains(cf.getFilename())) {
        generatedFiles.add(cf.getFilename());
      }
    }
    assertEquals("Only old config files should exist", oldConfigFiles,
        generatedFiles);
  }

  /**
   * Builds a non-HA cluster with the given flags and release, then checks the command found by
   * name; a null command counts only when unavailability is expected.
   */
  private void testAvailability(boolean oldFeatureEnabled,
      boolean newFeatureEnabled, Release release, boolean availability) {
    setupCluster(false, oldFeatureEnabled, newFeatureEnabled, release);

    DbService service = cluster.getService("hdfs1");
    DbRole role = cluster.getRole("hdfs1", "host1", NN_RT);
    createConfig(role.getRoleConfigGroup(),
        HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/nn1"));

    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    ServiceHandler sh = shr.get(service);

    // Looked up by its name, not by CommandPurpose, so the handler may return null when it does
    // not offer the command.
    ServiceCommandHandler<? extends SvcCmdArgs> cmd =
        sh.getServiceCommand("HdfsOffline");
    // A missing command is accepted only when availability is expected to be false.
    if (cmd == null) {
      assertFalse(availability);
      return;
    }
    assertEquals(availability, cmd.isAvailable(service));
  }

  @Test
  public void testAvailibility_510() {
    // An earlier release with both flags off must be unavailable.
    testAvailability(false, false, CdhReleases.CDH5_10_0, false);
  }

  @Test
  public void testAvailibility_511_disabled() {
    testAvailability(false, false, CdhReleases.CDH5_11_0, false);
  }

  @Test
  public void testAvailibility_511_enabled() {
    // At 5.11 the older flag alone makes the command available.
    testAvailability(true, false, CdhReleases.CDH5_11_0, true);
  }

  @Test
  public void testAvailibility_514_disabled() {
    testAvailability(false, false, CdhReleases.CDH5_14_0, false);
  }

  @Test
  public void testAvailibility_514_enabled() {
    // At 5.14 the newer flag alone makes the command available.
    testAvailability(false, true, CdhReleases.CDH5_14_0, true);
  }
}
