/*
 * Serves configuration-management audit history by querying DbAudit rows from the database. The
 * factory offers one fixed filter list for every entity and service type and creates one collector
 * per request. The collector's call hands the collector itself to a
 * HibernateHistoryEventWrappingIterator as its source of rows. getFromOffset strips the Allowed
 * filter and answers it in memory, then runs the remaining filters, time window, offset and limit
 * as a read-only query.
 */
package com.wellerix.server.web.cmf.history.scm;

import com.wellerix.cmf.model.DbAudit;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.security.components.SslHelper;
import com.wellerix.filter.Filter;
import com.wellerix.filter.FilterDefinition;
import com.wellerix.server.filter.FilterDefinitions;
import com.wellerix.server.web.cmf.history.HibernateHistoryEventWrappingIterator;
import com.wellerix.server.web.cmf.history.HistoryEventCollector;
import com.wellerix.server.web.cmf.history.HistoryEventCollectorFactory;
import com.wellerix.server.web.cmf.history.HistoryEventIterator;
import com.wellerix.server.web.cmf.history.HistoryEventWrappingCollector;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManagerFactory;

import org.joda.time.Instant;

public class ScmHistoryEventCollectorFactory implements HistoryEventCollectorFactory {

  private static final List<FilterDefinition> FILTER_DEFINITIONS = ImmutableList.of(
      FilterDefinitions.ALLOWED,
      FilterDefinitions.IP_ADDRESS,
      FilterDefinitions.USERNAME,
      FilterDefinitions.COMMAND,
      FilterDefinitions.SERVICE,
      FilterDefinitions.ROLE,
      FilterDefinitions.HOST_IP_ADDRESS);

  private EntityManagerFactory entityManagerFactory;

  public ScmHistoryEventCollectorFactory(EntityManagerFactory entityManagerFactory) {
    this.entityManagerFactory = entityManagerFactory;
  }

  @Override
  public List<FilterDefinition> getFilterDefinitions(String entityType, String serviceType) {
    // Ignores both arguments, so these filters are offered for every entity and service type.
    return FILTER_DEFINITIONS;
  }

  @Override
  public HistoryEventCollector newInstance(Integer offset, Integer limit,
                                           Instant startTime, Instant endTime, Collection<Filter> filters,
                                           SslHelper sslHelper /*ignored*/) {
    return new ScmHistoryEventCollector(entityManagerFactory, offset, limit,
        startTime, endTime, filters);
  }

  /**
   * Always true, matching the unconditional filter list above.
   */
  protected boolean isApplicable(String entityType, String serviceType) {
    return true;
  }

  private static final class ScmHistoryEventCollector implements HistoryEventWrappingCollector<DbAudit> {

    EntityManagerFactory entityManagerFactory;
    private final Integer limit;
    private final Instant startTime;
    private final Instant endTime;
    private final Collection<Filter> filters;

    private ScmHistoryEventCollector(EntityManagerFactory entityManagerFactory,
                                     Integer offset, Integer limit,
                                     Instant startTime, Instant endTime,
                                     Collection<Filter> filters) {
      this.entityManagerFactory = entityManagerFactory;
      this.limit = limit;
      this.startTime = startTime;
      this.endTime = endTime;
      // Copied into a new list because removeAllowedFilter removes from it; the caller's
      // collection is left untouched.
      this.filters = Lists.newArrayList(filters);
    }

    @Override
    public HistoryEventIterator call() throws Exception {
      // The iterator starts at offset zero; the offset to read from is passed to
      // getFromOffset.
      return new HibernateHistoryEventWrappingIterator<DbAudit, ScmHistoryEventWrapper>(
          entityManagerFactory, this, 0,
          ScmHistoryEventWrapper.class);
    }

    @Override
    public Iterator<DbAudit> getFromOffset(int offset) {
      // The Allowed filter is answered here instead of being passed to the audit query with the
      // other filters.
      Filter allowedFilter = removeAllowedFilter();
      if (!isAllowed(allowedFilter)) {
        // When the filter asks for disallowed events, the page is empty and the database is never
        // queried.
        return ImmutableSet.<DbAudit>of().iterator();
      }

      CmfEntityManager cmfEntityManager = new CmfEntityManager(entityManagerFactory);
      try {
        // Starts a read-only transaction meant for rollback. The audits are read into a list
        // before close runs in the finally block, which executes on both success and failure.
        cmfEntityManager.beginForRollbackAndReadonly();
        List<DbAudit> audits =
            cmfEntityManager.getAuditDao().getAudits(filters, startTime, endTime, offset, limit);
        return audits.iterator();
      } finally {
        cmfEntityManager.close();
      }
    }

    /**
     * Removes the 'Allowed' filter from the filters and returns it if it was found,
     * or null if it wasn't.
     */
    private Filter removeAllowedFilter() {
      // The method returns right after the removal, so the for-each loop never advances over the
      // changed list, which would raise ConcurrentModificationException.
      for (Filter filter: filters) {
        if (FilterDefinitions.ALLOWED.getPropertyName().equals(filter.getPropertyName())) {
          Filter allowedFilter= filter;
          filters.remove(allowedFilter);
          return allowedFilter;
        }
      }
      return null;
    }

    /**
     * A missing filter or an empty value list means no restriction. Only the first value counts:
     * "YES", "y" or "True" pass, "1" must match exactly, and anything else, such as "no" or "0",
     * returns false.
     */
    private boolean isAllowed(Filter allowed) {
      if (allowed == null) {
        return true;
      }

      List<String> values = allowed.getValues();
      if (values.size() < 1) {
        return true;
      }
      String value = values.get(0);
      return "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value)
          || "y".equalsIgnoreCase(value) || "1".equals(value);
    }

    /**
     * Checks the current filter list against this source's definitions.
     */
    @Override
    public boolean isApplicable() {
      return FilterDefinitions.allFiltersApplyToDefinitions(FILTER_DEFINITIONS, filters);
    }

  }
}
