/*
 * Builds an HA HDFS mock cluster for two releases and checks two command works against stored JSON
 * fixtures for each release. One work is the recommission orchestration created from role objects.
 * The other is the direct live-wait work created from the entity manager, sdp and role ids.
 * setupCluster gives both NameNodes, on host1 and host2, a name directory list before either work
 * is built.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.CmdWorkConstructionBaseTest;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.server.cmf.MockTestClusterUtil;
import com.google.common.collect.ImmutableList;

import java.io.IOException;

import org.junit.Test;

public class NameNodeDnLiveWaitOrchestrationCmdWorkTest extends CmdWorkConstructionBaseTest {

  @Test
  public void testCHD5() throws IOException {
    MockTestCluster cluster = setupCluster(CdhReleases.CDH5_14_0);

    // host1 is one of the two NameNodes that setupCluster configured.
    DbRole nn = cluster.getRole("hdfs1", "host1", MockTestCluster.NN_RT);

    DbRole dn = cluster.getRole("hdfs1", "host3", MockTestCluster.DN_RT);

    // The orchestration work takes the NameNode entity and a list holding just the one DataNode.
    NameNodeDnLiveWaitOrchestrationCmdWork work1 = NameNodeDnLiveWaitOrchestrationCmdWork.forRecommission(nn, ImmutableList.of(dn));
    testCmdWorkConstruction(work1, "NameNodeDnLiveWaitOrchestrationCDH5.json");

    // This factory takes database ids instead of entities, together with the entity manager and
    // sdp.
    NameNodeDnLiveWaitCmdWork work2 = NameNodeDnLiveWaitCmdWork.of(em, sdp, nn.getId(), ImmutableList.of(dn.getId()));
    testCmdWorkConstruction(work2, "NameNodeDnLiveWaitCDH5.json");
  }

  @Test
  public void testCHD6() throws ParamParseException, IOException {
    // Same steps as the CDH5 test, but against the 6.0.0 release and the CDH6 fixture files.
    MockTestCluster cluster = setupCluster(CdhReleases.CDH6_0_0);

    DbRole nn = cluster.getRole("hdfs1", "host1", MockTestCluster.NN_RT);

    DbRole dn = cluster.getRole("hdfs1", "host3", MockTestCluster.DN_RT);

    NameNodeDnLiveWaitOrchestrationCmdWork work1 = NameNodeDnLiveWaitOrchestrationCmdWork.forRecommission(nn, ImmutableList.of(dn));
    testCmdWorkConstruction(work1, "NameNodeDnLiveWaitOrchestrationCDH6.json");

    NameNodeDnLiveWaitCmdWork work2 = NameNodeDnLiveWaitCmdWork.of(em, sdp, nn.getId(), ImmutableList.of(dn.getId()));
    testCmdWorkConstruction(work2, "NameNodeDnLiveWaitCDH6.json");

  }


  private MockTestCluster setupCluster(Release release) {
    MockTestCluster cluster = MockTestClusterUtil.createHdfsHaCluster(this, release, true);

    DbRole nn = cluster.getRole("hdfs1", "host1", MockTestCluster.NN_RT);
    // Both HA NameNodes get a DFS_NAME_DIR_LIST value. The "/dummy" path is only there so the
    // setting is filled in.
    createConfig(nn, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/dummy"));

    nn = cluster.getRole("hdfs1", "host2", MockTestCluster.NN_RT);
    createConfig(nn, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/dummy"));
    return cluster;
  }


}
