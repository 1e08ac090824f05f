package com.wellerix.cmf.persist;

import com.wellerix.cmf.model.DbCommand;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;

/**
 * Persistence support for {@link DbCommand}.
 */
@Deprecated
public class DbCommandDAO extends DbBaseDAO<DbCommand> {

  public DbCommandDAO(EntityManagerFactory emf) {
    super(emf);
  }

  @Override
  protected Class<DbCommand> getBaseModelType() {
    return DbCommand.class;
  }

  @Override
  protected List<DbCommand> findAllImpl(EntityManager em) {
    // The entity is named by its fully qualified class name, which the JPA provider must accept as
    // the entity name.
    Query query = em.createQuery("SELECT c FROM " + DbCommand.class.getName()
        + " c");

    List<DbCommand> cmds = query.getResultList();
    return cmds;
  }

  /**
   * Count the number of active top-level commands in the database. Top-level
   * commands are commands that do not have a parent.
   */
  public long countActiveToplevelCommands() {
    // No transaction is opened; a count query is a read and runs without one.
    EntityManager em = createEntityManager();
    try {
      Query query = em.createQuery(
          "SELECT count(c) FROM " + DbCommand.class.getName()
          + " c WHERE c.active = true AND c.parent is null");

      // JPQL count returns a Long, so the cast holds; an empty table gives 0, not null.
      return (Long) query.getSingleResult();
    } finally {
      em.close();
    }
  }
}
