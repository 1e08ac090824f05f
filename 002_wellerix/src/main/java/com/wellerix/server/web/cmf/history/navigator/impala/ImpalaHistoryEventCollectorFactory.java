/*
 * Supplies the history framework with collectors that read Impala audit events, along with the
 * filters those events support. The factory passes the "IMPALA" key to its Navigator base class.
 * Each new collector it builds receives the service locator, time window, limit, filters and SSL
 * helper. The collector itself adds only the "impala" URI and binds the base class to
 * AvroImpalaAuditEvent records wrapped by ImpalaHistoryEventWrapper.
 */
package com.wellerix.server.web.cmf.history.navigator.impala;

import com.wellerix.cmf.security.components.SslHelper;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.filter.Filter;
import com.wellerix.filter.FilterDefinition;
import com.wellerix.navigator.ipc.AvroImpalaAuditEvent;
import com.wellerix.server.filter.FilterDefinitions;
import com.wellerix.server.web.cmf.history.HistoryEventCollector;
import com.wellerix.server.web.cmf.history.navigator.AbstractNavigatorHistoryEventCollector;
import com.wellerix.server.web.cmf.history.navigator.AbstractNavigatorHistoryEventCollectorFactory;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;

import org.joda.time.Instant;

/**
 * Creates Navigator history event collectors and provides filter information for Impala.
 */
public class ImpalaHistoryEventCollectorFactory extends AbstractNavigatorHistoryEventCollectorFactory {

  /**
   * Immutable and shared by every call, so no caller can alter the filters this source advertises.
   */
  private static final List<FilterDefinition> FILTER_DEFINITIONS = ImmutableList.of(
      FilterDefinitions.USERNAME,
      FilterDefinitions.IMPERSONATOR,
      FilterDefinitions.COMMAND,
      FilterDefinitions.SERVICE,
      FilterDefinitions.IP_ADDRESS,
      FilterDefinitions.TABLE,
      FilterDefinitions.DATABASE,
      FilterDefinitions.ALLOWED);

  private final MgmtServiceLocator mgmtServiceLocator;

  public ImpalaHistoryEventCollectorFactory(MgmtServiceLocator mgmtServiceLocator) {
    super("IMPALA");
    this.mgmtServiceLocator = mgmtServiceLocator;
  }

  /**
   * Builds a fresh collector for each request; the service locator is the only state the factory
   * carries between requests.
   */
  @Override
  public HistoryEventCollector newInstance(Integer offset, Integer limit, Instant startTime,
                                           Instant endTime, Collection<Filter> filters,
                                           SslHelper sslHelper) {
    return new ImpalaHistoryEventCollector(mgmtServiceLocator, limit,
        startTime, endTime, filters, sslHelper);
  }

  @Override
  public List<FilterDefinition> getFilterDefinitions(String entityType, String serviceType) {
    // Returns null rather than an empty list when the inherited isApplicable check rejects the
    // entity and service type.
    return isApplicable(entityType, serviceType) ? FILTER_DEFINITIONS : null;
  }

  private static class ImpalaHistoryEventCollector extends AbstractNavigatorHistoryEventCollector<
      AvroImpalaAuditEvent, ImpalaHistoryEventWrapper> {

    ImpalaHistoryEventCollector(MgmtServiceLocator mgmtServiceLocator, Integer limit,
                                Instant startTime, Instant endTime, Collection<Filter> filters,
                                SslHelper sslHelper) {
      super(mgmtServiceLocator, ImpalaHistoryEventWrapper.class, limit,
          startTime, endTime, filters, sslHelper);
    }

    /**
     * This URI is the only Impala-specific piece the collector adds; reading, filtering and
     * wrapping are inherited.
     */
    @Override
    protected String getUri() {
      return "impala";
    }

  }

}
