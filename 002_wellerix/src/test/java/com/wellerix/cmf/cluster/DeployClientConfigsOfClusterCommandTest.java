/*
 * Tests how the cluster client-config deploy command sorts hosts and what work it builds, using a
 * mocked cluster set up before each test. The cluster has a commissioned host with NameNode,
 * gateway and DataNode roles, a decommissioned host with a DataNode, a host whose only role is a
 * management host monitor, and a host with no roles. Tests change mock return values through
 * makeFresh and createRunningProcess, then check the WorkSummary with verifyHostsAndSkippedHosts.
 * getGenerateClusterClientConfigsCmdWork unpacks the built SeqCmdWork down to the
 * config-generation work, and turns a pass-through step into a CmdNoopException so tests can
 * assert the no-op message.
 */
package com.wellerix.cmf.cluster;

import static com.wellerix.enterprise.I18nKeyTestHelper.t;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.cluster.DeployClientConfigsOfClusterCommand.FactoryMethodImpl;
import com.wellerix.cmf.cluster.DeployClientConfigsOfClusterCommand.I18nKeys;
import com.wellerix.cmf.cluster.DeployClientConfigsOfClusterCommand.WorkSummary;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.ConfirmCommandInfo;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ExecGlobalCmdWork;
import com.wellerix.cmf.command.flow.work.PassThruCmdWork;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Unit test of DeployClientConfigsOfClusterCommand.
 */
public class DeployClientConfigsOfClusterCommandTest extends MockBaseTest {
  /**
   * Passing no host ids leaves the command to choose hosts itself; testSuccess shows that host and
   * mgmtHost are updated and decom is skipped.
   */
  private static final CmdArgs EMPTY_ARGS = BasicCmdArgs.of();

  /**
   * Commissioned cluster host; it carries the NameNode, gateway and DataNode roles.
   */
  private DbHost host;
  /**
   * Stubbed as not commissioned, with a single DataNode role.
   */
  private DbHost decom;
  /**
   * Created with a null cluster argument; its only role is the host monitor of the management
   * service.
   */
  private DbHost mgmtHost;
  /**
   * Created with a null cluster argument and no roles, so requesting it by id makes the command a
   * no-op.
   */
  private DbHost offCluster;
  private DbCluster cluster;

  private DbService hdfs;
  private DbService mgmt;
  /**
   * Kept so single tests can give the NameNode a running process.
   */
  private DbRole nn;

  private DeployClientConfigsOfClusterCommand cmdHandler;

  /**
   * Runs before each test, so each test starts from new mocks. Host ids count up from 21, giving
   * host=21, decom=22, mgmtHost=23 and offCluster=24, and role ids run from 1 to 5.
   */
  @Before
  public void setupMocks() {
    cluster = createCluster(142L, "cluster1",
        CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);

    long hostId = 21;
    host = createHost(hostId++, "h1", "h1", cluster);
    decom = createHost(hostId++, "decom", "decom", cluster);
    // Without this stub decom would look like an ordinary host; with it, it lands in staleToSkip
    // in testSuccess.
    when(decom.isCommissioned()).thenReturn(false);
    mgmtHost = createHost(hostId++, "mgmt", "noroles", null);
    offCluster = createHost(hostId++, "offCluster", "offCluster", null);

    hdfs = createService(5L, "hdfs1", "HDFS", cluster);
    mgmt = createService(6L, "mgmt1", "MGMT", null);

    long roleId = 1;
    nn = createRole(roleId++, HdfsServiceHandler.RoleNames.NAMENODE.name(),
        host, hdfs);
    createRole(roleId++, HdfsServiceHandler.RoleNames.GATEWAY.name(),
        host, hdfs);
    createRole(roleId++, HdfsServiceHandler.RoleNames.DATANODE.name(),
        host, hdfs);
    createRole(roleId++, HdfsServiceHandler.RoleNames.DATANODE.name(),
        decom, hdfs);
    // Mgmt doesn't allow gateway roles
    createRole(roleId++, MgmtServiceHandler.RoleNames.HOSTMONITOR.name(),
        mgmtHost, mgmt);

    // The command is built on the sdp fixture from MockBaseTest.
    cmdHandler = new DeployClientConfigsOfClusterCommand(sdp);
  }

  /**
   * Passes every I18nKeys value through the test helper t.
   */
  @Test
  public void testI18n() {
    for (DeployClientConfigsOfClusterCommand.I18nKeys key :
        DeployClientConfigsOfClusterCommand.I18nKeys.values()) {
      t(key);
    }
  }

