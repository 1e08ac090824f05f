/*
 * Receives audit events written by the services' plugins and answers audit queries. A write turns
 * each Avro event into its database entity and lets the shared tracker drop coalesced repeats. It
 * groups the remaining entities by class, stores every group in one transaction and publishes them
 * only after the commit. Each query opens its own NavigatorEntityManager through query, which also
 * keeps the read-request metrics. setTrackers and stop act on the same tracker that writes
 * consult, so a tracker change applies to the next events written.
 */
package com.wellerix.navigator;

import com.wellerix.enterprise.audit.AuditEventTracker;
import com.wellerix.enterprise.dbpartition.PartitionDesignator;
import com.wellerix.navigator.audit.metrics.NavServerPerfMetrics;
import com.wellerix.navigator.ipc.AvroAuditEvent;
import com.wellerix.navigator.ipc.AvroHBaseAuditEvent;
import com.wellerix.navigator.ipc.AvroHdfsAuditEvent;
import com.wellerix.navigator.ipc.AvroHiveAuditEvent;
import com.wellerix.navigator.ipc.AvroImpalaAuditEvent;
import com.wellerix.navigator.ipc.HBaseQAEResponse;
import com.wellerix.navigator.ipc.HdfsQAEResponse;
import com.wellerix.navigator.ipc.HiveQAEResponse;
import com.wellerix.navigator.ipc.ImpalaQAEResponse;
import com.wellerix.navigator.ipc.NavigatorIPC;
import com.wellerix.navigator.ipc.QAERequest;
import com.wellerix.navigator.ipc.WAERequest;
import com.wellerix.navigator.model.DbHBaseAuditEvent;
import com.wellerix.navigator.model.DbHdfsAuditEvent;
import com.wellerix.navigator.model.DbHiveAuditEvent;
import com.wellerix.navigator.model.DbImpalaAuditEvent;
import com.wellerix.navigator.model.NavigatorAuditEvent;
import com.wellerix.navigator.tracker.TrackerConfig;
import com.google.common.base.Function;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The audit server's IPC endpoint: the audit plugins of the services write their events here,
 * and audit events are queried from here.
 *
 * Written events pass the event tracker of their service first; repeats that it coalesces are
 * only counted. The rest are stored in the partition of their time and published to the audit
 * stream logs.
 */
public class NavigatorIPCImpl implements NavigatorIPC {
  private static final Logger LOG = LoggerFactory.getLogger(NavigatorIPCImpl.class);

  private final EntityManagerFactory emf;
  private final int batchSize;
  private final NavigatorCounters counters;
  private final PartitionDesignator designator;
  private final AuditEventTracker tracker;
  private final NavServerPerfMetrics perfMetrics;
  /**
   * One publisher serves the endpoint's whole lifetime, and it only receives events whose
   * transaction committed.
   */
  private final AuditEventPublisher publisher = new AuditEventPublisher();

  public NavigatorIPCImpl(EntityManagerFactory emf, int batchSize, NavigatorCounters counters,
      PartitionDesignator designator, int maxTrackedEvents, NavServerPerfMetrics perfMetrics) {
    this.emf = emf;
    this.batchSize = batchSize;
    this.counters = counters;
    this.designator = designator;
    // The tracker is built with the limit of remembered events; its per-service rules arrive later
    // through setTrackers.
    this.tracker = new AuditEventTracker(maxTrackedEvents);
    this.perfMetrics = perfMetrics;
  }

  /**
   * Replaces the event trackers, by service name; services without one keep every event.
   */
  public void setTrackers(Map<String, ? extends TrackerConfig> configs) {
    tracker.setTrackers(configs);
  }

