/*
 * Checks when the HiveUpdateLocation service command is offered, using mock clusters at the latest
 * CDH 7 release. Each test builds a base cluster with Hive and one metastore role, with or without
 * HDFS. Some tests also build a compute cluster whose data context points at the base cluster. The
 * static fields hold the Hive service, metastore role and command of whichever cluster was built
 * last. In these cases a null message, meaning available, comes back only when the metastore is
 * stopped and the base cluster has HDFS.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbDataContext;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleCommandServiceWrapper;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;

import org.junit.Assert;
import org.junit.Test;

public class HiveMetatoolUpdateLocationCommandTest extends MockBaseTest {

  /**
   * The command is fetched by this constructed name, not by the bare "HiveUpdateLocation" string.
   */
  private static final String COMMAND_NAME = RoleCommandServiceWrapper
      .constructName("HiveUpdateLocation");

  private static final Release RELEASE = CdhReleases.LATEST_CDH7_RELEASE;

  /**
   * Shared state between the setup methods and the tests. setupComputeCluster overwrites hive, hms
   * and the command that setupCluster set.
   */
  private static MockTestCluster baseCluster;
  private static MockTestCluster computeCluster;
  private static DbService hive;
  private static DbRole hms;
  private static ServiceCommandHandler<SvcCmdArgs> hmsUpdateLocationCmd;

  /**
   * Two hosts, with the metastore on host1. HDFS is added after the build only when asked, which
   * is what the no-HDFS cases turn on.
   */
  private void setupCluster(boolean addHDFS) {
    baseCluster =
        MockTestCluster.builder(this).cdhVersion(RELEASE).hostCount(2)
            .services("HIVE").roles("hive1", "host1", MockTestCluster.HMS_RT).build();
    if (addHDFS) {
      baseCluster.addService("HDFS");
    }
    hive = baseCluster.getService("hive1");
    hmsUpdateLocationCmd = shr.get(hive).getServiceCommandUnsafe(COMMAND_NAME);
    hms = baseCluster.getRole("hive1", "host1", MockTestCluster.HMS_RT);
  }

  private void setupComputeCluster() {
    // Data context 1, named dc1, is tied to the base cluster. setupCluster must run first, since
    // baseCluster is read here.
    DbDataContext dataContext =
        createDataContext(1L, "dc1", baseCluster.getCluster());
    computeCluster =
        MockTestCluster.builder(this).cdhVersion(RELEASE).hostCount(2)
            .services("HIVE").roles("hive1", "host1", MockTestCluster.HMS_RT)
            .dataContext(dataContext).build();
    // From here on, tests act on the compute cluster's Hive, which has no HDFS of its own.
    hive = computeCluster.getService("hive1");
    hmsUpdateLocationCmd = shr.get(hive).getServiceCommandUnsafe(COMMAND_NAME);
    hms = computeCluster.getRole("hive1", "host1", MockTestCluster.HMS_RT);
  }

  @Test
  public void testAvailability() {
    setupCluster(true);
    // The metastore must be stopped; testNonAvailabilityWhenNotStopped shows that a running one
    // makes the command unavailable.
    stopRole(hms);
    MessageWithArgs msg = hmsUpdateLocationCmd.checkAvailability(hive);
    Assert.assertNull(msg);
  }

  @Test
  public void testNonAvailabilityWhenNotStopped() {
    setupCluster(true);
    MessageWithArgs msg = hmsUpdateLocationCmd.checkAvailability(hive);
    Assert.assertEquals("message.command.unavailable", msg.messageId);
  }

  @Test
  public void testNonAvailabilityWithoutHDFS() {
    setupCluster(false);
    stopRole(hms);
    MessageWithArgs msg = hmsUpdateLocationCmd.checkAvailability(hive);
    // Even with the metastore stopped, missing HDFS makes the command unavailable.
    Assert.assertEquals("message.command.unavailable", msg.messageId);
  }

  @Test
  public void testAvailabilityWithDataContext() {
    setupCluster(true);
    setupComputeCluster();
    stopRole(hms);
    MessageWithArgs msg = hmsUpdateLocationCmd.checkAvailability(hive);
    // The compute cluster counts as available because its data context reaches the base cluster's
    // HDFS.
    Assert.assertNull(msg);
  }

  @Test
  public void testNonAvailabilityWithDataContext() {
    setupCluster(false);
    setupComputeCluster();
    stopRole(hms);
    MessageWithArgs msg = hmsUpdateLocationCmd.checkAvailability(hive);
    // Without HDFS in the base cluster, the data context gives the compute cluster none, so the
    // command is unavailable.
    Assert.assertEquals("message.command.unavailable", msg.messageId);
  }

}
