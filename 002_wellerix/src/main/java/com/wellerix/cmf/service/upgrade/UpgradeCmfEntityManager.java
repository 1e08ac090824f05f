package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.persist.CmfEntityManager;

import java.util.List;

import javax.persistence.EntityManagerFactory;
import javax.persistence.TypedQuery;

/**
 * A custom entity manager class to store upgrade handler queries.
 */
public class UpgradeCmfEntityManager extends CmfEntityManager {

  /**
   * Queries defined here run through the entity manager supplied by the parent class.
   */
  public UpgradeCmfEntityManager(EntityManagerFactory emf) {
    super(emf);
  }

  /**
   * A helper function to get the names of roles that have a role-level
   * value configured for the given attribute.
   *
   * @param attr The config attribute.
   *
   * @return The names of the roles.
   */
  public List<String> findRoleNamesHavingConfiguredValues(String attr) {
    // Only role-level values count: rows tied to a role config group are excluded. A role with
    // several matching rows can appear more than once.
    TypedQuery<String> q =
      em.createQuery("SELECT r.name FROM " + DbConfig.class.getName() + " c "
                     + " JOIN c.role AS r " + " WHERE "
                     + "   c.roleConfigGroup IS NULL " + "   AND c.attr = :attr",
                     String.class);
    q.setParameter("attr", attr);
    return q.getResultList();
  }
}
