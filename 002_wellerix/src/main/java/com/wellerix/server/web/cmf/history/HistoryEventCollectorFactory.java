package com.wellerix.server.web.cmf.history;

import com.wellerix.cmf.security.components.SslHelper;
import com.wellerix.filter.Filter;
import com.wellerix.filter.FilterDefinition;

import java.util.Collection;
import java.util.List;

import org.joda.time.Instant;

/**
 * Makes the collectors of one source of history events.
 */
public interface HistoryEventCollectorFactory {

  /**
   * The filters this source offers on the page of the given entity and service type (either may
   * be null), or null when the source does not apply there.
   */
  List<FilterDefinition> getFilterDefinitions(String entityType, String serviceType);

  HistoryEventCollector newInstance(Integer offset, Integer limit, Instant startTime,
      Instant endTime, Collection<Filter> filters, SslHelper sslHelper);
}
