/*
 * Checks that HdfsStartNameNodesSafemodeWait builds a two-step sequential plan: first the
 * HdfsStartWithFailovers service command, then a scatter step holding one role command for the
 * NameNode safe-mode WAIT operation. The setup creates a single HDFS service with one NameNode,
 * matching the single scatter branch the assertions expect. Without @Before or @After, the
 * construction test creates its data itself and removes it in a finally block. A second test
 * checks the command's I18nKeys with I18nKeyTestHelper.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.google.common.collect.Lists;

import org.junit.Assert;
import org.junit.Test;

public class HdfsStartNameNodesSafemodeWaitTest extends AbstractServiceTest {

  @Test
  public void testConstructWorkSteps() {

    createService();
    try {
      runInTransaction(false, new RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {

          DbService findServiceByName = cmfEM.findServiceByName("hdfs1");

          HdfsStartNameNodesSafemodeWait cmd = new HdfsStartNameNodesSafemodeWait(
              sdp);
          // Only the service is passed in, with null as the second argument, and the returned work
          // tree is checked for its structure alone, without running it.
          assertConstructWork(cmd.constructWork(findServiceByName,
              null));
        }

      });
    } finally {
      // Cleanup runs in finally so a failed assertion still leaves an empty database for the next
      // test.
      delete();
    }
  }

  private void createService() {
    TestUtils.interpretCli(
        sdp,
        Lists.newArrayList("createhost foo foo 1.1.1.1 /default",
                "createhost bar bar 2.2.2.2 /default",
                "createcluster cdh5 5.5",
                "createservice hdfs1 HDFS cdh5",
                "createrole nn1 hdfs1 foo NAMENODE",
                "createrole snn1 hdfs1 foo SECONDARYNAMENODE",
                "createrole dn1 hdfs1 bar DATANODE",
                "createconfig dfs_name_dir_list /data hdfs1 NAMENODE"
            ));
  }

  public void delete() {
    cleanDatabase();
  }

  /**
   * Step order matters: index 0 must be the service start and index 1 the parallel safe-mode wait,
   * so the wait only runs after HDFS has been started.
   */
  private void assertConstructWork(CmdWork cmdWork) {
    Assert.assertTrue(cmdWork instanceof SeqCmdWork);
    SeqCmdWork seq = (SeqCmdWork) cmdWork;
    Assert.assertEquals(2, seq.getSteps().size());
    assertHdfsStartCmd(seq.getSteps().get(0));
    assertParallelExecution(seq.getSteps().get(1));
  }

  private void assertNameNodeSafeModeExit(CmdStep cmdStep) {
    Assert.assertTrue(cmdStep.getWork() instanceof ExecRoleCmdWork);
    ExecRoleCmdWork cmd = (ExecRoleCmdWork) cmdStep.getWork();
    Assert.assertEquals(NameNodeSafemodeCommand.Operation.WAIT.getCommandName(),
        cmd.getCmdName());
  }

  private void assertParallelExecution(CmdStep cmdStep) {
    Assert.assertTrue(cmdStep.getWork() instanceof ScatterCmdWork);
    ScatterCmdWork cmd = (ScatterCmdWork) cmdStep.getWork();
    // Exactly one branch, consistent with the one NameNode (nn1) created in createService.
    Assert.assertEquals(1, cmd.getSteps().size());
    assertNameNodeSafeModeExit(cmd.getSteps().get(0));
  }

  private void assertHdfsStartCmd(CmdStep cmdStep) {
    Assert.assertTrue(cmdStep.getWork() instanceof ExecSvcCmdWork);
    ExecSvcCmdWork cmd = (ExecSvcCmdWork) cmdStep.getWork();
    Assert.assertEquals("HdfsStartWithFailovers",
        cmd.getCmdName());
  }

  @Test
  public void testI8nKeys() {
    for (I18nKey key : HdfsStartNameNodesSafemodeWait.I18nKeys.values()) {
      I18nKeyTestHelper.t(key);
    }
  }
}
