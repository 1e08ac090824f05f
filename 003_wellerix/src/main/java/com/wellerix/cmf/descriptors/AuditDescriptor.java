/*
 * Holds one audit record: a type, a message, a creation time in milliseconds, and optional context
 * about the cluster, acting user, service, role, command, user, host and config container type.
 * Every field is set once in the constructor, and nothing shown changes it afterwards. equals,
 * hashCode and toString all work from the same eleven fields, so two records with identical values
 * count as equal.
 */
package com.wellerix.cmf.descriptors;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

public class AuditDescriptor {
  public AuditDescriptor(
      final String auditType,
      final String message,
      final long createdAtMillis,
      final String clusterName,
      final String actingUserName,
      final String serviceName,
      final String roleName,
      final String commandName,
      final String userName,
      final String hostName,
      final String configContainerType) {

    // Only auditType and message are required. The other strings may be null, and createdAtMillis
    // is stored as given without any range check.
    Preconditions.checkNotNull(auditType);
    Preconditions.checkNotNull(message);

    this.auditType = auditType;
    this.message = message;
    this.createdAtMillis = createdAtMillis;

    this.clusterName = clusterName;
    this.actingUserName = actingUserName;
    this.serviceName = serviceName;
    this.roleName = roleName;

    this.commandName = commandName;
    this.userName = userName;
    this.hostName = hostName;

    this.configContainerType = configContainerType;
  }

  public String getAuditType() {
    return auditType;
  }

  public String getMessage() {
    return message;
  }

  public long getCreatedAtMillis() {
    return createdAtMillis;
  }

  public String getClusterName() {
    return clusterName;
  }

  public String getActingUserName() {
    return actingUserName;
  }

  public String getServiceName() {
    return serviceName;
  }

  public String getRoleName() {
    return roleName;
  }

  public String getCommandName() {
    return commandName;
  }

  public String getUserName() {
    return userName;
  }

  public String getHostName() {
    return hostName;
  }

  public String getConfigContainerType() {
    return configContainerType;
  }

  /**
   * No setters exist, so these fields keep their constructor values.
   */
  private String auditType;
  private String message;
  private long createdAtMillis;

  private String clusterName;
  private String actingUserName;
  private String serviceName;
  private String roleName;

  private String commandName;
  private String userName;
  private String hostName;

  private String configContainerType;

  /**
   * The instanceof test also returns false for null. Objects.equal treats two null fields as
   * equal, and createdAtMillis is boxed to Long for the comparison. The other record's values are
   * read through its getters.
   */
  @Override public boolean equals(final Object obj) {
    if (!(obj instanceof AuditDescriptor)) {
      return false;
    }

    AuditDescriptor other = (AuditDescriptor)obj;
    return
        Objects.equal(auditType, other.getAuditType()) &&
            Objects.equal(message, other.getMessage()) &&
            Objects.equal(createdAtMillis, other.getCreatedAtMillis()) &&
            Objects.equal(clusterName, other.getClusterName()) &&
            Objects.equal(actingUserName, other.getActingUserName()) &&
            Objects.equal(serviceName, other.getServiceName()) &&
            Objects.equal(roleName, other.getRoleName()) &&
            Objects.equal(commandName, other.getCommandName()) &&
            Objects.equal(userName, other.getUserName()) &&
            Objects.equal(hostName, other.getHostName()) &&
            Objects.equal(configContainerType, other.getConfigContainerType());
  }

  /**
   * Hashes exactly the fields that equals compares, so equal records give equal hash codes. Adding
   * or removing a field in one method means changing the other too.
   */
  @Override public int hashCode() {
    return Objects.hashCode(
        auditType,
        message,
        createdAtMillis,
        clusterName,
        actingUserName,
        serviceName,
        roleName,
        commandName,
        userName,
        hostName,
        configContainerType);
  }

  /**
   * Prints every field by name, including null ones, in the same order as the constructor
   * parameters.
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("auditType", auditType)
        .add("message", message)
        .add("createdAtMillis", createdAtMillis)
        .add("clusterName", clusterName)
        .add("actingUserName", actingUserName)
        .add("serviceName", serviceName)
        .add("roleName", roleName)
        .add("commandName", commandName)
        .add("userName", userName)
        .add("hostName", hostName)
        .add("configContainerType", configContainerType)
        .toString();
  }
}
