/*
 * Runs the NameNode "Refresh Node List" command against two topologies that differ only in the
 * DataNode host's rack path. checkRefreshCmd starts all hosts and the HDFS service inside a
 * rollback transaction, issues the command on nn1, and checks whether it is active. With the
 * /default rack the command must be active. With the multi-level rack /deep/rack/topology it must
 * not be, and its result message must name that rack.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.Lists;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

/**
 * Tests related to refreshcommand.
 */
public class NameNodeRefreshCommandTest extends AbstractServiceTest {
  @After
  public void after() {
    cleanDatabase();
  }

  @Test
  public void testGoodRackTopology() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        // Set up a topology with valid racks
        "createhost foo foo 1.1.1.1 /default",
        "createhost bar bar 2.2.2.2 /default",
        "createcluster cluster1 5",
        "createservice hdfs1 HDFS cluster1",
        "createrole nn1 hdfs1 foo NAMENODE",
        "createrole snn1 hdfs1 foo SECONDARYNAMENODE",
        "createrole dn1 hdfs1 bar DATANODE",
        "createconfig dfs_name_dir_list /data hdfs1 nn1"));
    checkRefreshCmd(true);
  }

  @Test
  public void testBadRackTopology() {
    // Identical to the good case except that host bar sits on the three-level rack
    // /deep/rack/topology.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        // Set up a topology with invalid racks
        "createhost foo foo 1.1.1.1 /default",
        "createhost bar bar 2.2.2.2 /deep/rack/topology",
        "createcluster cluster1 5",
        "createservice hdfs1 HDFS cluster1",
        "createrole nn1 hdfs1 foo NAMENODE",
        "createrole snn1 hdfs1 foo SECONDARYNAMENODE",
        "createrole dn1 hdfs1 bar DATANODE",
        "createconfig dfs_name_dir_list /data hdfs1 nn1"));
    DbCommand cmd = checkRefreshCmd(false);
    // The failure message has to include the offending rack path itself, not just a generic
    // topology error.
    Assert.assertTrue("Message should complain about topology",
        cmd.getResultMessage().contains("/deep/rack/topology"));
  }

  private DbCommand checkRefreshCmd(boolean expectActive) {
    // The anonymous runnable cannot assign a local variable, so the command is handed out through
    // this final one-element array.
    final DbCommand[] cmdHolder = new DbCommand[1];
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Hosts are started at the lowest supported release before the HDFS service is started on
        // them.
        TestUtils.startAllHosts(cmfEM, CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
        TestUtils.startService(cmfEM, "hdfs1", shr);
        DbCommand cmd = makeRoleCmd(cmfEM, cmfEM.findRoleByName("nn1"),
            "Refresh Node List", Lists.<String>newArrayList());
        check(cmd, expectActive, false);
        cmdHolder[0] = cmd;
      }
    });
    return cmdHolder[0];
  }
}
