/*
 * Builds collectors that fetch HBase audit events through the shared navigator collector base, and
 * reports which filters those events support. newInstance passes the locator given at construction
 * to a private collector subclass, together with the request's limit, time range, filters and SSL
 * helper. That subclass binds the base class to AvroHBaseAuditEvent and HBaseHistoryEventWrapper
 * and returns the "hbase" string from getUri. getFilterDefinitions offers the fixed filter list
 * only when the inherited isApplicable check passes for the given entity and service type.
 */
package com.wellerix.server.web.cmf.history.navigator.hbase;

import com.wellerix.cmf.security.components.SslHelper;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.filter.Filter;
import com.wellerix.filter.FilterDefinition;
import com.wellerix.navigator.ipc.AvroHBaseAuditEvent;
import com.wellerix.server.filter.FilterDefinitions;
import com.wellerix.server.web.cmf.history.HistoryEventCollector;
import com.wellerix.server.web.cmf.history.navigator.AbstractNavigatorHistoryEventCollector;
import com.wellerix.server.web.cmf.history.navigator.AbstractNavigatorHistoryEventCollectorFactory;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;

import org.joda.time.Instant;

/**
 * A factory for creating HBase history event collectors.
 */
public class HBaseHistoryEventCollectorFactory
  extends AbstractNavigatorHistoryEventCollectorFactory
{
  /**
   * A single immutable list shared by every call that passes the applicability check, and callers
   * receive it in this order; attempts to modify it throw UnsupportedOperationException.
   */
  private final static List<FilterDefinition> FILTER_DEFINITIONS =
    ImmutableList.of(FilterDefinitions.USERNAME,
      FilterDefinitions.IMPERSONATOR,
      FilterDefinitions.COMMAND,
      FilterDefinitions.SERVICE,
      FilterDefinitions.TABLE,
      FilterDefinitions.FAMILY,
      FilterDefinitions.QUALIFIER,
      FilterDefinitions.IP_ADDRESS,
      FilterDefinitions.ALLOWED);

  private final MgmtServiceLocator mgmtServiceLocator;

  public HBaseHistoryEventCollectorFactory(
    MgmtServiceLocator mgmtServiceLocator) {
    // Hands the literal "HBASE" to the base factory; this subclass keeps no copy of it.
    super("HBASE");
    this.mgmtServiceLocator = mgmtServiceLocator;
  }

  @Override
  public List<FilterDefinition> getFilterDefinitions(String entityType,
    String serviceType) {
    // Returns null rather than an empty list when the check fails, so callers must test for null
    // before iterating.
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
    // Each call builds a new collector, and the limit becomes that collector's maximum batch size.
    return new HBaseHistoryEventCollector(mgmtServiceLocator, limit,
      startTime, endTime, filters, sslHelper);
  }

  private static class HBaseHistoryEventCollector
    extends AbstractNavigatorHistoryEventCollector<AvroHBaseAuditEvent,
      HBaseHistoryEventWrapper> {

    HBaseHistoryEventCollector(MgmtServiceLocator mgmtServiceLocator,
        Integer maximumBatchSize, Instant rangeStart, Instant rangeEnd,
        Collection<Filter> filters, SslHelper sslHelper) {
      super(mgmtServiceLocator, HBaseHistoryEventWrapper.class,
        maximumBatchSize, rangeStart, rangeEnd, filters, sslHelper);
    }

    @Override
    protected String getUri() {
      return "hbase";
    }

  }

}
