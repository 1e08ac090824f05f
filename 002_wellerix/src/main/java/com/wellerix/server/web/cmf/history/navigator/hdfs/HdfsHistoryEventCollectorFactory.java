/*
 * Builds collectors that fetch HDFS audit events through the shared navigator collector base, and
 * reports which filters those events support. newInstance gives each new collector the locator
 * held since construction, along with the request's limit, time range, filters and SSL helper. The
 * private collector subclass ties the base class to AvroHdfsAuditEvent and HdfsHistoryEventWrapper
 * and returns "hdfs" from getUri. getFilterDefinitions exposes the fixed filter list only when the
 * inherited isApplicable test accepts the entity and service type.
 */
package com.wellerix.server.web.cmf.history.navigator.hdfs;

import com.wellerix.cmf.security.components.SslHelper;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.filter.Filter;
import com.wellerix.filter.FilterDefinition;
import com.wellerix.navigator.ipc.AvroHdfsAuditEvent;
import com.wellerix.server.filter.FilterDefinitions;
import com.wellerix.server.web.cmf.history.HistoryEventCollector;
import com.wellerix.server.web.cmf.history.navigator.AbstractNavigatorHistoryEventCollector;
import com.wellerix.server.web.cmf.history.navigator.AbstractNavigatorHistoryEventCollectorFactory;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;

import org.joda.time.Instant;

/**
 * A factory for creating HDFS history event collectors.
 */
public class HdfsHistoryEventCollectorFactory
  extends AbstractNavigatorHistoryEventCollectorFactory
{
  /**
   * Unlike the HBase list, this one holds source and destination filters instead of table, family
   * and qualifier; it is immutable and returned in this order.
   */
  private final static List<FilterDefinition> FILTER_DEFINITIONS =
    ImmutableList.of(FilterDefinitions.USERNAME,
      FilterDefinitions.IMPERSONATOR,
      FilterDefinitions.COMMAND,
      FilterDefinitions.SERVICE,
      FilterDefinitions.SOURCE,
      FilterDefinitions.DESTINATION,
      FilterDefinitions.IP_ADDRESS,
      FilterDefinitions.ALLOWED);

  private final MgmtServiceLocator mgmtServiceLocator;

  public HdfsHistoryEventCollectorFactory(
    MgmtServiceLocator mgmtServiceLocator) {
    // The base factory receives "HDFS"; nothing in this class reads it again.
    super("HDFS");
    this.mgmtServiceLocator = mgmtServiceLocator;
  }

  @Override
  public List<FilterDefinition> getFilterDefinitions(String entityType,
    String serviceType) {
    // Callers get null, not an empty list, for non-matching entity or service types.
    return isApplicable(entityType, serviceType) ?
      FILTER_DEFINITIONS : null;
  }

  @Override
  public HistoryEventCollector newInstance(
    final Integer offset,
    final Integer limit,
    final Instant startTime,
    final Instant endTime,
    final Collection<Filter> filters,
    final SslHelper sslHelper) {
    // The limit is passed on as the collector's maximum batch size, and a fresh collector is made
    // per call.
    return new HdfsHistoryEventCollector(mgmtServiceLocator, limit,
      startTime, endTime, filters, sslHelper);
  }

  private static class HdfsHistoryEventCollector
    extends AbstractNavigatorHistoryEventCollector<AvroHdfsAuditEvent,
      HdfsHistoryEventWrapper> {

    HdfsHistoryEventCollector(MgmtServiceLocator mgmtServiceLocator,
      Integer maximumBatchSize, Instant rangeStart, Instant rangeEnd,
      Collection<Filter> filters, SslHelper sslHelper) {
      super(mgmtServiceLocator, HdfsHistoryEventWrapper.class,
        maximumBatchSize, rangeStart, rangeEnd, filters, sslHelper);
    }

    @Override
    protected String getUri() {
      return "hdfs";
    }

  }

}
