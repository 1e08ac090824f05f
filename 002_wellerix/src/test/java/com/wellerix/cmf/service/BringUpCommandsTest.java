/*
 * Tests starting HDFS roles and services through the service handler's "Start" command on a
 * one-host cluster. Before each test the cluster, host, HDFS service, three roles and a NameNode
 * config are created from CLI strings, and after each test the database is wiped. Each test finds
 * entities through the entity manager passed to its callback, runs "Start" via shr, and passes the
 * returned command to check. Only the plain NameNode start expects true as check's first flag;
 * every refused case expects false.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.Lists;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class BringUpCommandsTest extends AbstractServiceTest {
  @Before
  public void createCluster() {
    // Runs before every test, so each test starts from the same cluster; nn1 gets
    // dfs_name_dir_list here because a NameNode start fails validation when that value is missing.
    TestUtils.interpretCli(sdp,
        Lists.newArrayList("createcluster cluster1 5",
          "createhost h1 h1 1.1.1.1 /default",
          "createservice hdfs1 HDFS cluster1",
          "createrole nn1 hdfs1 h1 NAMENODE",
          "createrole dn1 hdfs1 h1 DATANODE",
          "createrole snn1 hdfs1 h1 SECONDARYNAMENODE",
          "createconfig dfs_name_dir_list /foo hdfs1 nn1"));
  }

  @After
  public void tearDown() {
    // Clean the database. Some of these tests fail to wrap in a
    // transaction.
    cleanDatabase();
  }

  @Test
  public void testRoleBringUpNormal() {
    // The test body is a callback that receives the entity manager, so role lookups and the
    // command run inside runInRollbackTransaction.
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        DbRole nn = cmfEM.findRoleByName("nn1");
        DbCommand cmd = shr.executeRoleCommand(nn, "Start",
            BasicCmdArgs.of());

        check(cmd, true, false);
      }
    });
  }

  @Test
  public void testRoleBringUpBadRoleState() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        // Verify can't bring up roles in bad states.
        DbRole nn = cmfEM.findRoleByName("nn1");
        // Each RoleState except STOPPED is tried on the same role object, so each pass overwrites
        // the status set by the one before.
        for (RoleState rs : RoleState.values()) {
          if (rs == RoleState.STOPPED) {
            // By default the role is STOPPED.
            continue;
          }
          // The configured status alone is changed before the start attempt.
          nn.setConfiguredStatusEnum(rs);
          DbCommand cmd = shr.executeRoleCommand(nn, "Start",
              BasicCmdArgs.of());
          check(cmd, false, false);
        }
      }
    });
  }

  @Test
  public void testDecommissionedRole() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        // A decommissioning or decommissioned role can't be started with "Start".
        DbRole nn = cmfEM.findRoleByName("nn1");
        // Both decommission phases are checked: after startDecommissioning and again after
        // finishDecommissioning, a start is refused each time.
        om.startDecommissioning(cmfEM, nn);

        DbCommand cmd = shr.executeRoleCommand(nn, "Start",
            BasicCmdArgs.of());
        check(cmd, false, false);

        om.finishDecommissioning(cmfEM, nn);
        cmd = shr.executeRoleCommand(nn, "Start",
            BasicCmdArgs.of());
        check(cmd, false, false);
      }
    });
  }

  @Test
  public void testDecommissionedHost() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        DbRole nn = cmfEM.findRoleByName("nn1");
        DbHost h = nn.getHost();
        // Here the host is decommissioned instead of the role, and the NameNode on it must still
        // refuse to start in both phases.
        om.startDecommissioning(cmfEM, h);

        DbCommand cmd = shr.executeRoleCommand(nn, "Start",
            BasicCmdArgs.of());
        check(cmd, false, false);

        om.finishDecommissioning(cmfEM, h);
        cmd = shr.executeRoleCommand(nn, "Start",
            BasicCmdArgs.of());
        check(cmd, false, false);
      }
    });
  }

  /**
   * These CLI steps run outside the rollback transaction, so they persist until tearDown cleans
   * the database. mr1 depends on hdfs1 through hdfs_service, and hdfs1 gets a block size that is
   * not a number.
   */
  @Test
  public void testInvalidDependency() {
    // Test errors on "Start" service are handled gracefully.

    // Making this config value invalid browns out hdfs1
    TestUtils.interpretCli(sdp, Lists.newArrayList(
            "createservice mr1 MAPREDUCE cluster1",
            "createrole mapreduce_host1_jobtracker mr1 h1 JOBTRACKER",
            "createrole mapreduce_host1_tasktracker mr1 h1 TASKTRACKER",
            "createconfig hdfs_service hdfs1 mr1",
            "createconfig " + HdfsParams.HDFS_BLOCK_SIZE.getTemplateName() +
            " INVALID_NUMBER hdfs1"
        ));
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        DbService mr = cmfEM.findServiceByName("mr1");
        // The start is issued on the dependent service mr1 with all of its roles; it must fail,
        // and its result message must name hdfs1 and the expected numeric type.
        DbCommand cmd = shr.executeCommand(mr, "Start",
            SvcCmdArgs.of(mr.getRoles()));
        check(cmd, false, false);
        // The result message should name the dependent service.
        Assert.assertTrue("Invalid dependency msg should name dependent service " +
            "hdfs1: " + cmd.getResultMessage(),
            cmd.getResultMessage().contains("hdfs1"));
        // The result message should indicate it was because of an invalid
        // service config (dfs_block_size).
        Assert.assertTrue("Invalid dependency msg should name config: " +
            cmd.getResultMessage(),
            cmd.getResultMessage().contains("a long numeric value"));
      }
    });
  }
}
