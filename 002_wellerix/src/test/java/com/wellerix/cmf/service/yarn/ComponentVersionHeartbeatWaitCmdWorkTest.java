/*
 * Tests a command work step that waits until a role's host reports, in its heartbeat, component
 * info for each listed component. setupMocks builds a mock cluster with HDFS and YARN roles on
 * host1, then clears host1's component info, so every test starts with nothing reported. Each test
 * may write component infos into a host heartbeat and then calls update on the work, usually
 * several times. While the work is waiting it returns itself with a null output type. It returns
 * SUCCESS once host1 reports the component, and FAILURE when the role cannot be found.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.CDHVersion;
import com.wellerix.cmf.protocol.ComponentInfo;
import com.wellerix.cmf.protocol.ComponentInfoSource;
import com.wellerix.cmf.service.ComponentVersionHeartbeatWaitCmdWork;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Matchers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.runners.MockitoJUnitRunner;
import org.mockito.stubbing.Answer;

@RunWith(MockitoJUnitRunner.class)
public class ComponentVersionHeartbeatWaitCmdWorkTest extends MockBaseTest {

  /**
   * Component version given to every component info the helpers build; testComponentVersionNull is
   * the one test that uses null instead.
   */
  private static final String DEFAULT_VERSION = "3.1.1.7.1.1.0-413";


  private static final String MAPREDUCE_COMPONENT_NAME = "hadoop-mapreduce";
  /**
   * Number of update calls made in the tests that expect the work to keep waiting.
   */
  private static final int DEFAULT_RETRIES = 10;

  private DbService yarn;
  private DbRole rm;

  @Mock
  private CmdWorkCtx ctx;

  private DbHost host1;
  private DbHost host2;

  private MockTestCluster cluster;

  @Before
  public void setupMocks() {
    // The work reaches the service data provider and entity manager only through the context, so
    // the mocked context hands back the base test's instances.
    Mockito.when(ctx.getServiceDataProvider()).thenReturn(sdp);
    Mockito.when(ctx.getCmfEM()).thenReturn(em);

    // Persisting a process assigns it an id
    Mockito.doAnswer(new Answer<Void>() {
      @Override
      public Void answer(InvocationOnMock invocation) {
        // The first argument is the DbProcess being persisted; each persisted process gets the
        // same id, 123.
        DbProcess proc = (DbProcess)invocation.getArguments()[0];
        proc.setId(123L);
        return null;
      }
    }).when(em).persistEntity(Matchers.any(DbProcess.class));

    // The RM, NM and JHS roles all sit on host1 and host2 has no roles, so only host1's heartbeat
    // matters for the RM role under test.
    cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH7_1_1)
        .hostCount(5)
        .services("HDFS", "YARN")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT)
        .roles("yarn1", "host1", MockTestCluster.RM_RT, MockTestCluster.NM_RT,
            MockTestCluster.JHS_RT)
        .build();
    host1 = cluster.getHost("host1");
    host2 = cluster.getHost("host2");
    yarn = cluster.getService("yarn1");
    rm = cluster.getRole("yarn1","host1", MockTestCluster.RM_RT);

    setBasicConfigs(cluster);
    // The YARN service's reported version is stubbed separately from the CDH version the cluster
    // was built with.
    Mockito.when(yarn.getServiceVersion()).thenReturn(CdhReleases.CDH5_14_0);

    // Without this, host1 could already report components and the waiting tests would finish too
    // early.
    cluster.clearAllComponentInfoFromHost(host1);
  }

  /**
   * Sets a directory list on the host1 NameNode's config group and a local-dir list on the host1
   * NodeManager's config group.
   */
  private void setBasicConfigs(MockTestCluster cluster) {
    DbRoleConfigGroup nnGroup =
        cluster.getRole("hdfs1","host1", MockTestCluster.NN_RT).getRoleConfigGroup();
    createConfig(nnGroup, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/nn1"));

    DbRoleConfigGroup nmGroup =
        cluster.getRole("yarn1", "host1", MockTestCluster.NM_RT).getRoleConfigGroup();
    createConfig(nmGroup, YarnParams.NM_LOCAL_DIRS, ImmutableList.of("/dfs/nm"));
  }

  /**
   * Builds an active, package-sourced CDH7 component info for release 7.1.1; version may be null,
   * as testComponentVersionNull does.
   */
  private static ComponentInfo createComponentInfo(String component, String version) {
    ComponentInfo componentInfo = new ComponentInfo();
    componentInfo.setName(component);
    componentInfo.setCdhVersion(CDHVersion.CDH7);
    componentInfo.setCdhRelease(CdhReleases.CDH7_1_1.toString());
    componentInfo.setComponentVersion(version);
    componentInfo.setComponentRelease("somerelease");
    componentInfo.setSource(ComponentInfoSource.PACKAGE);
    componentInfo.setActive(true);
    return componentInfo;
  }

  private void runWorkAndExpectSuccessResult(ComponentVersionHeartbeatWaitCmdWork work) {
    WorkOutput workOutput = runWork(work);
    Assert.assertEquals(WorkOutputType.SUCCESS, workOutput.getType());
  }

  private MessageWithArgs runWorkAndExpectFailureResult(ComponentVersionHeartbeatWaitCmdWork work) {
    WorkOutput workOutput = runWork(work);
    Assert.assertEquals(WorkOutputType.FAILURE, workOutput.getType());
    return workOutput.getMessage();
  }

  /**
   * times must be at least 1, or checkArgument throws IllegalArgumentException; each call must
   * leave the work still waiting.
   */
  private void runWorkSpecifiedTimesAndAssert(ComponentVersionHeartbeatWaitCmdWork work,
      int times) {
    Preconditions.checkArgument(times > 0);
    for (int i = 0; i < times; i++) {
      runWorkAndAssert(work);
    }
  }

  /**
   * A waiting work returns itself as its WorkOutput with a null type; any non-null type means it
   * has finished.
   */
  private void runWorkAndAssert(ComponentVersionHeartbeatWaitCmdWork work) {
    WorkOutput workOutput = runWork(work);
    Assert.assertSame("Same reference of CmdWork should have been returned when invoking doWork()",
        work, workOutput);
    Assert.assertNull("WorkOutputType should be null", workOutput.getType());
  }

  /**
   * All helpers drive the work through update; doWork is only exercised in testWithDoWork.
   */
  private WorkOutput runWork(ComponentVersionHeartbeatWaitCmdWork work) {
    return work.update(ctx);
  }

  private List<ComponentInfo> createMRComponentInfos() {
    return ImmutableList.of(
        createComponentInfo(MAPREDUCE_COMPONENT_NAME, DEFAULT_VERSION));
  }

  private List<ComponentInfo> createComponentInfos(String... componentNames) {
    List<ComponentInfo> result = Lists.newArrayList();
    for (String componentName : componentNames) {
      result.add(createComponentInfo(componentName, DEFAULT_VERSION));
    }
    return ImmutableList.copyOf(result);
  }

  /**
   * Default work: wait for the single mapreduce component on the RM role's host.
   */
  private ComponentVersionHeartbeatWaitCmdWork createDefaultWork() {
    return ComponentVersionHeartbeatWaitCmdWork.of(rm,
        ImmutableList.of(MAPREDUCE_COMPONENT_NAME));
  }

  private ComponentVersionHeartbeatWaitCmdWork createWorkWithComponents(String... components) {
    return ComponentVersionHeartbeatWaitCmdWork.of(rm, ImmutableList.copyOf(components));
  }

  @Test
  public void testWithDoWork() {
    // Even with an empty component list, doWork hands back the work object itself rather than a
    // finished output.
    ComponentVersionHeartbeatWaitCmdWork work =
        ComponentVersionHeartbeatWaitCmdWork.of(rm, ImmutableList.of());
    WorkOutput workOutput = work.doWork(ctx);
    Assert.assertSame("Same reference of CmdWork should have been returned when invoking doWork()",
        work, workOutput);
  }

  @Test
  public void testHeartbeatAlreadyReceived() {
    ComponentVersionHeartbeatWaitCmdWork work = createDefaultWork();
    cluster.updateHostHeartbeatWithComponentInfos(host1, createMRComponentInfos());
    runWorkAndExpectSuccessResult(work);
  }

  @Test
  public void testHeartbeatReceivedLater() {
    ComponentVersionHeartbeatWaitCmdWork work = createDefaultWork();
    // Ten calls with nothing reported, then the report arrives and the next call succeeds, so the
    // waiting phase leaves the work able to complete.
    runWorkSpecifiedTimesAndAssert(work, DEFAULT_RETRIES);

    cluster.updateHostHeartbeatWithComponentInfos(host1, createMRComponentInfos());
    runWorkAndExpectSuccessResult(work);
  }

  @Test
  public void testCommandReturnsItselfUntilHeartbeatIsReceived() {
    ComponentVersionHeartbeatWaitCmdWork work = createDefaultWork();
    // Same as above but with 100 waiting calls, checking the work keeps returning itself for a
    // long wait.
    runWorkSpecifiedTimesAndAssert(work, 100);

    cluster.updateHostHeartbeatWithComponentInfos(host1, createMRComponentInfos());
    runWorkAndExpectSuccessResult(work);
  }

  @Test
  public void testHeartbeatReceivedForDifferentComponent() {
    ComponentVersionHeartbeatWaitCmdWork work = createDefaultWork();
    // A report for an unrelated component does not satisfy the wait; the later mapreduce report
    // does.
    cluster.updateHostHeartbeatWithComponentInfos(host1, createComponentInfos("randomComponent"));
    runWorkSpecifiedTimesAndAssert(work, DEFAULT_RETRIES);

    cluster.updateHostHeartbeatWithComponentInfos(host1, createMRComponentInfos());
    runWorkAndExpectSuccessResult(work);
  }

  @Test
  public void testHeartbeatReceivedFromOtherHost() {
    ComponentVersionHeartbeatWaitCmdWork work = createDefaultWork();
    // host2 holds no YARN roles, so a matching report from it leaves the RM's wait open.
    cluster.updateHostHeartbeatWithComponentInfos(host2, createMRComponentInfos());
    runWorkSpecifiedTimesAndAssert(work, DEFAULT_RETRIES);
  }

  @Test
  public void testNotAllComponentHeartbeatsReceived() {
    ComponentVersionHeartbeatWaitCmdWork work = createWorkWithComponents("comp1", "comp2");
    // comp2 is reported only on host2 and comp1 nowhere, so neither requirement is met on host1.
    cluster.updateHostHeartbeatWithComponentInfos(host2, createComponentInfos("comp2"));
    runWorkSpecifiedTimesAndAssert(work, DEFAULT_RETRIES);
  }

  @Test
  public void testMissingRole() {
    // A mocked role that is not in the cluster; the failure message is expected to carry its id as
    // its only argument, as the string "12345".
    DbRole role = Mockito.mock(DbRole.class);
    Mockito.when(role.getId()).thenReturn(12345L);

    ComponentVersionHeartbeatWaitCmdWork work =
        ComponentVersionHeartbeatWaitCmdWork.of(role, ImmutableList.of(MAPREDUCE_COMPONENT_NAME));

    MessageWithArgs message = runWorkAndExpectFailureResult(work);
    Assert.assertEquals(ComponentVersionHeartbeatWaitCmdWork.I18nKeys.MISSING_ROLE.getKey(),
        message.messageId);
    Assert.assertEquals(1, message.args.length);
    Assert.assertEquals(String.valueOf(12345L), message.args[0]);
  }

  @Test
  public void testHostStatusIsNull() {
    // A heartbeat whose host status is null is treated as nothing reported: the work keeps waiting
    // instead of failing.
    DbHostHeartbeat heartbeat = new DbHostHeartbeat();
    heartbeat.setHostStatus(null);
    cluster.updateHostHeartbeat(host1, heartbeat);

    ComponentVersionHeartbeatWaitCmdWork work = createDefaultWork();
    runWorkSpecifiedTimesAndAssert(work, DEFAULT_RETRIES);
  }

  @Test
  public void testComponentVersionNull() {
    ComponentVersionHeartbeatWaitCmdWork work = createDefaultWork();
    // A matching component name with a null version does not count as reported.
    ImmutableList<ComponentInfo> componentInfos =
        ImmutableList.of(createComponentInfo(MAPREDUCE_COMPONENT_NAME, null));
    cluster.updateHostHeartbeatWithComponentInfos(host1, componentInfos);
    runWorkSpecifiedTimesAndAssert(work, DEFAULT_RETRIES);
  }

  @Test
  public void testWithMissingHeartbeatFromHost() {
    cluster.updateHostHeartbeatWithComponentInfos(host1, ImmutableList.of());
  }
}
