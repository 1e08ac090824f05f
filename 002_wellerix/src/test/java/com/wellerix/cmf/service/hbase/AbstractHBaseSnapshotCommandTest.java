/*
 * Gives each test a fresh single-cluster fixture: HBase service hbase1, wired to hdfs1 and zk1,
 * with S3 snapshot settings but no scheduler pool, and with master m1 started. It also provides
 * helpers to launch a service command on hbase1 and inspect the steps it produces. getCmdWorks
 * turns a sequential flow command into its list of works, and the check helpers assert each work's
 * type and arguments. checkExportCmdWork and checkImportCmdWork return the snapshot name they did
 * not receive, so a test can pass it on to the next check. Unlike a class-level fixture, setup and
 * cleanDatabase run around every single test.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqFlowCmd;
import com.wellerix.cmf.command.flow.work.ConditionalCmdWork;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;

public class AbstractHBaseSnapshotCommandTest extends AbstractServiceTest {
  @Before
  public void before() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createhost bar bar 2.2.2.2 /default",
        "createcluster cluster1 5.2",
        "createservice zk1 ZOOKEEPER cluster1",
        "createrole server1 zk1 foo SERVER",
        "createservice hdfs1 HDFS cluster1",
        "createrole nn1 hdfs1 foo NAMENODE",
        "createrole snn1 hdfs1 foo SECONDARYNAMENODE",
        "createrole dn1 hdfs1 bar DATANODE",
        "createconfig dfs_name_dir_list /data hdfs1 nn1",
        "createservice mapred1 MAPREDUCE cluster1",
        "createconfig hdfs_service hdfs1 mapred1",
        "createrole jt1 mapred1 foo JOBTRACKER",
        "createrole tt1 mapred1 bar TASKTRACKER",
        "createconfig jobtracker_mapred_local_dir_list /data mapred1 JOBTRACKER",
        "createconfig tasktracker_mapred_local_dir_list /data mapred1 TASKTRACKER",
        "createservice hbase1 HBASE cluster1",
        "createrole m1 hbase1 foo MASTER",
        "createrole rs1 hbase1 bar REGIONSERVER",
        "createconfig hdfs_service hdfs1 hbase1",
        "createconfig zookeeper_service zk1 hbase1",
        "createconfig hbase_snapshot_s3_access_key_id test_id hbase1",
        "createconfig hbase_snapshot_s3_secret_access_key test_secret hbase1",
        "createconfig hbase_snapshot_s3_path /test-s3-bucket hbase1"
    ));
    
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        TestUtils.startRole(cmfEM, "m1", shr);
      }
    });
  }
  
  @After
  public void after() {
    cleanDatabase();
  }
  
  /**
   * Always looks up the service named hbase1, so it relies on before() having created that service
   * in the current test. The command is run through om, and the DbCommand it returns is passed
   * back.
   */
  protected DbCommand startCommand(CmfEntityManager cmfEM, String cmdName, SvcCmdArgs args) {
    DbService service = cmfEM.findServiceByName("hbase1");
    return om.executeServiceCmd(cmfEM, service, cmdName, args);
  }
  
  /**
   * Assumes cmd is a sequential flow command. Works keep their step order, and each conditional
   * wrapper is replaced by its inner work, so index i is step i's real work whether or not its
   * condition would hold.
   */
  protected List<CmdWork> getCmdWorks(DbCommand cmd) {
    List<CmdWork> cmdWorks = Lists.newArrayList();
    for (CmdStep s : SeqFlowCmd.from(cmd).getFlow().getSteps()) {
      cmdWorks.add((s.getWork() instanceof ConditionalCmdWork) ? ((ConditionalCmdWork)s.getWork()).getWork() : s.getWork());
    }
    return cmdWorks;
  }
  
  /**
   * Element 1 of args must be the shell command name. The snapshot may appear as a whole element
   * "'s1'" or as ", 's1'"; for snapshot s1, either form passes.
   */
  protected void checkShellCmdWork(CmdWork cmdWork, String shellCmd, String snapshot) {
    Assert.assertTrue(String.format("Unexpected cmd work type '%s'.", cmdWork.getClass()), cmdWork instanceof HBaseShellCmdWork);
    List<String> args = ((HBaseShellCmdWork)cmdWork).args;
    Assert.assertEquals(String.format("Shell cmd '%s' not found in '%s'.", shellCmd, args), shellCmd, args.get(1));
    String quotedSnapshot = "'" + snapshot + "'";
    Assert.assertTrue(String.format("Snapshot '%s' not found in '%s'.", quotedSnapshot, args), args.contains(quotedSnapshot) || args.contains(", " + quotedSnapshot));
  }
  
  /**
   * The target must match tgtSnapshot. The value after -snapshot is returned and must differ from
   * it. For example, with target t1 and args containing "-snapshot", "s1", the method returns s1.
   */
  protected String checkExportCmdWork(CmdWork cmdWork, String tgtSnapshot) {
    Assert.assertTrue(String.format("Unexpected cmd work type '%s'.", cmdWork.getClass()), cmdWork instanceof HBaseExpImpSnapshotCmdWork);
    Assert.assertEquals(tgtSnapshot, getOption((HBaseExpImpSnapshotCmdWork)cmdWork, "-target"));
    String srcSnapshot = getOption((HBaseExpImpSnapshotCmdWork)cmdWork, "-snapshot");
    Assert.assertNotEquals(srcSnapshot, tgtSnapshot);
    return srcSnapshot;
  }
  
  /**
   * Mirrors checkExportCmdWork: the -snapshot value must equal srcSnapshot, and the returned
   * -target value must differ from it.
   */
  protected String checkImportCmdWork(CmdWork cmdWork, String srcSnapshot) {
    Assert.assertTrue(String.format("Unexpected cmd work type '%s'.", cmdWork.getClass()), cmdWork instanceof HBaseExpImpSnapshotCmdWork);
    Assert.assertEquals(srcSnapshot, getOption((HBaseExpImpSnapshotCmdWork)cmdWork, "-snapshot"));
    String tgtSnapshot = getOption((HBaseExpImpSnapshotCmdWork)cmdWork, "-target");
    Assert.assertNotEquals(srcSnapshot, tgtSnapshot);
    return tgtSnapshot;
  }
  
  protected void checkDeleteRemoteCmdWork(CmdWork cmdWork, String snapshot) {
    Assert.assertTrue(String.format("Unexpected cmd work type '%s'.", cmdWork.getClass()), cmdWork instanceof HBaseDeleteRemoteSnapshotCmdWork);
    // The whole value after -snapshots must equal the single name given.
    Assert.assertEquals(snapshot, getOption((HBaseDeleteRemoteSnapshotCmdWork)cmdWork, "-snapshots"));
  }
  
  /**
   * Returns the element after the first occurrence of option. The idx < size - 1 test makes a
   * trailing option with no value fail the assertion instead of throwing
   * IndexOutOfBoundsException. For example, args [-target] fails, while [-target, t1] returns t1.
   */
  private String getOption(HBaseCmdWork cmdWork, String option) {
    List<String> args = cmdWork.args;
    int idx = args.indexOf(option);
    Assert.assertTrue(String.format("Option '%s' not found in '%s'.", option, args), idx != -1 && idx < args.size() - 1);
    return args.get(idx + 1);
  }
}
