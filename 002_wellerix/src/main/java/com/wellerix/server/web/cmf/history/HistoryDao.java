package com.wellerix.server.web.cmf.history;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.security.components.SslHelper;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.filter.Filter;
import com.wellerix.filter.FilterDefinition;
import com.wellerix.server.filter.FilterDefinitions;
import com.wellerix.server.web.cmf.history.navigator.AbstractNavigatorHistoryEventCollectorFactory;
import com.wellerix.server.web.cmf.history.navigator.hbase.HBaseHistoryEventCollectorFactory;
import com.wellerix.server.web.cmf.history.navigator.hdfs.HdfsHistoryEventCollectorFactory;
import com.wellerix.server.web.cmf.history.navigator.hive.HiveHistoryEventCollectorFactory;
import com.wellerix.server.web.cmf.history.navigator.impala.ImpalaHistoryEventCollectorFactory;
import com.wellerix.server.web.cmf.history.scm.ScmHistoryEventCollectorFactory;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.PeekingIterator;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;
import java.util.Set;

import javax.persistence.EntityManagerFactory;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds history events in all sources: the server's own audits and, when the audit server is
 * licensed and present, the audit events of the services that it collects. The events of the
 * sources are merged newest first; offset and limit apply to the merged events.
 */
public class HistoryDao {
  private static final Logger LOG = LoggerFactory.getLogger(HistoryDao.class);

  /**
   * The audit query properties of the API whose filter definitions have other names; the other
   * properties have the same names.
   */
  private static final Map<String, String> API_PROPERTY_NAMES = ImmutableMap.of(
      "ipAddress", FilterDefinitions.IP_ADDRESS.getPropertyName(),
      "hostIpAddress", FilterDefinitions.HOST_IP_ADDRESS.getPropertyName(),
      "table", FilterDefinitions.TABLE.getPropertyName(),
      "database", FilterDefinitions.DATABASE.getPropertyName());

  private final ServiceDataProvider serviceDataProvider;
  private final MgmtServiceLocator mgmtServiceLocator;
  final List<HistoryEventCollectorFactory> collectorFactories = Lists.newArrayList();

  public HistoryDao(EntityManagerFactory entityManagerFactory,
      ServiceDataProvider serviceDataProvider) {
    this.serviceDataProvider = serviceDataProvider;
    this.mgmtServiceLocator = new MgmtServiceLocator(entityManagerFactory,
        serviceDataProvider.getServiceHandlerRegistry());
    collectorFactories.add(new ScmHistoryEventCollectorFactory(entityManagerFactory));
    collectorFactories.add(new HdfsHistoryEventCollectorFactory(mgmtServiceLocator));
    collectorFactories.add(new HBaseHistoryEventCollectorFactory(mgmtServiceLocator));
    collectorFactories.add(new HiveHistoryEventCollectorFactory(mgmtServiceLocator));
    collectorFactories.add(new ImpalaHistoryEventCollectorFactory(mgmtServiceLocator));
  }

  /** Whether an audit server is configured in the management service. */
  boolean isNavigatorRunning() {
    try {
      return mgmtServiceLocator.getNavigatorURL() != null;
    } catch (Exception e) {
      LOG.warn("Unable to locate the audit server.", e);
      return false;
    }
  }

  private boolean isNavigatorAvailable() {
    return serviceDataProvider.getFeatureManager().hasFeature(ProductState.Feature.NAVIGATOR)
        && isNavigatorRunning();
  }

  /** The factories of the sources that can be read now. */
  private List<HistoryEventCollectorFactory> activeFactories() {
    boolean withNavigator = isNavigatorAvailable();
    List<HistoryEventCollectorFactory> factories = Lists.newArrayList();
    for (HistoryEventCollectorFactory factory : collectorFactories) {
      if (withNavigator || !(factory instanceof AbstractNavigatorHistoryEventCollectorFactory)) {
        factories.add(factory);
      }
    }
    return factories;
  }

  /** The filters offered on the global history page. */
  public Set<FilterDefinition> historyFilters() {
    return historyFilters(null, null);
  }

