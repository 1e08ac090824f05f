/*
 * Holds a host's certificate archive bytes with the hostname and the creation instant, as an
 * entity with an id and a lock version. Equality and hash use only the hostname, so a hash set
 * keeps one certificate per host.
 */
package com.wellerix.cmf.model;

import com.google.common.base.Objects;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.joda.time.Instant;

/**
 * A TLS certificate archive (a tar of the host's certificate files) made for a host.
 */
public class DbCertificate implements DbBase {
  private Long id;
  @JsonIgnore
  private Long optimisticLockVersion;
  private String hostname;
  /**
   * Kept out of JSON output. The getter returns the stored array itself, so writes into that array
   * change this entity.
   */
  @JsonIgnore
  private byte[] certtar;
  private Instant createdInstant;

  public DbCertificate() {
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

  public String getHostname() {
    return hostname;
  }

  public void setHostname(String hostname) {
    this.hostname = hostname;
  }

  public byte[] getCerttar() {
    return certtar;
  }

  public void setCerttar(byte[] certtar) {
    this.certtar = certtar;
  }

  public Instant getCreatedInstant() {
    return createdInstant;
  }

  public void setCreatedInstant(Instant createdInstant) {
    this.createdInstant = createdInstant;
  }

  @Override
  public String toString() {
    // Leaves the archive bytes out of the string form.
    return Objects.toStringHelper(this)
        .add("id", id)
        .add("hostname", hostname)
        .add("createdInstant", createdInstant)
        .toString();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof DbCertificate)) {
      return false;
    }
    DbCertificate other = (DbCertificate) obj;
    // Two certificates with null hostnames are equal, since Objects.equal treats two nulls as
    // equal.
    return Objects.equal(hostname, other.hostname);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(hostname);
  }
}
