/*
 * Records one management server instance: the string form of its UUID, a host name, an IP address,
 * and when it was created and last updated. The public constructor derives all of these from an
 * InetAddress and a UUID and stamps both instants with the current time. Equality and hashing rest
 * on the UUID string alone, so the same instance seen from a new address or under a new name still
 * matches its old record.
 */
package com.wellerix.cmf.model;

import com.google.common.base.Objects;

import java.net.InetAddress;
import java.util.UUID;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.joda.time.Instant;

/**
 * A management server instance sharing this database, with the address it last reported from.
 */
public class DbCmServer implements DbBase {
  private Long id;
  @JsonIgnore
  private Long optimisticLockVersion;
  private String cmServerId;
  private String name;
  private String ipAddress;
  private Instant createdInstant;
  private Instant lastUpdatedInstant;

  /**
   * Leaves every field null until the setters fill them.
   */
  DbCmServer() {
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

  public String getCmServerId() {
    return cmServerId;
  }

  public void setCmServerId(String cmServerId) {
    this.cmServerId = cmServerId;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getIpAddress() {
    return ipAddress;
  }

  public void setIpAddress(String ipAddress) {
    this.ipAddress = ipAddress;
  }

  public Instant getCreatedInstant() {
    return createdInstant;
  }

  public void setCreatedInstant(Instant createdInstant) {
    this.createdInstant = createdInstant;
  }

  public Instant getLastUpdatedInstant() {
    return lastUpdatedInstant;
  }

  public void setLastUpdatedInstant(Instant lastUpdatedInstant) {
    this.lastUpdatedInstant = lastUpdatedInstant;
  }

  /**
   * A server seen now from the address, named by its canonical host name.
   */
  public DbCmServer(InetAddress address, UUID cmServerId) {
    // Stored as the UUID's 36-character string form, which is all that equals and hashCode
    // compare.
    this.cmServerId = cmServerId.toString();
    // getCanonicalHostName may do a reverse DNS lookup, and it returns the textual IP address when
    // the name cannot be resolved.
    this.name = address.getCanonicalHostName();
    this.ipAddress = address.getHostAddress();
    this.createdInstant = new Instant();
    // Both fields hold the same Instant, so a new server starts with its created and last updated
    // times equal.
    this.lastUpdatedInstant = this.createdInstant;
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this)
        .add("id", id)
        .add("cmServerId", cmServerId)
        .add("name", name)
        .add("ipAddress", ipAddress)
        .add("createdInstant", createdInstant)
        .add("lastUpdatedInstant", lastUpdatedInstant)
        .toString();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof DbCmServer)) {
      return false;
    }
    DbCmServer other = (DbCmServer) obj;
    // Name, address and instants do not count, so a server that moved to another address is still
    // equal to its earlier record.
    return Objects.equal(cmServerId, other.cmServerId);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(cmServerId);
  }
}
