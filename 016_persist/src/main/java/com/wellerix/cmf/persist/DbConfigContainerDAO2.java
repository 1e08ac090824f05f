/*
 * Returns the config container for a container type, creating and persisting one the first time a
 * type is asked for. The two public getters pass a fixed type to one private lookup. It runs a
 * cacheable query by type and falls back to constructing and persisting a new container when
 * nothing matches.
 */
package com.wellerix.cmf.persist;

import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.Enums;
import com.wellerix.enterprise.AbstractWrappedEntityManager;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

public class DbConfigContainerDAO2 extends DbBaseDAO2<DbConfigContainer> {

  public DbConfigContainerDAO2(EntityManager em) {
    super(em);
  }

  public DbConfigContainer getHostsConfigContainer() {
    return getConfigContainerByType(Enums.ConfigContainerType.ALL_HOSTS);
  }

  public DbConfigContainer getScmConfigContainer() {
    return getConfigContainerByType(Enums.ConfigContainerType.SCM);
  }

  @Override
  protected Class<DbConfigContainer> getDbClass() {
    return DbConfigContainer.class;
  }

  /**
   * Find a config container of a specific type, creating and persisting one
   * if none exists. If several exist, the first one found is returned.
   */
  private DbConfigContainer getConfigContainerByType(
      Enums.ConfigContainerType containerType) {
    List<DbConfigContainer> results = doConfigContainerQuery(containerType);

    // With no ORDER BY, which match counts as first when there are several is up to the database.
    return results.isEmpty() ? createContainer(containerType) : results.get(0);
  }

  private DbConfigContainer createContainer(
      Enums.ConfigContainerType containerType) {
    DbConfigContainer initializedContainer =
        new DbConfigContainer(containerType);

    // Persisted through the DAO's entity manager, so it becomes part of the caller's current
    // transaction.
    entityManager.persist(initializedContainer);
    return initializedContainer;
  }

  private List<DbConfigContainer> doConfigContainerQuery(
      Enums.ConfigContainerType containerType) {
    TypedQuery<DbConfigContainer> query =
        entityManager.createQuery(
            "SELECT cc FROM " + DbConfigContainer.class.getName() + " cc" +
                " WHERE cc.configType = :configType",
            DbConfigContainer.class);
    // The type is stored as its string form, so the enum is bound through toString.
    query.setParameter("configType", containerType.toString());
    // Marks the lookup as eligible for the query cache through the wrapped entity manager helper.
    AbstractWrappedEntityManager.setQueryCacheable(query);
    return query.getResultList();
  }
}
