/*
 * Runs the ClusterPerfInspector command through the test object manager against a freshly
 * persisted cluster, inside a transaction that is rolled back afterwards. With four hosts the
 * command is accepted and left active. With one host it ends at once, inactive and unsuccessful,
 * with a message stating the two-host minimum. Both tests use the same ping arguments and differ
 * only in the host count passed to setupHosts.
 */
package com.wellerix.cmf.command;

import com.wellerix.cmf.cluster.ClusterPerfInspectorCmdArgs;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.cluster.TestClusterSetupUtils;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for the {@link ClusterPerfInspectorCommand} class.
 */
public class ClusterPerfInspectorCommandTest extends BaseTest {

  /**
   * Ping settings shared by every command run in this class.
   */
  private PerfInspectorPingArgs pingArgs = PerfInspectorPingArgs.of(10, 10, 56);

  @Test
  public void testExecuteCorrectArgs() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCluster cluster = new DbCluster("cluster1", CdhReleases.CDH6_0_0);
        cmfEM.persistCluster(cluster);
        // Flushing writes the new cluster before any host is attached to it.
        cmfEM.flush();
        List<DbHost> hostList = TestClusterSetupUtils.setupHosts(4, cmfEM.getHostsConfigProvider(), cmfEM);
        for (DbHost h : hostList) {
          om.addHostToCluster(cmfEM, h, cluster);
        }

        DbCommand cmd = om.executeClusterCmd(cmfEM, cluster,
          "ClusterPerfInspector",
          ClusterPerfInspectorCmdArgs.of(pingArgs));
        // An active command shows that the four-host cluster passed the host-count check and the
        // run was started.
        Assert.assertTrue(cmd.isActive());
      }
    });
  }

  @Test
  public void testExecuteInsufficientHosts() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCluster cluster = new DbCluster("cluster1", CdhReleases.CDH6_0_0);
        cmfEM.persistCluster(cluster);
        cmfEM.flush();
        // A single host is below the minimum of two named in the expected message, so the command
        // must end as a failure.
        List<DbHost> hostList = TestClusterSetupUtils.setupHosts(1, cmfEM.getHostsConfigProvider(), cmfEM);
        for (DbHost h : hostList) {
          om.addHostToCluster(cmfEM, h, cluster);
        }

        DbCommand cmd = om.executeClusterCmd(cmfEM, cluster,
          "ClusterPerfInspector",
          ClusterPerfInspectorCmdArgs.of(pingArgs));
        Assert.assertFalse(cmd.isActive());
        Assert.assertFalse(cmd.isSuccess());
        Assert.assertEquals("Insufficient hosts in cluster cluster1. Cluster must have at least 2 hosts to run performance inspector.", cmd.getResultMessage());
      }
    });
  }
}
