/*
 * Tests the version 17 services resource on a cluster cdh5. The cluster holds HDFS service hdfs1,
 * with two NAMENODE and three DATANODE roles spread over five hosts; it is built once by CLI
 * commands before the class and wiped after it. One test checks that the offline command is
 * rejected with both offline flags off and accepted with both on. The other creates a service
 * carrying a display name.
 */
package com.wellerix.api.v17.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.model.ApiRoleNameList;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.v1.impl.ServicesResourceTest;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.service.TestUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import javax.ws.rs.ServiceUnavailableException;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class ServicesResourceV17Test  extends ApiBaseTest {

  @BeforeClass
  public static void beforeClass() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost host1 host1 1.1.1.1 /default",
        "createhost host2 host2 1.1.1.2 /default",
        "createhost host3 host3 1.1.1.3 /default",
        "createhost host4 host4 1.1.1.4 /default",
        "createhost host5 host5 1.1.1.5 /default",
        "createcluster cdh5 5.11",
        "createservice hdfs1 HDFS cdh5",
        "createrole nn1 hdfs1 host1 NAMENODE",
        "createrole nn2 hdfs1 host2 NAMENODE",
        "createrole dn1 hdfs1 host3 DATANODE",
        "createrole dn2 hdfs1 host4 DATANODE",
        "createrole dn3 hdfs1 host5 DATANODE"
        ));
  }

  @AfterClass
  public static void afterClass() {
    cleanDatabase();
  }

  @Test
  public void testOfflineCommand() {
    ServicesResourceV17Impl servicesResource = getResource();

    boolean failed = false;
    try {
      // The old flag is set through the settings CLI and the new one through the feature manager.
      // With both off, the call must throw ServiceUnavailableException.
      TestUtils.interpretCli(sdp,
          Lists.newArrayList("setsettings FEATURE_FLAG_OFFLINE_CMD false"));
      sdp.getFeatureManager().setFeatureFlag(ProductState.Feature.OFFLINE_CMD_5_14, false);
      servicesResource.offlineCommand(
          "hdfs1", new ApiRoleNameList(ImmutableList.of("dn1", "dn2")), 999L);
    } catch (ServiceUnavailableException e) {
      failed = true;
    }
    Assert.assertTrue("API offlineCommand() should have failed", failed);

    // The finally block turns both flags off again even if an assertion fails, so later tests in
    // the class do not see them on.
    try {
      TestUtils.interpretCli(sdp,
          Lists.newArrayList("setsettings FEATURE_FLAG_OFFLINE_CMD true"));
      sdp.getFeatureManager().setFeatureFlag(ProductState.Feature.OFFLINE_CMD_5_14, true);
      failed = false;
      try {
        // Takes dn1 and dn2 offline. Only ServiceUnavailableException marks a failure; any other
        // exception propagates out of the test.
        servicesResource.offlineCommand(
            "hdfs1", new ApiRoleNameList(ImmutableList.of("dn1", "dn2")), 999L);
      } catch (ServiceUnavailableException e) {
        failed = true;
      }
      Assert.assertFalse("API offlineCommand() should have succedded", failed);
    } finally {
      TestUtils.interpretCli(sdp,
          Lists.newArrayList("setsettings FEATURE_FLAG_OFFLINE_CMD false"));
      sdp.getFeatureManager().setFeatureFlag(ProductState.Feature.OFFLINE_CMD_5_14, false);
    }
  }

  @Test
  public void testCreateServiceWithDisplayName() {
    final String displayName = "DISPLAY_NAME_FOO";
    // The supplier hands the helper a freshly fetched services resource for cdh5 each time it is
    // invoked.
    ApiService svc = ServicesResourceTest.serviceAction2(() -> getResource(), "OOZIE", "test-service",
        displayName, 5L, true);
    Assert.assertEquals(displayName, svc.getDisplayName());
  }

  private ServicesResourceV17Impl getResource() {
    // cdh5 is the cluster created in beforeClass.
    ServicesResourceV17Impl servicesResource = getRootProxy().getRootV17()
        .getClustersResource().getServicesResource("cdh5");
    return servicesResource;
  }
}
