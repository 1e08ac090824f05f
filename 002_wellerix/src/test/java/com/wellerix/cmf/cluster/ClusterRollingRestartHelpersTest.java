/*
 * Checks that the default rolling-restart arguments for a cluster with five services target
 * exactly the ids of all services in that cluster.
 */
package com.wellerix.cmf.cluster;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests ClusterRollingRestartHelpers
 */
public class ClusterRollingRestartHelpersTest extends BaseTest {

  @Test
  public void testMakeDefaultRRArgs() {
    // One cluster, 5 services
    TestUtils.interpretCli(
        sdp,
        Lists.newArrayList(
            "createcluster cluster1 5",
            "createservice hdfs1 HDFS cluster1",
            "createservice mapreduce1 MAPREDUCE cluster1",
            "createservice zk1 ZOOKEEPER cluster1",
            "createservice hbase1 HBASE cluster1",
            "createservice oozie1 OOZIE cluster1"
            ));

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Built inside the rollback transaction, so the services created by the CLI commands are
        // visible and nothing persists afterwards.
        RollingRestartClusterCmdArgs actualArgs =
            ClusterRollingRestartHelpers.makeDefaultRRArgs(
                cmfEM, shr, cmfEM.findClusterByName("cluster1"));

        // Collects the expected ids from the same manager's listing of the cluster's services, for
        // example five ids here, one per created service.
        Set<Long> serviceIds = Sets.newHashSet();
        for (DbService s : cmfEM.findServicesInCluster(
            cmfEM.findClusterByName("cluster1"))) {
          serviceIds.add(s.getId());
        }

        RollingRestartClusterCmdArgs expectedArgs = new RollingRestartClusterCmdArgs();
        expectedArgs.setTargetServices(serviceIds);

        // Relies on the args' equals, so any other field set by makeDefaultRRArgs must match a
        // freshly constructed object.
        Assert.assertEquals(expectedArgs, actualArgs);
      }
    });
  }
}
