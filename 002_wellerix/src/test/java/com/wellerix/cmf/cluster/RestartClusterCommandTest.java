/*
 * Checks which stop, start and client-config deploy steps RestartClusterCommand records for a
 * mocked four-service cluster. setupCluster builds the services and a fixed dependency map, which
 * an anonymous subclass serves through getDependentServices. It also adds em stubs that give each
 * persisted command an id and return it from findCommand. Each test runs execute, then getSteps
 * decodes the command's stored JSON flow into Step objects, and assertStep compares them by
 * command name and by the set of service names. setStaleness must run before execute so the
 * stale-only cases see the wanted statuses.
 */
package com.wellerix.cmf.cluster;

import static com.wellerix.cmf.model.ConfigStalenessStatus.FRESH;
import static com.wellerix.cmf.model.ConfigStalenessStatus.STALE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.cluster.RestartClusterCommand.Step;
import com.wellerix.cmf.command.RestartClusterCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.SeqFlowCmd;
import com.wellerix.cmf.command.flow.work.ExecClusterCmdWork;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;

public class RestartClusterCommandTest extends MockBaseTest {
  /**
   * A step's empty service list is what the tests expect when a restart covers all services.
   */
  private static final Set<String> EMPTY_ARGS = ImmutableSet.of();

  /**
   * Supplies ids for persisted commands, starting at 0; cmds maps each of these ids back to its
   * command.
   */
  private AtomicLong ids = new AtomicLong();

  private Map<Long, DbCommand> cmds = Maps.newHashMap();

  private DbCluster cluster;
  private DbService hdfs;
  private DbService yarn;
  private DbService hbase;
  private DbService hue;

  private RestartClusterCommand ch;

  /**
   * Maps a service to the services that depend on it; only the overridden getDependentServices
   * reads it.
   */
  private Map<DbService, List<DbService>> dependencies = Maps.newHashMap();

  @Before
  public void setupCluster() {
    long id = 1L;
    cluster = createCluster(id++, "c1", 5L);
    hdfs = createService(id++, "hdfs", "HDFS", cluster);
    yarn = createService(id++, "yarn", "YARN", cluster);
    hbase = createService(id++, "hbase", "HBASE", cluster);
    hue = createService(id++, "hue", "HUE", cluster);

    when(hdfs.hasRunningRoles()).thenReturn(true);

    // hue depends on every other service and all others depend on hdfs. So a stale hdfs pulls in
    // all four services, while a stale yarn or hbase pulls in only itself and hue.
    dependencies.put(hdfs, ImmutableList.of(yarn, hbase, hue));
    dependencies.put(yarn, ImmutableList.of(hue));
    dependencies.put(hbase, ImmutableList.of(hue));
    dependencies.put(hue, ImmutableList.of());

    // The anonymous subclass replaces dependency lookup with the map above; a service missing from
    // the map would give null.
    ch = new RestartClusterCommand(sdp) {
      @Override
      List<DbService> getDependentServices(ServiceHandlerRegistry shr,
                                           CmfEntityManager cmfEM,
                                           DbService service) {
        return dependencies.get(service);
      }
    };

    // Arrange to record submitted commands and find them again by fake id.
    Mockito.doAnswer((InvocationOnMock invocation) -> {
        // persistCommand returns void, hence an answer returning null; the id is set before the
        // put so the map key matches getId().
        DbCommand cmd = invocation.getArgumentAt(0, DbCommand.class);
        cmd.setId(ids.getAndIncrement());
        cmds.put(cmd.getId(), cmd);
        return null;
      }).when(em).persistCommand(Mockito.any(DbCommand.class));
    Mockito.doAnswer((InvocationOnMock invocation) -> {
        // An id that was never persisted gives null from the map.
        Long cmdId = invocation.getArgumentAt(0, Long.class);
        return cmds.get(cmdId);
      }).when(em).findCommand(Mockito.any(Long.class));
  }

