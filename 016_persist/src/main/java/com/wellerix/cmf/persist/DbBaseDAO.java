package com.wellerix.cmf.persist;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.PersistenceException;

/**
 * Abstract base DAO that supports the model backed by the database.
 */
@Deprecated
public abstract class DbBaseDAO<T> {
  /**
   * The factory is shared by every call; each public method opens its own entity manager from it
   * and closes it before returning, so entities handed back are detached.
   */
  private EntityManagerFactory emf;

  public DbBaseDAO(EntityManagerFactory emf) {
    this.emf = emf;
  }

  /**
   * Create an entity manager.
   */
  public EntityManager createEntityManager() {
    return emf.createEntityManager();
  }

  /**
   * Returns the base class for the DAO. Needed for JPA querying.
   */
  protected abstract Class<T> getBaseModelType();

  /**
   * Find by id.
   */
  public T find(Long id) {
    EntityManager em = null;
    try {
      em = createEntityManager();
      // EntityManager.find returns null for a missing id rather than throwing, so the catch here
      // only guards subclass overrides.
      return find(em, id);
    } catch (javax.persistence.NoResultException e) {
      return null;
    } finally {
      if (em != null)
        em.close();
    }
  }

  // Find under an existing entity manager context
  protected T find(EntityManager em, Long id) {
    try {
      return em.find(getBaseModelType(), id);
    } catch (javax.persistence.NoResultException e) {
      return null;
    }
  }

  /**
   * Returns all the entries.
   */
  protected abstract List<T> findAllImpl(EntityManager em);

  /**
   * Find all entries of this type in the database.
   */
  public List<T> findAll() {
    EntityManager em = null;
    EntityTransaction etx = null;
    try {
      em = createEntityManager();
      etx = em.getTransaction();
      etx.begin();
      // The results are read inside the transaction but returned after the manager closes, so lazy
      // associations on them cannot be loaded by the caller.
      List<T> results = findAllImpl(em);
      etx.commit();
      return results;
    } catch (PersistenceException ex) {
      // If createEntityManager or getTransaction throws a PersistenceException, etx is still null
      // here and this check itself fails.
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
   * Update a model object.
   */
  public void update(T obj) throws PersistenceException, IllegalStateException {
    EntityManager em = null;
    EntityTransaction etx = null;
    try {
      em = createEntityManager();
      etx = em.getTransaction();
      etx.begin();
      em.merge(obj);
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
   * Delete a model row. The handling of foreign constraints is up to the caller
   * - configure JPA cascading if a foreign constraint exists for us to perform
   * a cascade delete.
   */
  public T delete(Long id) throws PersistenceException, IllegalStateException {
    EntityManager em = null;
    EntityTransaction etx = null;
    T obj;
    try {
      em = createEntityManager();
      etx = em.getTransaction();
      etx.begin();
      try {
        // getReference may return an unloaded proxy; a missing row usually surfaces as
        // EntityNotFoundException at remove, which returns null with the transaction still open
        // until the manager closes.
        obj = em.getReference(getBaseModelType(), id);
        em.remove(obj);
      } catch (javax.persistence.EntityNotFoundException e) {
        return null;
      }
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
    // The returned object is the removed, now detached reference; its fields may not be loaded.
    return obj;
  }

  /**
   * Dumps the objects.
   */
  protected String dumpImpl(EntityManager em) {
    StringBuilder result = new StringBuilder();
    // Calls findAllImpl directly so the dump runs in the caller's transaction and manager, not a
    // new one.
    for (Object o : findAllImpl(em)) {
      result.append(o.toString());
      result.append("\n");
    }
    return result.toString();
  }

  /**
   * Returns the string representation of the object's dump.
   */
  public String dump() {
    EntityManager em = null;
    EntityTransaction etx = null;
    try {
      em = createEntityManager();
      etx = em.getTransaction();
      etx.begin();
      String result = dumpImpl(em);
      etx.commit();
      return result;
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
