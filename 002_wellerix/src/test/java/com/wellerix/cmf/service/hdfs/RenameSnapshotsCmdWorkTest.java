/*
 * Tests RenameSnapshotsCmdWork by spying on it, stubbing its summary lookups and checking whether
 * doWork persisted a process linked to the command. init uses CLI commands to build two hosts, an
 * HDFS service and a MapReduce service, then marks nn1 and dn1 running and gives both hosts a
 * heartbeat. The test calls doWork twice in one transaction. With an empty export summary no
 * process is expected. With a summary listing one table a process is expected, whose
 * second-to-last argument joins the destination path and the snapshotted directory.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class RenameSnapshotsCmdWorkTest extends AbstractServiceTest {

  @Before
  public void init() {
    // hdfs1 and mr1 share the two hosts. The MapReduce service name "mr1" is the one passed in the
    // DistCp arguments below.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo foo 203.0.113.1 /default",
        "createhost bar bar 203.0.113.2 /default",
        "createcluster cdh5 5",
        "createservice hdfs1 HDFS cdh5",
        "createrole nn1 hdfs1 foo NAMENODE",
        "createrole dn1 hdfs1 foo DATANODE",
        "createrole sbn1 hdfs1 bar NAMENODE",
        "createservice mr1 MAPREDUCE cdh5",
        "createrole jt1 mr1 foo JOBTRACKER",
        "createrole tt1 mr1 bar TASKTRACKER"
    ));

    // Mark a few roles as running and give both hosts a heartbeat
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        em.findRoleByName("nn1").setConfiguredStatusEnum(RoleState.RUNNING);
        em.findRoleByName("dn1").setConfiguredStatusEnum(RoleState.RUNNING);

        // Both hosts share one heartbeat object stamped with the current time.
        DbHostHeartbeat hb = new DbHostHeartbeat();
        hb.setLastSeen(Instant.now());
        em.findHostByHostId("foo").setHeartbeat(hb);
        em.findHostByHostId("bar").setHeartbeat(hb);
      }
    });
  }

  @Test
  public void testArgs() throws Exception {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hdfs1 = cmfEM.findServiceByName("hdfs1");
        // The command exists only so that a process created by doWork can be found through it in
        // findProcess.
        DbCommand cmd = CommandUtils.createCommand("HiveReplicationCommand");
        cmfEM.persistCommand(cmd);

        DistCpCommand.DistCpCommandArgs distCpCommandArgs = new DistCpCommand.DistCpCommandArgs();
        distCpCommandArgs.mapreduceServiceName = "mr1";
        distCpCommandArgs.sourcePaths = Lists.newArrayList("/src");
        distCpCommandArgs.destinationPath = "/dest";

        // A spy runs the real doWork, while the methods stubbed below return the fixed values.
        RenameSnapshotsCmdWork work = Mockito.spy(new RenameSnapshotsCmdWork(hdfs1, distCpCommandArgs));
        final CmdWorkCtx ctx = Mockito.spy(CmdWorkCtx.of(cmd, sdp, cmfEM));

        // empty export result
        Mockito.doReturn(ImmutableMap.of()).when(work).getExportSummary(Mockito.any(CmdWorkCtx.class));

        List<String> dataPaths = new ArrayList<String>();
        dataPaths.add("/src/data/file1");
        // Any map argument returns the same single data path.
        Mockito.doReturn(dataPaths).when(work).getStorageDataPaths(Mockito.anyMap());

        // The DistCp summary reports one snapshotted directory, and that directory appears in the
        // expected argument later.
        Mockito.doReturn(ImmutableMap.of("snapshottedDirs", ImmutableList.of("/path/to/dir"))).when(work).getDistcpSummary(Mockito.any(CmdWorkCtx.class));

        // With an empty export summary, doWork must not create a process for the command.
        work.doWork(ctx);
        DbProcess process = findProcess(cmfEM, cmd);
        Assert.assertNull(process);

        // This stub replaces the earlier empty export summary, so the second doWork sees one table
        // in db1.
        Mockito.doReturn(ImmutableMap.of("tables", ImmutableMap.of("db1",
            ImmutableList.of("table")))).when(work).getExportSummary(Mockito.any(CmdWorkCtx.class));
        work.doWork(ctx);
        process = findProcess(cmfEM, cmd);
        Assert.assertNotNull(process);
        List<String> args = process.getArgumentsAsList();
        // The expected value is "/dest" followed by "/path/to/dir" with no slash removed, giving
        // "/dest//path/to/dir".
        Assert.assertEquals("/dest//path/to/dir", args.get(args.size() - 2));
      }
    });
  }

  /**
   * Scans all processes and returns the first whose command equals cmd, or null if none does.
   */
  private DbProcess findProcess(CmfEntityManager em, DbCommand cmd) {
    for (DbProcess process : em.getProcessDao().findAll()) {
      if (cmd.equals(process.getCommand())) {
        return process;
      }
    }
    return null;
  }
}
