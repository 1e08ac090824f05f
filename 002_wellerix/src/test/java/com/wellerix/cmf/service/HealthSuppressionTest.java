/*
 * Checks that health-test suppression params exist in the generated config specs at three levels:
 * service-wide for HDFS, role-level for DATANODE, and host-level. Each param is looked up by the
 * template name NotificationUtils derives from an entity type and a health test descriptor, and a
 * null lookup fails the test.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.notification.NotificationUtils;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.kaiser.hdfs.HdfsTestDescriptors;
import com.wellerix.cmon.kaiser.host.HostTestDescriptors;
import com.wellerix.server.cmf.BaseTest;

import org.junit.Assert;
import org.junit.Test;

/**
 * Additional test to ensure the health test suppression config is generated for
 * health test containing fixed attribute keys.
 */
public class HealthSuppressionTest extends BaseTest {

  @Test
  public void testForHealthSuppressionParamSpects() {
    // The HDFS handler is taken at the lowest supported CDH release, and its DATANODE role handler
    // comes from it below.
    ServiceHandler sh = shr.get("HDFS",
        CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
    // Service-wide
    Assert.assertNotNull(sh.getConfigSpec().getParam(
        NotificationUtils.getNotificationSuppressionTemplateName(
            NotificationUtils.NotificationEntityType.SERVICE,
            HdfsTestDescriptors.HDFS_CANARY_HEALTH)));

    RoleHandler rh = sh.getRoleHandler("DATANODE");
    Assert.assertNotNull(rh.getConfigSpec().getParam(
        NotificationUtils.getNotificationSuppressionTemplateName(
            NotificationUtils.NotificationEntityType.ROLE,
            HdfsTestDescriptors.DATA_NODE_BLOCK_COUNT)));

    HostHandler hh = shr.getHostHandler();
    Assert.assertNotNull(hh.getConfigSpec().getParam(
        NotificationUtils.getNotificationSuppressionTemplateName(
            NotificationUtils.NotificationEntityType.HOST,
            HostTestDescriptors.HOST_CLOCK_OFFSET)));
  }
}
