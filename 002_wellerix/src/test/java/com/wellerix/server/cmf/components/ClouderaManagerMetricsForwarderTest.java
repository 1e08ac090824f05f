/*
 * Tests the metrics forwarder's lookup. Before each test, named counters, histograms, timers and a
 * gauge are registered in the static default Yammer registry, and after each test they are
 * removed. Each test builds the forwarder from mocks, checks that construction left a non-null
 * future, calls close, stubs the database-size gauge and storage-path parameter, and calls
 * lookupMetrics. The tests then check the map it returns, which is keyed by time-series entity
 * type: list sizes, the order of metric ids, and how a repeated lookup behaves when the database
 * gauge's last-contact time has not moved.
 */
package com.wellerix.server.cmf.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.firehose.event.MetricValue;
import com.wellerix.enterprise.DatabaseSizeGauge;
import com.wellerix.enterprise.debug.JvmPauseMonitor;
import com.wellerix.server.cmf.AgentProtocolImpl;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.CommandPusherThread;
import com.wellerix.server.web.cmf.DescriptorController;
import com.wellerix.server.web.cmf.search.components.SearchRepositoryManager;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Gauge;

import java.util.List;
import java.util.Map;

import javax.persistence.EntityManagerFactory;

import org.joda.time.Instant;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ClouderaManagerMetricsForwarderTest extends BaseTest {

  /**
   * The registry is static and shared across test classes, so every name registered here has a
   * matching removal in removeMetrics; a name added here without one would stay registered after
   * this class finishes.
   */
  @Before
  public void registerMetrics() {
    Metrics.newCounter(AgentProtocolImpl.class, "heartbeatsProcessed");
    Metrics.newCounter(AgentProtocolImpl.class, "heartbeatsFailed");
    Metrics.newHistogram(AgentProtocolImpl.class, "processingDuration");
    Metrics.newCounter(JvmPauseMonitor.class, "numPausesDetected");
    Metrics.newCounter(JvmPauseMonitor.class, "pauseTimeMs");
    Metrics.newHistogram(
        DescriptorController.class, "descriptorAndHashGenerationDurationMs");
    Metrics.newHistogram(
        DescriptorController.class, "configDescriptorGenerationDurationMs");
    Metrics.newHistogram(
        DescriptorController.class, "descriptorGenerationDurationMs");
    Metrics.newTimer(SearchRepositoryManager.class, "indexBuilds");
    Metrics.newTimer(SearchRepositoryManager.class, "indexSearch");

    // Command pusher metrics
    Metrics.newCounter(CommandPusherThread.class, "commands_retried");
    Metrics.newCounter(CommandPusherThread.class, "commands_failed_in_batch");
    Metrics.newCounter(CommandPusherThread.class, "commands_hard_stopped");
    // The gauge always returns 10, so its reading is the same whenever the forwarder samples it.
    Metrics.newGauge(CommandPusherThread.class, "commands_active", new Gauge<Long>() {
      @Override
      public Long value() {
        return 10L;
      }
    });
  }

  /**
   * Each removal mirrors a registration in registerMetrics by class and name; a mismatched name
   * would leave that metric in the default registry for later tests.
   */
  @After
  public void removeMetrics() {
    com.yammer.metrics.Metrics.defaultRegistry().removeMetric(AgentProtocolImpl.class, "heartbeatsProcessed");
    com.yammer.metrics.Metrics.defaultRegistry().removeMetric(AgentProtocolImpl.class, "heartbeatsFailed");
    com.yammer.metrics.Metrics.defaultRegistry().removeMetric(AgentProtocolImpl.class, "processingDuration");
    com.yammer.metrics.Metrics.defaultRegistry().removeMetric(JvmPauseMonitor.class, "numPausesDetected");
    com.yammer.metrics.Metrics.defaultRegistry().removeMetric(JvmPauseMonitor.class, "pauseTimeMs");
    com.yammer.metrics.Metrics.defaultRegistry().removeMetric(DescriptorController.class, "descriptorAndHashGenerationDurationMs");
    com.yammer.metrics.Metrics.defaultRegistry().removeMetric(DescriptorController.class, "configDescriptorGenerationDurationMs");
    com.yammer.metrics.Metrics.defaultRegistry().removeMetric(DescriptorController.class, "descriptorGenerationDurationMs");
    com.yammer.metrics.Metrics.defaultRegistry().removeMetric(SearchRepositoryManager.class, "indexBuilds");
    com.yammer.metrics.Metrics.defaultRegistry().removeMetric(SearchRepositoryManager.class, "indexSearch");
    com.yammer.metrics.Metrics.defaultRegistry().removeMetric(CommandPusherThread.class, "commands_retried");
    com.yammer.metrics.Metrics.defaultRegistry().removeMetric(CommandPusherThread.class, "commands_failed_in_batch");
    com.yammer.metrics.Metrics.defaultRegistry().removeMetric(CommandPusherThread.class, "commands_hard_stopped");
    com.yammer.metrics.Metrics.defaultRegistry().removeMetric(CommandPusherThread.class, "commands_active");
  }

  @Test
  public void testMetricLookup() {
    // Only the registry lookup on the data provider is stubbed; every other call on these mocks
    // returns Mockito's defaults.
    DatabaseSizeGauge databaseSizeGauge = mock(DatabaseSizeGauge.class);
    EntityManagerFactory emf = mock(EntityManagerFactory.class);
    ServiceDataProvider sdp = mock(ServiceDataProvider.class);
    ServiceHandlerRegistry shr = mock(ServiceHandlerRegistry.class);
    when(sdp.getServiceHandlerRegistry()).thenReturn(shr);
    ScmParamTrackerStore paramTrackerStore = mock(ScmParamTrackerStore.class);
    ClouderaManagerMetricsForwarder cmmf = new ClouderaManagerMetricsForwarder(
        emf, databaseSizeGauge, paramTrackerStore, sdp);
    // These stubs must be in place before lookupMetrics runs: last contact is the instant 1234 ms
    // and the database size is 3456 bytes.
    when(paramTrackerStore.get(ScmParams.SERVER_STORAGE_PATH)).thenReturn("/tmp");
    when(databaseSizeGauge.getLastContact()).thenReturn(new Instant(1234));
    when(databaseSizeGauge.getLastDatabaseSize()).thenReturn(3456L);
    assertNotNull(cmmf.future);
    cmmf.close();  // Cancel the future used for testing.
    Map<TimeSeriesEntityType, List<MetricValue>> metrics =
      cmmf.lookupMetrics();
    List<MetricValue> cmServerMetrics =
        metrics.get(MonitoringTypes.CMSERVER_ENTITY_TYPE);
    List<MetricValue> authMetrics =
        metrics.get(MonitoringTypes.AUTH_ENTITY_TYPE);
    // The auth entity type is expected to carry exactly four metrics.
    assertEquals(4, authMetrics.size());
    // The long 3456 comes back as the Double 3456.0, and database size is expected first in the
    // server list, ahead of the command storage directory free space.
    assertEquals(Double.valueOf(3456.0), cmServerMetrics.get(0).getValue());
    assertEquals(MetricEnum.CM_DATABASE_SIZE.getUniqueMetricId(), cmServerMetrics.get(0).getId().intValue());
    assertEquals(MetricEnum.CM_COMMAND_STORAGE_DIR_FREE_SPACE.getUniqueMetricId(), cmServerMetrics.get(1).getId().intValue());
    // The stubbed last contact is still 1234, so this second lookup sees an unchanged update time
    // for the database size and should return exactly one entry fewer.
    metrics = cmmf.lookupMetrics();
    List<MetricValue> laterCmServerMetrics =
        metrics.get(MonitoringTypes.CMSERVER_ENTITY_TYPE);
    // Next gather has fewer entries since last update is the same time.
    assertEquals("Lost one because time last update is the same.",
        cmServerMetrics.size() - 1, laterCmServerMetrics.size());
    // Indexes 2 to 7 are read from the first lookup's list, so the JVM memory and GC metrics must
    // follow the two storage metrics in this exact order.
    assertEquals(MetricEnum.JVM_HEAP_USED.getUniqueMetricId(), cmServerMetrics.get(2).getId().intValue());
    assertEquals(MetricEnum.JVM_FREE_MEMORY.getUniqueMetricId(), cmServerMetrics.get(3).getId().intValue());
    assertEquals(MetricEnum.JVM_TOTAL_MEMORY.getUniqueMetricId(), cmServerMetrics.get(4).getId().intValue());
    assertEquals(MetricEnum.JVM_MAX_MEMORY.getUniqueMetricId(), cmServerMetrics.get(5).getId().intValue());
    assertEquals(MetricEnum.JVM_GC_COUNT.getUniqueMetricId(), cmServerMetrics.get(6).getId().intValue());
    assertEquals(MetricEnum.JVM_GC_TIME_MS.getUniqueMetricId(), cmServerMetrics.get(7).getId().intValue());
  }

  // Don't try to register gauges if they are null.
  @Test
  public void testMetricLookupGaugeNull() {
    // Here the stubs are applied after close, and getLastContact returns null, which exercises the
    // null-gauge path named in the comment above the test.
    DatabaseSizeGauge databaseSizeGauge = mock(DatabaseSizeGauge.class);
    EntityManagerFactory emf = mock(EntityManagerFactory.class);
    ServiceDataProvider sdp = mock(ServiceDataProvider.class);
    ServiceHandlerRegistry shr = mock(ServiceHandlerRegistry.class);
    when(sdp.getServiceHandlerRegistry()).thenReturn(shr);
    ScmParamTrackerStore paramTrackerStore = mock(ScmParamTrackerStore.class);
    ClouderaManagerMetricsForwarder cmmf = new ClouderaManagerMetricsForwarder(
        emf, databaseSizeGauge, paramTrackerStore, sdp);
    assertNotNull(cmmf.future);
    cmmf.close();  // Cancel the future used for testing.
    when(paramTrackerStore.get(ScmParams.SERVER_STORAGE_PATH)).thenReturn("/tmp");
    when(databaseSizeGauge.getLastContact()).thenReturn(null);
    Map<TimeSeriesEntityType, List<MetricValue>> metrics =
      cmmf.lookupMetrics();
    // Even with no last-contact time, the lookup must still return a server list, and the
    // assertion needs more than 45 entries in it.
    List<MetricValue> cmServerMetrics =
        metrics.get(MonitoringTypes.CMSERVER_ENTITY_TYPE);
    // Need to find some gauges and counters... just basic metrics at this point.
    assertTrue(cmServerMetrics.size() > 45);
  }

  /**
   * Builds a forwarder with fresh mocks, wired the same way as in the two tests, but returns it
   * without closing it, so its future is left running.
   */
  private ClouderaManagerMetricsForwarder getMockMetricsForwarder() {
    DatabaseSizeGauge databaseSizeGauge = mock(DatabaseSizeGauge.class);
    EntityManagerFactory emf = mock(EntityManagerFactory.class);
    ServiceDataProvider sdp = mock(ServiceDataProvider.class);
    ServiceHandlerRegistry shr = mock(ServiceHandlerRegistry.class);
    when(sdp.getServiceHandlerRegistry()).thenReturn(shr);
    ScmParamTrackerStore paramTrackerStore = mock(ScmParamTrackerStore.class);
    ClouderaManagerMetricsForwarder cmmf = new ClouderaManagerMetricsForwarder(
        emf, databaseSizeGauge, paramTrackerStore, sdp);
    return cmmf;
  }
}
