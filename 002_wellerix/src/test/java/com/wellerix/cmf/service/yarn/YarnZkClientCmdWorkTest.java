/*
 * Tests the work item that runs a ZooKeeper client script to remove YARN ACLs. A mocked CmdWorkCtx
 * returns the test's service data provider and entity manager, and persisting a DbProcess is
 * stubbed to assign an id. This lets doWork hand the process to the ResourceManager role, whose
 * addProcess call is captured and checked for program, arguments, name, user and group. The other
 * tests show that resetAcls rejects argument lists of zero, one or four entries with
 * IllegalArgumentException, while three entries succeed.
 */
package com.wellerix.cmf.service.yarn;

import static com.wellerix.server.cmf.MockTestCluster.JHS_RT;
import static com.wellerix.server.cmf.MockTestCluster.NM_RT;
import static com.wellerix.server.cmf.MockTestCluster.NN_RT;
import static com.wellerix.server.cmf.MockTestCluster.RM_RT;
import static org.junit.Assert.assertEquals;

import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.model.DbBase;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Matchers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.runners.MockitoJUnitRunner;
import org.mockito.stubbing.Answer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RunWith(MockitoJUnitRunner.class)
public class YarnZkClientCmdWorkTest extends MockBaseTest {

  private static Logger LOG = LoggerFactory.getLogger(YarnZkClientCmdWorkTest.class);

  private DbService yarn;
  private DbRole rm;

  @Mock
  private CmdWorkCtx ctx;

  @Before
  public void setupMocks() {
    Mockito.when(ctx.getServiceDataProvider()).thenReturn(sdp);
    Mockito.when(ctx.getCmfEM()).thenReturn(em);
    // Any DbProcess passed to persistEntity gets id 123 and nothing else happens, so the work sees
    // a process with an id set.
    Mockito.doAnswer(new Answer<Void>() {
      @Override
      public Void answer(InvocationOnMock invocation) throws Throwable {
        DbProcess proc = (DbProcess)invocation.getArguments()[0];
        proc.setId(123L);
        return null;
      }
    }).when(em).persistEntity((DbBase) Matchers.any(DbProcess.class));

    MockTestCluster cluster =
        MockTestCluster.builder(this).cdhVersion(CdhReleases.CDH5_14_0).hostCount(5)
            .services("HDFS", "YARN")
            .roles("hdfs1", "host1", NN_RT)
            .roles("yarn1", "host1", RM_RT, NM_RT, JHS_RT)
            .build();

    yarn = cluster.getService("yarn1");
    rm = cluster.getRole("yarn1", "host1", RM_RT);
    setBasicConfigs(cluster);
    // Stubbing this call works only because the mock cluster returns Mockito mocks. The verify on
    // rm below depends on that too.
    Mockito.when(yarn.getServiceVersion()).thenReturn(CdhReleases.CDH5_14_0);
  }

  /**
   * Gives the NameNode a name directory and the NodeManager a local directory before any work
   * runs.
   */
  private void setBasicConfigs(MockTestCluster cluster) {
    DbRoleConfigGroup nnGroup = cluster.getRole("hdfs1", "host1", NN_RT).getRoleConfigGroup();
    createConfig(nnGroup, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/nn1"));
    DbRoleConfigGroup nmGroup = cluster.getRole("yarn1", "host1", NM_RT).getRoleConfigGroup();
    createConfig(nmGroup, YarnParams.NM_LOCAL_DIRS, ImmutableList.of("/dfs/nm"));
  }

  @Test
  public void testResetAcls() {
    // Each of the three values is passed through unchanged as one argument, so the comma-separated
    // lists stay single arguments.
    String zkQuorum = "zkHost1,zkHost2,zkHost3";
    String zkAuth = "testZkAuth";
    String znodes = "znode1,znode2";

    String testProcessName = "processName";
    YarnZkClientCmdWork work =
        YarnZkClientCmdWork.resetAcls(yarn, testProcessName,
            SvcCmdArgs.of(zkQuorum, zkAuth, znodes));
    // program arguments should look like this: removeYarnACLs zk-quorum zk-auth znodes
    ImmutableList<String> expArgs = ImmutableList.of("removeYarnACLs", zkQuorum, zkAuth, znodes);
    work.doWork(ctx);

    ArgumentCaptor<DbProcess> argCap = ArgumentCaptor.forClass(DbProcess.class);
    // verify fails unless addProcess was called exactly once on the ResourceManager role, and the
    // captor keeps the DbProcess passed in.
    Mockito.verify(rm).addProcess(argCap.capture());

    DbProcess process = argCap.getValue();
    LOG.info("Captured process argument value: {}", process);

    assertEquals("zookeeper/zk-client.sh", process.getProgram());
    assertEquals(expArgs, process.getArgumentsAsList());
    assertEquals(testProcessName, process.getName());
    // The process runs as user yarn in group hadoop, not as a ZooKeeper user, even though the
    // script is the ZooKeeper client.
    assertEquals("yarn", process.getUser());
    assertEquals("hadoop", process.getGroup());
  }

  @Test(expected = IllegalArgumentException.class)
  public void testResetAclsEmptyArgs() {
    // The check happens in resetAcls itself, before any doWork call, so no context is needed here.
    YarnZkClientCmdWork.resetAcls(yarn, "processName",
        SvcCmdArgs.of());
  }

  @Test(expected = IllegalArgumentException.class)
  public void testResetAclsLessArguments() {
    YarnZkClientCmdWork.resetAcls(yarn, "processName",
        SvcCmdArgs.of("arg1"));
  }

  @Test(expected = IllegalArgumentException.class)
  public void testResetAclsMoreArguments() {
    // Four arguments fail just like one or zero, which shows exactly three are required.
    YarnZkClientCmdWork.resetAcls(yarn, "processName",
        SvcCmdArgs.of("arg1", "arg2", "arg3", "arg4"));
  }
}