  /**
   * Runs the command by name through the shr fixture with a null cluster and expects a
   * NullPointerException.
   */
  @Test(expected = NullPointerException.class)
  public void testNullCluster() {
    shr.executeClusterCommand("DeployClientConfigsOfCluster", null,
        BasicCmdArgs.of());
  }

  /**
   * Ids that match no host end up in unknownHostIds, and building the work then fails as a no-op
   * that names the cluster and the bad ids.
   */
  @Test
  public void testUnknownHost() {
    String badHostId1 = "no_host1";
    String badHostId2 = "no_host2";
    BasicCmdArgs args = BasicCmdArgs.of(badHostId1, badHostId2);
    verifyHostsAndSkippedHosts(args, null, null, null, null,
        ImmutableSet.of(badHostId1, badHostId2), null);

    try {
      testConstructWork(cmdHandler, cluster, args);
      fail();
    } catch (CmdNoopException e) {
      assertEquals(I18nKeys.UNKNOWN_HOST_IDS.getKey(), e.getMsg().messageId);
      assertEquals(cluster.getName(), e.getMsg().args[0]);
      assertTrue(e.getMsg().args[1].contains(badHostId1));
      assertTrue(e.getMsg().args[1].contains(badHostId2));
      // 2nd host message should be last. For i18n convenience, it must not
      // end in a comma
      assertEquals(badHostId1.length(), e.getMsg().args[1].lastIndexOf(','));
    }
  }

  /**
   * Mixing a valid host with a host from outside the cluster still fails the whole command, and
   * the message lists only the outside id.
   */
  @Test
  public void testOffClusterHost() {
    BasicCmdArgs args = BasicCmdArgs.of(host.getHostId(),
        offCluster.getHostId());
    verifyHostsAndSkippedHosts(args, null, null, ImmutableSet.of(host), null,
        ImmutableSet.of(offCluster.getName()), null);

    try {
      testConstructWork(cmdHandler, cluster, args);
      fail();
    } catch (CmdNoopException e) {
      assertEquals(I18nKeys.UNKNOWN_HOST_IDS.getKey(), e.getMsg().messageId);
      assertEquals(cluster.getName(), e.getMsg().args[0]);
      assertEquals(offCluster.getHostId(), e.getMsg().args[1]);
    }
  }

  /**
   * Every role except the gateway gets a running process, so all three requested hosts land in
   * staleToSkip and the command fails with NO_HOSTS_AVAILABLE.
   */
  @Test
  public void testSkipAllHosts() {
    // All configurable roles have processes on them, so we should have
    // no hosts that we can do work on.
    for (DbRole role :
        Sets.union(hdfs.getRoles(), mgmt.getRoles())) {
      if (!HdfsServiceHandler.RoleNames.GATEWAY.name().equals(
          role.getRoleType())) {
        createRunningProcess(role);
      }
    }

    BasicCmdArgs args = BasicCmdArgs.of(host.getHostId(), decom.getHostId(),
        mgmtHost.getHostId());
    verifyHostsAndSkippedHosts(args, null, null, null,
        ImmutableSet.of(host, decom, mgmtHost), null, null);

    try {
      testConstructWork(cmdHandler, cluster, args);
      fail();
    } catch (CmdNoopException e) {
      assertEquals(I18nKeys.NO_HOSTS_AVAILABLE.getKey(), e.getMsg().messageId);
    }
  }

  /**
   * The result is thrown away; the call exists so a no-op surfaces as CmdNoopException from the
   * unpacking helper.
   */
  private void testConstructWork(DeployClientConfigsOfClusterCommand cmdHandler,
      DbCluster cluster, BasicCmdArgs args) {
    getGenerateClusterClientConfigsCmdWork(cmdHandler.constructWork(
        cluster, args), cluster);
  }

  /**
   * A round trip through JsonUtil2 must give an object equal to the original, including the
   * cluster id and the argument list.
   */
  @Test
  public void testFactoryMethodSerialization() {
    Long clusterId = 100L;
    List<String> args = ImmutableList.of("a", "b");
    FactoryMethodImpl fmi = new FactoryMethodImpl(clusterId, args);

    String serialized = JsonUtil2.valueAsString(fmi);

    FactoryMethodImpl fmiDeserialized =
        JsonUtil2.valueFromString(FactoryMethodImpl.class, serialized);

    assertEquals(fmi, fmiDeserialized);
  }

