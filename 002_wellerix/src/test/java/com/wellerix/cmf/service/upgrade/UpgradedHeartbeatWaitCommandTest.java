package com.wellerix.cmf.service.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.VersionChangeException;
import com.google.common.collect.Lists;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The hosts are foo (NAMENODE), baz (SECONDARYNAMENODE), bar (DATANODE) and dcm (GATEWAY); dcm is
 * decommissioned in each run.
 */
public class UpgradedHeartbeatWaitCommandTest extends AbstractServiceTest {

  @BeforeClass
  public static void createCDH4Service() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
      "createhost foo foo 1.1.1.1 /default",
      "createhost bar bar 2.2.2.2 /default",
      "createhost baz baz 3.3.3.3 /default",
      "createhost dcm dcm 4.4.4.4 /default",
      "createcluster cluster1 5",
      "createservice hdfs1 HDFS cluster1",
      "createrole nn1 hdfs1 foo NAMENODE",
      "createrole snn1 hdfs1 baz SECONDARYNAMENODE",
      "createrole dn1 hdfs1 bar DATANODE",
      "createrole hg1 hdfs1 dcm GATEWAY"));
  }

  @Test
  public void testI18n() {
    for (I18nKey k : UpgradedHeartbeatWaitCmdWork.I18nKeys.values()) {
      I18nKeyTestHelper.t(k);
    }
  }

  @Test
  public void testMajorUpgrade() {
    doTest(CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE, CdhReleases.LATEST_CDH_RELEASE);
  }

  @Test
  public void testMinorUpgrade() {
    doTest(CdhReleases.CDH5_7_0, CdhReleases.CDH5_7_1);
  }

  @Test
  public void testMajorParcel() {
    doTest(CdhReleases.CDH5_7_0, Release.parse("CDH", "6.0.0-1.cdh6.0.0.p0.18"));
  }

  @Test(expected = IllegalArgumentException.class)
  public void testNonCdhParcel() {
    // A non-CDH product release as target is expected to be rejected with
    // IllegalArgumentException.
    doTest(CdhReleases.CDH7_0_0, Release.parse("PROFILER_MANAGER", "2.0.3.2.0.3.0-50"));
  }

  private void doTest(final Release initialRelease, final Release targetRelease) {
    // The rollback transaction undoes host and cluster changes so each doTest starts from the
    // BeforeClass state.
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Decommission "dcm".
        DbHost decomHost = cmfEM.findHostByHostId("dcm");
        // The decommissioned host keeps the initial release throughout, and success is still
        // reached, so it is not waited on.
        decomHost.startDecommissioning();
        decomHost.finishDecommissioning();

        // Have all hosts running the initial release.
        TestUtils.startAllHosts(cmfEM, initialRelease);

        // Set the cluster to the initial release.
        DbCluster cluster = cmfEM.findClusterByName("cluster1");
        try {
          // The checked VersionChangeException is rethrown unchecked because run cannot declare
          // it.
          om.updateRelease(cmfEM, cluster, initialRelease, "test");
        } catch (VersionChangeException e) {
          throw new RuntimeException(e);
        }

        // Create the command and set it running.
        UpgradedHeartbeatWaitCmdWork wrk = UpgradedHeartbeatWaitCmdWork.of(cluster, targetRelease);
        DbCommand cmd = MockUtil.mockCmd(true, false);
        CmdWorkCtx ctx = CmdWorkCtx.of(cmd, sdp, cmfEM);

        // It should go into wait immediately,
        WorkOutput output = wrk.doWork(ctx);
        // All hosts are still on the initial release, so the work waits at once.
        assertTrue(output.inWait());
        output = output.update(ctx);
        assertTrue(output.getMessage().toString(), output.inWait());

        // Remove the heartbeat for "foo". Now we should be in wait since the host does not have a
        // heartbeat.
        cmfEM.findHostByHostId("foo").setHeartbeat(null);
        output = output.update(ctx);
        assertTrue(output.getMessage().toString(), output.inWait());

        // Set bar to have the target version, but not "baz". We should be in wait since it does
        // not have the new version.
        TestUtils.setHostCDHVersion(cmfEM.findHostByHostId("bar"), targetRelease);
        output = output.update(ctx);
        assertTrue(output.getMessage().toString(), output.inWait());

        // Set baz to have the new version too; "foo" still has no heartbeat.
        TestUtils.setHostCDHVersion(cmfEM.findHostByHostId("baz"), targetRelease);
        // Success is reached while foo has no heartbeat, so a host without one does not block
        // completion.
        output = output.update(ctx);

        // Wait is complete..
        assertEquals(MessageWithArgs.of(UpgradedHeartbeatWaitCmdWork.I18nKeys.SUCCESS,
            targetRelease.roundOff().toString()),
            output.getMessage());
        assertEquals(WorkOutputType.SUCCESS, output.getType());
        assertFalse(output.inWait());

        // Restart, and delete heartbeats. It's OK to be in wait now.
        cmfEM.findHostByHostId("bar").setHeartbeat(null);
        cmfEM.findHostByHostId("baz").setHeartbeat(null);

        // Calling doWork again restarts the wait from scratch on the same work object.
        output = wrk.doWork(ctx);
        assertTrue(output.getMessage().toString(), output.inWait());
        output = output.update(ctx);
        assertTrue(output.getMessage().toString(), output.inWait());

        // Add heartbeats again with bogus versions. The inspector will be considered done
        // only if the target is CDH5_0_0. If it is not, we'll stay in wait.
        DbHost host = cmfEM.findHostByHostId("foo");
        host.setHeartbeat(DbTestUtils.makeHostHeartbeat());
        TestUtils.setHostCDHVersion(host, CdhReleases.CDH5_0_0);
        host = cmfEM.findHostByHostId("bar");
        host.setHeartbeat(DbTestUtils.makeHostHeartbeat());
        TestUtils.setHostCDHVersion(host, CdhReleases.CDH5_1_0);
        host = cmfEM.findHostByHostId("baz");
        host.setHeartbeat(DbTestUtils.makeHostHeartbeat());
        TestUtils.setHostCDHVersion(host, CdhReleases.CDH5_2_0);

        output = wrk.doWork(ctx);

        // Only a CDH5_0_0 target can match foo's reported version; no doTest case passes it, so
        // the else branch always runs.
        if (targetRelease.equals(CdhReleases.CDH5_0_0)) {
          // Should be done after the next update.
          assertTrue(output.getMessage().toString(), output.inWait());
          output = output.update(ctx);
          assertFalse(output.getMessage().toString(), output.inWait());
          assertEquals(WorkOutputType.SUCCESS, output.getType());
        } else {
          assertTrue(output.getMessage().toString(), output.inWait());
          output = output.update(ctx);
          assertTrue(output.getMessage().toString(), output.inWait());
        }
      }
    });
  }
}
