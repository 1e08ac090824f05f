/*
 * Loads config revisions through JPA queries that are scoped to either a service or a config
 * container, with most results newest first. The range queries build JPQL text from optional
 * pieces, a visibility prefix and a time-range suffix, and then bind only the parameters whose
 * pieces were added, so the condition and parameter helpers must stay in step. The most-recent and
 * previous-visible lookups reuse the range queries with -1 bounds and a row limit. The id lookups
 * filter by owner and an id list.
 */
package com.wellerix.cmf.persist;

import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbConfigRevision;
import com.wellerix.cmf.model.DbService;
import com.google.common.base.Preconditions;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.joda.time.Instant;

public class DbConfigRevisionDao extends DbBaseDAO2<DbConfigRevision> {

  public DbConfigRevisionDao(EntityManager em) {
    super(em);
  }

  @Override
  Class<DbConfigRevision> getDbClass() {
    return DbConfigRevision.class;
  }

  /**
   * Returns the most recent config revisions for a given service, ordered by
   * descending creation time.
   */
  public List<DbConfigRevision> getMostRecentConfigRevisions(DbService service,
      int numConfigRevisions, boolean visibleOnly) {
    // Passing -1 for both bounds drops the time filter, so offset 0 and the limit return the first
    // N rows of the newest-first ordering.
    return getConfigRevisions(service, -1L, -1L, 0, numConfigRevisions, visibleOnly);
  }

  /**
   * Returns the most recent config revisions for a given container, ordered by
   * descending creation time.
   */
  public List<DbConfigRevision> getMostRecentContainerConfigRevisions(DbConfigContainer cc, int numConfigRevisions, boolean visibleOnly) {
    return getContainerConfigRevisions(cc, -1L, -1L, 0, numConfigRevisions, visibleOnly);
  }

  public List<DbConfigRevision> getConfigRevisions(DbService service,
      long startTime, long endTime, int offset, int limit, boolean visibleOnly) {
    String timeRangeCondition = getTimeRangeCondition(startTime, endTime);
    String visibleCondition = getVisibilityCondition(visibleOnly);
    // The visibility piece ends with "AND " and must come right before the owner condition, while
    // the time piece starts with "AND " and must follow it; any other order yields malformed JPQL.
    TypedQuery<DbConfigRevision> q = entityManager.createQuery(
        "SELECT r FROM " + DbConfigRevision.class.getName() + " r "
        + "WHERE " + visibleCondition
        + "r.service = :service "
        + timeRangeCondition
        + "ORDER BY r.createdInstant DESC", DbConfigRevision.class);
    // Paging applies after the ordering, so offset 20 with limit 10 returns the 21st to 30th
    // newest revisions.
    q.setFirstResult(offset);
    q.setMaxResults(limit);
    q.setParameter("service", service);
    // Binds exactly the names that getTimeRangeCondition put into the query, because JPA throws
    // IllegalArgumentException for a parameter name the query lacks.
    addTimeRangeParameters(q, startTime, endTime);
    return q.getResultList();
  }
  
  public List<DbConfigRevision> getConfigRevisionsWithIds(DbService service, List<Long> ids) {
    TypedQuery<DbConfigRevision> q = entityManager.createQuery(
        "SELECT r FROM " + DbConfigRevision.class.getName() + " r "
        + "WHERE r.service = :service AND r.id IN (:ids) "
        + "ORDER BY r.createdInstant DESC", DbConfigRevision.class);
    q.setParameter("service", service);
    // The id list fills the IN clause, and ids belonging to another service are dropped by the
    // service condition.
    q.setParameter("ids", ids);
    return q.getResultList();
  }

  /**
   * Retrieve the previous visible configuration revision, based on the
   * createdTime. If the previous configuration doesn't exist null is
   * returned. The revision must be visible to begin with.
   */
  public DbConfigRevision getPreviousVisibleConfigRevision(DbConfigRevision revision) {
    Preconditions.checkArgument(revision.isVisible());
    DbService service = revision.getService();
    DbConfigContainer container = revision.getConfigContainer();
    // Exactly one of service and container must be set.
    Preconditions.checkArgument(service != null ^ container != null);
    List<DbConfigRevision> revisions;
    if (service != null) {
      // The revision's own time becomes the exclusive end bound, and with limit 1 and visibleOnly
      // this returns the newest visible revision created strictly earlier. For example, with
      // candidates at 3000 and 4000 ms and the revision at 5000, the result is the one at 4000. A
      // revision with the same instant is excluded by the strict less-than.
      revisions = getConfigRevisions(service, -1L,
          revision.getCreatedInstant().getMillis(), 0, 1, true);
    } else {
      revisions = getContainerConfigRevisions(container, -1L,
          revision.getCreatedInstant().getMillis(), 0, 1, true);
    }
    if (revisions.isEmpty()) {
      return null;
    } else {
      return revisions.get(0);
    }
  }

  public List<DbConfigRevision> getContainerConfigRevisions(DbConfigContainer cc,
      long startTime, long endTime, int offset, int limit, boolean visibleOnly) {
    String timeRangeCondition = getTimeRangeCondition(startTime, endTime);
    String visibleCondition = getVisibilityCondition(visibleOnly);
    TypedQuery<DbConfigRevision> q = entityManager.createQuery(
        "SELECT r FROM " + DbConfigRevision.class.getName() + " r "
        + "WHERE " + visibleCondition
        + "r.configContainer = :configContainer "
        + timeRangeCondition
        + "ORDER BY r.createdInstant DESC", DbConfigRevision.class);
    q.setFirstResult(offset);
    q.setMaxResults(limit);
    q.setParameter("configContainer", cc);
    addTimeRangeParameters(q, startTime, endTime);
    return q.getResultList();    
  }
  
  public List<DbConfigRevision> getContainerConfigRevisionsWithIds(DbConfigContainer cc, List<Long> ids) {
    TypedQuery<DbConfigRevision> q = entityManager.createQuery(
        "SELECT r FROM " + DbConfigRevision.class.getName() + " r "
        + "WHERE r.configContainer = :configContainer "
        + "AND r.id IN (:ids) "
        + "ORDER BY r.createdInstant DESC", DbConfigRevision.class);
    q.setParameter("configContainer", cc);
    q.setParameter("ids", ids);
    return q.getResultList();
  }

  // A time of -1 means that side of the range is unbounded.
  private String getTimeRangeCondition(long startTime, long endTime) {
    String timeRangeCondition = "";
    if (startTime != -1L) {
      timeRangeCondition += "AND r.createdInstant >= :startTime ";
    }
    if (endTime != -1L) {
      timeRangeCondition += "AND r.createdInstant < :endTime ";
    }
    return timeRangeCondition;
  }

  private String getVisibilityCondition(boolean visibleOnly) {
    return visibleOnly ? "r.visible = true AND " : "";
  }

  private void addTimeRangeParameters(TypedQuery<DbConfigRevision> query,
      long startTime, long endTime) {
    if (startTime != -1L) {
      // Millis are wrapped in a Joda Instant, the type that getCreatedInstant returns, so the
      // comparison matches the field's type.
      query.setParameter("startTime", new Instant(startTime));
    }
    if (endTime != -1L) {
      query.setParameter("endTime", new Instant(endTime));
    }
  }
}
