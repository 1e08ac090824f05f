/*
 * Builds a one-host CDH 7.0.0 cluster with HDFS through the mock builder, constructs the
 * deploy-client-configs-and-refresh work for that cluster, and passes the result to the base
 * class's shared construction check under the name "deployCCAndRefresh".
 */
package com.wellerix.cmf.command;

import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockTestCluster;

import java.io.IOException;

import org.junit.Test;

public class DeployClientConfigsAndRefreshCommandTest
    extends CmdWorkConstructionBaseTest {
  @Test
  public void testConstruction() throws IOException {
    MockTestCluster cluster = MockTestCluster.builder(this)
      .cdhVersion(CdhReleases.CDH7_0_0)
      .hostCount(1)
      .services("HDFS")
      .build();
    
    DeployClientConfigsAndRefreshCommand cmd = new DeployClientConfigsAndRefreshCommand(sdp);
    CmdWork work = cmd.constructWork(cluster.getCluster(), BasicCmdArgs.of());
    
    testCmdWorkConstruction(work, "deployCCAndRefresh");
  }
}