  /**
   * After the first check, the work is written to JSON and read back, and the same host ids must
   * come out of the deserialized copy.
   */
  @Test
  public void testSuccess() {
    ImmutableSet<DbHost> expectedUpdated = ImmutableSet.of(host, mgmtHost);
    verifyHostsAndSkippedHosts(EMPTY_ARGS, null, null, expectedUpdated,
        ImmutableSet.of(decom), null, null);
    SeqCmdWork work = cmdHandler.constructWork(cluster, EMPTY_ARGS);
    checkSuccessfulWork(work, expectedUpdated);

    // Test that constructWork works even after serialization
    String json = JsonUtil2.valueAsString(work);
    SeqCmdWork deserializedWork = JsonUtil2.valueFromString(SeqCmdWork.class,
        json);
    checkSuccessfulWork(deserializedWork, expectedUpdated);
  }

  /**
   * Hosts 1 and 2 are made fresh and only host 3 is requested, yet the generation work must list
   * all three ids. The setup hosts (ids 21 to 24) are not expected in that set.
   */
  @Test
  public void testFreshIndividualHost() {
    // Make hosts fresh that would otherwise be refreshed if we did cluster
    // refresh
    DbHost host1 = createHost(1L, "h1", "h1", cluster);
    DbHost host2 = createHost(2L, "h2", "h2", cluster);
    DbHost host3 = createHost(3L, "h3", "h3", cluster);

    makeFresh(host1);
    makeFresh(host2);

    BasicCmdArgs args = BasicCmdArgs.of(host3.getHostId());
    SeqCmdWork work = cmdHandler.constructWork(cluster, args);
    ImmutableSet<DbHost> expectedUpdated = ImmutableSet.of(host1, host2, host3);
    checkSuccessfulWork(work, expectedUpdated);
  }

  /**
   * The only requested host already has a fresh config, so no work is left and a CmdNoopException
   * is expected.
   */
  @Test(expected = CmdNoopException.class)
  public void testFreshNoCmdWork() {
    makeFresh(host);
    BasicCmdArgs args = BasicCmdArgs.of(host.getHostId());
    testConstructWork(cmdHandler, cluster, args);
  }

  /**
   * mgmtHost is reported in both freshCannotUpdate and allFreshHosts, but its id is still expected
   * in the generation work next to host.
   */
  @Test
  public void testFreshHostsNotUpdated() {
    // Make a host fresh which the command doesn't support, and ensure that
    // it's reported as fresh but not updatable.
    makeFresh(mgmtHost);

    verifyHostsAndSkippedHosts(EMPTY_ARGS, ImmutableSet.of(mgmtHost), null,
        ImmutableSet.of(host), ImmutableSet.of(decom), null,
        ImmutableSet.of(mgmtHost));
    SeqCmdWork work = cmdHandler.constructWork(cluster, EMPTY_ARGS);
    checkSuccessfulWork(work, ImmutableSet.of(host, mgmtHost));
  }

  /**
   * host is fresh but not requested, so it shows only in allFreshHosts, while mgmtHost is stale
   * and updated; the generation still covers both.
   */
  @Test
  public void testAllFreshHosts() {
    // Make a host with one role fresh, and ensure that we call out that host
    // as all fresh
    makeFresh(host);

    BasicCmdArgs args = BasicCmdArgs.of(mgmtHost.getHostId());
    verifyHostsAndSkippedHosts(args, null, null, ImmutableSet.of(mgmtHost),
        null, null, ImmutableSet.of(host));
    SeqCmdWork work = cmdHandler.constructWork(cluster, args);
    checkSuccessfulWork(work, ImmutableSet.of(host, mgmtHost));
  }

  /**
   * A running NameNode plus a fresh config puts host in freshToSkip and allFreshHosts, yet its id
   * still appears in the generation work.
   */
  @Test
  public void testFreshHostsSkipped() {
    makeFresh(host);
    createRunningProcess(nn);

    verifyHostsAndSkippedHosts(EMPTY_ARGS, null, ImmutableSet.of(host),
        ImmutableSet.of(mgmtHost), ImmutableSet.of(decom), null,
        ImmutableSet.of(host));
    SeqCmdWork work = cmdHandler.constructWork(cluster, EMPTY_ARGS);
    checkSuccessfulWork(work, ImmutableSet.of(host, mgmtHost));
  }

  /**
   * Goes through all eight null or non-null combinations of the three sets. The sizes 1, 2 and 5
   * differ, so each count can be searched for in the text on its own.
   */
  @Test
  public void testConfirmCommandInfo() {
    Set<DbHost> staleToUpdate = createNHosts(1, "staleToUpdate");
    Set<DbHost> freshCannotUpdate = createNHosts(2, "freshCannotUpdate");
    Set<DbHost> staleToSkip = createNHosts(5, "staleToSkip");

    checkConfirmCommandInfo(null, null, null);
    checkConfirmCommandInfo(null, null, staleToSkip);
    checkConfirmCommandInfo(null, freshCannotUpdate, null);
    checkConfirmCommandInfo(null, freshCannotUpdate, staleToSkip);
    checkConfirmCommandInfo(staleToUpdate, null, null);
    checkConfirmCommandInfo(staleToUpdate, null, staleToSkip);
    checkConfirmCommandInfo(staleToUpdate, freshCannotUpdate, null);
    checkConfirmCommandInfo(staleToUpdate, freshCannotUpdate, staleToSkip);
  }

