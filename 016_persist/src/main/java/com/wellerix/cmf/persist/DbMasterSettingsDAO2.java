/*
 * Get-or-create access to the DbMasterSettings row through the entity manager passed to the
 * DbBaseDAO2 constructor. No transaction is begun or committed here.
 */
package com.wellerix.cmf.persist;

import com.wellerix.cmf.model.DbMasterSettings;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

public class DbMasterSettingsDAO2 extends DbBaseDAO2<DbMasterSettings> {
    public DbMasterSettingsDAO2(EntityManager em) {
        super(em);
    }

    /**
     * Returns the settings or creates it and returns if it doesn't exist.
     */
    public synchronized DbMasterSettings getSettings() {
        TypedQuery<DbMasterSettings> query = entityManager.createQuery("SELECT c FROM " + DbMasterSettings.class.getName() + " c", DbMasterSettings.class);
        // The Hibernate cacheable hint lets the query cache serve this lookup when that cache is
        // enabled.
        query.setHint("org.hibernate.cacheable", true);
        List<DbMasterSettings> results = query.getResultList();
        // The method is synchronized on this DAO, so two callers sharing it cannot both see an
        // empty result and persist two rows.
        if (results.isEmpty()) {
            DbMasterSettings ret = new DbMasterSettings();
            entityManager.persist(ret);
            return ret;
        }
        return results.get(0);
    }

    @Override
    Class<DbMasterSettings> getDbClass() {
        return DbMasterSettings.class;
    }
}
