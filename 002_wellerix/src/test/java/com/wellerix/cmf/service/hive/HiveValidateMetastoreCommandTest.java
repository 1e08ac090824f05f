/*
 * Checks when the Hive validate-metastore command is offered. The command is available when a
 * Metastore role exists, whether that role is stopped or started. It is unavailable without a
 * Metastore role, or when the Metastore database type is Derby. setupCluster builds a
 * HiveServer2-only cluster, looks up the command from the Hive service handler, optionally adds a
 * Metastore on host2, and fills the fields that each test reads.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleCommandServiceWrapper;
import com.wellerix.cmf.service.config.DatabaseParamSpecs;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;

import org.junit.Assert;
import org.junit.Test;

public class HiveValidateMetastoreCommandTest extends MockBaseTest {
  /**
   * The wrapped name must match the name under which the Hive handler registers the command, or
   * the lookup in setupCluster finds nothing.
   */
  private static final String COMMAND_NAME =
      RoleCommandServiceWrapper.constructName("HiveValidateMetastore");

  private static final Release RELEASE = CdhReleases.CDH5_12_0;

  private MockTestCluster cluster;
  private DbService hive;
  private DbRole hms;
  private ServiceCommandHandler<SvcCmdArgs> hmsValidateCmd;

  private void setupCluster(boolean addHmsRole) {
    cluster =
        MockTestCluster.builder(this).cdhVersion(RELEASE).hostCount(2)
            .services("HIVE").roles("hive1", "host1", MockTestCluster.HS2_RT).build();
    hive = cluster.getService("hive1");
    hmsValidateCmd =
        shr.get(hive).getServiceCommandUnsafe(COMMAND_NAME);
    // When addHmsRole is false, hms stays null, so tests that pass false must not use it.
    if (addHmsRole) {
      cluster.addRole("hive1", "host2", MockTestCluster.HMS_RT);
      hms =
          cluster.getRole("hive1", "host2",
              HiveServiceHandler.RoleNames.HIVEMETASTORE.name());
    }
  }

  @Test
  public void testAvailability() {
    setupCluster(true);
    // Availability is checked with the Metastore stopped and again started, and both checks return
    // null, so the run state does not affect it.
    stopRole(hms); // should not matter
    MessageWithArgs msg = hmsValidateCmd.checkAvailability(hive);
    Assert.assertNull(msg);

    startRole(hms); // should not matter
    msg = hmsValidateCmd.checkAvailability(hive);
    Assert.assertNull(msg);
  }

  @Test
  public void testNonAvailabilityWithoutHms() {
    setupCluster(false);
    MessageWithArgs msg = hmsValidateCmd.checkAvailability(hive);
    // Without a Metastore role, checkAvailability returns the generic unavailable message.
    Assert.assertEquals("message.command.unavailable", msg.messageId);
  }

  @Test
  public void testNonAvailabilityOnDerby() {
    setupCluster(true);
    // The Derby type is set on the role itself and the role is started, so only the database type
    // differs from testAvailability.
    createConfig(hms, HiveParams.HIVE_METASTORE_DATABASE_TYPE, DatabaseParamSpecs.DBType.DERBY);
    startRole(hms);
    MessageWithArgs msg = hmsValidateCmd.checkAvailability(hive);
    Assert.assertEquals("message.command.unavailable", msg.messageId);
  }

}
