package com.wellerix.cmf.eventcatcher.server;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.descriptors.ConfigUtilities;
import com.wellerix.cmf.descriptors.ReadOnlyHostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.eventcatcher.server.MetricsGatherer.EventMetrics;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.firehose.BasicFirehoseClient;
import com.wellerix.cmon.firehose.event.HostRecord;
import com.wellerix.cmon.firehose.event.MetricValue;
import com.wellerix.cmon.firehose.event.MetricWriteRecord;
import com.wellerix.cmon.firehose.event.RoleRecord;
import com.wellerix.cmon.firehose.event.ServiceRecord;
import com.wellerix.cmon.firehose.event.WriteMetricsRequest;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.enterprise.PeriodicEnterpriseService;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodically grab metrics from the MetricsGatherer and publish them.
 * Discards metrics if the entity is not in the descriptor.
 */
public class EventMetricsPublisher extends PeriodicEnterpriseService {

  private static final Logger LOG = LoggerFactory.getLogger(EventMetricsPublisher.class);

  private final static Logger THROTTLED_LOG =
    new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  @VisibleForTesting
  BasicFirehoseClient hmonClient;

  @VisibleForTesting
  BasicFirehoseClient smonClient;

  private final PollingScmProxy proxy;
  private final MetricsGatherer gatherer;
  private final int smonTimeout;
  private final int hmonTimeout;

  /**
   * Construct a class to publish alerts to the various metrics daemons
   * @param proxy - non-null SCM object to talk to
   * @param gatherer - non-null metric gather to use for collecting data
   * @param period - send metrics every interval
   * @param hmonTimeout - HMON host monitor timeout in millis
   * @param smonTimeout - SMON service monitor timeout in millis
   */
  public EventMetricsPublisher(PollingScmProxy proxy, MetricsGatherer gatherer,
                               Duration period, int hmonTimeout, int smonTimeout) {
    super(period, "EventMetricsPublisher");

    Preconditions.checkNotNull(proxy);
    Preconditions.checkNotNull(gatherer);

    this.proxy = proxy;
    this.gatherer = gatherer;
    this.hmonTimeout = hmonTimeout;
    this.smonTimeout = smonTimeout;
  }

  /*
   * For tests
   */
  @VisibleForTesting
  EventMetricsPublisher(PollingScmProxy proxy,
                        MetricsGatherer gatherer,
                        BasicFirehoseClient hmonClient,
                        BasicFirehoseClient smonClient) {
    super(Duration.standardSeconds(60), "EventMetricsPublisher");
    this.proxy = proxy;
    this.gatherer = gatherer;
    this.hmonClient = hmonClient;
    this.smonClient = smonClient;
    this.hmonTimeout = 1000;
    this.smonTimeout = 1000;
  }

  /*
   * Metrics published for entities that have no gathered data.
   */
  @VisibleForTesting
  static final EventMetrics ZERO_METRICS = new EventMetrics();


  @Override
  public void run() {

    ReadOnlyScmDescriptorPlus descriptor = proxy.getScmDescriptor();
    if (descriptor == null) {
      // Throttled so a descriptor that stays missing logs at most once per 15 minutes. Eviction is
      // also skipped here, so gathered metrics are kept until a descriptor is available.
      THROTTLED_LOG.info("Null descriptor fetched, not publishing metrics");
      return;
    }

    // clean up objects that no longer exist
    evictEntitiesNotInDescriptor(descriptor);

    // HMON and SMON are handled in separate try blocks so a failure on one does not stop
    // publishing to the other. Dropping the client forces a fresh connection on the next run.
    try {
      // fetch subjects from SCM descriptor and meter into firehose client
      publishToHMON(descriptor);

    } catch (Exception e) {
      THROTTLED_LOG.error("Could not publish metrics to HMON:", e);
      this.hmonClient = null;
    }

    try {
      publishToSMON(descriptor);
    } catch (Exception e) {
      THROTTLED_LOG.error("Could not publish metrics to SMON:", e);
      this.smonClient = null;
    }
  }

