package com.wellerix.cmf.service.hdfs;

import static com.wellerix.cmf.ProductState.Feature.OFFLINE_CMD;
import static com.wellerix.cmf.ProductState.Feature.OFFLINE_CMD_5_14;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.service.DecommissionMetadata;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.cmf.MockBaseTest;

import org.junit.Test;

/**
 * Test cases for decommissionMetadata of the HdfsServiceHandler. Specifically,
 * this test checks permutations of how the flag for maintenance mode is set up
 * and cdh release together and verifies that the correct metadata are created.
 *
 */
public class HdfsDecommissionMetaDataTest extends MockBaseTest {

  /**
   * Stubs both offline feature flags before looking up the handler, because the handler is picked
   * per release from the registry and its metadata reflects the flags at that point.
   */
  private HdfsServiceHandler setupTest(boolean oldFeatureEnabled,
      boolean newFeatureEnabled, Release release) {
    FeatureManager fm = sdp.getFeatureManager();
    when(fm.hasFeature(OFFLINE_CMD)).thenReturn(oldFeatureEnabled);
    when(fm.hasFeature(OFFLINE_CMD_5_14)).thenReturn(newFeatureEnabled);
    HdfsServiceHandler hdfs = (HdfsServiceHandler) sdp.getServiceHandlerRegistry().
        get("HDFS", release);
    return hdfs;
  }

  /**
   * Checks the fields every release shares, then the release-dependent ones: the restart command
   * name only when withRestart, and the three offline fields only when withOffline, all set
   * together or all null.
   */
  private void assertDecommissionMetadata(DecommissionMetadata dm,
      boolean withRestart, boolean withOffline) {
    // master role
    assertEquals(HdfsServiceHandler.RoleNames.NAMENODE, dm.masterRoleType);
    // slave role
    assertEquals(HdfsServiceHandler.RoleNames.DATANODE, dm.slaveRoleType);
    // refresh cmd name
    assertEquals("Refresh Node List",
        dm.refreshCommandName);
    // host exclude param
    assertEquals(HdfsParams.DFS_HOSTS_DECOMMISSION, dm.hostExcludeParam);
    // monitor cmd name
    assertEquals("HdfsMonitorDecommission", dm.monitorCommandName);

    // Checking if the restart command is set when needed and it's the right name as
    // well
    if (withRestart) {
      assertEquals(
          "HdfsStartDecommissionedRolesCommand",
          dm.startDecommissionedRolesCommandName);
    } else {
      assertNull(dm.startDecommissionedRolesCommandName);
    }

    // checking if the 5.14 properties are set when needed and they have the
    // right value
    if (withOffline) {
      assertEquals("HdfsOffline", dm.offlineCommandname);
      assertEquals("NameNodeMonitorOffline",
          dm.monitorOfflineCommandName);
      assertEquals(HdfsParams.DFS_HOSTS_MAINTENANCE, dm.hostsInMaintenanceParam);
    } else {
      assertNull(dm.offlineCommandname);
      assertNull(dm.monitorOfflineCommandName);
      assertNull(dm.hostsInMaintenanceParam);
    }
  }

  /* Start testing cases where the flag is enabled with cdh 5.14 release */
  @Test
  public void test5_14_new_feature_enabled() {
    // On 5.14 the new flag alone is enough to turn on offline metadata.
    HdfsServiceHandler hdfs = setupTest(false, true, CdhReleases.CDH5_14_0);
    DecommissionMetadata dm = hdfs.getDecommissionMetadata();
    assertDecommissionMetadata(dm, true, true);
  }

  @Test
  public void test5_14_new_feature_not_enabled() {
    // With neither flag set, 5.14 still gets the restart command but no offline fields.
    HdfsServiceHandler hdfs = setupTest(false, false, CdhReleases.CDH5_14_0);
    DecommissionMetadata dm = hdfs.getDecommissionMetadata();
    assertDecommissionMetadata(dm, true, false);

  }

  /* Start testing cases where the flag is enabled with cdh 5.11 release */
  @Test
  public void test5_11_old_feature_enabled() {
    // On 5.11 the old flag turns offline support on, so 5.11 is the lowest release here where the
    // old flag matters.
    HdfsServiceHandler hdfs = setupTest(true, false, CdhReleases.CDH5_11_0);
    DecommissionMetadata dm = hdfs.getDecommissionMetadata();
    assertDecommissionMetadata(dm, true, true);
  }

  @Test
  public void test5_11_old_feature_not_enabled() {
    HdfsServiceHandler hdfs = setupTest(false, false, CdhReleases.CDH5_11_0);
    DecommissionMetadata dm = hdfs.getDecommissionMetadata();
    assertDecommissionMetadata(dm, true, false);
  }

  /* Start testing the cases where the flag is enabled with cdh 5.10 release */
  @Test
  public void test5_10_old_feature_enabled() {
    // On 5.10 the old flag has no effect: offline stays off, which places the old flag's lower
    // bound between 5.10 and 5.11.
    HdfsServiceHandler hdfs = setupTest(true, false, CdhReleases.CDH5_10_0);
    DecommissionMetadata dm = hdfs.getDecommissionMetadata();
    assertDecommissionMetadata(dm, true, false);
  }

  @Test
  public void test5_10_old_feature_not_enabled() {
    HdfsServiceHandler hdfs = setupTest(false, false, CdhReleases.CDH5_10_0);
    DecommissionMetadata dm = hdfs.getDecommissionMetadata();
    assertDecommissionMetadata(dm, true, false);
  }

  /* Start testing the cases where the flag is enabled with cdh 5.2 release */
  @Test
  public void test5_2_old_feature_enabled() {
    HdfsServiceHandler hdfs = setupTest(true, false, CdhReleases.CDH5_2_0);
    DecommissionMetadata dm = hdfs.getDecommissionMetadata();
    assertDecommissionMetadata(dm, true, false);
  }

  @Test
  public void test5_2_old_feature_not_enabled() {
    HdfsServiceHandler hdfs = setupTest(false, false, CdhReleases.CDH5_2_0);
    DecommissionMetadata dm = hdfs.getDecommissionMetadata();
    assertDecommissionMetadata(dm, true, false);
  }

  /* Start testing the cases where the flag is enabled with an older cdh release */
  @Test
  public void test5_1_old_feature_enabled() {
    // 5.1 gets neither restart nor offline, whatever the flag, so restart support starts between
    // 5.1 and 5.2.
    HdfsServiceHandler hdfs = setupTest(true, false, CdhReleases.CDH5_1_0);
    DecommissionMetadata dm = hdfs.getDecommissionMetadata();
    assertDecommissionMetadata(dm, false, false);
  }

  @Test
  public void test5_1_old_feature_not_enabled() {
    HdfsServiceHandler hdfs = setupTest(false, false, CdhReleases.CDH5_1_0);
    DecommissionMetadata dm = hdfs.getDecommissionMetadata();
    assertDecommissionMetadata(dm, false, false);
  }

  /* Testing the case where feature flag is with cdh 5.11 which is older than 5.14 */
  @Test
  public void test5_11_new_feature_enabled() {
    // The new flag does not carry down to 5.11; only the old flag turns on offline there.
    HdfsServiceHandler hdfs = setupTest(false, true, CdhReleases.CDH5_11_0);
    DecommissionMetadata dm = hdfs.getDecommissionMetadata();
    assertDecommissionMetadata(dm, true, false);
  }
}
