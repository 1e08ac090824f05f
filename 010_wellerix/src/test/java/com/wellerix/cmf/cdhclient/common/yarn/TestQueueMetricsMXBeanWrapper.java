/*
 * Checks QueueMetricsMXBeanWrapper.create, which takes the whole fixture as one JSON string. For a
 * bean with user-specific queue metrics, and for the null-queue fixture, it is expected to return
 * null. For a plain queue bean, it returns a wrapper with the queue name and each metric.
 */
package com.wellerix.cmf.cdhclient.common.yarn;

import java.io.IOException;

import org.apache.commons.io.IOUtils;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import org.junit.Test;

public class TestQueueMetricsMXBeanWrapper {
  /**
   * Reads the whole resource into a String with IOUtils.toString, because create takes text rather
   * than a stream.
   */
  private QueueMetricsMXBeanWrapper createWrapper(String filename) throws IOException {
    return QueueMetricsMXBeanWrapper.create(
        IOUtils.toString(getClass().getResourceAsStream(filename)));
  }

  @Test
  public void testBeanWithUserSpecificQueueMetricsSkipped() throws IOException {
    assertNull(createWrapper("/yarn-rm-queue-user-metrics-fixture.json"));
  }

  @Test
  public void testBeanWithoutUserSpecificQueueMetrics() throws IOException {
    QueueMetricsMXBeanWrapper wrapper = createWrapper("/yarn-rm-queue-metrics-fixture.json");
    assertNotNull(wrapper);
    assertEquals("root.default", wrapper.getQueueName());

    // The expected values run from 1 to 22, one per getter, so a getter that reads a neighbouring
    // field fails.
    assertTrue(1== wrapper.getAppsSubmitted());
    assertTrue(2== wrapper.getAppsRunning());
    assertTrue(3== wrapper.getAppsPending());
    assertTrue(4== wrapper.getAppsCompleted());
    assertTrue(5== wrapper.getAppsKilled());
    assertTrue(6== wrapper.getAppsFailed());
    assertTrue(7== wrapper.getAllocatedMemoryMB());
    assertTrue(8== wrapper.getAllocatedContainers());
    assertTrue(9== wrapper.getAggregateContainersAllocated());
    assertTrue(10== wrapper.getAggregateContainersReleased());
    assertTrue(11== wrapper.getAvailableMemoryMB());
    assertTrue(12== wrapper.getPendingMemoryMB());
    assertTrue(13== wrapper.getPendingContainers());
    assertTrue(14== wrapper.getReservedMemoryMB());
    assertTrue(15== wrapper.getReservedContainers());
    assertTrue(16== wrapper.getActiveUsers());
    assertTrue(17== wrapper.getMaxShareMB());
    assertTrue(18== wrapper.getMaxShareVCores());
    assertTrue(19== wrapper.getMinShareMB());
    assertTrue(20== wrapper.getMinShareVCores());
    assertTrue(21== wrapper.getPendingVCores());
    assertTrue(22== wrapper.getReservedVCores());
    // Unlike the counts above, active applications are expected to come back null from this
    // fixture.
    assertNull(wrapper.getActiveApplications());
  }

  @Test
  public void testNullQueueBeanNotCreated() throws IOException {
    assertNull(createWrapper("/yarn-rm-null-queue-metrics-fixture.json"));
  }
}
