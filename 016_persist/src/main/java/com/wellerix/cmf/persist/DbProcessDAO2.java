package com.wellerix.cmf.persist;

import com.wellerix.cmf.model.DbProcess;

import java.util.List;

import javax.persistence.EntityManager;

import org.joda.time.Instant;

/**
 * Process queries in the caller's transaction.
 */
public class DbProcessDAO2 extends DbBaseDAO2<DbProcess> {

  public DbProcessDAO2(EntityManager em) {
    super(em);
  }

  @Override
  Class<DbProcess> getDbClass() {
    return DbProcess.class;
  }

  public long countAll() {
    return entityManager.createQuery(
        "SELECT COUNT(p) FROM " + DbProcess.class.getName() + " p", Long.class)
        .getSingleResult();
  }

  /**
   * The processes that should run.
   */
  public long countRunningProcesses() {
    return entityManager.createQuery(
        "SELECT COUNT(p) FROM " + DbProcess.class.getName() + " p WHERE p.running = true",
        Long.class).getSingleResult();
  }

  /**
   * The processes that should not run and were last changed before the instant.
   */
  public List<DbProcess> findInactiveProcessesOlderThan(Instant oldEnough) {
    return entityManager.createQuery(
        "SELECT p FROM " + DbProcess.class.getName() + " p"
            + " WHERE p.running = false AND p.updatedInstant < :oldEnough", DbProcess.class)
        .setParameter("oldEnough", oldEnough)
        .getResultList();
  }
}
