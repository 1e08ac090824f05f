/*
 * Builds collectors that fetch Hive audit events through the shared navigator collector base, and
 * reports which filters apply to them. newInstance constructs a private collector subclass from
 * the stored locator plus the request's limit, time range, filters and SSL helper. That subclass
 * fixes the base class to AvroHiveAuditEvent and HiveHistoryEventWrapper and answers getUri with
 * "hive". getFilterDefinitions returns the fixed filter list only when the inherited isApplicable
 * test matches.
 */
package com.wellerix.server.web.cmf.history.navigator.hive;

import com.wellerix.cmf.security.components.SslHelper;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.filter.Filter;
import com.wellerix.filter.FilterDefinition;
import com.wellerix.navigator.ipc.AvroHiveAuditEvent;
import com.wellerix.server.filter.FilterDefinitions;
import com.wellerix.server.web.cmf.history.HistoryEventCollector;
import com.wellerix.server.web.cmf.history.navigator.AbstractNavigatorHistoryEventCollector;
import com.wellerix.server.web.cmf.history.navigator.AbstractNavigatorHistoryEventCollectorFactory;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;

import org.joda.time.Instant;

/**
 * A factory to create instances of {@link HiveHistoryEventCollector}s.
 */
public class HiveHistoryEventCollectorFactory extends
  AbstractNavigatorHistoryEventCollectorFactory {

  /**
   * Adds resource path and database filters alongside the table filter; the list is immutable,
   * shared and returned in this order.
   */
  private final static List<FilterDefinition> FILTER_DEFINITIONS =
    ImmutableList.of(FilterDefinitions.USERNAME,
      FilterDefinitions.IMPERSONATOR,
      FilterDefinitions.COMMAND,
      FilterDefinitions.SERVICE,
      FilterDefinitions.IP_ADDRESS,
      FilterDefinitions.TABLE,
      FilterDefinitions.RESOURCE_PATH,
      FilterDefinitions.DATABASE,
      FilterDefinitions.ALLOWED);

  private final MgmtServiceLocator mgmtServiceLocator;

  public HiveHistoryEventCollectorFactory(MgmtServiceLocator mgmtServiceLocator) {
    // Gives the base factory the literal "HIVE"; this class does not keep it.
    super("HIVE");
    this.mgmtServiceLocator = mgmtServiceLocator;
  }

  @Override
  public HistoryEventCollector newInstance(
    Integer offset,
    Integer limit, Instant startTime, Instant endTime,
    Collection<Filter> filters, SslHelper sslHelper) {

    // The limit becomes the collector's query limit, which the base class receives as its batch
    // size, and each call creates a new collector.
    return new HiveHistoryEventCollector(mgmtServiceLocator,
      limit, startTime, endTime, filters, sslHelper);
  }

  @Override
  public List<FilterDefinition> getFilterDefinitions(String entityType,
    String serviceType) {
    // Non-matching entity or service types yield null rather than an empty list.
    return isApplicable(entityType, serviceType) ?
      FILTER_DEFINITIONS : null;
  }

  private static class HiveHistoryEventCollector
    extends AbstractNavigatorHistoryEventCollector<AvroHiveAuditEvent,
      HiveHistoryEventWrapper>
  {

    HiveHistoryEventCollector(MgmtServiceLocator mgmtServiceLocator,
        Integer queryLimit,
        Instant start, Instant end, Collection<Filter> filters, SslHelper sslHelper) {
      super(mgmtServiceLocator, HiveHistoryEventWrapper.class, queryLimit,
          start, end, filters, sslHelper);
    }

    @Override
    protected String getUri() {
      return "hive";
    }

  }
}