  @VisibleForTesting
  void evictEntitiesNotInDescriptor(ReadOnlyScmDescriptorPlus descriptor) {
    // evict objects not in the SCM descriptor
    evictEntitiesFromMap(this.gatherer.getHostMetrics().asMap(),
                                  descriptor.getHosts().keySet());
    evictEntitiesFromMap(this.gatherer.getRoleMetrics().asMap(),
                                  descriptor.getRoles().keySet());
    evictEntitiesFromMap(this.gatherer.getServiceMetrics().asMap(),
                                  descriptor.getServices().keySet());
  }

  private void evictEntitiesFromMap(
      ConcurrentMap<String, EventMetrics> map,  Set<String> entitiesInDescriptor) {

      // The keys to evict are copied into a separate set before any removal, so the map is not
      // changed while its key view is being iterated. Entries added concurrently after the copy
      // survive until the next run.
      Set<String> keysToEvict = Sets.newHashSet();
      keysToEvict.addAll(map.keySet());
      keysToEvict.removeAll(entitiesInDescriptor);

      // remove keys individually
      for (String key : keysToEvict) {
        map.remove(key);
      }
  }


  private void publishToHMON(ReadOnlyScmDescriptorPlus descriptor)
      throws IOException {
    // get address of the HMON instance
    InetSocketAddress hmonAddr = ConfigUtilities.getHMONAddress(descriptor);

    if (hmonAddr == null) {
      THROTTLED_LOG.error("Could not get HMON address from descriptor.");
      return;
    }

    // get or create a client connection
    try {
      ensureHMONClientExists(hmonAddr);
    } catch (Exception e) {
      THROTTLED_LOG.error(
        "Failed to get a client connection to HMON at " + hmonAddr, e);
      hmonClient = null;
      return;
    }

    // use one timestamp for all metrics published
    Instant timestamp = Instant.now();
    List<MetricWriteRecord> recordsToWrite = Lists.newArrayList();

    // walk through hosts
    for (ReadOnlyHostDescriptor host : descriptor.getHosts().values()) {
      EventMetrics metrics =
        this.gatherer.getHostMetrics().getIfPresent(host.getHostId());
      // Every host in the descriptor is published, and hosts with no gathered data report zeros
      // instead of being left out.
      if (metrics == null) {
        // no data for this host
        metrics = ZERO_METRICS;
      }

      recordsToWrite.add(MetricWriteRecord.newBuilder()
        .setEntityRecord(HostRecord.newBuilder().setHostId(host.getHostId()).build())
        .setMetricValues(generateMetricValues(metrics))
        .setTimestampMs(timestamp.getMillis()).build());
    }

    // if there are no records, do nothing.
    if (!recordsToWrite.isEmpty()) {
      // Skipped when the descriptor has no hosts, so no empty request is sent.
      hmonClient.writeMetrics(WriteMetricsRequest.newBuilder()
      .setWriteRecords(recordsToWrite).build());
    }
  }

  private void publishToSMON(ReadOnlyScmDescriptorPlus descriptor)
      throws IOException {

    // get address of the SMON instance
    InetSocketAddress smonAddr = ConfigUtilities.getSMONAddress(descriptor);
    if (smonAddr == null) {
      THROTTLED_LOG.error("Could not get SMON address from descriptor.");
      return;
    }

    // get or create a client connection
    try {
      ensureSMONClientExists(smonAddr);
    } catch (Exception e) {
      THROTTLED_LOG.error(
        "Failed to get a client connection to SMON at " + smonAddr, e);
      smonClient = null;
      return;
    }

    // use one timestamp for all metrics published
    Instant timestamp = Instant.now();
    List<MetricWriteRecord> recordsToWrite = Lists.newArrayList();

    // walk through services and roles
    for (ReadOnlyServiceDescriptor service: descriptor.getServices().values()) {

      // bail early if this type of service isn't monitored
      if (!SubjectType.isMonitoredServiceType(service.getServiceType())) {
        continue;
      }

      EventMetrics metrics =
          this.gatherer.getServiceMetrics().getIfPresent(service.getName());
      if (metrics == null) {
        // no data for this service
        metrics = ZERO_METRICS;
      }

      recordsToWrite.add(MetricWriteRecord.newBuilder()
          .setEntityRecord(ServiceRecord.newBuilder().setServiceName(service.getName()).build())
          .setMetricValues(generateMetricValues(metrics))
          .setTimestampMs(timestamp.getMillis()).build());

      // walk through roles from this service
      for (ReadOnlyRoleDescriptor role : service.getRoles().values()) {

        // bail early if this type of role isn't monitored
        if (!SubjectType.isMonitoredRoleType(service.getServiceType(),
            role.getRoleType())) {
          continue;
        }


        // This reuses the service's variable. It is reassigned on every role, so the service
        // record above has already been built from the service's own metrics.
        metrics = this.gatherer.getRoleMetrics().getIfPresent(role.getName());
        if (metrics == null) {
          // no data for this role
          metrics = ZERO_METRICS;
        }

        recordsToWrite.add(MetricWriteRecord.newBuilder()
            .setEntityRecord(RoleRecord.newBuilder().setRoleName(role.getName()).build())
            .setMetricValues(generateMetricValues(metrics))
            .setTimestampMs(timestamp.getMillis()).build());


      }
    }

    if (!recordsToWrite.isEmpty()) {
      smonClient.writeMetrics(WriteMetricsRequest.newBuilder()
          .setWriteRecords(recordsToWrite).build());
    }

  }

