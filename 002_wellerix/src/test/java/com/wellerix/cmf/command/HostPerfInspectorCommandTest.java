/*
 * Exercises the single-host performance inspector command through om.executeHostCommand. Each test
 * runs inside runInRollbackTransaction, so the hosts created by TestClusterSetupUtils.setupHosts
 * do not outlive the test. Valid argument sets are expected to leave the command active. An empty
 * target list makes it finish at once with an error message.
 */
package com.wellerix.cmf.command;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.cluster.TestClusterSetupUtils;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class HostPerfInspectorCommandTest extends BaseTest {

  @Test
  public void testExecuteCorrectArgsNoBandwidth() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {
          List<DbHost> hostList = TestClusterSetupUtils.setupHosts(3, cmfEM.getHostsConfigProvider(), cmfEM);
          // Runs from the first created host toward hosts named h1 and h2. The bandwidth argument
          // is built with its no-arg constructor, which is the only difference from the next test.
          DbCommand cmd = om.executeHostCommand(cmfEM, hostList.get(0), "HostPerfInspector",
              HostPerfInspectorCmdArgs.of(
              ImmutableList.<String>of("h1", "h2"),
              PerfInspectorPingArgs.of(10, 10, 56),
              new PerfInspectorBandwidthArgs()));
            Assert.assertTrue(cmd.isActive());
        }
      });
  }

  @Test
  public void testExecuteCorrectArgsWithBandwidth() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {
          List<DbHost> hostList = TestClusterSetupUtils.setupHosts(3, cmfEM.getHostsConfigProvider(), cmfEM);
          // Same call as the previous test, except that the bandwidth arguments come from
          // PerfInspectorBandwidthArgs.of(true, 10).
          DbCommand cmd = om.executeHostCommand(cmfEM, hostList.get(0), "HostPerfInspector",
              HostPerfInspectorCmdArgs.of(
              ImmutableList.<String>of("h1", "h2"),
              PerfInspectorPingArgs.of(10, 10, 56),
              PerfInspectorBandwidthArgs.of(true, 10)));
            Assert.assertTrue(cmd.isActive());
        }
      });
  }

  @Test
  public void testNoTargetHost() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
        @Override
        public void run(CmfEntityManager cmfEM) {
          List<DbHost> hostList = TestClusterSetupUtils.setupHosts(1, cmfEM.getHostsConfigProvider(), cmfEM);
          DbCommand cmd = om.executeHostCommand(cmfEM, hostList.get(0), "HostPerfInspector",
              HostPerfInspectorCmdArgs.of(
              ImmutableList.<String>of(),
              PerfInspectorPingArgs.of(10, 10, 56),
              new PerfInspectorBandwidthArgs()));
            // With one host set up, the expected message names h0, so the source is the first host
            // setupHosts creates. An empty target list leaves the command inactive instead of
            // running.
            Assert.assertFalse(cmd.isActive());
            Assert.assertEquals("No target hosts specified to run performance inspector from host h0.", cmd.getResultMessage());
        }
      });
  }
}
