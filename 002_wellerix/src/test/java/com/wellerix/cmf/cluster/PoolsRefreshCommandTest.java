/*
 * Tests which refresh works PoolsRefreshCommand.constructWork builds for a cluster, by spying on
 * the PoolsRefreshCmdWorkCreator it is given and counting its makeXxx calls. Most tests go through
 * runTest, which mocks one service holding two roles of one type, one in each given state. For
 * each case it expects either exactly one refresh work for the first role, or a CmdNoopException
 * when no role qualifies or the release is too old. The two CDH7_0_3 tests build a fuller mock
 * cluster instead, set the ResourceManager scheduler class, and check whether the resulting
 * ResourceManager work refreshes queues.
 */
package com.wellerix.cmf.cluster;

import static com.wellerix.csd.CsdTestUtils.getQueueManagerC70Bundle;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.matches;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.hive.HiveServer2RoleHandler;
import com.wellerix.cmf.service.yarn.ResourceManagerRefreshCmdWork;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdException;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.Sets;

import java.util.Arrays;

import org.junit.Test;

public class PoolsRefreshCommandTest extends MockBaseTest {

  @Test(expected = CmdNoopException.class)
  public void testNoWorkToDo() {
    // Both IMPALAD roles are STOPPING, so no refresh work can be built and constructWork is
    // expected to throw CmdNoopException.
    runTest(
      1L, 2L, "IMPALAD", "IMPALA", RoleState.STOPPING, RoleState.STOPPING, CdhReleases.CDH5_0_0);

  }

  @Test
  public void testOnlyRunningImpaladsConsidered() {
    // Role 1 is RUNNING and role 2 is STOPPING, so runTest expects makeImpaladRefreshCmdWork once,
    // for role 1 only.
    runTest(
      1L, 2L, "IMPALAD", "IMPALA", RoleState.RUNNING, RoleState.STOPPING, CdhReleases.CDH4_6_0);
  }

  @Test
  public void testOnlyRunningCdh7ImpaladsConsidered() {
    runTest(1L, 2L, "IMPALAD", "IMPALA", RoleState.RUNNING, RoleState.STOPPING,
      CdhReleases.CDH7_0_0);
  }

  @Test
  public void testOnlyRunningLlamasConsidered() {
    runTest(
      3L, 4L, "LLAMA", "IMPALA", RoleState.RUNNING, RoleState.STOPPING, CdhReleases.CDH4_6_0);
  }

  @Test
  public void testOnlyRunningCdh7LlamasConsidered() {
    runTest(
      3L, 4L, "LLAMA", "IMPALA", RoleState.RUNNING, RoleState.STOPPING, CdhReleases.CDH7_0_0);
  }

  @Test
  public void testRunningsCdh5YarnConsidered() {
    // YARN on CDH5_0_0 with one running ResourceManager is expected to yield one
    // makeRmRefreshCmdWork call.
    runTest(
      5L, 6L, "RESOURCEMANAGER", "YARN", RoleState.RUNNING, RoleState.STOPPING, CdhReleases.CDH5_0_0);
  }

  @Test(expected = CmdNoopException.class)
  public void testCdh4YarnSkipped() {
    // The same YARN setup on CDH4_6_0 is expected to produce no work, so constructWork throws
    // before runTest reaches its checks.
    runTest(
      7L, 8L, "RESOURCEMANAGER", "YARN", RoleState.RUNNING, RoleState.STOPPING, CdhReleases.CDH4_6_0);
  }

