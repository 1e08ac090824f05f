/*
 * Holds one Kerberos principal name and its keytab bytes as a stored entity with an id and an
 * optimistic lock version. Equality and hashing look only at the principal, and neither JSON
 * output nor toString includes the keytab.
 */
package com.wellerix.cmf.model;

import com.google.common.base.Objects;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A Kerberos principal and its keytab.
 */
public class DbCredential implements DbBase {
  private Long id;
  @JsonIgnore
  private Long optimisticLockVersion;
  private String principal;
  @JsonIgnore
  private byte[] keytab;

  /**
   * Leaves every field null; only code in this package can call it.
   */
  DbCredential() {
  }

  public DbCredential(String principal, byte[] keytab) {
    this.principal = principal;
    this.keytab = keytab;
  }

  @Override
  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  @Override
  public Long getOptimisticLockVersion() {
    return optimisticLockVersion;
  }

  @Override
  public void setOptimisticLockVersion(Long optimisticLockVersion) {
    this.optimisticLockVersion = optimisticLockVersion;
  }

  public String getPrincipal() {
    return principal;
  }

  public void setPrincipal(String principal) {
    this.principal = principal;
  }

  /**
   * Returns the stored array itself, so a caller that writes into it changes this credential's
   * keytab.
   */
  public byte[] getKeytab() {
    return keytab;
  }

  public void setKeytab(byte[] keytab) {
    this.keytab = keytab;
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this)
        .add("id", id)
        .add("principal", principal)
        .toString();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof DbCredential)) {
      return false;
    }
    DbCredential other = (DbCredential) obj;
    // Id and keytab play no part, so two credentials with the same principal but different keytabs
    // are equal, and two with null principals are equal too.
    return Objects.equal(principal, other.principal);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(principal);
  }
}
