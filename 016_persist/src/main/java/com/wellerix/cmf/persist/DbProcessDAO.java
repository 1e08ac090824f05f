/*
 * Reads DbProcess rows to count running processes from their heartbeats and to list process ids.
 * Each call uses its own entity manager, which is closed before returning. findAllImpl orders
 * processes by name and also backs the inherited findAll and dump.
 */
package com.wellerix.cmf.persist;

import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbProcessHeartbeat;

import java.util.Collection;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.PersistenceException;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

/**
 * Persistence support for {@link DbProcess}.
 */
@Deprecated
public class DbProcessDAO extends DbBaseDAO<DbProcess> {

  public DbProcessDAO(EntityManagerFactory emf) {
    super(emf);
  }

  @Override
  protected Class<DbProcess> getBaseModelType() {
    return DbProcess.class;
  }

  /**
   * Returns all the processes.
   */
  @Override
  protected List<DbProcess> findAllImpl(EntityManager em) {
    Query query = em
      .createQuery("SELECT h FROM " + DbProcess.class.getName() + " h ORDER BY NAME");
    return query.getResultList();
  }

   /**
   * Counts number of active processes.
   *
   * @return Number of active processes as known from the process heartbeats
   */
  public long countActiveProcesses() {
    long count = 0;
    // The manager stays open for the whole loop so each process's heartbeat can still be loaded
    // while it is read. No transaction is begun for this read.
    EntityManager em = createEntityManager();
    try {
      for (DbProcess p : findAllImpl(em)) {
        DbProcessHeartbeat ph = p.getProcessHeartbeat();
        // A process with no heartbeat is not counted. For example, three processes (one without a
        // heartbeat, one RUNNING and one with another status) give a count of 1.
        if (ph != null) {
          // The status is compared by its string form, so only an exact "RUNNING" match counts.
          if (ph.getStatus().status.toString().equals("RUNNING")) {
            count++;
          }
        }
      }
    } finally {
      em.close();
    }
    return count;
  }

  /**
   * Returns the current set of process ids in the database.
   *
   * @return collection of process ids
   *
   */
  public Collection<Long> findAllIds() {
    EntityManager em = null;
    EntityTransaction etx = null;
    try {
      em = createEntityManager();
      etx = em.getTransaction();
      etx.begin();

      // A projection of ids only, so no process entities are loaded.
      TypedQuery<Long> q = em.createQuery("SELECT p.id FROM " + DbProcess.class.getName() + " p", Long.class);
      Collection<Long> results = q.getResultList();

      etx.commit();
      return results;
    } catch (PersistenceException ex) {
      if (etx.isActive())
        etx.rollback();
      throw ex;
    } catch (IllegalStateException ex) {
      if (etx.isActive())
        etx.rollback();
      throw ex;
    } finally {
      if (em != null)
        em.close();
    }
  }

}
