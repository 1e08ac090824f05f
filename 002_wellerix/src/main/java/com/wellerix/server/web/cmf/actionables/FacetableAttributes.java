/*
 * Flat, immutable set of attributes describing the entity an actionable concerns; it serves as an
 * Actionable's metadata and is read by the dialog's client templates. There is one static factory
 * per entity kind: each fills the fields that kind has, leaves the rest null and tags the result
 * with an EntityType. The message type is translated once at construction, so the stored string
 * and equality both use localized text rather than the MessageType itself.
 */
package com.wellerix.server.web.cmf.actionables;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Objects;

/**
 * This class represents the various attributes that can be associated with
 * an {@code Actionable}.
 */
public class FacetableAttributes {

  /**
   * In every factory this holds the cluster's name, not a separate display name.
   */
  private final String clusterDisplayName;
  private final String serviceDisplayName;
  private final String serviceType;
  private final String serviceName;
  private final String roleDisplayName;
  private final String roleType;
  /**
   * Holds the humanized group label rather than the group object.
   */
  private final String roleConfigGroup;
  private final String hostName;
  private final String messageType;
  private final EntityType entityType;

  /**
   * Private, so instances come only from the factories and entityType always matches which fields
   * are filled.
   */
  private FacetableAttributes(String clusterDisplayName, String serviceDisplayName,
      String serviceType, String serviceName, String roleDisplayName, String roleType,
      String roleConfigGroup, String hostName, MessageType messageType,
      EntityType entityType) {

    this.clusterDisplayName = clusterDisplayName;
    this.serviceDisplayName = serviceDisplayName;
    this.serviceType = serviceType;
    this.serviceName = serviceName;
    this.roleDisplayName = roleDisplayName;
    this.roleType = roleType;
    this.roleConfigGroup = roleConfigGroup;
    this.hostName = hostName;
    // Translated immediately; a null messageType throws NullPointerException here, whichever
    // factory is used.
    this.messageType = I18n.t(messageType.getI18nKey());
    this.entityType = entityType;
  }

  /**
   * Only the cluster is null-checked. The role's service and host are dereferenced directly, so a
   * role lacking either fails with NullPointerException.
   */
  public static FacetableAttributes of(DbRole role, MessageType messageType) {
    DbCluster cluster = role.getService().getCluster();
    return new FacetableAttributes(
        cluster == null ? null: cluster.getName(),
        role.getService().getDisplayName(),
        role.getService().getServiceType(),
        role.getService().getName(),
        role.getDisplayName(),
        role.getRoleType(),
        Humanize.humanizeRoleConfigGroup(role.getRoleConfigGroup()),
        role.getHost().getName(),
        messageType,
        EntityType.ROLE);
  }

  /**
   * No role display name or host; roleType and the humanized group label come from the group
   * itself.
   */
  public static FacetableAttributes of(DbRoleConfigGroup rcg, MessageType messageType) {
    DbCluster cluster = rcg.getService().getCluster();
    return new FacetableAttributes(
        cluster == null ? null : cluster.getName(),
        rcg.getService().getDisplayName(),
        rcg.getService().getServiceType(),
        rcg.getService().getName(),
        null,
        rcg.getRoleType(),
        Humanize.humanizeRoleConfigGroup(rcg),
        null,                   // DbRoleConfigGroups don't have a host
        messageType,
        EntityType.ROLE_CONFIG_GROUP);
  }

  /**
   * Service-level fields only; role, group and host stay null.
   */
  public static FacetableAttributes of(DbService service, MessageType messageType) {
    DbCluster cluster = service.getCluster();
    return new FacetableAttributes(
        cluster == null ? null : cluster.getName(),
        service.getDisplayName(),
        service.getServiceType(),
        service.getName(),
        null,
        null,
        null,
        null,                   // DbServices doesn't have a host
        messageType,
        EntityType.SERVICE);
  }

  /**
   * A null cluster is accepted and yields all-null fields apart from the message type, still
   * tagged CLUSTER.
   */
  public static FacetableAttributes of(DbCluster cluster, MessageType messageType) {
    return new FacetableAttributes(
        cluster == null ? null : cluster.getName(),
        null,
        null,
        null,
        null,
        null,
        null,
        null,                   // DbCluster doesn't have a host
        messageType,
        EntityType.CLUSTER);
  }

  /**
   * Sets only the cluster name, which is null when getCluster returns null, and the host name.
   */
  public static FacetableAttributes of(DbHost host, MessageType messageType) {
    DbCluster cluster = host.getCluster();
    return new FacetableAttributes(
        cluster == null ? null : cluster.getName(),
        null,
        null,
        null,
        null,
        null,
        null,                   // DbHost doesn't have a role config group
        host.getName(),
        messageType,
        EntityType.HOST);
  }

  /**
   * GLOBAL entries carry no entity fields at all.
   */
  public static FacetableAttributes of(MessageType messageType) {
    return new FacetableAttributes(
        null, null, null, null, null, null, null, null,
        messageType,
        EntityType.GLOBAL);
  }

  public String getClusterDisplayName() {
    return clusterDisplayName;
  }

  public String getServiceDisplayName() {
    return serviceDisplayName;
  }

  public String getServiceType() {
    return serviceType;
  }

  public String getServiceName() {
    return serviceName;
  }

  public String getRoleDisplayName() {
    return roleDisplayName;
  }

  public String getRoleType() {
    return roleType;
  }

  public String getHostName() {
    return hostName;
  }

  public String getMessageType() {
    return messageType;
  }

  public EntityType getEntityType() {
    return entityType;
  }

  public String getRoleConfigGroup() {
    return roleConfigGroup;
  }

  /**
   * Compares all ten fields null-safely. Because Actionable.equals compares its metadata, this
   * decides whether two actionables with the same message count as different entities.
   */
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof FacetableAttributes)) {
      return false;
    }
    FacetableAttributes other = (FacetableAttributes) obj;
    return Objects.equal(clusterDisplayName, other.getClusterDisplayName()) &&
        Objects.equal(serviceDisplayName, other.getServiceDisplayName()) &&
        Objects.equal(serviceType, other.getServiceType()) &&
        Objects.equal(serviceName, other.getServiceName()) &&
        Objects.equal(roleDisplayName, other.getRoleDisplayName()) &&
        Objects.equal(roleType, other.getRoleType()) &&
        Objects.equal(roleConfigGroup, other.getRoleConfigGroup()) &&
        Objects.equal(hostName, other.getHostName()) &&
        Objects.equal(messageType, other.getMessageType()) &&
        Objects.equal(entityType, other.getEntityType());
  }

  @Override
  public int hashCode() {
    // Hashes the same ten fields that equals compares.
    return Objects.hashCode(
        clusterDisplayName,
        serviceDisplayName,
        serviceType,
        serviceName,
        roleDisplayName,
        roleType,
        roleConfigGroup,
        hostName,
        messageType,
        entityType);
  }
}
