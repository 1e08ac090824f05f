/*
 * Checks that the directory-validation work for a NameNode role starts nothing when it is built
 * and, once run, attaches a process to the role that runs the HDFS shell directory test as that
 * role. The context mock hands out the shared sdp and em from the base test. Persisting any
 * DbProcess through em sets its id to 123, so the process created inside doWork ends up with a
 * non-null id.
 */
package com.wellerix.cmf.service;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.ImmutableList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.runners.MockitoJUnitRunner;
import org.mockito.stubbing.Answer;

@RunWith(MockitoJUnitRunner.class)
public class ValidateDirCmdWorkTest extends MockBaseTest {
  private DbCluster cluster;
  private DbService service;
  private DbRole role;

  @Mock
  private CmdWorkCtx ctx;

  @Before
  public void setupMocks() {
    when(ctx.getServiceDataProvider()).thenReturn(sdp);
    when(ctx.getCmfEM()).thenReturn(em);
    doAnswer(new Answer<Void>() {
          @Override
          public Void answer(InvocationOnMock invocation) throws Throwable {
            // The argument is the caller's own DbProcess reference, so setting the id here changes
            // the object that the work goes on to use.
            DbProcess proc = (DbProcess) invocation.getArguments()[0];
            proc.setId(123L);
            return null;
          }
        })
        .when(em).persistEntity(any(DbProcess.class));

    this.cluster = createCluster(142L, "cluster1", CdhReleases.CDH5_1_0);
    DbHost host = createHost(21L, "h1", "h1", cluster);
    service = createService(5L, "hdfs1", "HDFS", cluster);
    role = createRole(1l,
        HdfsServiceHandler.RoleNames.NAMENODE.name(),
        host,
        service);
  }

  @Test
  public void create() {
    CmdWork work = ValidateDirCmdWork.of(role, "/foo/bar");
    // Building the work must not run anything; only doWork may call runAsRole.
    verify(sdp.getProcessHelper(), never()).runAsRole(any(DbProcess.class), any(DbRole.class));
    work.doWork(ctx);
    // The process must run as the exact role passed to of, not just any role.
    verify(sdp.getProcessHelper()).runAsRole(any(DbProcess.class), eq(role));
    ArgumentCaptor<DbProcess> argCap = ArgumentCaptor.forClass(DbProcess.class);
    // The captor takes the process that the work added to the role, so its program and arguments
    // can be checked.
    verify(role).addProcess(argCap.capture());
    assertEquals("hdfs/hdfs.sh", argCap.getValue().getProgram());
    // The expected arguments form "dfs -test -d /foo/bar", the HDFS shell test that a path exists
    // as a directory; the path is passed through unchanged as the last argument.
    assertEquals(ImmutableList.of("dfs", "-test", "-d", "/foo/bar"),
        argCap.getValue().getArgumentsAsList());
  }
}
