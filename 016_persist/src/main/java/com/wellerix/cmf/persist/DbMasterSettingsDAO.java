/*
 * Gives access to the single DbMasterSettings row and creates it on first use. getSettings reads
 * through the inherited findAll and, only when that returns nothing, persists a fresh default
 * instance in a second transaction.
 */
package com.wellerix.cmf.persist;

import com.wellerix.cmf.model.DbMasterSettings;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

/**
 * Persistence support for the singleton {@link DbMasterSettings}.
 */
@Deprecated
public class DbMasterSettingsDAO extends DbBaseDAO<DbMasterSettings> {

  public DbMasterSettingsDAO(EntityManagerFactory emf) {
    super(emf);
  }

  @Override
  protected List<DbMasterSettings> findAllImpl(EntityManager em) {
    Query query = em.createQuery("SELECT c FROM " + DbMasterSettings.class.getName()
        + " c");

    List<DbMasterSettings> settings = query.getResultList();
    return settings;
  }

  @Override
  protected Class<DbMasterSettings> getBaseModelType() {
    return DbMasterSettings.class;
  }

  /**
   * Returns the settings or creates it and returns if it doesn't exist.
   */
  public DbMasterSettings getSettings() {
    DbMasterSettings settings = null;
    try {
      // findAll returns an empty list when no row exists, so get(0) throws
      // IndexOutOfBoundsException and settings stays null. With several rows the query has no
      // ORDER BY, so which row comes first depends on the database.
      settings = findAll().get(0);
    } catch (IndexOutOfBoundsException e) {
      // Do nothing. Will create a new one below.
    }

    if (settings == null) {
      // Create a new one.
      EntityManager em = null;
      EntityTransaction etx = null;
      settings = new DbMasterSettings();
      try {
        em = createEntityManager();
        etx = em.getTransaction();
        etx.begin();
        // The new instance is persisted and committed so that later calls find it instead of
        // creating another. It is returned detached once the manager closes.
        em.persist(settings);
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

    return settings;
  }
}