  @Override
  public Void writeAuditEvents(WAERequest request) {
    String serviceName = request.getServiceName();
    // The whole request reaches the counters before any event is converted, skipped or coalesced
    // below.
    counters.updateAuditCounters(request);

    // persistWithJdbc takes events of one type at a time.
    ListMultimap<Class<?>, NavigatorAuditEvent> byType = ArrayListMultimap.create();
    for (AvroAuditEvent wrapper : request.getEvents()) {
      Object event = wrapper.getEvent();
      // Records that are none of the four audit event types are skipped before the tracker sees
      // them, so they are neither stored nor counted as coalesced.
      NavigatorAuditEvent dbEvent = toDbEvent(event);
      if (dbEvent == null) {
        continue;
      }
      // The tracker gets the Avro event, not the entity, together with the service name that
      // selects its rules.
      if (!tracker.accept(serviceName, event)) {
        counters.incrementCoalesceCount(serviceName);
        continue;
      }
      byType.put(dbEvent.getClass(), dbEvent);
    }
    // When every event was skipped or coalesced, no entity manager or transaction is opened and
    // nothing is published.
    if (byType.isEmpty()) {
      return null;
    }

    NavigatorEntityManager nem = new NavigatorEntityManager(emf, batchSize, designator);
    try {
      nem.begin();
      // Guava's ArrayListMultimap hands out List views from asMap, which is what lets the cast
      // below hold.
      for (Collection<NavigatorAuditEvent> events : byType.asMap().values()) {
        nem.persistWithJdbc((List<NavigatorAuditEvent>) events);
      }
      nem.commit();
    } catch (RuntimeException e) {
      nem.rollback();
      LOG.error("Failed to store {} audit events of {}", byType.size(), serviceName);
      throw e;
    } finally {
      nem.close();
    }
    // Publishing runs only after a successful commit and after close, so a failure while
    // publishing leaves the events stored.
    publisher.publish(Lists.newArrayList(byType.values()));
    return null;
  }

  /**
   * The database form of an Avro audit event; null for other records (such as the end of a
   * stream) and for no record.
   */
  private static NavigatorAuditEvent toDbEvent(Object event) {
    if (event instanceof AvroHdfsAuditEvent) {
      return new DbHdfsAuditEvent((AvroHdfsAuditEvent) event);
    } else if (event instanceof AvroHBaseAuditEvent) {
      return new DbHBaseAuditEvent((AvroHBaseAuditEvent) event);
    } else if (event instanceof AvroHiveAuditEvent) {
      return new DbHiveAuditEvent((AvroHiveAuditEvent) event);
    } else if (event instanceof AvroImpalaAuditEvent) {
      return new DbImpalaAuditEvent((AvroImpalaAuditEvent) event);
    }
    return null;
  }

  @Override
  public HdfsQAEResponse queryHdfsAudits(final QAERequest request) {
    return query(new Function<NavigatorEntityManager, HdfsQAEResponse>() {
      @Override
      public HdfsQAEResponse apply(NavigatorEntityManager nem) {
        return nem.queryHdfsAudits(request);
      }
    });
  }

  @Override
  public HBaseQAEResponse queryHBaseAudits(final QAERequest request) {
    return query(new Function<NavigatorEntityManager, HBaseQAEResponse>() {
      @Override
      public HBaseQAEResponse apply(NavigatorEntityManager nem) {
        return nem.queryHBaseAudits(request);
      }
    });
  }

  @Override
  public HiveQAEResponse queryHiveAudits(final QAERequest request) {
    return query(new Function<NavigatorEntityManager, HiveQAEResponse>() {
      @Override
      public HiveQAEResponse apply(NavigatorEntityManager nem) {
        return nem.queryHiveAudits(request);
      }
    });
  }

  @Override
  public ImpalaQAEResponse queryImpalaAudits(final QAERequest request) {
    return query(new Function<NavigatorEntityManager, ImpalaQAEResponse>() {
      @Override
      public ImpalaQAEResponse apply(NavigatorEntityManager nem) {
        return nem.queryImpalaAudits(request);
      }
    });
  }

  /** Runs the query in a read-only transaction, counted as a read request. */
  private <T> T query(Function<NavigatorEntityManager, T> query) {
    // The active-request count goes up before the entity manager is made and comes down in
    // finally, so it stays balanced when the query throws; close in the same finally runs on both
    // paths.
    perfMetrics.incrementActiveReadRequests();
    perfMetrics.updateReadRequestRate();
    NavigatorEntityManager nem = new NavigatorEntityManager(emf, designator);
    try {
      nem.beginForRollbackAndReadonly();
      return query.apply(nem);
    } finally {
      perfMetrics.decrementActiveReadRequests();
      nem.close();
    }
  }

  /** After stop every written event is kept. */
  public void stop() {
    tracker.stop();
  }
}