  @Test
  public void testStepsAllServicesNoDeployCC() {
    // The first flag off means no stale filtering and the null list names no services, so both
    // steps carry empty service lists.
    DbCommand cmd = ch.execute(cluster, RestartClusterCmdArgs.of(false, false, null), null);
    List<Step> state = getSteps(cmd);
    assertEquals(2, state.size());
    assertStep(state.get(0), "Stop", EMPTY_ARGS);
    assertStep(state.get(1), "Start", EMPTY_ARGS);
  }

  @Test
  public void testRetry() {
    DbCommand cmd = ch.execute(cluster, RestartClusterCmdArgs.of(false, false, null), null);
    // Aborting the command must leave it retryable by the operations manager.
    ch.abort(cmd);
    assertTrue(operationsManager.canRetry(cmd));
  }

  @Test
  public void testStepsAllServicesDeployCC() {
    // Setting the second flag adds a DeployClusterClientConfig step after Start.
    DbCommand cmd = ch.execute(cluster, RestartClusterCmdArgs.of(false, true, null), null);
    List<Step> state = getSteps(cmd);
    assertEquals(3, state.size());
    assertStep(state.get(0), "Stop", EMPTY_ARGS);
    assertStep(state.get(1), "Start", EMPTY_ARGS);
    assertStep(state.get(2), "DeployClusterClientConfig", EMPTY_ARGS);
  }

  @Test
  public void testStepsStaleServicesNoDeployCC() {
    // Only hdfs is stale, but every other service depends on it, so all four are restarted.
    setStaleness(STALE, FRESH, FRESH, FRESH);
    DbCommand cmd = ch.execute(cluster, RestartClusterCmdArgs.of(true, false, null), null);
    List<Step> state = getSteps(cmd);
    assertEquals(2, state.size());
    ImmutableSet<String> staleServices = ImmutableSet.of("hdfs", "yarn", "hbase", "hue");
    assertStep(state.get(0), "Stop", staleServices);
    assertStep(state.get(1), "Start", staleServices);
  }

  @Test
  public void testStepsStaleServicesDeployCC() {
    // yarn is stale and hue depends on it; hdfs and hbase stay out because neither is stale nor
    // depends on yarn.
    setStaleness(FRESH, STALE, FRESH, FRESH);
    DbCommand cmd = ch.execute(cluster, RestartClusterCmdArgs.of(true, true, null), null);
    List<Step> state = getSteps(cmd);
    assertEquals(3, state.size());
    ImmutableSet<String> staleServices = ImmutableSet.of("yarn", "hue");
    assertStep(state.get(0), "Stop", staleServices);
    assertStep(state.get(1), "Start", staleServices);
    assertStep(state.get(2), "DeployClusterClientConfig", EMPTY_ARGS);
  }

  @Test
  public void testRestartStaleOnlyWhenAllServicesFresh() {
    // With nothing stale, the stale-only restart produces a finished, unsuccessful command that
    // carries the no-stale-services message instead of steps.
    setStaleness(FRESH, FRESH, FRESH, FRESH);
    DbCommand cmd = ch.execute(cluster, RestartClusterCmdArgs.of(true, false, null), null);
    assertEquals("Restart", cmd.getName());
    assertEquals(false, cmd.isActive());
    assertEquals(false, cmd.isSuccess());
    assertEquals(cluster, cmd.getCluster());
    assertEquals(I18n.t("message.command.cluster.restart.noStaleServices"),
        cmd.getResultMessage());
  }

  /**
   * services is copied into a set, so order and repeats are ignored.
   */
  private void assertStep(Step step, String cmdName, Set<String> args) {
    assertEquals(cmdName, step.cmdName);
    assertEquals(args, ImmutableSet.copyOf(step.services));
  }

  /**
   * Each call restubs all four services, so a later call replaces the statuses of an earlier one.
   */
  private void setStaleness(ConfigStalenessStatus hdfsStaleness,
      ConfigStalenessStatus yarnStaleness,
      ConfigStalenessStatus hbaseStaleness,
      ConfigStalenessStatus hueStaleness) {

    when(hdfs.getConfigStalenessStatus()).thenReturn(hdfsStaleness);
    when(yarn.getConfigStalenessStatus()).thenReturn(yarnStaleness);
    when(hbase.getConfigStalenessStatus()).thenReturn(hbaseStaleness);
    when(hue.getConfigStalenessStatus()).thenReturn(hueStaleness);
  }

