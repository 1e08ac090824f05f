/*
 * Lists diagnostics events newest first within an optional time window, with offset and limit
 * paging. The window clause and its parameter bindings are driven by the same -1 checks. A static
 * helper saves a single event in its own entity manager and transaction, rolling back and logging
 * if that fails.
 */
package com.wellerix.cmf.persist;

import com.wellerix.cmf.model.DbDiagnosticsEvent;
import com.google.common.base.Preconditions;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.TypedQuery;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbDiagnosticsEventDao extends DbBaseDAO2<DbDiagnosticsEvent> {
  private static final Logger LOG = LoggerFactory.getLogger(DbDiagnosticsEventDao.class);

  public DbDiagnosticsEventDao(EntityManager em) {
    super(em);
  }

  @Override
  Class<DbDiagnosticsEvent> getDbClass() {
    return DbDiagnosticsEvent.class;
  }

  public List<DbDiagnosticsEvent> getEvents(long startTime, long endTime,
      int offset, int limit) {
    // followsPredicate is false because the window is the whole WHERE clause here, with nothing
    // before it to join with AND.
    final String timeRangeCondition = getTimeRangeCondition(startTime, endTime,
        false /* followsPredicate */);

    final TypedQuery<DbDiagnosticsEvent> query =
        entityManager.createQuery("SELECT a FROM " + DbDiagnosticsEvent.class.getName() + " a " +
            (timeRangeCondition.isEmpty() ? "" : "WHERE " + timeRangeCondition) +
            "ORDER BY a.eventTime DESC", DbDiagnosticsEvent.class);

    query.setFirstResult(offset);
    query.setMaxResults(limit);
    addTimeRangeParameters(query, startTime, endTime);

    return query.getResultList();
  }

    /**
     * The window is half-open, eventTime in [start, end), with -1 leaving a side open. Start 100
     * and end 200 give "a.eventTime >= :startTime AND a.eventTime < :endTime ". With
     * followsPredicate true the result gets a leading AND.
     */
    private String getTimeRangeCondition(long startTime, long endTime,
                                       boolean followsPredicate) {
    String timeRangeCondition = "";
    if (startTime != -1L) {
      timeRangeCondition += "a.eventTime >= :startTime ";
    }
    if (endTime != -1L) {
      if (startTime != -1L) {
        timeRangeCondition += "AND ";
      }
      timeRangeCondition += "a.eventTime < :endTime ";
    }
    if (followsPredicate && !timeRangeCondition.isEmpty()) {
      timeRangeCondition = "AND " + timeRangeCondition;
    }
    return timeRangeCondition;
  }

  private void addTimeRangeParameters(final TypedQuery<DbDiagnosticsEvent> query,
      long startTime, long endTime) {
    // Binds only the bounds that getTimeRangeCondition put in the text; an extra or missing
    // binding would make JPA fail.
    if (startTime != -1L) {
      query.setParameter("startTime", new Instant(startTime));
    }
    if (endTime != -1L) {
      query.setParameter("endTime", new Instant(endTime));
    }
  }

  // If this call fails, the transaction is rolled back and the failure is
  // only logged.
  public static void persist(EntityManagerFactory emf, DbDiagnosticsEvent event) {
    Preconditions.checkNotNull(event);
    // Uses a fresh CmfEntityManager from the factory, independent of any DAO instance, and always
    // closes it in the finally block.
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();
      em.persistEntity(event);
      em.commit();
    } catch (RuntimeException e) {
      em.rollback();
      LOG.warn("Failed to persist diagnostics event: " + event.toString());
    } finally {
      em.close();
    }
  }
}
