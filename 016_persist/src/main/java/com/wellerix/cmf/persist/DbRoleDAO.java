package com.wellerix.cmf.persist;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.PersistenceException;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

/**
 * Persistence support for {@link DbRole}.
 */
@Deprecated
public class DbRoleDAO extends DbBaseDAO<DbRole> {

  public DbRoleDAO(EntityManagerFactory emf) {
    super(emf);
  }

  @Override
  protected Class<DbRole> getBaseModelType() {
    return DbRole.class;
  }

  /**
   * Returns the set of roles for the given host.
   *
   *
   * @param hostId id of host
   * @return list of roles assigned to the host
   */
  public List<DbRole> findForHostId(String hostId) {
    EntityManager em = null;
    EntityTransaction etx = null;
    try {
      em = createEntityManager();
      etx = em.getTransaction();
      etx.begin();

      // The fetch joins load processes, host, service and its configs eagerly so the roles are
      // usable after the manager closes.
      Query roleQuery = em.createQuery("SELECT role FROM "
          + DbRole.class.getName() + " as role "
          + "left join fetch role.processes "
          + "left join fetch role.host "
          + "left join fetch role.service serv "
          + "left join fetch serv.configsForDb "
          + "where role.host.hostId = :hostid");

      roleQuery.setParameter("hostid", hostId);

      // The query runs at getResultList, after commit, still inside the open manager; results are
      // then detached in finally.
      etx.commit();
      // em is closed at exit
      return roleQuery.getResultList();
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
   * Returns all the roles.
   */
  @Override
  protected List<DbRole> findAllImpl(EntityManager em) {
    Query roleQuery = em
        .createQuery("SELECT r FROM " + DbRole.class.getName()
            + " r join fetch r.host");

    List<DbRole> roles = roleQuery.getResultList();
    return roles;
  }

  /**
   * Create and persist a new role along with a host and associate it with a
   * service. The host is created if it doesn't exist yet, and the service is
   * re-loaded in the new entity manager before the role is added.
   *
   * @param name name of the role
   * @param hostId id of the corresponding host (note - not the db id)
   * @param type role type of the corresponding role
   * @param service service associated with the role
   * @return role
   */
  public DbRole create(String name, String hostId, String type,
      DbService service) throws PersistenceException, IllegalStateException {
    EntityManager em = null;
    EntityTransaction etx = null;
    DbRole role;
    try {
      em = createEntityManager();
      etx = em.getTransaction();
      etx.begin();

      // Create the host if needed
      Query hostQuery = em.createQuery("SELECT h FROM "
          + DbHost.class.getName() + " h WHERE h.hostId = :hostid");
      hostQuery.setParameter("hostid", hostId);
      DbHost host;
      try {
        // Finding or creating the host shares the role's transaction, so a later failure also
        // rolls back a newly created host.
        host = (DbHost)hostQuery.getSingleResult();
      } catch (javax.persistence.NoResultException e) {
        // Create a default host
        host = new DbHost(hostId, "unknown", null, null);
        em.persist(host);
      }

      // Re-load the service in this entity manager
      service = em.find(DbService.class, service.getId());

      role = new DbRole(name, host, type);
      service.addRole(role);
      em.persist(role);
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

    return role;
  }

  public DbRole findByName(String name) {
    EntityManager em = null;
    try {
      em = createEntityManager();
      TypedQuery<DbRole> q = em.createQuery("SELECT r FROM " + DbRole.class.getName() +
          " r " +
          "WHERE r.name = :name",
          DbRole.class);
      q.setParameter("name", name);

      // Duplicate role names raise NonUniqueResultException, which is not caught here.
      DbRole r = q.getSingleResult();
      return r;
    } catch (javax.persistence.NoResultException e) {
      return null;
    } finally {
      if (em != null)
        em.close();
    }
  }
}
