/*
 * Exercises Hdfs60.convertPostVersionChange on a CDH 6.0.0 HDFS service, checking when the
 * DataNode block count dual threshold is rewritten. Only a stored value equal to the CDH 4.5.0
 * default is expected to be replaced with the CDH 6.0.0 default. No value, a hand-built value, the
 * CDH 4.0.0 default or the CDH 6.0.0 default must all be left alone. Each test stores its value on
 * the DataNode base role config group, runs the handler, then checks setConfig through one of two
 * shared matcher helpers.
 */
package com.wellerix.cmf.service.upgrade;

import static org.junit.Assume.assumeTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.eq;
import static org.mockito.Matchers.same;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.config.DualThresholdParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.kaiser.DualThreshold;
import com.wellerix.cmon.kaiser.hdfs.HdfsThresholdConstants;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;

import org.junit.Before;
import org.junit.Test;

/**
 * Tests for Hdfs60 upgrade handler.
 */
public class Hdfs60Test extends MockBaseTest {
  private static final DualThresholdParamSpec PS =
      MonitoringParams.DATANODE_BLOCK_COUNT_THRESHOLDS;

  private Hdfs60 upgradeHandler;
  private DbService hdfsService;
  private DbRoleConfigGroup datanodeGroup;

  @Before
  public void init() {
    // assumeTrue skips, rather than fails, every test when CDH 6.0.0 is not in SUPPORTED, since
    // this runs before each one.
    assumeTrue(CdhReleases.SUPPORTED.contains(CdhReleases.CDH6_0_0));

    // createRolesInDefaultRcgs(true) puts roles into the default groups, giving the DataNode base
    // group that the tests store values on.
    MockTestCluster cluster =
        MockTestCluster.builder(this)
            .cdhVersion(CdhReleases.CDH6_0_0)
            .services("HDFS")
            .createRolesInDefaultRcgs(true)
            .build();

    hdfsService = cluster.getService("hdfs1");
    datanodeGroup = hdfsService.getBaseRoleConfigGroup(
        HdfsServiceHandler.RoleNames.DATANODE.name());

    upgradeHandler = new Hdfs60(sdp);
  }

  @Test
  public void testConvertPostVersionChangeGivenNoConfig() {
    upgradeHandler.convertPostVersionChange(em, hdfsService);
    verifyConfigIsNeverUpdated();
  }

  @Test
  public void testConvertPostVersionChangeGivenNonDefaultConfig() {
    createConfig(datanodeGroup, PS, nonDefaultConfig());

    upgradeHandler.convertPostVersionChange(em, hdfsService);
    verifyConfigIsNeverUpdated();
  }

  @Test
  public void testConvertPostVersionChangeGivenOlderDefaultConfig() {
    // An older default that is still not the one the handler should replace, so no write is
    // expected.
    createConfig(datanodeGroup, PS, PS.getDefaultValue(CdhReleases.CDH4_0_0));

    upgradeHandler.convertPostVersionChange(em, hdfsService);
    verifyConfigIsNeverUpdated();
  }

  @Test
  public void testConvertPostVersionChangeGivenCurrentDefaultConfig() {
    createConfig(datanodeGroup, PS, PS.getDefaultValue(CdhReleases.CDH6_0_0));

    upgradeHandler.convertPostVersionChange(em, hdfsService);
    verifyConfigIsNeverUpdated();
  }

  @Test
  public void testConvertPostVersionChangeGivenPreviousDefaultConfig() {
    // The only case expected to write: the CDH 4.5.0 default gets swapped for the CDH 6.0.0
    // default.
    createConfig(datanodeGroup, PS, PS.getDefaultValue(CdhReleases.CDH4_5_0));

    upgradeHandler.convertPostVersionChange(em, hdfsService);
    verifyConfigIsUpdated(PS.getDefaultValue(CdhReleases.CDH6_0_0));
  }

  private void verifyConfigIsUpdated(DualThreshold newConfig) {
    // same() demands the identical em, spec and service instances, and role, container and host
    // must be null. The group argument is any(), so which group is written is not pinned.
    // eq(newConfig) relies on DualThreshold equality.
    verify(operationsManager, times(1)).setConfig(same(em), same(PS),
        eq(newConfig), same(hdfsService), eq(null), any(), eq(null), eq(null));
  }

  private void verifyConfigIsNeverUpdated() {
    // any() for the value means any write of this spec on this service, whatever its value or
    // group, fails the check.
    verify(operationsManager, never()).setConfig(same(em), same(PS),
        any(), same(hdfsService), eq(null), any(), eq(null), eq(null));
  }

  private DualThreshold nonDefaultConfig() {
    // A hand-built threshold with 1.0 and -1.0 and the DataNode block count relation, standing for
    // a user-set value.
    return new DualThreshold(1.0, -1.0, HdfsThresholdConstants.DATANODE_BLOCK_COUNT_RELATION);
  }
}
