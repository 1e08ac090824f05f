/*
 * Creates, reads and updates DbService rows. Each public method uses its own short-lived entity
 * manager, so the services it returns are detached. The deep finders load a service with its
 * roles, configs and commands, plus the roles' hosts and processes, in one fetch-join query, so
 * that graph can be walked after the manager closes. updateDeep writes such a graph back by
 * merging it, while findByName loads only the service row itself.
 */
package com.wellerix.cmf.persist;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.PersistenceException;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

/**
 * Persistence support for {@link DbService}.
 */
@Deprecated
public class DbServiceDAO extends DbBaseDAO<DbService> {

  public DbServiceDAO(EntityManagerFactory emf) {
    super(emf);
  }

  @Override
  protected Class<DbService> getBaseModelType() {
    return DbService.class;
  }

  /**
   * Returns all the services.
   */
  @Override
  protected List<DbService> findAllImpl(EntityManager em) {
    Query serviceQuery = em.createQuery(
        "SELECT s FROM " + DbService.class.getName() + " s");

    List<DbService> services = serviceQuery.getResultList();
    return services;
  }

  /**
   * Create and persist a new service without roles.
   *
   * @param name name of the service
   * @param type type of the service
   * @return service
   */
  public DbService create(String name, String type)
    throws PersistenceException, IllegalStateException {

    EntityManager em = null;
    EntityTransaction etx = null;
    DbService service;

    try {
      em = createEntityManager();
      etx = em.getTransaction();
      etx.begin();
      // The service starts with no roles and is returned after the commit, detached.
      service = new DbService(name, type);
      em.persist(service);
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

    return service;
  }

  /**
   * Update the set of roles assigned to the service.
   *
   * @param id id of the service
   * @param roles set of roles to assign
   * @return service
   */
  public DbService update(Long id, Set<DbRole> roles)
    throws PersistenceException, IllegalStateException {

    EntityManager em = null;
    EntityTransaction etx = null;
    DbService service;

    try {
      em = createEntityManager();
      etx = em.getTransaction();
      etx.begin();

      // Loaded through the same manager so the role change is tracked and flushed on commit. A
      // missing id makes find return null, and setRoles then throws.
      service = find(em, id);
      service.setRoles(roles);
      em.merge(service);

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

    return service;
  }

  private List<DbService> findDeepImpl(Long id, String name) {
    // At most one of id and name may be set, otherwise IllegalArgumentException is thrown. With
    // both null the query has no WHERE clause and returns every service.
    Preconditions.checkArgument(id == null || name == null,
            "Both id and name cannot be specified.");
    EntityManager em = null;
    try {
      em = createEntityManager();
      // DISTINCT is needed because each fetch join multiplies rows. A service with 2 roles and 3
      // configs comes back as 6 rows of the same service, which DISTINCT collapses into one.
      TypedQuery<DbService> q = em.createQuery("SELECT DISTINCT s FROM " + DbService.class.getName() +
              " s " +
              "LEFT JOIN FETCH s.roles r " +
              "LEFT JOIN FETCH s.configsForDb " +
              "LEFT JOIN FETCH s.commands " +
              "LEFT JOIN FETCH r.host " +
              "LEFT JOIN FETCH r.processes " +
              (id == null ? "" : "WHERE s.id = :id") +
              (name == null ? "" : "WHERE s.name = :name"),
              DbService.class);
      if (id != null) {
        q.setParameter("id", id);
      }
      if (name != null) {
        q.setParameter("name", name);
      }
      return q.getResultList();
    } catch (javax.persistence.NoResultException e) {
      return null;
    } finally {
      if (em != null)
        em.close();
    }
  }

  /**
   * Find all roles, along with associated processes and hosts, for the given service.
   * Returns null if not found.
   */
  public DbService findDeep(long id) {
    List<DbService> res = findDeepImpl(id, null);
    if (res.isEmpty()) {
      return null;
    }
    // More than one matching row throws IllegalStateException, since a lookup by id is expected to
    // yield a single service.
    Preconditions.checkState(res.size() == 1);
    return res.get(0);
  }

  /**
   * Find all roles, along with associated processes and hosts, for the given service.
   * Returns null if not found.
   */
  public DbService findDeep(String name) {
    List<DbService> res = findDeepImpl(null, name);
    if (res.isEmpty()) {
      return null;
    }
    // A name shared by several services fails this check and throws IllegalStateException rather
    // than picking one.
    Preconditions.checkState(res.size() == 1);
    return res.get(0);
  }

  public List<DbService> findAllDeep() {
    // Both filters null means the unfiltered query, so every service comes back with its full
    // graph.
    return findDeepImpl(null, null);
  }

  /**
   * Update the service and its sub-graph if any.
   */
  public void updateDeep(DbService s) {
    EntityManager em = null;
    EntityTransaction etx = null;

    try {
      em = createEntityManager();
      etx = em.getTransaction();
      etx.begin();

      // merge copies the detached graph's state onto an instance managed by this manager and
      // returns that instance. The reassignment is needed so the persist below acts on a managed
      // entity.
      s = em.merge(s);
      em.persist(s);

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

  public DbService findByName(String name) {
    EntityManager em = null;
    try {
      em = createEntityManager();
      TypedQuery<DbService> q = em.createQuery("SELECT s FROM " + DbService.class.getName() +
          " s " +
          "WHERE s.name = :name", DbService.class);
      q.setParameter("name", name);

      // No match returns null through the catch below. More than one match throws
      // NonUniqueResultException, which is not caught.
      DbService s = q.getSingleResult();
      return s;
    } catch (javax.persistence.NoResultException e) {
      return null;
    } finally {
      if (em != null)
        em.close();
    }
  }
}