  /**
   * A null set leaves that summary set empty and skips its check. Update and cannot-update counts
   * are expected in the message, and the skip count in the warning.
   */
  private void checkConfirmCommandInfo(Set<DbHost> staleToUpdate,
      Set<DbHost> freshCannotUpdate, Set<DbHost> staleToSkip) {
    WorkSummary summary = new WorkSummary();
    if (staleToUpdate != null) {
      summary.staleToUpdate.addAll(staleToUpdate);
    }
    if (freshCannotUpdate != null) {
      summary.freshCannotUpdate.addAll(freshCannotUpdate);
    }
    if (staleToSkip != null) {
      summary.staleToSkip.addAll(staleToSkip);
    }

    ConfirmCommandInfo info = cmdHandler.getConfirmCommandInfo(summary);
    String message = info.getMessage();
    if (staleToUpdate != null) {
      assertTrue(message.contains(Integer.toString(staleToUpdate.size())));
    }
    if (freshCannotUpdate != null) {
      assertTrue(message.contains(Integer.toString(freshCannotUpdate.size())));
    }

    String warning = info.getWarning();
    if (staleToSkip != null) {
      assertTrue(warning.contains(Integer.toString(staleToSkip.size())));
    }
  }

  /**
   * Creates a Set of N DbHost objects.
   **/
  private Set<DbHost> createNHosts(int n, String namePrefix) {
    // Only getName is stubbed; the index suffix keeps each name distinct, for example staleToSkip0
    // to staleToSkip4.
    HashSet<DbHost> ret = Sets.newHashSet();
    for (int i = 0; i < n; ++i) {
      DbHost host = mock(DbHost.class);
      when(host.getName()).thenReturn(namePrefix + i);
      ret.add(host);
    }
    return ret;
  }

  /**
   * Hosts are compared by id, and the work's id list is turned into a set, so its order and any
   * duplicates are not checked.
   */
  private void checkSuccessfulWork(SeqCmdWork work,
      Set<DbHost> expectedUpdated) {
    Set<Long> expectedUpdatedIds = Sets.newHashSet();
    for (DbHost host : expectedUpdated) {
      expectedUpdatedIds.add(host.getId());
    }
    GenerateClusterClientConfigsCmdWork genWork =
        getGenerateClusterClientConfigsCmdWork(work, cluster);
    assertEquals(cluster.getId(), genWork.clusterId);
    Set<Long> hostIdsSet = Sets.newHashSet(genWork.hostIdsNeedToAssociateToCc);
    assertEquals(expectedUpdatedIds, hostIdsSet);
  }

  private GenerateClusterClientConfigsCmdWork getGenerateClusterClientConfigsCmdWork(
      SeqCmdWork work, DbCluster cluster) {
    // The work must have exactly two steps: a staleness wait followed by the rolling-restart
    // deploy.
    assertEquals(2, work.getSteps().size());
    // The first step waits for process staleness to be resolved
    CmdStep stalenessWaitStep = work.getSteps().get(0);
    assertTrue(stalenessWaitStep.getWork() instanceof ExecGlobalCmdWork);
    ExecGlobalCmdWork stalenessCmdWork =
        (ExecGlobalCmdWork)stalenessWaitStep.getWork();
    assertEquals("ProcessStalenessSuccessWaitCommand",
        stalenessCmdWork.getCommandName());

    // The second step performs the actual work
    CmdStep seqStep = work.getSteps().get(1);
    RollingRestartCmdWork deployCmdWork =
        (RollingRestartCmdWork)seqStep.getWork();
    // The rolling-restart steps are resolved against a mock entity manager that only answers
    // findCluster for this cluster's id.
    CmfEntityManager em = Mockito.mock(CmfEntityManager.class);
    when(em.findCluster(cluster.getId())).thenReturn(cluster);
    RollingRestartCmdWork.Steps steps = deployCmdWork.getRollingRestartSteps(
        em, shr);
    CmdWork mainCmdWork = steps.mainStep.getWork();
    // Either it's a failure (no-op), or a sequence of work steps, executing
    // the generation.
    if (mainCmdWork instanceof PassThruCmdWork) {
      // The pass-through work is run with a null argument, and its result message becomes the
      // exception message that tests assert.
      throw new CmdNoopException(mainCmdWork.doWork(null).getMessage());
    }
    assertTrue(mainCmdWork instanceof SeqCmdWork);
    SeqCmdWork mainStepCmdWork = (SeqCmdWork)steps.mainStep.getWork();
    // The config-generation work is expected as the first step of the main sequence.
    return (GenerateClusterClientConfigsCmdWork)
        mainStepCmdWork.getSteps().get(0).getWork();
  }

