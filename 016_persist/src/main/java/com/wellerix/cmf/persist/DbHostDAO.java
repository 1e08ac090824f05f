/*
 * Reads and writes DbHost rows. Each public method opens its own entity manager and transaction
 * and closes the manager in finally, so the hosts it returns are detached. Lookups go by the
 * string host id rather than the database id, and findAllIds returns only the numeric ids.
 * findAllImpl orders hosts by name and also backs the inherited findAll and dump.
 */
package com.wellerix.cmf.persist;

import com.wellerix.cmf.model.DbHost;

import java.util.Collection;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.PersistenceException;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

/**
 * Persistence support for {@link DbHost}.
 */
@Deprecated
public class DbHostDAO extends DbBaseDAO<DbHost> {

  public DbHostDAO(EntityManagerFactory emf) {
    super(emf);
  }

  @Override
  protected Class<DbHost> getBaseModelType() {
    return DbHost.class;
  }

  /**
   * Returns all the hosts.
   */
  @Override
  protected List<DbHost> findAllImpl(EntityManager em) {
    Query hostQuery = em
        .createQuery("SELECT h FROM " + DbHost.class.getName() + " h ORDER BY NAME");

    List<DbHost> hosts = hostQuery.getResultList();
    return hosts;
  }

  /**
   * Find a host by its host id.
   */
  public DbHost findByHostId(String hostId) {
    EntityManager em = null;
    EntityTransaction etx = null;
    try {
      em = createEntityManager();
      etx = em.getTransaction();
      etx.begin();
      TypedQuery<DbHost> hostQuery = em
          .createQuery("SELECT h FROM " + DbHost.class.getName()
          + " h WHERE h.hostId = :hostid",
          DbHost.class);
      hostQuery.setParameter("hostid", hostId);
      // getSingleResult throws NoResultException when no host has this id, which is caught below
      // to return null. A duplicate host id raises a different PersistenceException, which is
      // rolled back and rethrown.
      DbHost ret = hostQuery.getSingleResult();
      etx.commit();
      return ret;
    } catch (javax.persistence.NoResultException ex) {
      return null;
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

  public void create(DbHost host) throws PersistenceException, IllegalStateException {
    EntityManager em = null;
    EntityTransaction etx = null;
    try {
      em = createEntityManager();
      etx = em.getTransaction();
      etx.begin();
      // The host becomes managed and is written by the commit. A constraint failure surfaces here
      // or at commit and is rolled back and rethrown.
      em.persist(host);
      etx.commit();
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

  /**
   * Returns the current set of host ids in the database.
   *
   * @return collection of host ids
   *
   */
  public Collection<Long> findAllIds() {
    EntityManager em = null;
    EntityTransaction etx = null;
    try {
      em = createEntityManager();
      etx = em.getTransaction();
      etx.begin();

      // Selects only the id column, so no host entities are loaded. An empty table gives an empty
      // collection.
      TypedQuery<Long> q = em.createQuery("SELECT h.id FROM " + DbHost.class.getName() + " h", Long.class);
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
