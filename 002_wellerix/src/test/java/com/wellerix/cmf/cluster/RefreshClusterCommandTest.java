/*
 * Checks RefreshClusterCommand against mocked HDFS, YARN and HBase services that before() builds
 * on one cluster. The command is a Mockito spy so that its service ordering can be stubbed, while
 * the shared entity manager em from MockBaseTest lists the same services in another order.
 * testConstructWork unpacks the built work tree level by level, and assertStep compares each
 * scatter step's command name and target role ids. testIsAvailable changes role states and checks
 * that availability turns off.
 */
package com.wellerix.cmf.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.AsyncCmdWork;
import com.wellerix.cmf.command.flow.work.CmdWorkRoleGetter;
import com.wellerix.cmf.command.flow.work.CmdWorkRoleGetterById;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class RefreshClusterCommandTest extends MockBaseTest {
  /**
   * Role ids are fixed constants instead of values from the counter in before(), so the assertions
   * can name the exact roles each step must target.
   */
  private static final Long NN1_ROLE_ID = 1L;
  private static final Long NN2_ROLE_ID = 2L;
  private static final Long RM1_ROLE_ID = 3L;
  private static final Long RM2_ROLE_ID = 4L;

  @Mock private DbCluster cluster;

  @Mock private DbService hdfs;
  @Mock private DbRole nn1;
  @Mock private DbRole nn2;

  @Mock private DbService yarn;
  @Mock private DbRole rm1;
  @Mock private DbRole rm2;

  @Mock private DbService hbase;
  @Mock private DbRole master;
  @Mock private DbRole regionServer;

  private RefreshClusterCommand command;

  @Before
  public void before() {
    long id = 1;
    cluster = createCluster(id++, "c1", 5L);

    hdfs = createService(id++, "hdfs", "HDFS", cluster);
    DbHost host1 = createHost(id++, "host1", "host1", cluster);
    DbHost host2 = createHost(id++, "host2", "host2", cluster);
    nn1 =
        createRole(NN1_ROLE_ID, HdfsServiceHandler.RoleNames.NAMENODE.name(), host1, hdfs);
    nn2 =
        createRole(NN2_ROLE_ID, HdfsServiceHandler.RoleNames.NAMENODE.name(), host2, hdfs);
    // Both NameNodes are started, so the HDFS refresh step is expected to reach both of them.
    startRole(nn1);
    startRole(nn2);

    yarn = createService(id++, "yarn", "YARN", cluster);
    rm1 = createRole(RM1_ROLE_ID,
        YarnServiceHandler.RoleNames.RESOURCEMANAGER.name(), host1, yarn);
    rm2 = createRole(RM2_ROLE_ID,
        YarnServiceHandler.RoleNames.RESOURCEMANAGER.name(), host2, yarn);
    // Only rm1 is started and rm2 is left as created; testConstructWork expects the YARN refresh
    // to reach rm1 alone.
    startRole(rm1);

    // No HBase role is started, and the expected work holds no HBase step.
    hbase = createService(id++, "hbase", "HBASE", cluster);
    master = createRole(id++, HbaseServiceHandler.RoleNames.MASTER.name(),
        host1, hbase);
    regionServer = createRole(id++,
        HbaseServiceHandler.RoleNames.REGIONSERVER.name(), host2, hbase);

    // The spy keeps the real command logic but lets getOrderedServices be replaced below.
    command = Mockito.spy(new RefreshClusterCommand(sdp));

    // doReturn/when is used on the spy so the real getOrderedServices is not run while stubbing;
    // this order (hdfs, hbase, yarn) differs from the order em returns below.
    Mockito.doReturn(ImmutableList.of(hdfs, hbase, yarn))
        .when(command)
        .getOrderedServices(shr, cluster);

    Mockito.when(em.findServicesInCluster(cluster))
        .thenReturn(ImmutableList.of(hdfs, yarn, hbase));
  }

  @Test
  public void testConstructWork() {
    CmdWork clusterWork = command.constructWork(cluster,
        BasicCmdArgs.of());

    // The expected shape is an AsyncCmdWork whose first step wraps a SeqCmdWork; getFirst gives
    // null when there are no steps, and the assertNotNull then reports it.
    assertTrue(clusterWork instanceof AsyncCmdWork);
    AsyncCmdWork asyncCmdWork = (AsyncCmdWork)clusterWork;

    CmdStep cmdStep = Iterables.getFirst(asyncCmdWork.getSteps(), null);
    assertNotNull(cmdStep);
    assertTrue(cmdStep.getWork() instanceof SeqCmdWork);
    SeqCmdWork seqCmdWork = (SeqCmdWork)cmdStep.getWork();

    List<CmdStep> steps = seqCmdWork.getSteps();
    // The HDFS step comes first and the YARN step second, with none for HBase.
    assertEquals(2, steps.size());

    assertStep(steps.get(0), "Refresh Node List", ImmutableSet.of(NN1_ROLE_ID, NN2_ROLE_ID));
    assertStep(steps.get(1), "Refresh", ImmutableSet.of(RM1_ROLE_ID));
  }

  @Test
  public void testIsAvailable() {
    assertTrue(command.isAvailable(cluster));

    // Every NameNode and ResourceManager reports STOPPED as its configured status while the HBase
    // roles are untouched, and the command must then be unavailable.
    Mockito.when(nn1.getConfiguredStatusEnum()).thenReturn(RoleState.STOPPED);
    Mockito.when(nn2.getConfiguredStatusEnum()).thenReturn(RoleState.STOPPED);
    Mockito.when(rm1.getConfiguredStatusEnum()).thenReturn(RoleState.STOPPED);
    Mockito.when(rm2.getConfiguredStatusEnum()).thenReturn(RoleState.STOPPED);

    assertFalse(command.isAvailable(cluster));
  }

  /**
   * Each scatter child must be an ExecRoleCmdWork with the given command name that finds its role
   * by id. The ids are gathered into a set, so order is ignored and a repeated id counts once; an
   * empty scatter only matches an empty expectation.
   */
  private void assertStep(CmdStep step, String cmdName, Set<Long> expectedIds) {
    CmdWork work = step.getWork();
    assertTrue(work instanceof ScatterCmdWork);
    ScatterCmdWork scatterCmdWork  = (ScatterCmdWork) work;

    Set<Long> ids = Sets.newHashSet();
    for (CmdWork w : scatterCmdWork.getWorks()) {
      assertTrue(w instanceof ExecRoleCmdWork);
      ExecRoleCmdWork roleCmdWork = (ExecRoleCmdWork)w;
      assertEquals(cmdName, roleCmdWork.getCmdName());

      CmdWorkRoleGetter getter = roleCmdWork.getRoleGetter();
      assertTrue(getter instanceof CmdWorkRoleGetterById);
      ids.add(((CmdWorkRoleGetterById)getter).getRoleId());
    }

    assertEquals(expectedIds, ids);
  }

}
