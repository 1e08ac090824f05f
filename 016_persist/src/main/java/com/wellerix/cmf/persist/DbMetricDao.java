/*
 * Looks up DbMetric rows by their metricId field, either a single id or a list of ids. The list
 * form is empty-safe and binds its ids through DbUtil's IN-clause helper.
 */
package com.wellerix.cmf.persist;

import com.wellerix.cmf.model.DbMetric;
import com.wellerix.enterprise.dbutil.DbUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

/**
 * Interface to fetch DbMetric objects.
 */
public class DbMetricDao extends DbBaseDAO2<DbMetric> {
  public DbMetricDao(EntityManager em) {
    super(em);
  }

  @Override
  Class<DbMetric> getDbClass() {
    return DbMetric.class;
  }

  public DbMetric findMetricByMetricId(long metricId) {
    final TypedQuery<DbMetric> q =
        entityManager.createQuery("SELECT m FROM " + DbMetric.class.getName() +
                " m WHERE m.metricId = :metricId",
            DbMetric.class);
    q.setParameter("metricId", metricId);
    // Returns null when nothing matches; Guava's getOnlyElement throws IllegalArgumentException if
    // more than one row has that metricId.
    return Iterables.getOnlyElement(q.getResultList(), null);
  }

  public List<DbMetric> findMetricsByMetricIds(List<Long> metricIds) {
    Preconditions.checkNotNull(metricIds);
    // Returns early because an empty IN list is not valid SQL; null input is already rejected by
    // the check above.
    if (metricIds.isEmpty()) {
      return Collections.emptyList();
    }

    TypedQuery<DbMetric> metricQuery = entityManager.createQuery(
        "SELECT a FROM " + DbMetric.class.getName() + " a WHERE a.metricId IN (:metricIds) ",
            DbMetric.class);
    return DbUtil.executeQueryWithInClause(metricQuery, "metricIds", metricIds);
  }
}
