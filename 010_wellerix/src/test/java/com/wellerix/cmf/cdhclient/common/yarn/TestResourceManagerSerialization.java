/*
 * Checks that ResourceManagerSerialization reads a cluster-info response fixture into an object
 * whose nested clusterInfo carries the HA state.
 */
package com.wellerix.cmf.cdhclient.common.yarn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import org.junit.Test;

public class TestResourceManagerSerialization {
  ResourceManagerSerialization serialization = new ResourceManagerSerialization();

  @Test
  public void testClusterInfo() {
    ResourceManagerClusterInfoResponse data =
        serialization.clusterInfoResponse(
            TestResourceManagerSerialization.class
                .getResourceAsStream("/resourcemanager-cluster-info-response-fixture.json"));
    assertNotNull(data);
    assertNotNull(data.clusterInfo);
    // The HA state is compared as the plain string STANDBY.
    assertEquals("STANDBY", data.clusterInfo.haState);
  }
}
