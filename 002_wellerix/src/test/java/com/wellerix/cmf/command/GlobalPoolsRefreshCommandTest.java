/*
 * Tests which roles GlobalPoolsRefreshCommand.constructWork considers and when it builds refresh
 * work, using a mocked entity manager, cluster, service, role and process. The command is a spy
 * whose role handler and file-staleness answer come from static one-element arrays set by each
 * test. Its work creator is a spy whose four make methods record the role they get in
 * cmdWorkRoles. When no work results, constructWork throws CmdNoopPropagateException, and the
 * tests count calls to getConfiguredStatusEnum and isFileStale to show how far each role got. An
 * @After reset clears the spies and the recorded list between tests.
 */
package com.wellerix.cmf.command;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.matches;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.reset;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.cluster.PoolsRefreshCmdWorkCreator;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.config.ConfigFilesDiffer;
import com.wellerix.cmf.service.hive.HiveServer2RoleHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class GlobalPoolsRefreshCommandTest extends BaseTest {

  /**
   * A one-element array gives the anonymous subclass a final reference whose contents each test
   * can change; index 0 is what isFileStale returns.
   */
  private static final boolean[] DIFF_VALUE = new boolean[1];
  // Spy on the command work creator
  private final List<DbRole> cmdWorkRoles = Lists.newArrayList();
  /**
   * Each overridden make method appends its role in call order and returns a mock CmdWork, so a
   * test can check which role got work without running any refresh.
   */
  private final PoolsRefreshCmdWorkCreator cmdWorkCreator =
    spy(new PoolsRefreshCmdWorkCreator(sdp) {
      @Override public CmdWork makeRmRefreshCmdWork(DbRole role) {
        cmdWorkRoles.add(role);
        return mock(CmdWork.class);
      }

      @Override public CmdWork makeImpaladRefreshCmdWork(DbRole role) {
        cmdWorkRoles.add(role);
        return mock(CmdWork.class);
      }

      @Override public CmdWork makeLlamaRefreshCmdWork(DbRole role) {
        cmdWorkRoles.add(role);
        return mock(CmdWork.class);
      }

      @Override public CmdWork makeHs2RefreshCmdWork(DbRole role) {
        cmdWorkRoles.add(role);
        return mock(CmdWork.class);
      }
    });

  /**
   * Holds the handler that getRoleHandler returns for every role; it is set per test, as in
   * checkRoleStalenessRespected.
   */
  private static final DaemonRoleHandler[] TEST_HANDLER = new DaemonRoleHandler[1];
  private final GlobalPoolsRefreshCommand command =
    spy(new GlobalPoolsRefreshCommand(sdp, cmdWorkCreator) {
      DaemonRoleHandler getRoleHandler(DbRole role) {
        return TEST_HANDLER[0];
      }

      @Override boolean isFileStale(DaemonRoleHandler rh, DbRole role,
          ConfigFilesDiffer differ, DbProcess oldProcess, DbProcess newProcess,
          String filename) {
        return DIFF_VALUE[0];
      }
    });

  @After
  public void cleanupState() {
    // Resetting the spies clears their recorded calls as well as any stubbing, so the times()
    // counts in the next test start from zero.
    reset(command);
    reset(cmdWorkCreator);
    cmdWorkRoles.clear();
  }

  @Test
  public void testNoCdh4YarnServicesConsidered() {
    // CDH4 YARN expects 0: the role's status is never read, so the service is skipped before its
    // roles are looked at.
    checkOnlyRunningRolesConsidered("RESOURCEMANAGER", "YARN", CdhReleases.CDH4_6_0, 0);
  }

  @Test
  public void testCdh7YarnServicesConsidered() {
    checkOnlyRunningRolesConsidered("RESOURCEMANAGER", "YARN", CdhReleases.CDH7_0_0, 1);
  }

  @Test
  public void testCdh5YarnRunningRMsConsidered() {
    checkOnlyRunningRolesConsidered("RESOURCEMANAGER", "YARN", CdhReleases.CDH5_0_0, 1);
  }

  @Test
  public void testOnlyRunningImpaladsConsidered() {
    checkOnlyRunningRolesConsidered("IMPALAD", "IMPALA", CdhReleases.CDH4_6_0, 1);
  }

  @Test
  public void testOnlyRunningLlamasConsidered() {
    checkOnlyRunningRolesConsidered("LLAMA", "IMPALA", CdhReleases.CDH4_6_0, 1);
  }

  @Test
  public void testOnlyRunningHs2sConsidered() {
    checkOnlyRunningRolesConsidered("HIVESERVER2", "HIVE",
        HiveServer2RoleHandler.IMPORT_FAIR_SCHEDULER_RULES_SINCE, 1);
  }

  @Test
  public void testOnlyRunningImpaladsCdh7Considered() {
    checkOnlyRunningRolesConsidered("IMPALAD", "IMPALA", CdhReleases.CDH7_0_0, 1);
  }

  @Test
  public void testOnlyRunningLlamasCdh7Considered() {
    checkOnlyRunningRolesConsidered("LLAMA", "IMPALA", CdhReleases.CDH7_0_0, 1);
  }

  @Test
  public void testOnlyRunningHs2sCdh7Considered() {
    checkOnlyRunningRolesConsidered("HIVESERVER2", "HIVE", CdhReleases.CDH7_0_0, 1);
  }

  @Test
  public void testNoCdh58HiveServicesConsidered() {
    // HiveServer2 on CDH5_7_0 expects 0 reads of role status, unlike the
    // IMPORT_FAIR_SCHEDULER_RULES_SINCE version, which expects 1.
    checkOnlyRunningRolesConsidered("HIVESERVER2", "HIVE", CdhReleases.CDH5_7_0, 0);
  }

  /**
   * The single role is STOPPED, so the status is read expectedNumRolesConsidered times (0 or 1)
   * and isFileStale is never reached. With no work built, constructWork must throw
   * CmdNoopPropagateException.
   */
  private void checkOnlyRunningRolesConsidered(String roleType, String serviceType,
      Release version, int expectedNumRolesConsidered) {
    DbService service = mock(DbService.class);
    when(service.getServiceVersion()).thenReturn(version);
    DbCluster cluster = mock(DbCluster.class);
    when(cluster.getName()).thenReturn("clusterName");
    CmfEntityManager cmfEM = mock(CmfEntityManager.class);
    when(cmfEM.findAllClusters()).thenReturn(Arrays.asList(cluster));
    // matches() treats the type as a regular expression, so only lookups with this service type
    // string return the mocked service.
    when(cmfEM.findServicesInClusterByType(any(DbCluster.class),
        matches(serviceType))).thenReturn(Arrays.asList(service));

    DbRole rm = mock(DbRole.class);
    when(rm.getConfiguredStatusEnum()).thenReturn(RoleState.STOPPED);
    when(service.getRolesWithType(matches(roleType))).thenReturn(Sets.newHashSet(rm));

    DIFF_VALUE[0] = false;

    try {
      command.constructWork(cmfEM, null);
      // fail throws AssertionError, which the catch below does not handle, so a constructWork call
      // that returns normally fails the test.
      fail("Command did not throw, it was supposed to");
    } catch (CmdNoopPropagateException e) {
      verify(rm, times(expectedNumRolesConsidered)).getConfiguredStatusEnum();
      verify(command, times(0)).isFileStale(any(DaemonRoleHandler.class),
          any(DbRole.class), any(ConfigFilesDiffer.class), any(DbProcess.class),
          any(DbProcess.class), anyString());
    }
  }

  @Test
  public void testRMStalenessRespected() {
    checkRoleStalenessRespected ("RESOURCEMANAGER", "YARN", CdhReleases.CDH5_0_0);
  }

  @Test
  public void testImpaladStalenessRespected() {
    checkRoleStalenessRespected ("IMPALAD", "IMPALA", CdhReleases.CDH4_6_0);
  }

  @Test
  public void testLlamaStalenessRespected() {
    checkRoleStalenessRespected("LLAMA", "IMPALA", CdhReleases.CDH4_6_0);
  }

  @Test
  public void testHs2StalenessRespected() {
    checkRoleStalenessRespected("HIVESERVER2", "HIVE",
        HiveServer2RoleHandler.IMPORT_FAIR_SCHEDULER_RULES_SINCE);
  }

  @Test
  public void testImpaladCdh7StalenessRespected() {
    checkRoleStalenessRespected ("IMPALAD", "IMPALA", CdhReleases.CDH7_0_0);
  }

  @Test
  public void testLlamaCdh7StalenessRespected() {
    checkRoleStalenessRespected("LLAMA", "IMPALA", CdhReleases.CDH7_0_0);
  }

  @Test
  public void testHs2Cdh7StalenessRespected() {
    checkRoleStalenessRespected("HIVESERVER2", "HIVE", CdhReleases.CDH7_0_0);
  }

  /**
   * The role is RUNNING with one running process that is not one-off, and the handler lists one
   * refreshable file, so the flow reaches isFileStale exactly once per constructWork call.
   */
  private void checkRoleStalenessRespected(String roleType, String serviceType,
      Release version) {
    DbService service = mock(DbService.class);
    when(service.getServiceVersion()).thenReturn(version);
    DbCluster cluster = mock(DbCluster.class);
    when(cluster.getName()).thenReturn("clusterName");
    CmfEntityManager cmfEM = mock(CmfEntityManager.class);
    when(cmfEM.findAllClusters()).thenReturn(Arrays.asList(cluster));
    when(cmfEM.findServicesInClusterByType(any(DbCluster.class),
        matches(serviceType))).thenReturn(Arrays.asList(service));

    DbRole rm = mock(DbRole.class);
    when(rm.getRoleType()).thenReturn(roleType);
    when(rm.getConfiguredStatusEnum()).thenReturn(RoleState.RUNNING);
    when(service.getRolesWithType(matches(roleType))).thenReturn(Sets.newHashSet(rm));

    DbProcess process = mock(DbProcess.class);
    when(process.isRunning()).thenReturn(true);
    when(process.isOneOff()).thenReturn(false);
    when(rm.getImmutableProcesses()).thenReturn(Sets.newHashSet(process));

    DIFF_VALUE[0] = false;

    try {
      // Set before constructWork so that getRoleHandler returns a handler whose only refreshable
      // file is fair-scheduler.xml.
      TEST_HANDLER[0] = mock(DaemonRoleHandler.class);
      when(TEST_HANDLER[0].getRefreshableConfigFiles())
        .thenReturn(Arrays.asList("fair-scheduler.xml"));
      command.constructWork(cmfEM, null);
      fail("Command did not throw, it was supposed to");
    } catch (CmdNoopPropagateException e) {
      verify(rm, times(1)).getConfiguredStatusEnum();
      // With the file not stale, the one check is made and no work is built, so the noop exception
      // is thrown.
      verify(command, times(1)).isFileStale(any(DaemonRoleHandler.class),
          any(DbRole.class), any(ConfigFilesDiffer.class), any(DbProcess.class),
          any(DbProcess.class), anyString());
    }

    // Staleness is turned on and constructWork runs again on the same spies without a reset, so
    // the expected counts add up: 2 status reads and 2 staleness checks.
    DIFF_VALUE[0] = true;
    command.constructWork(cmfEM, null);
    verify(rm, times(2)).getConfiguredStatusEnum();
    verify(command, times(2)).isFileStale(any(DaemonRoleHandler.class),
        any(DbRole.class), any(ConfigFilesDiffer.class), any(DbProcess.class),
        any(DbProcess.class), anyString());
    // The stale file makes constructWork ask the creator for refresh work, and the first recorded
    // role must be the mocked role itself.
    assertSame(rm, cmdWorkRoles.get(0));
  }
}