  @Test
  public void testCdh7YarnRefreshQueuesWhenNotCapSched() {
    CsdTestUtils.createServiceHandlerFromBundle(getQueueManagerC70Bundle(), sdp,
        CdhReleases.CDH7_0_3);
    // Places the NM_RT, RM_RT and JHS_RT roles of yarn1 and a ZKSERVER_RT role on host1, giving
    // the cluster exactly one ResourceManager.
    MockTestCluster c =
      MockTestCluster.builder(this).cdhVersion(CdhReleases.CDH7_0_3).services(new String[]{"HDFS", "YARN", "ZOOKEEPER", "QUEUEMANAGER"}).roles("yarn1", "host1", new String[]{MockTestCluster.NM_RT, MockTestCluster.RM_RT, MockTestCluster.JHS_RT}).roles("zookeeper1",
          "host1", new String[]{MockTestCluster.ZKSERVER_RT}).build();
    DbRole rm =  c.getRole("yarn1", "host1", MockTestCluster.RM_RT);

    // A fair scheduler on the ResourceManager is the case in which the built refresh work should
    // also refresh queues.
    createConfig(rm, YarnParams.RM_SCHEDULER_CLASS,
      "org.apache.hadoop.yarn.server.resourcemanager.scheduler.fair.FairScheduler");
    PoolsRefreshCmdWorkCreator cmdWorkCreator =
      spy(new PoolsRefreshCmdWorkCreator(sdp));
    PoolsRefreshCommand command = new PoolsRefreshCommand(sdp, cmdWorkCreator);
    // The result is cast to ScatterCmdWork, and its first work is taken to be the ResourceManager
    // refresh.
    ScatterCmdWork cmdWork = (ScatterCmdWork) command.constructWork(em, c.getCluster());
    // Exactly one call with any role is expected, matching the single ResourceManager in the
    // cluster.
    verify(cmdWorkCreator).makeRmRefreshCmdWork(any(DbRole.class));

    ResourceManagerRefreshCmdWork refreshWork =
      (ResourceManagerRefreshCmdWork) cmdWork.getWorks().get(0);
    assertNotNull(refreshWork);
    assertTrue(refreshWork.isRefreshQueues());
  }

  @Test
  public void testCdh7YarnDontRefreshQueuesWhenCapacityScheduler()
      throws CsdException {
    CsdTestUtils.createServiceHandlerFromBundle(getQueueManagerC70Bundle(), sdp,
        CdhReleases.CDH7_0_3);
    MockTestCluster c =
      MockTestCluster.builder(this).cdhVersion(CdhReleases.CDH7_0_3).services(new String[]{"HDFS", "YARN", "ZOOKEEPER", "QUEUEMANAGER"}).roles("yarn1", "host1", new String[]{MockTestCluster.NM_RT, MockTestCluster.RM_RT, MockTestCluster.JHS_RT}).roles("zookeeper1",
          "host1", new String[]{MockTestCluster.ZKSERVER_RT}).build();
    DbRole rm =  c.getRole("yarn1", "host1", MockTestCluster.RM_RT);

    // With the capacity scheduler configured, the same construction must yield a ResourceManager
    // work that does not refresh queues.
    createConfig(rm, YarnParams.RM_SCHEDULER_CLASS,
      "org.apache.hadoop.yarn.server.resourcemanager.scheduler.capacity"
        + ".CapacityScheduler");

    PoolsRefreshCmdWorkCreator cmdWorkCreator =
      spy(new PoolsRefreshCmdWorkCreator(sdp));
    PoolsRefreshCommand command = new PoolsRefreshCommand(sdp, cmdWorkCreator);
    ScatterCmdWork cmdWork = (ScatterCmdWork) command.constructWork(em, c.getCluster());
    verify(cmdWorkCreator).makeRmRefreshCmdWork(any(DbRole.class));

    ResourceManagerRefreshCmdWork refreshWork =
      (ResourceManagerRefreshCmdWork) cmdWork.getWorks().get(0);
    assertNotNull(refreshWork);
    assertFalse(refreshWork.isRefreshQueues());
  }

  @Test
  public void testOnlyRunningHs2sConsidered() {
    // Uses the release constant HiveServer2RoleHandler exposes for importing fair scheduler rules,
    // so the one running HIVESERVER2 role is expected to get a refresh.
    runTest(9L, 10L, "HIVESERVER2", "HIVE", RoleState.RUNNING, RoleState.STOPPING,
      HiveServer2RoleHandler.IMPORT_FAIR_SCHEDULER_RULES_SINCE);
  }

  @Test
  public void testOnlyRunningCdh7Hs2sConsidered() {
    runTest(9L, 10L, "HIVESERVER2", "HIVE", RoleState.RUNNING, RoleState.STOPPING,
      CdhReleases.CDH7_0_0);
  }

  @Test(expected = CmdNoopException.class)
  public void testCdhPre58HiveSkipped() {
    // CDH5_7_0 is expected to give no work for HIVE, so constructWork throws CmdNoopException.
    runTest(11L, 12L, "HIVESERVER2", "HIVE", RoleState.RUNNING, RoleState.STOPPING,
      CdhReleases.CDH5_7_0); // <-- below cdh 5.8
  }

  // ============ helpers ==============

