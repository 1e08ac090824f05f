/*
 * Stores a new DbConfig and links it to an existing DbService in one transaction, using the same
 * one-manager-per-call pattern as DbBaseDAO. The query that loads all configs feeds the inherited
 * findAll and dump. The create method opens its own manager, commits, and closes it in finally
 * before returning.
 */
package com.wellerix.cmf.persist;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbService;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

/**
 * Persistence support for {@link DbConfig}.
 */
@Deprecated
public class DbConfigDAO extends DbBaseDAO<DbConfig> {

    public DbConfigDAO(EntityManagerFactory emf) {
        super(emf);
    }

    @Override
    protected Class<DbConfig> getBaseModelType() {
        return DbConfig.class;
    }

    @Override
    protected List<DbConfig> findAllImpl(EntityManager em) {
        Query configQuery = em.createQuery("SELECT c FROM " + DbConfig.class.getName() + " c");

        List<DbConfig> configs = configQuery.getResultList();
        return configs;
    }

    /**
     * Persist a config and attach it to the given service. The service is
     * re-loaded in the new entity manager before the config is added.
     */
    public void create(DbConfig config, DbService service) throws PersistenceException, IllegalStateException {
        EntityManager em = null;
        EntityTransaction etx = null;
        try {
            em = createEntityManager();
            etx = em.getTransaction();
            etx.begin();
            // The passed service may belong to an entity manager that is already closed, so it is
            // fetched again by id to get an instance managed here. The id must exist, because find
            // returns null otherwise.
            service = em.find(DbService.class, service.getId());
            service.addConfig(config);
            em.persist(config);
            em.persist(service);
            etx.commit();
        } catch (PersistenceException ex) {
            // A persistence or state failure rolls back the open transaction, so neither the
            // config nor its link to the service is saved.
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
