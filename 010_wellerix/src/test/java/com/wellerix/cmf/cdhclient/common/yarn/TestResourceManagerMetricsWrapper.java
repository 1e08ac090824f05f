/*
 * Parses a nodes fixture with ResourceManagerMetricsWrapper.create and checks every node record
 * through the wrapper's metrics.nodes.node list.
 */
package com.wellerix.cmf.cdhclient.common.yarn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import org.junit.Test;

public class TestResourceManagerMetricsWrapper {

  @Test
  public void testResourceManagerNodeMetrics() throws Exception {
    ResourceManagerMetricsWrapper wrapper =
        ResourceManagerMetricsWrapper.create(
            getClass().getResourceAsStream("/yarn-nodes-fixture.json"));
    assertNotNull(wrapper);
    assertEquals(4, wrapper.metrics.nodes.node.size());
    for (ResourceManagerMetrics.Node node : wrapper.metrics.nodes.node) {
      assertEquals("/default-rack", node.rack);
      assertEquals("RUNNING", node.state);
      // Each node's addresses are built from its host name. For testhost-1.cluster.example, the
      // HTTP address is testhost-1.cluster.example:8042 and the id ends in :23001.
      assertTrue(node.nodeHostName.startsWith("testhost-"));
      assertTrue(node.nodeHostName.endsWith(".cluster.example"));
      assertEquals(node.nodeHostName + ":8042", node.nodeHTTPAddress);
      assertEquals(node.nodeHostName + ":23001", node.id);
      assertEquals("Healthy", node.healthStatus);
      assertTrue(node.numContainers == 0);
      assertTrue(node.usedMemoryMB == 0);
      assertTrue(node.availMemoryMB == 8192);
    }
  }
}
