/*
 * Reads host health from the host monitoring nozzle in two ways: a full health report for one
 * host, wrapped in a KaiserHostStatusModel, and a batch query of health and status metrics for
 * many hosts, decoded per host by helpers inherited from KaiserHealthProvider. Both paths absorb
 * remote failures, giving a null report or marking hosts as not available, instead of throwing.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.cmon.NozzleIPCWrapper;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReport;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2ResponseElement;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeriesGroup;
import com.wellerix.cmon.firehose.nozzle.ContextType;
import com.wellerix.cmon.kaiser.AbstractSubjectStatus;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.SubjectStatus;
import com.wellerix.cmon.kaiser.SubjectStatusLayout;
import com.wellerix.cmon.kaiser.host.HostStatus;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KaiserHostHealthProvider extends KaiserHealthProvider implements HostHealthProvider {
  protected static final Logger LOG = LoggerFactory.getLogger(KaiserHostHealthProvider.class);

  private static final ThrottlingLogger THROTTLED_LOGGER = new ThrottlingLogger(LOG,
      Duration.standardMinutes(15));
  /**
   * Metrics asked for in the batch query: KAISER_HEALTH followed by every status metric for the
   * usable status bits, which are what the health and status decoders look up.
   */
  private static final ImmutableList<MetricEnum> requiredMetrics;

  static {
    ImmutableList.Builder<MetricEnum> b = ImmutableList.builder();
    b.add(MetricEnum.KAISER_HEALTH);
    b.addAll(SubjectStatusLayout.getStatusMetrics(AbstractSubjectStatus.USABLE_BITS));
    requiredMetrics = b.build();
  }

  public KaiserHostHealthProvider(MgmtServiceLocator mgmtServiceLocator, Duration validityPeriod) {
    super(mgmtServiceLocator, validityPeriod);
  }

  @Override
  public
      HostStatusModel getHostStatus(HostHandler hostHandler, DbHost host, Instant instant, boolean currentMode) {
    Preconditions.checkNotNull(hostHandler);
    Preconditions.checkNotNull(host);
    Preconditions.checkNotNull(instant);

    // Hosts are queried with version -1 here and in the batch status decoding.
    final long hostVersion = -1;

    AvroHealthReport healthReport = getHealthReport(hostVersion, host.getHostId(), instant, currentMode);
    return new KaiserHostStatusModel(host, healthReport);
  }

  /**
   * Returns null when the locator fails, yields no wrapper, or the report call throws; the same
   * host id string fills two arguments of the call.
   */
  private AvroHealthReport getHealthReport(long subjectVersion, String context, Instant instant, boolean currentMode) {
    Preconditions.checkNotNull(instant);

    NozzleIPCWrapper nozzleIPCWrapper;
    try {
      nozzleIPCWrapper = mgmtServiceLocator.getNozzleIPCWrapper(NozzleType.HOST_MONITORING);
    } catch (MgmtServiceLocatorException e) {
      return null;
    }
    if (nozzleIPCWrapper == null) {
      return null;
    }

    try {
      return nozzleIPCWrapper.getHealthReport(I18n.getLocale().toString(), HealthTestSubject.SubjectType.HOST,
          subjectVersion, context, context, instant, currentMode);
    } catch (Throwable t) {
      THROTTLED_LOGGER.error("Exception occurred when checking the health of {}: {}", context, t);
    }
    return null;
  }

  private GetMetricsResponse getHostMetrics(Set<DbHost> hosts, List<MetricEnum> metrics,
      Instant instant, boolean currentMode) {
    Preconditions.checkNotNull(hosts);

    // Groups follow the iteration order of hosts, which getHostHealthAndState relies on to match
    // response elements back to hosts.
    AvroTimeSeriesGroup[] groups = new AvroTimeSeriesGroup[hosts.size()];
    int index = 0;
    for (DbHost host : hosts) {
      AvroTimeSeriesGroup group = new AvroTimeSeriesGroup();
      group.setContext(ContextType.HOST);
      group.setName(host.getHostId());
      groups[index++] = group;
    }
    // getMetrics queries the window from instant minus the validity period up to instant; on any
    // failure it returns a null tsResponse, setting timedOut only when the cause was a socket
    // timeout.
    return getMetrics(NozzleType.HOST_MONITORING, groups, metrics, instant, currentMode);
  }

  @Override
  public HostHealthAndState getHostHealthAndState(
      ServiceHandlerRegistry registry,
      Set<DbHost> hosts,
      Instant instant,
      boolean currentMode) {
    Preconditions.checkNotNull(registry);
    Preconditions.checkNotNull(hosts);
    Preconditions.checkNotNull(instant);

    Map<DbHost, HealthTestResult.Summary> health = Maps.newLinkedHashMap();
    Map<DbHost, SubjectStatus> status = Maps.newLinkedHashMap();

    // An empty set returns empty maps without any remote call and reports no timeout.
    if (hosts.size() == 0) {
      return new HostHealthAndState(currentMode, health, status, false);
    }

    GetMetricsResponse response = getHostMetrics(hosts, requiredMetrics, instant, currentMode);
    HostHealthAndState healthAndState = new HostHealthAndState(currentMode, health, status, response.timedOut);

    int index = 0;
    // Element i belongs to the i-th host in iteration order; with hosts a then b, element 0
    // decodes a and element 1 decodes b.
    for (DbHost host : hosts) {
      // A failed fetch marks each host NOT_AVAIL with NO_STATUS rather than failing the whole
      // call.
      if (response.tsResponse == null) {
        health.put(host, HealthTestResult.Summary.NOT_AVAIL);
        status.put(host, HostStatus.NO_STATUS);
        continue;
      }
      AvroTimeSeries2ResponseElement element = response.tsResponse.getElements().get(index++);
      // Health is the last KAISER_HEALTH value, or NOT_AVAIL when it is missing; status falls back
      // to a no-status result when no status metric has a value or their timestamps disagree.
      health.put(host, getHealthFromResponseElement(element));
      status.put(host, getStatusFromResponseElement("HOST", -1, element));
    }
    return healthAndState;
  }
}