  private DbRole makeMockRole(
    DbService service, RoleState state, String roleType, long roleId) {
    // Builds a role mock that answers only its configured state, id, type, service and a name made
    // of type plus id, such as IMPALAD1.
    DbRole result = mock(DbRole.class);
    when(result.getConfiguredStatusEnum()).thenReturn(state);
    when(result.getId()).thenReturn(roleId);
    when(result.getRoleType()).thenReturn(roleType);
    when(result.getName()).thenReturn(roleType + roleId);
    when(result.getService()).thenReturn(service);
    return result;
  }

  /**
   * Runs constructWork on one mocked service of serviceType at the given release, whose roles of
   * roleType are two mocks: roleId1 in roleState1 and roleId2 in roleState2. It then verifies the
   * creator calls: one for the makeXxx method matching roleType and zero for the other three, and
   * any other role type fails the test. Where callers pass RUNNING first, that single call must be
   * for the first role.
   */
  @SuppressWarnings("unchecked")
  private void runTest(
      long roleId1,
      long roleId2,
      String roleType,
      String serviceType,
      RoleState roleState1,
      RoleState roleState2,
      Release version) {
    // Spied so the real work creation runs while each makeXxx call is recorded for the checks
    // below.
    PoolsRefreshCmdWorkCreator cmdWorkCreator =
        spy(new PoolsRefreshCmdWorkCreator(sdp));
    PoolsRefreshCommand command = new PoolsRefreshCommand(sdp, cmdWorkCreator);

    DbService service = mock(DbService.class);
    when(service.getServiceVersion()).thenReturn(version);
    when(service.getServiceType()).thenReturn(serviceType);
    DbRole running = makeMockRole(service, roleState1, roleType, roleId1);
    DbRole notRunning = makeMockRole(service, roleState2, roleType, roleId2);
    when(service.getRolesWithType(roleType)).thenReturn(Sets.newHashSet(running, notRunning));
    CmfEntityManager cmfEM = mock(CmfEntityManager.class);
    // matches does a regex match on the whole type string, so only lookups for serviceType return
    // the service, and other types get the mock's default empty list.
    when(cmfEM.findServicesInClusterByType(
        any(DbCluster.class), matches(serviceType))).thenReturn(Arrays.asList(service));

    // command does not care about the cluster
    DbCluster mockCluster = mock(DbCluster.class);
    when(mockCluster.getName()).thenReturn("clusterName");

    // run the command
    command.constructWork(cmfEM, mockCluster);

    // verify the "makeXXX" methods were called correctly
    int numTimesRmRefreshCalled = 0;
    int numTimesImpaladRefreshCalled = 0;
    int numTimesLlamaRefreshCalled = 0;
    int numTimesHs2RefreshCalled = 0;

    // Example: roleType LLAMA leaves the counts at 0, 0, 1, 0, so makeLlamaRefreshCmdWork must be
    // called once and the other three never.
    if ("RESOURCEMANAGER".equals(roleType)) {
      numTimesRmRefreshCalled++;
    } else if ("IMPALAD".equals(roleType)) {
      numTimesImpaladRefreshCalled++;
    } else if ("LLAMA".equals(roleType)) {
      numTimesLlamaRefreshCalled++;
    } else if ("HIVESERVER2".equals(roleType)) {
      numTimesHs2RefreshCalled++;
    } else {
      fail("Unexpected refreshable role type: " + roleType);
    }

    verify(cmdWorkCreator, times(numTimesRmRefreshCalled)).makeRmRefreshCmdWork(
      any(DbRole.class));
    verify(cmdWorkCreator, times(numTimesImpaladRefreshCalled)).makeImpaladRefreshCmdWork(any(DbRole.class));
    verify(cmdWorkCreator, times(numTimesLlamaRefreshCalled)).makeLlamaRefreshCmdWork(any(DbRole.class));
    verify(cmdWorkCreator, times(numTimesHs2RefreshCalled)).makeHs2RefreshCmdWork(any(DbRole.class));

    // The count checks above accept any role, while these pin the single call to the running role
    // rather than the one in roleState2.
    if (numTimesRmRefreshCalled > 0) {
      verify(cmdWorkCreator, times(1)).makeRmRefreshCmdWork(running);
    }
    if (numTimesImpaladRefreshCalled > 0) {
      verify(cmdWorkCreator, times(1)).makeImpaladRefreshCmdWork(running);
    }
    if (numTimesLlamaRefreshCalled > 0) {
      verify(cmdWorkCreator, times(1)).makeLlamaRefreshCmdWork(running);
    }
    if (numTimesHs2RefreshCalled > 0) {
      verify(cmdWorkCreator, times(1)).makeHs2RefreshCmdWork(running);
    }
  }
}
