/*
 * Checks the third process argument that NameNodeMonitorOfflineCmdWork writes for a DataNode under
 * two CDH releases. setupCluster builds an HA HDFS cluster with NameNodes on host1 and host2 and
 * gives each a name directory list. assertWork creates the work from the NameNode and DataNode
 * ids, lets it fill a fresh process, and compares argument index 2. On CDH 5.14 the expected value
 * is the DataNode host name alone; on CDH 6.0 it is the host name, a colon and the DataNode
 * transceiver port.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.server.cmf.MockTestClusterUtil;
import com.google.common.collect.ImmutableList;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests for {@link NameNodeMonitorOfflineCmdWork}
 */
public class NameNodeMonitorOfflineCmdWorkTest extends AbstractMockBaseTest {
  @BeforeClass
  public static void setup() throws Exception {
    // The mock base is initialised once for the class, with no CSD bundles.
    AbstractMockBaseTest.setup(NO_CSD_BUNDLES);
  }

  @Test
  public void testCHD5() {
    MockTestCluster cluster = setupCluster(CdhReleases.CDH5_14_0);
    DbRole nn = cluster.getRole("hdfs1", "host1", MockTestCluster.NN_RT);
    DbRole dn = cluster.getRole("hdfs1", "host3", MockTestCluster.DN_RT);
    String expected = dn.getHost().getName();
    assertWork(nn, dn, expected);
  }

  @Test
  public void testCHD6() throws ParamParseException {
    MockTestCluster cluster = setupCluster(CdhReleases.CDH6_0_0);
    DbRole nn = cluster.getRole("hdfs1", "host1", MockTestCluster.NN_RT);
    DbRole dn = cluster.getRole("hdfs1", "host3", MockTestCluster.DN_RT);
    // The port is read from the DataNode's own configuration, so the expected string follows
    // whatever value that role carries.
    String expected = dn.getHost().getName() + ":"
        + HdfsParams.DATANODE_TRANSCEIVER_PORT.extract(dn);
    assertWork(nn, dn, expected);
  }

  private MockTestCluster setupCluster(Release release) {
    // Use an HA cluser so there should be two NNs
    MockTestCluster cluster = MockTestClusterUtil.createHdfsHaCluster(this,
        release, true);

    // Need to set the dfs dirs correctly
    DbRole nn = cluster.getRole("hdfs1", "host1", MockTestCluster.NN_RT);
    // Each NameNode needs a name directory list; the raw ParamSpec cast lets a list value pass to
    // createConfig.
    createConfig(nn, (ParamSpec) HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/dummy"));
    nn = cluster.getRole("hdfs1", "host2", MockTestCluster.NN_RT);
    createConfig(nn, (ParamSpec) HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/dummy"));

    return cluster;
  }

  private void assertWork(DbRole nn, DbRole dn, String expected) {
    // Create a work
    NameNodeMonitorOfflineCmdWork work =
        NameNodeMonitorOfflineCmdWork.of(nn.getId(), dn.getId());
    DbProcess proc = new DbProcess("test");

    CmdWorkCtx ctx = CmdWorkCtx.of(CommandUtils.createCommand("foo"), sdp, em);
    work.beforeProcessCreation(ctx, proc, nn);
    // Only the third argument is checked; the first two are left unverified.
    Assert.assertEquals(expected, proc.getArgumentsAsList().get(2));
  }

}
