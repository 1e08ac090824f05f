/*
 * Looks up snapshot policies through the entity manager handed to the base class: by policy id, by
 * name within one service, or all of a service. It also records policy creation, update and
 * deletion as audit rows. The three audit methods differ only in the message prefix, and each
 * persists one audit in the caller's persistence context.
 */
package com.wellerix.cmf.persist;

import com.wellerix.cmf.model.DbAudit;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbSnapshotPolicy;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.model.Enums.AuditType;
import com.google.common.collect.Iterables;

import java.util.List;

import javax.persistence.EntityManager;

/**
 * Snapshot policy queries and the audits of policy changes, in the caller's transaction.
 */
public class DbSnapshotPolicyDao extends DbBaseDAO2<DbSnapshotPolicy> {

  public DbSnapshotPolicyDao(EntityManager em) {
    super(em);
  }

  @Override
  Class<DbSnapshotPolicy> getDbClass() {
    return DbSnapshotPolicy.class;
  }

  public DbSnapshotPolicy findSnapshotPolicyByPolicyId(String policyId) {
    // Returns null when no policy has the id, and throws IllegalArgumentException when more than
    // one does.
    return Iterables.getOnlyElement(entityManager.createQuery(
        "SELECT p FROM " + DbSnapshotPolicy.class.getName() + " p WHERE p.policyId = :policyId",
        DbSnapshotPolicy.class).setParameter("policyId", policyId).getResultList(), null);
  }

  public DbSnapshotPolicy findSnapshotPolicyByName(DbService service, String name) {
    // Names are matched within the given service only, so equal names in other services don't
    // count. Null when none matches; two or more matches throw IllegalArgumentException.
    return Iterables.getOnlyElement(entityManager.createQuery(
        "SELECT p FROM " + DbSnapshotPolicy.class.getName()
            + " p WHERE p.service = :service AND p.name = :name",
        DbSnapshotPolicy.class).setParameter("service", service).setParameter("name", name)
        .getResultList(), null);
  }

  public List<DbSnapshotPolicy> findSnapshotPoliciesByService(DbService service) {
    return entityManager.createQuery(
        "SELECT p FROM " + DbSnapshotPolicy.class.getName() + " p WHERE p.service = :service",
        DbSnapshotPolicy.class).setParameter("service", service).getResultList();
  }

  /**
   * Each prefix ends in a space so the policy name follows it, e.g. "Created snapshot policy
   * daily".
   */
  public void auditCreated(DbUser user, String ip, DbSnapshotPolicy policy) {
    audit(user, ip, policy, "Created snapshot policy ");
  }

  public void auditUpdated(DbUser user, String ip, DbSnapshotPolicy policy) {
    audit(user, ip, policy, "Updated snapshot policy ");
  }

  public void auditDeleted(DbUser user, String ip, DbSnapshotPolicy policy) {
    audit(user, ip, policy, "Deleted snapshot policy ");
  }

  private void audit(DbUser user, String ip, DbSnapshotPolicy policy, String what) {
    // A policy without a service gives an audit with neither cluster nor service, instead of
    // failing on the cluster lookup.
    DbService service = policy.getService();
    entityManager.persist(new DbAudit(AuditType.SERVICE, user,
        service == null ? null : service.getCluster(), service, null, null, null, null, null,
        null, null, what + policy.getName(), ip, true));
  }
}
