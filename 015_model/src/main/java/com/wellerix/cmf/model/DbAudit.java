/*
 * Records one audited action as plain values: the audit type's name, its creation time, a message,
 * an IP address, whether it was allowed, and the ids of up to eleven related entities (acting
 * user, cluster, service, role, host, command, config revision, user, config container, host
 * template and external account). The public constructors take the entities themselves and pass
 * each through idOf. Equality and the hash use only the type, the creation instant and the acting
 * user's id.
 */
package com.wellerix.cmf.model;

import com.google.common.base.Objects;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.joda.time.Instant;

/**
 * An audit record: what happened (the audit type and message), who did it from where, whether
 * it was allowed, and the ids of the entities involved. Ids rather than references are kept so the
 * record outlives the entities.
 */
public class DbAudit implements DbBase {
  private Long id;
  /**
   * Not written to or read from JSON; it is reached only through the DbBase getter and setter.
   */
  @JsonIgnore
  private Long optimisticLockVersion;
  /**
   * Stores the enum's name rather than the enum; getAuditTypeEnum turns it back into the enum.
   */
  private String auditType;
  private Instant createdInstant;
  private String message;
  private String ipAddress;
  private boolean allowed;
  private Long actingUserId;
  private Long clusterId;
  private Long serviceId;
  private Long roleId;
  private Long hostId;
  private Long commandId;
  private Long configRevisionId;
  private Long userId;
  private Long configContainerId;
  private Long hostTemplateId;
  private Long externalAccountId;

  /**
   * Leaves every field null and allowed false; createdInstant is set only by the public
   * constructors or its setter.
   */
  DbAudit() {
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

  public String getAuditType() {
    return auditType;
  }

  public void setAuditType(String auditType) {
    this.auditType = auditType;
  }

  public Instant getCreatedInstant() {
    return createdInstant;
  }

  public void setCreatedInstant(Instant createdInstant) {
    this.createdInstant = createdInstant;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public String getIpAddress() {
    return ipAddress;
  }

  public void setIpAddress(String ipAddress) {
    this.ipAddress = ipAddress;
  }

  public void setAllowed(boolean allowed) {
    this.allowed = allowed;
  }

  public Long getActingUserId() {
    return actingUserId;
  }

  public void setActingUserId(Long actingUserId) {
    this.actingUserId = actingUserId;
  }

  public Long getClusterId() {
    return clusterId;
  }

  public void setClusterId(Long clusterId) {
    this.clusterId = clusterId;
  }

  public Long getServiceId() {
    return serviceId;
  }

  public void setServiceId(Long serviceId) {
    this.serviceId = serviceId;
  }

  public Long getRoleId() {
    return roleId;
  }

  public void setRoleId(Long roleId) {
    this.roleId = roleId;
  }

  public Long getHostId() {
    return hostId;
  }

  public void setHostId(Long hostId) {
    this.hostId = hostId;
  }

  public Long getCommandId() {
    return commandId;
  }

  public void setCommandId(Long commandId) {
    this.commandId = commandId;
  }

  public Long getConfigRevisionId() {
    return configRevisionId;
  }

  public void setConfigRevisionId(Long configRevisionId) {
    this.configRevisionId = configRevisionId;
  }

  public Long getUserId() {
    return userId;
  }

  public void setUserId(Long userId) {
    this.userId = userId;
  }

  public Long getConfigContainerId() {
    return configContainerId;
  }

  public void setConfigContainerId(Long configContainerId) {
    this.configContainerId = configContainerId;
  }

  public Long getHostTemplateId() {
    return hostTemplateId;
  }

  public void setHostTemplateId(Long hostTemplateId) {
    this.hostTemplateId = hostTemplateId;
  }

  public Long getExternalAccountId() {
    return externalAccountId;
  }

  public void setExternalAccountId(Long externalAccountId) {
    this.externalAccountId = externalAccountId;
  }

  public DbAudit(Enums.AuditType auditType, DbUser actingUser, DbCluster cluster,
      DbService service, DbRole role, DbHost host, DbCommand command,
      DbConfigRevision configRevision, DbUser user, DbConfigContainer configContainer,
      DbHostTemplate hostTemplate, String message, String ipAddress, boolean allowed) {
    // Behaves like the full constructor with no external account, so externalAccountId stays null.
    this(auditType, actingUser, cluster, service, role, host, command, configRevision, user,
        configContainer, hostTemplate, null, message, ipAddress, allowed);
  }

  public DbAudit(Enums.AuditType auditType, DbUser actingUser, DbCluster cluster,
      DbService service, DbRole role, DbHost host, DbCommand command,
      DbConfigRevision configRevision, DbUser user, DbConfigContainer configContainer,
      DbHostTemplate hostTemplate, DbExternalAccount externalAccount, String message,
      String ipAddress, boolean allowed) {
    // A null audit type throws NullPointerException here, before any other field is set.
    this.auditType = auditType.name();
    // Stamps the current time, to the millisecond, at construction; equals and hashCode depend on
    // this value.
    this.createdInstant = new Instant();
    // A null entity, or one whose getId returns null, leaves its id null; each argument is used
    // only for its id.
    this.actingUserId = idOf(actingUser);
    this.clusterId = idOf(cluster);
    this.serviceId = idOf(service);
    this.roleId = idOf(role);
    this.hostId = idOf(host);
    this.commandId = idOf(command);
    this.configRevisionId = idOf(configRevision);
    this.userId = idOf(user);
    this.configContainerId = idOf(configContainer);
    this.hostTemplateId = idOf(hostTemplate);
    this.externalAccountId = idOf(externalAccount);
    this.message = message;
    this.ipAddress = ipAddress;
    this.allowed = allowed;
  }

  private static Long idOf(DbBase entity) {
    return entity == null ? null : entity.getId();
  }

  /**
   * Throws IllegalArgumentException when the stored type names no audit type.
   */
  @JsonIgnore
  public Enums.AuditType getAuditTypeEnum() {
    // valueOf needs the exact constant name stored by the constructor; a null type throws
    // NullPointerException.
    return Enums.AuditType.valueOf(auditType);
  }

  public boolean isAllowed() {
    return allowed;
  }

  @Override
  public String toString() {
    // Lists only the id, type, time, message, acting user and allowed flag; the other ids and the
    // IP address are left out.
    return Objects.toStringHelper(this)
        .add("id", id)
        .add("auditType", auditType)
        .add("createdInstant", createdInstant)
        .add("message", message)
        .add("actingUserId", actingUserId)
        .add("allowed", allowed)
        .toString();
  }

  @Override
  public boolean equals(Object obj) {
    // Uses instanceof, so a subclass instance can equal a DbAudit; null fails the test and gives
    // false.
    if (!(obj instanceof DbAudit)) {
      return false;
    }
    DbAudit other = (DbAudit) obj;
    // Two records of the same type, by the same acting user and at the same instant, are equal
    // even when their messages, ids or allowed flags differ. For example, two audits both stamped
    // at instant T for acting user 5, with different messages, compare equal; null fields match
    // each other.
    return Objects.equal(auditType, other.auditType)
        && Objects.equal(createdInstant, other.createdInstant)
        && Objects.equal(actingUserId, other.actingUserId);
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares, keeping the two consistent.
    return Objects.hashCode(auditType, createdInstant, actingUserId);
  }
}
