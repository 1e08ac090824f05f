/*
 * Tests that a directory-creation work item, run against a mocked work context, starts a process
 * for an HDFS NameNode role that calls a shell script with mkdir arguments. setupMocks points the
 * context at the base test's service data provider and entity manager. It also makes persisting
 * any DbProcess give it an id, and then builds a cluster, host, HDFS service and role. The test
 * checks that building the work runs nothing, and that doWork runs the process as that role with
 * the expected program and argument list.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.ImmutableList;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.runners.MockitoJUnitRunner;
import org.mockito.stubbing.Answer;

@RunWith(MockitoJUnitRunner.class)
public class CreateDirCmdWorkTest extends MockBaseTest {

  private DbCluster cluster;
  private DbService service;
  private DbRole role;
  @Mock
  private CmdWorkCtx ctx;

  @Before
  public void setupMocks() {
    Mockito.when(ctx.getServiceDataProvider()).thenReturn(sdp);
    Mockito.when(ctx.getCmfEM()).thenReturn(em);
    // Persisting any DbProcess sets its id to 123, so code that reads the id after persistEntity
    // finds one assigned.
    Mockito.doAnswer(new Answer<Void>() {
      @Override
      public Void answer(InvocationOnMock invocation) throws Throwable {
        DbProcess proc = (DbProcess)invocation.getArguments()[0];
        proc.setId(123L);
        return null;
      }
    }).when(em).persistEntity(Mockito.any(DbProcess.class));

    cluster = createCluster(142L, "cluster1", CdhReleases.CDH5_1_0);
    DbHost host = createHost(21L, "h1", "h1", cluster);
    service = createService(5L, "hdfs1", "HDFS", cluster);
    // Create a NameNode role
    role = createRole(1L, HdfsServiceHandler.RoleNames.NAMENODE.name(), host, service);
  }

  @Test
  public void create() {
    // The test runs with the fast directory creation setting turned off, so the checks below
    // describe the work's behaviour in that case only.
    createScmConfig(ScmParams.ENABLE_FAST_DIR_CREATE, false);
    CmdWork work = CreateDirCmdWork.of(role, "/foo/bar", "bar", "bar", "0777");
    // Building the work with of() must not start any process; only doWork may call runAsRole.
    Mockito.verify(sdp.getProcessHelper(), Mockito.never())
        .runAsRole(Mockito.any(DbProcess.class), Mockito.any(DbRole.class));
    work.doWork(ctx);
    Mockito.verify(sdp.getProcessHelper())
        .runAsRole(Mockito.any(DbProcess.class), Mockito.eq(role));

    // The captor takes the process handed to role.addProcess, so its program and argument list can
    // be checked. The arguments are mkdir followed by the path, the two "bar" values and the mode,
    // in the order they were passed to of().
    ArgumentCaptor<DbProcess> argCap = ArgumentCaptor.forClass(DbProcess.class);
    Mockito.verify(role).addProcess(argCap.capture());
    Assert.assertEquals("hdfs/hdfs.sh", argCap.getValue().getProgram());
    Assert.assertEquals(ImmutableList.of("mkdir", "/foo/bar", "bar", "bar", "0777"),
        argCap.getValue().getArgumentsAsList());
  }
}