  @Test
  public void testRestartSelectiveServices() {
    // hbase and yarn are named without stale filtering; hue joins as their dependent, while hdfs,
    // on which they depend, is left out.
    DbCommand cmd = ch.execute(cluster, RestartClusterCmdArgs.of(
        false, false,
        Lists.newArrayList(hbase.getName(), yarn.getName())), null);
    List<Step> state = getSteps(cmd);
    assertEquals(2, state.size());
    // restart the specified services and their dependent services, therefore
    // yarn, hbase and their dependent service hue are restarted.
    ImmutableSet<String> staleServices = ImmutableSet.of("yarn", "hbase", "hue");
    assertStep(state.get(0), "Stop", staleServices);
    assertStep(state.get(1), "Start", staleServices);

    // The same mocks and the same handler ch are reused, so this second execute sees the new
    // statuses. hdfs and yarn are fresh here; hbase and hue are stale.
    setStaleness(FRESH, FRESH, STALE, STALE);
    cmd = ch.execute(cluster, RestartClusterCmdArgs.of(
        true, false,
        Lists.newArrayList(hbase.getName(), yarn.getName())), null);
    state = getSteps(cmd);
    assertEquals(2, state.size());
    // only restart stale hbase and hue, other are skipped because they are fresh.
    staleServices = ImmutableSet.of("hbase", "hue");
    assertStep(state.get(0), "Stop", staleServices);
    assertStep(state.get(1), "Start", staleServices);
  }

  @Test
  public void testNoDeployCcWhenNotAvailable() {
    // Create a cluster with only a ZK service and no dependent services, for
    // which deploying client configs is not available.
    long id = 2L;
    DbCluster cluster2 = createCluster(id++, "c1", 5L);
    DbService zookeeper = createService(id++, "zk", "ZOOKEEPER", cluster2);
    when(zookeeper.hasRunningRoles()).thenReturn(true);

    RestartClusterCommand ch2 = new RestartClusterCommand(sdp) {
      @Override
      List<DbService> getDependentServices(ServiceHandlerRegistry shr,
                                           CmfEntityManager cmfEM,
                                           DbService service) {
        return ImmutableList.of();
      }
    };

    // The client config command is checked first, so the test shows that the deploy step is
    // dropped on a cluster where that command is unavailable.
    DeployClusterClientConfigCommand ccCh = new DeployClusterClientConfigCommand(sdp);

    assertFalse(ccCh.isAvailable(cluster2));

    // The deploy flag is set, yet the expected flow has no third step.
    DbCommand cmd = ch2.execute(cluster2, RestartClusterCmdArgs.of(false, true, null), null);

    List<Step> state = getSteps(cmd);

    // Both "Stop" and "Start" should still go through; only the deploy cc
    // step is skipped.
    assertEquals(2, state.size());
    assertStep(state.get(0), "Stop", EMPTY_ARGS);
    assertStep(state.get(1), "Start", EMPTY_ARGS);
  }

  /**
   * Each step's work is cast to ExecClusterCmdWork, so a step with any other work type fails the
   * test with a ClassCastException.
   */
  private List<Step> getSteps(DbCommand cmd) {
    List<CmdStep> cmdSteps = getCmdSteps(cmd);
    return cmdSteps.stream()
        .map((CmdStep cmdStep) -> {
          ExecClusterCmdWork cmdWork = (ExecClusterCmdWork) cmdStep.getWork();
          String cmdName = cmdWork.getCmdName();
          List<String> args = cmdWork.getArgs().args;
          return new Step(cmdName, args);
        })
        .collect(Collectors.toList());
  }

  private List<CmdStep> getCmdSteps(DbCommand cmd) {
    // The flow is read back from the command's internal state, stored as JSON bytes, so the
    // assertions see what execute persisted rather than in-memory objects.
    SeqFlowCmd flow = JsonUtil2.valueFromBytes(SeqFlowCmd.class, cmd.getInternalStateCoercingNull());
    return flow.getFlow().getSteps();
  }
}
