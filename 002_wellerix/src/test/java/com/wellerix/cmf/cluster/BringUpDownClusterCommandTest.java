/*
 * Builds one cluster with HDFS, MapReduce, ZooKeeper and HBase services through CLI commands. It
 * then runs the cluster Start and Stop commands, each inside a rollback transaction. The order of
 * the resulting sequential flow must follow the service dependencies set by the configs. The Start
 * check and the Stop check share one runner. For Stop the step list is walked in reverse, so the
 * same expectations apply to both.
 */
package com.wellerix.cmf.cluster;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqFlowCmd;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests that there is a reasonable order of sub-commands when executing
 * a bring up or bring down command on a cluster.
 *
 */
public class BringUpDownClusterCommandTest extends BaseTest {

  @BeforeClass
  public static void createService() {
    // Runs once for the class. The configs create the dependency graph: mapreduce1 and hbase1 use
    // hdfs1 through hdfs_service, while hbase1 and hdfs1 use zk1 through zookeeper_service. So zk1
    // must come first, then hdfs1, then the two services that nothing else depends on.
    TestUtils.interpretCli(
        sdp,
        Lists.newArrayList(
            "createhost foo foo 1.1.1.1 /default",
            "createhost bar bar 2.2.2.2 /default",
            "createcluster cluster1 5",
            "createcluster cluster2 6",
            "createservice hdfs1 HDFS cluster1",
            "createrole nn1 hdfs1 foo NAMENODE",
            "createrole snn1 hdfs1 foo SECONDARYNAMENODE",
            "createrole dn1 hdfs1 bar DATANODE",
            "createconfig dfs_name_dir_list /foo hdfs1 NAMENODE",
            "createservice mapreduce1 MAPREDUCE cluster1",
            "createrole jt1 mapreduce1 foo JOBTRACKER",
            "createrole tt1 mapreduce1 bar TASKTRACKER",
            "createconfig hdfs_service hdfs1 mapreduce1",
            "createservice zk1 ZOOKEEPER cluster1",
            "createrole zks1 zk1 foo SERVER",
            "createservice hbase1 HBASE cluster1",
            "createconfig hdfs_service hdfs1 hbase1",
            "createconfig zookeeper_service zk1 hbase1",
            "createconfig zookeeper_service zk1 hdfs1",
            "createrole ms1 hbase1 foo MASTER",
            "createrole rs1 hbase1 bar REGIONSERVER"
            ));
  }

  @Test
  public void testBringUpOrdering() {
    // The rollback undoes the host and service state changes made by the runner, so the Start and
    // Stop tests do not affect each other.
    runInRollbackTransaction(new CommandRunner("Start", true));
  }

  @Test
  public void testBringDownOrdering() {
    runInRollbackTransaction(new CommandRunner("Stop", false));
  }

  /**
   * forward is true for Start and false for Stop. It decides whether the services are started
   * first and whether the steps are read in reverse.
   */
  private static class CommandRunner implements AbstractBaseTest.RunnableWithCmfEM {
    private final String commandName;
    private final boolean forward;

    public CommandRunner (String commandName, boolean forward) {
      this.commandName = commandName;
      this.forward = forward;
    }

    public void run(CmfEntityManager em) {
      // Set the state properly - we don't want stops to fail because we try to stop roles not
      // running
      TestUtils.startAllHosts(em, CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
      // Stop needs running services, or stopping roles that are not running would fail; Start
      // begins from stopped services.
      if (!forward) {
        TestUtils.startService(em, "hdfs1", shr);
        TestUtils.startService(em, "mapreduce1", shr);
        TestUtils.startService(em, "zk1", shr);
        TestUtils.startService(em, "hbase1", shr);
      }

      DbCluster cluster = em.findClusterByName("cluster1");
      DbCommand cmd = shr.executeClusterCommand(commandName, cluster, BasicCmdArgs.of());

      Assert.assertEquals(true, cmd.isActive());
      Assert.assertEquals(forward ? "Start" : "Stop", cmd.getName());
      Assert.assertTrue(cmd.getChildren().size() > 0);
      DbCommand cmdChild = cmd.getChildren().iterator().next();
      // The cluster command delegates to per-service commands, so its first child must be
      // service-scoped.
      Assert.assertEquals(Enums.CommandScope.SERVICE, cmdChild.getCommandScope());

      SeqFlowCmd flowCmd = SeqFlowCmd.from(cmd);
      List<CmdStep> steps = flowCmd.getFlow().getSteps();
      // Three steps: zk1 alone, hdfs1 alone, then mapreduce1 and hbase1 together.
      Assert.assertEquals(3, steps.size());

      // Stop runs the same flow backwards (mapreduce1 and hbase1, then hdfs1, then zk1), so
      // reversing it lets the Start assertions below check it.
      Iterator<CmdStep> stepIterator =
          (forward ? steps : Lists.reverse(steps)).iterator();
      CmdStep nextStep;

      // expecting zk1
      nextStep = stepIterator.next();
      Assert.assertTrue(nextStep.getWork() instanceof ExecSvcCmdWork);
      ExecSvcCmdWork work = (ExecSvcCmdWork)nextStep.getWork();
      Assert.assertEquals(em.findServiceByName("zk1").getId(), work.getServiceId());

      // expecting hdfs1
      nextStep = stepIterator.next();
      Assert.assertTrue(nextStep.getWork() instanceof ExecSvcCmdWork);
      work = (ExecSvcCmdWork)nextStep.getWork();
      Assert.assertEquals(em.findServiceByName("hdfs1").getId(), work.getServiceId());

      // expecting mapreduce1 and hbase1
      nextStep = stepIterator.next();
      // mapreduce1 and hbase1 do not depend on each other, so one scatter step runs both.
      Assert.assertTrue(nextStep.getWork() instanceof ScatterCmdWork);
      List<CmdWork> cmdWorks = ((ScatterCmdWork)nextStep.getWork()).getWorks();
      Assert.assertEquals(2, cmdWorks.size());

      long mr1Service = em.findServiceByName("mapreduce1").getId();
      long hbase1Service = em.findServiceByName("hbase1").getId();

      for (CmdWork cmdWork : cmdWorks) {
        Assert.assertTrue(cmdWork instanceof ExecSvcCmdWork);
        long serviceId = ((ExecSvcCmdWork)cmdWork).getServiceId();
        // The order inside the scatter is not fixed; each work only has to target one of the two
        // services.
        Assert.assertTrue(serviceId == mr1Service || serviceId == hbase1Service);
      }
    }
  }
}
