package com.wellerix.cmf.persist;

import com.google.common.base.Preconditions;

import java.util.List;

import javax.persistence.EntityManager;

/**
 * Base of the DAOs that work inside the caller's entity manager and transaction, unlike
 * DbBaseDAO which opens its own.
 */
public abstract class DbBaseDAO2<T> {
  protected final EntityManager entityManager;

  public DbBaseDAO2(EntityManager entityManager) {
    this.entityManager = Preconditions.checkNotNull(entityManager);
  }

  abstract Class<T> getDbClass();

  /**
   * The entity with the id, or null.
   */
  public T find(long id) {
    return entityManager.find(getDbClass(), id);
  }

  public List<T> findAll() {
    return entityManager.createQuery(
        "SELECT x FROM " + getDbClass().getName() + " x", getDbClass()).getResultList();
  }

  public void persist(T entity) {
    entityManager.persist(entity);
  }

  public void delete(T entity) {
    entityManager.remove(entity);
  }
}