  /**
   * Gives the role one running process and adds it to its host's process set.
   */
  private void createRunningProcess(DbRole role) {
    DbProcess process = mock(DbProcess.class);
    when(process.getRole()).thenReturn(role);
    when(role.getImmutableProcesses()).thenReturn(ImmutableSet.of(process));

    DbHost roleHost = role.getHost();
    when(process.getHost()).thenReturn(roleHost);
    when(process.isRunning()).thenReturn(true);

    // The host's current processes are read first, so repeated calls on one host add up, as in
    // testSkipAllHosts where host gets both NameNode and DataNode processes. The role's own set is
    // replaced, so each role holds one process.
    Set<DbProcess> hostProcesses = roleHost.getImmutableProcesses();
    hostProcesses = ImmutableSet.<DbProcess>builder()
        .addAll(hostProcesses)
        .add(process)
        .build();
    when(roleHost.getImmutableProcesses()).thenReturn(hostProcesses);
  }

  /**
   * Simulate that a fresh cluster client config has been deployed to
   * this host, by mocking the cluster's and the host's client configs.
   */
  private void makeFresh(DbHost host) {
    // Make a host fresh.
    DbClientConfig newConfig = mock(DbClientConfig.class);
    when(newConfig.getHosts()).thenReturn(ImmutableSet.of(host));
    when(newConfig.getCluster()).thenReturn(cluster);
    when(newConfig.getConfigStalenessStatus()).
        thenReturn(ConfigStalenessStatus.FRESH);
    // Existing configs are copied and null is treated as empty, so repeated calls keep the configs
    // added earlier, as for host1 and host2 in testFreshIndividualHost.
    Set<DbClientConfig> clientConfigs = cluster.getClientConfigs();
    if (null == clientConfigs) {
      clientConfigs = Sets.newHashSet();
    } else {
      clientConfigs = Sets.newHashSet(clientConfigs);
    }
    clientConfigs.add(newConfig);
    when(cluster.getClientConfigs()).thenReturn(
        ImmutableSet.copyOf(clientConfigs));

    // The same config is added to the host's effective configs, so the cluster and the host both
    // see it.
    Set<DbClientConfig> hostClientConfigs = host.getEffectiveClientConfigs();
    if (null == hostClientConfigs) {
      hostClientConfigs = Sets.newHashSet();
    } else {
      hostClientConfigs = Sets.newHashSet(hostClientConfigs);
    }
    hostClientConfigs.add(newConfig);
    when(host.getEffectiveClientConfigs()).thenReturn(
        ImmutableSet.copyOf(hostClientConfigs));
  }

  /**
   * A null expected set stands for an empty set. All six summary sets are compared exactly, so a
   * host that is not expected in a set fails the test.
   */
  private WorkSummary verifyHostsAndSkippedHosts(CmdArgs args,
      Set<DbHost> freshCantUpdate, Set<DbHost> freshToSkip,
      Set<DbHost> staleToUpdate, Set<DbHost> staleToSkip,
      Set<String> unknownHostIds, Set<DbHost> allFreshHosts) {
    DeployClientConfigsOfClusterCommand cmdHandler = this.cmdHandler;
    WorkSummary summary =
        cmdHandler.constructWorkSummary(cluster, args.getArgs());
    assertEquals(freshCantUpdate != null ?
        freshCantUpdate : ImmutableSet.of(), summary.freshCannotUpdate);
    assertEquals(freshToSkip != null ?
        freshToSkip : ImmutableSet.of(), summary.freshToSkip);
    assertEquals(staleToUpdate != null ?
        staleToUpdate : ImmutableSet.of(), summary.staleToUpdate);
    assertEquals(staleToSkip != null ?
        staleToSkip : ImmutableSet.of(), summary.staleToSkip);
    assertEquals(unknownHostIds != null ? unknownHostIds :
        ImmutableSet.of(), summary.unknownHostIds);
    assertEquals(allFreshHosts != null ? allFreshHosts : ImmutableSet.of(),
        summary.allFreshHosts);
    return summary;
  }
}
