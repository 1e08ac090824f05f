/*
 * Represents a named lock row by its lock id, its current owner and the instant its lease ends. A
 * null owner and a null lease mean the lock is free. Equality and hashing use only the lock id.
 */
package com.wellerix.cmf.model;

import com.google.common.base.Objects;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.joda.time.Instant;

/**
 * A named database lock held by an owner until its lease expires; the optimistic lock
 * version guards against two owners taking it at once.
 */
public class DbLock {
  private String lockId;
  private String owner;
  private Instant leaseExpiry;

  DbLock() {
  }

  /**
   * Without an owner, the lock starts free.
   */
  public DbLock(String lockId) {
    this.lockId = lockId;
  }

  /**
   * The lease expiry stays null until setLeaseExpiry is called.
   */
  public DbLock(String lockId, String owner) {
    this.lockId = lockId;
    this.owner = owner;
  }

  public String getLockId() {
    return lockId;
  }

  public String getOwner() {
    return owner;
  }

  public void setOwner(String owner) {
    this.owner = owner;
  }

  public Instant getLeaseExpiry() {
    return leaseExpiry;
  }

  public void setLeaseExpiry(Instant leaseExpiry) {
    this.leaseExpiry = leaseExpiry;
  }

  /**
   * Left out of JSON, like the version field of the other entities.
   */
  @JsonIgnore
  private Long optimisticLockVersion;

  public Long getOptimisticLockVersion() {
    return optimisticLockVersion;
  }

  public void setOptimisticLockVersion(Long optimisticLockVersion) {
    this.optimisticLockVersion = optimisticLockVersion;
  }

  /**
   * Frees the lock: no owner and no lease.
   */
  public void reset() {
    // The lock id and the version are kept, so the object still stands for the same row.
    owner = null;
    leaseExpiry = null;
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this)
        .add("lockId", lockId)
        .add("owner", owner)
        .add("leaseExpiry", leaseExpiry)
        .toString();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof DbLock)) {
      return false;
    }
    DbLock other = (DbLock) obj;
    // Owner and lease are ignored, so a held lock and a free lock with the same id are equal.
    return Objects.equal(lockId, other.lockId);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(lockId);
  }
}