  @VisibleForTesting
  static List<MetricValue> generateMetricValues(EventMetrics eventMetrics) {
    // Produces four values in a fixed order: alerts, informational, important and critical. Every
    // record therefore carries all four, zeros included.
    List<MetricValue> result = Lists.newArrayListWithCapacity(4);
    result.add(MetricValue.newBuilder()
      .setId(MetricEnum.ALERTS.getUniqueMetricId())
      .setValue(eventMetrics.numAlerts.doubleValue()).build());
    result.add(MetricValue.newBuilder()
      .setId(MetricEnum.EVENTS_INFORMATIONAL.getUniqueMetricId())
      .setValue(eventMetrics.numInformational.doubleValue()).build());
    result.add(MetricValue.newBuilder()
      .setId(MetricEnum.EVENTS_IMPORTANT.getUniqueMetricId())
      .setValue(eventMetrics.numImportant.doubleValue()).build());
    result.add(MetricValue.newBuilder()
      .setId(MetricEnum.EVENTS_CRITICAL.getUniqueMetricId())
      .setValue(eventMetrics.numCritical.doubleValue()).build());
    return result;
  }

  /**
   * Check to see if our client is no longer valid.
   */
  private void ensureHMONClientExists(InetSocketAddress hmon)
      throws IOException {


    // A fast path without locking for the common case where the address has not changed. The check
    // is repeated under the lock so that two callers do not both build a client.
    if (hmonClient != null && hmonClient.getHost().equals(hmon.getHostName())
        && hmonClient.getPort() == hmon.getPort()) {
      // hmonClient is still valid, so return
      return;
    }

    // recreate client, e.g. the target has changed.
    synchronized (this) {
      if (hmonClient != null && hmonClient.getHost().equals(hmon.getHostName())
          && hmonClient.getPort() == hmon.getPort()) {
        // someone else already took care of this
        return;
      }

      // The client is rebuilt whenever the host name or port differs from the current address, or
      // after a failure has set the client to null.
      hmonClient = new BasicFirehoseClient(hmon.getHostName(),
                                           hmon.getPort(),
                                           hmonTimeout);
    }
  }


  /**
   * Check to see if our client is no longer valid.
   */
  private void ensureSMONClientExists(InetSocketAddress smon)
      throws IOException {

    // Same double-checked pattern as for HMON: a check without locking first, then a recheck under
    // the monitor before replacing the client.
    if (smonClient != null && smonClient.getHost().equals(smon.getHostName())
        && smonClient.getPort() == smon.getPort()) {
      // smonClient is still valid, so return
      return;
    }

    // recreate client, e.g. the target has changed.
    synchronized (this) {
      if (smonClient != null && smonClient.getHost().equals(smon.getHostName())
          && smonClient.getPort() == smon.getPort()) {
        // someone else already took care of this
        return;
      }

      smonClient = new BasicFirehoseClient(smon.getHostName(),
                                           smon.getPort(),
                                           smonTimeout);
    }
  }
}
