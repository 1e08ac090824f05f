/*
 * Records an agent's last report on one client config on one host, keyed by the client config id
 * and the host id, with the time last seen. The status is held twice: as bytes, and as a transient
 * decoded record that getStatus fills lazily from those bytes. setStatus writes both forms.
 * setStatusBytes stores new bytes and clears the decoded copy, so the next getStatus decodes them
 * again. Equality uses only the two ids.
 */
package com.wellerix.cmf.model;

import com.wellerix.cmf.protocol.ClientConfigStatus;
import com.google.common.base.Objects;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.joda.time.Instant;

/**
 * What an agent last reported about a client config deployed to its host. The status record is
 * kept as Avro binary.
 */
public class DbClientConfigHeartbeat extends AbstractDbHeartbeat implements DbBase {
  private Long id;
  @JsonIgnore
  private Long optimisticLockVersion;
  private Long clientConfigId;
  private Long hostId;
  private Instant lastSeen;
  @JsonIgnore
  private byte[] statusBytes;
  /**
   * Transient, so Java serialization skips it. It caches statusBytes and is rebuilt on demand.
   */
  @JsonIgnore
  private transient ClientConfigStatus status;

  DbClientConfigHeartbeat() {
  }

  public DbClientConfigHeartbeat(Long clientConfigId, Long hostId) {
    this.clientConfigId = clientConfigId;
    this.hostId = hostId;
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

  public Long getClientConfigId() {
    return clientConfigId;
  }

  public void setClientConfigId(Long clientConfigId) {
    this.clientConfigId = clientConfigId;
  }

  public Long getHostId() {
    return hostId;
  }

  public void setHostId(Long hostId) {
    this.hostId = hostId;
  }

  public Instant getLastSeen() {
    return lastSeen;
  }

  public void setLastSeen(Instant lastSeen) {
    this.lastSeen = lastSeen;
  }

  public ClientConfigStatus getStatus() {
    // Decodes at most once per set of bytes. With no bytes and no cache, the result is null. A
    // decoded status stays until setStatusBytes clears it.
    if (status == null && statusBytes != null) {
      status = deserialize(statusBytes, ClientConfigStatus.class);
    }
    return status;
  }

  public void setStatus(ClientConfigStatus status) {
    this.status = status;
    // The bytes are made from the new status at once, so the bytes and the cached record stay in
    // step.
    this.statusBytes = serialize(status);
  }

  byte[] getStatusBytes() {
    return statusBytes;
  }

  void setStatusBytes(byte[] statusBytes) {
    this.statusBytes = statusBytes;
    // Clearing the cache makes getStatus decode the new bytes instead of returning a stale record.
    this.status = null;
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this)
        .add("id", id)
        .add("clientConfigId", clientConfigId)
        .add("hostId", hostId)
        .add("lastSeen", lastSeen)
        .toString();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof DbClientConfigHeartbeat)) {
      return false;
    }
    DbClientConfigHeartbeat other = (DbClientConfigHeartbeat) obj;
    // Heartbeats for the same client config and host are equal whatever their id, status or
    // lastSeen.
    return Objects.equal(clientConfigId, other.getClientConfigId())
        && Objects.equal(hostId, other.getHostId());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(clientConfigId, hostId);
  }
}
