package com.wellerix.enterprise;

import com.wellerix.enterprise.dbutil.DbUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.hibernate.Session;

/**
 * An entity manager with at most one transaction, for the programs' own
 * entity managers to build on: begin, commit or roll back, close. A
 * read-only transaction is only ever rolled back.
 */
public abstract class AbstractWrappedEntityManager {
  /** The query hint that lets Hibernate cache the results of a query. */
  static final String CACHEABLE_HINT = "org.hibernate.cacheable";

  protected final EntityManagerFactory emf;
  protected final EntityManager em;
  /**
   * The transaction begun last: kept after its commit, so post-commit handlers still read through
   * this manager until it closes; null when there is none.
   */
  protected EntityTransaction entityTransaction;

  protected AbstractWrappedEntityManager(EntityManagerFactory emf) {
    this.emf = Preconditions.checkNotNull(emf);
    this.em = lazyEntityManager(emf);
  }

  /**
   * The entity manager is opened at its first use, so a wrapper that only delegates to another
   * manager never asks its factory for one.
   */
  private static EntityManager lazyEntityManager(final EntityManagerFactory emf) {
    return (EntityManager) Proxy.newProxyInstance(EntityManager.class.getClassLoader(),
        new Class<?>[] { EntityManager.class }, new InvocationHandler() {
          private EntityManager target;

          @Override
          public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (target == null) {
              target = emf.createEntityManager();
            }
            try {
              return method.invoke(target, args);
            } catch (InvocationTargetException e) {
              throw e.getCause();
            }
          }
        });
  }

  /** Opens a transaction. */
  public void begin() {
    Preconditions.checkState(entityTransaction == null || !entityTransaction.isActive(),
        "A transaction is already open.");
    EntityTransaction tx = em.getTransaction();
    tx.begin();
    entityTransaction = tx;
  }

  /**
   * Opens a transaction that only reads: entities are loaded read-only and
   * the transaction can only be rolled back.
   */
  public void beginForRollbackAndReadonly() {
    begin();
    entityTransaction.setRollbackOnly();
    em.unwrap(Session.class).setDefaultReadOnly(true);
  }

  /** Commits the open transaction. */
  public void commit() {
    Preconditions.checkState(entityTransaction != null, "No transaction is open.");
    entityTransaction.commit();
  }

  /** Rolls the open transaction back, if there is one. */
  public void rollback() {
    rollbackOpenTransaction();
  }

  private void rollbackOpenTransaction() {
    if (entityTransaction == null) {
      return;
    }
    try {
      if (entityTransaction.isActive()) {
        entityTransaction.rollback();
      }
    } finally {
      entityTransaction = null;
      em.unwrap(Session.class).setDefaultReadOnly(false);
    }
  }

  /** Whether the open transaction can only be rolled back. */
  public boolean getRollbackOnly() {
    return entityTransaction != null && entityTransaction.getRollbackOnly();
  }

  public boolean isOpen() {
    return em.isOpen();
  }

  /** Rolls back what was not committed, and closes the entity manager. */
  public void close() {
    try {
      rollbackOpenTransaction();
    } finally {
      if (em.isOpen()) {
        em.close();
      }
    }
  }

  /** Lets Hibernate cache the results of the query. */
  public static void setQueryCacheable(Query query) {
    query.setHint(CACHEABLE_HINT, true);
  }

  private <T> String where(Map<String, Object> properties) {
    StringBuilder sb = new StringBuilder();
    for (String name : properties.keySet()) {
      DbUtil.checkSafeName(name);
      sb.append(sb.length() == 0 ? " WHERE " : " AND ");
      sb.append("e.").append(name).append(" = :").append(name.replace('.', '_'));
    }
    return sb.toString();
  }

  private static void bind(Query query, Map<String, Object> properties) {
    for (Map.Entry<String, Object> p : properties.entrySet()) {
      query.setParameter(p.getKey().replace('.', '_'), p.getValue());
    }
  }

  /** All entities of the class. */
  public <T> List<T> findAllEntities(Class<T> type) {
    return findAllEntities(type, Maps.<String, Object>newHashMap());
  }

  /** The entities of the class whose properties have the given values. */
  public <T> List<T> findAllEntities(Class<T> type, Map<String, Object> properties) {
    TypedQuery<T> query = em.createQuery(
        "SELECT e FROM " + type.getName() + " e" + where(properties), type);
    bind(query, properties);
    setQueryCacheable(query);
    return query.getResultList();
  }

  /**
   * One batch of the entities of the class, in the order of their ids: at most
   * {@code maxSize} of them, skipping the first {@code offset}.
   */
  public <T> List<T> findAllEntities(Class<T> type, int offset, int maxSize) {
    return em.createQuery("SELECT e FROM " + type.getName() + " e ORDER BY e.id", type)
        .setFirstResult(offset)
        .setMaxResults(maxSize)
        .getResultList();
  }

  /** The number of entities of the class. */
  public <T> Long countAllEntities(Class<T> type) {
    return em.createQuery("SELECT COUNT(e) FROM " + type.getName() + " e", Long.class)
        .getSingleResult();
  }

  /**
   * The number of entities of the class whose properties have the given
   * values, per value of the (numeric) property {@code groupBy}.
   */
  protected <T> Map<Long, Long> countEntitiesByProperty(Class<T> type, String groupBy,
      Map<String, Object> properties) {
    DbUtil.checkSafeName(groupBy);
    Query query = em.createQuery("SELECT e." + groupBy + ", COUNT(e) FROM " + type.getName()
        + " e" + where(properties) + " GROUP BY e." + groupBy);
    bind(query, properties);
    Map<Long, Long> ret = Maps.newHashMap();
    for (Object row : query.getResultList()) {
      Object[] cols = (Object[]) row;
      ret.put(((Number) cols[0]).longValue(), ((Number) cols[1]).longValue());
    }
    return ret;
  }
}