  /** The filters of all sources that apply to the page of the entity and service type. */
  public Set<FilterDefinition> historyFilters(String entityType, String serviceType) {
    Set<FilterDefinition> definitions = Sets.newLinkedHashSet();
    for (HistoryEventCollectorFactory factory : activeFactories()) {
      List<FilterDefinition> factoryDefinitions =
          factory.getFilterDefinitions(entityType, serviceType);
      if (factoryDefinitions != null) {
        definitions.addAll(factoryDefinitions);
      }
    }
    return definitions;
  }

  /**
   * The events between the start and end time (milliseconds) that match all filters, newest
   * first, skipping offset events and returning at most limit (no limit when null). With
   * useApiPropertyNames the filters name their properties as the API's audit queries do, and are
   * read under the names of the filter definitions. A source that does not know every filter is
   * left out, and so is a source that cannot be read.
   */
  public HistoryEventIterator findHistoryEvents(List<Filter> filters, long startTime,
      long endTime, Integer offset, Integer limit, boolean useApiPropertyNames,
      SslHelper sslHelper) {
    List<Filter> sourceFilters = useApiPropertyNames ? fromApiPropertyNames(filters) : filters;
    List<HistoryEventIterator> sources = Lists.newArrayList();
    for (HistoryEventCollectorFactory factory : activeFactories()) {
      HistoryEventCollector collector = factory.newInstance(offset, limit,
          new Instant(startTime), new Instant(endTime), sourceFilters, sslHelper);
      if (!collector.isApplicable()) {
        continue;
      }
      try {
        sources.add(collector.call());
      } catch (Exception e) {
        LOG.warn("Leaving out an unavailable source of history events.", e);
      }
    }
    return new MergingIterator(sources, offset == null ? 0 : offset, limit);
  }

  /** Copies of the filters under the property names of the filter definitions. */
  private static List<Filter> fromApiPropertyNames(List<Filter> filters) {
    List<Filter> renamed = Lists.newArrayListWithCapacity(filters.size());
    for (Filter filter : filters) {
      String propertyName = API_PROPERTY_NAMES.get(filter.getPropertyName());
      renamed.add(propertyName == null ? filter :
          new Filter(propertyName, filter.getCompareType(), filter.getValues()));
    }
    return renamed;
  }

  private static void closeQuietly(List<HistoryEventIterator> iterators) {
    for (HistoryEventIterator iterator : iterators) {
      try {
        iterator.close();
      } catch (IOException e) {
        LOG.warn("Unable to close a source of history events.", e);
      }
    }
  }

  /**
   * Merges iterators that each return their events newest first into one such iterator.
   */
  private static final class MergingIterator implements HistoryEventIterator {
    private static final Comparator<PeekingIterator<HistoryEvent>> NEWEST_FIRST =
        new Comparator<PeekingIterator<HistoryEvent>>() {
          @Override
          public int compare(PeekingIterator<HistoryEvent> a, PeekingIterator<HistoryEvent> b) {
            return b.peek().getTimestamp().compareTo(a.peek().getTimestamp());
          }
        };

    private final List<HistoryEventIterator> sources;
    private final PriorityQueue<PeekingIterator<HistoryEvent>> heads;
    private final Integer limit;
    private int returned = 0;
    private int toSkip;

    MergingIterator(List<HistoryEventIterator> sources, int offset, Integer limit) {
      this.sources = sources;
      this.heads = new PriorityQueue<PeekingIterator<HistoryEvent>>(
          Math.max(1, sources.size()), NEWEST_FIRST);
      this.toSkip = offset;
      this.limit = limit;
      for (HistoryEventIterator source : sources) {
        try {
          if (source.hasNext()) {
            heads.add(Iterators.peekingIterator(source));
          }
        } catch (RuntimeException e) {
          LOG.warn("Leaving out an unavailable source of history events.", e);
        }
      }
    }

    private HistoryEvent take() {
      PeekingIterator<HistoryEvent> head = heads.poll();
      HistoryEvent event = head.next();
      if (head.hasNext()) {
        heads.add(head);
      }
      return event;
    }

    @Override
    public boolean hasNext() {
      if (limit != null && returned >= limit) {
        return false;
      }
      while (toSkip > 0 && !heads.isEmpty()) {
        take();
        toSkip--;
      }
      return !heads.isEmpty();
    }

    @Override
    public HistoryEvent next() {
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      returned++;
      return take();
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }

    @Override
    public void close() throws IOException {
      heads.clear();
      closeQuietly(sources);
    }
  }
}
