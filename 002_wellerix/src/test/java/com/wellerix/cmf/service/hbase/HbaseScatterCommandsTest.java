/*
 * Verifies that the HBase service commands HbaseDecommission and HbaseReload fan out into one
 * per-region-server command each, and that HbaseReload yields an inactive, failed command when
 * region servers are not set running. One HBase service with a master and two region servers, plus
 * its HDFS and ZooKeeper dependencies, is created once for the class. Each test hands a
 * ScatterRunnable to testRunner, which runs it inside a transaction that is always rolled back.
 * Status changes made by one test therefore never reach another.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.SeqFlowCmd;
import com.wellerix.cmf.command.flow.work.CmdWorkRoleGetterById;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Set;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class HbaseScatterCommandsTest extends AbstractServiceTest {

  @BeforeClass
  public static void createService() {
    // rs1 sits on host bar and rs2 on host foo. The two createconfig lines link hbase1 to hdfs1
    // and zk1.
    TestUtils.interpretCli(
        sdp,
        Lists.newArrayList("createhost foo foo 1.1.1.1 /default",
                           "createhost bar bar 2.2.2.2 /default",
                           "createservice hdfs1 HDFS",
                           "createrole nn1 hdfs1 foo NAMENODE",
                           "createrole dn1 hdfs1 bar DATANODE",
                           "createservice zk1 ZOOKEEPER",
                           "createrole zks1 zk1 foo SERVER",
                           "createservice hbase1 HBASE",
                           "createrole master1 hbase1 foo MASTER",
                           "createrole rs1 hbase1 bar REGIONSERVER",
                           "createrole rs2 hbase1 foo REGIONSERVER",
                           "createconfig hdfs_service hdfs1 hbase1",
                           "createconfig zookeeper_service zk1 hbase1"));
  }

  private interface ScatterRunnable {
    public void run(CmfEntityManager em, DbService hbase1);
  }

  /**
   * The rollback sits in finally, so changes are discarded even when an assertion inside the
   * runnable fails; close follows the rollback.
   */
  private void testRunner(ScatterRunnable runnable) {
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();
      DbService hbase1 = em.findServiceByName("hbase1");
      runnable.run(em, hbase1);
    } finally {
      em.rollback();
      em.close();
    }
  }
  
  /**
   * Runs a scatter command over both region servers and checks that each gets exactly one child
   * command with the expected name and argument set.
   */
  private static class ValidRun implements ScatterRunnable {
    private final String scatterCmd;
    private final String expectedRegionServerCmd;
    private final Set<String> expectedCmdArgs;
    
    public ValidRun(String scatterCmd, String expectedRegionServerCmd,
        Set<String> expectedCmdArgs) {
      this.scatterCmd = scatterCmd;
      this.expectedRegionServerCmd = expectedRegionServerCmd;
      this.expectedCmdArgs = expectedCmdArgs;
    }
    
    @Override
    public void run(CmfEntityManager em, DbService hbase1) {
      DbRole master = em.findRoleByName("master1"); 
      // The master and both region servers are set RUNNING before the command runs.
      // UnavailableScatter leaves them unset.
      master.setConfiguredStatusEnum(RoleState.RUNNING);
      DbRole rs1 = em.findRoleByName("rs1");
      rs1.setConfiguredStatusEnum(RoleState.RUNNING);
      DbRole rs2 = em.findRoleByName("rs2");
      rs2.setConfiguredStatusEnum(RoleState.RUNNING);
      DbCommand cmd = shr.executeCommand(hbase1, scatterCmd,
          SvcCmdArgs.ofRoles(rs1, rs2));
      SeqCmdWork seq = SeqFlowCmd.from(cmd).getFlow();
      // getOnlyElement fails unless the flow has exactly one step, and the cast requires that
      // step's work to be the scatter.
      ScatterCmdWork scatterWork = (ScatterCmdWork) Iterables.getOnlyElement(seq.getSteps()).getWork();
      Set<DbRole> rsSet = Sets.newHashSet(rs1, rs2);
      Assert.assertEquals(2, scatterWork.getWorks().size());
      for (CmdWork w : scatterWork.getWorks()) {
        ExecRoleCmdWork roleWork = (ExecRoleCmdWork) w;
        Assert.assertEquals(expectedRegionServerCmd, roleWork.getCmdName());
        // The arguments are compared as sets, so their order in the command does not matter.
        Assert.assertEquals(expectedCmdArgs, Sets.newHashSet(roleWork.getCmdArgs().getArgs()));
        // The role is looked up by the id inside the work and removed from the set. Two works plus
        // an empty set at the end prove that rs1 and rs2 were each targeted exactly once.
        rsSet.remove(em.findRole(((CmdWorkRoleGetterById) roleWork.getRoleGetter()).getRoleId()));
      }
      Assert.assertTrue(rsSet.isEmpty());
    }
  }
  
  @Test
  public void testValidDecommission() {
    // The expected decommission arguments are the names of the two hosts that carry rs1 and rs2.
    testRunner(
        new ValidRun(
            "HbaseDecommission",
            "HbaseGracefulShutdownRegionServer",
            ImmutableSet.of("foo", "bar")));
  }

  @Test
  public void testValidReload() {
    // The explicit <String> type makes the empty set a Set<String>, to match the constructor
    // parameter.
    testRunner(
        new ValidRun("HbaseReload", "HbaseReloadRegionServer", ImmutableSet.<String>of()));
  }
  
  /**
   * Runs a scatter command without first setting any role RUNNING. The command must come back with
   * no children, not active and not successful.
   */
  private static class UnavailableScatter implements ScatterRunnable {
    private final String scatterCmd;
    
    public UnavailableScatter(String scatterCmd) {
      this.scatterCmd = scatterCmd;
    }

    @Override
    public void run(CmfEntityManager em, DbService hbase1) {
      DbRole rs1 = em.findRoleByName("rs1");
      DbCommand cmd = shr.executeCommand(hbase1, scatterCmd,
          SvcCmdArgs.ofRoles(rs1));
      Assert.assertEquals(0, cmd.getChildren().size());
      Assert.assertEquals(Boolean.FALSE, cmd.isActive());
      Assert.assertEquals(Boolean.FALSE, cmd.isSuccess());
    }
  }
  
  @Test
  public void testUnavailableReload() {
    testRunner(new UnavailableScatter("HbaseReload"));
  }
}
