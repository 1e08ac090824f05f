/*
 * A flat, immutable set of cluster, service, role, role config group and host names, plus a
 * localized message type and an entity kind, used to filter actionables. The static of factories
 * each take one model entity, fill only the facets that entity can supply, leave the rest null,
 * and tag the result with the matching EntityType. Equality and hashing cover all eleven fields,
 * so two sets match only when every facet agrees.
 */
package com.wellerix.server.cmf.actionables;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Objects;

/**
 * Attributes/facets we are interested in filtering by.
 */
public class FacetableAttributes {
  private final String clusterDisplayName;
  private final String clusterName;
  private final String serviceDisplayName;
  private final String serviceType;
  private final String serviceName;
  private final String roleDisplayName;
  private final String roleType;
  /**
   * Holds the role config group's display name, not an identifier.
   */
  private final String roleConfigGroup;
  private final String hostName;
  /**
   * Stores the translated text of the message type rather than the MessageType itself, so equality
   * compares localized strings.
   */
  private final String messageType;
  private final EntityType entityType;

  /**
   * Protected, which lets subclasses supply any combination of facets. messageType must be
   * non-null because its key is read here.
   */
  protected FacetableAttributes(
      String clusterDisplayName,
      String clusterName,
      String serviceDisplayName,
      String serviceType,
      String serviceName,
      String roleDisplayName,
      String roleType,
      String roleConfigGroup,
      String hostName,
      MessageType messageType,
      EntityType entityType) {
    this.clusterDisplayName = clusterDisplayName;
    this.clusterName = clusterName;
    this.serviceDisplayName = serviceDisplayName;
    this.serviceType = serviceType;
    this.serviceName = serviceName;
    this.roleDisplayName = roleDisplayName;
    this.roleType = roleType;
    this.roleConfigGroup = roleConfigGroup;
    this.hostName = hostName;
    // The localized string is fixed at construction and is not looked up again by the getter.
    this.messageType = I18n.t(messageType.getI18nKey());
    this.entityType = entityType;
  }

  public static FacetableAttributes of(DbRole role, MessageType messageType) {
    // A role's service may have no cluster, which gives null cluster facets. The role's service,
    // config group and host must be non-null, or this factory throws.
    DbCluster cluster = role.getService().getCluster();
    return new FacetableAttributes(
        cluster == null ? null : cluster.getDisplayName(),
        cluster == null ? null : cluster.getName(),
        role.getService().getDisplayName(),
        role.getService().getServiceType(),
        role.getService().getName(),
        role.getDisplayName(),
        role.getRoleType(),
        role.getRoleConfigGroup().getDisplayName(),
        role.getHost().getName(),
        messageType,
        EntityType.ROLE);
  }

  /**
   * A role config group is not tied to one role instance or host, so the role display name and
   * host name stay null, while roleType and the group's display name are filled.
   */
  public static FacetableAttributes of(DbRoleConfigGroup rcg, MessageType messageType) {
    DbCluster cluster = rcg.getService().getCluster();
    return new FacetableAttributes(
        cluster == null ? null : cluster.getDisplayName(),
        cluster == null ? null : cluster.getName(),
        rcg.getService().getDisplayName(),
        rcg.getService().getServiceType(),
        rcg.getService().getName(),
        null,
        rcg.getRoleType(),
        rcg.getDisplayName(),
        null,
        messageType,
        EntityType.ROLE_CONFIG_GROUP);
  }

  /**
   * Delegates with no host, so hostName is null.
   */
  public static FacetableAttributes of(DbService service, MessageType messageType) {
    return of(service, null, messageType);
  }

  // The host, if available, should be a separate attribute from the
  // service itself (whose child roles can be on many different hosts).
  public static FacetableAttributes of(DbService service,
                                       DbHost host,
                                       MessageType messageType) {
    // The host name is the only host-level facet set here. The role and group facets stay null,
    // and the entity type remains SERVICE even when a host is given.
    DbCluster cluster = service.getCluster();
    return new FacetableAttributes(
        cluster == null ? null : cluster.getDisplayName(),
        cluster == null ? null : cluster.getName(),
        service.getDisplayName(),
        service.getServiceType(),
        service.getName(),
        null,
        null,
        null,
        host == null ? null : host.getName(),
        messageType,
        EntityType.SERVICE);
  }


  /**
   * Accepts a null cluster, which yields a set holding only the message type and the CLUSTER
   * entity type.
   */
  public static FacetableAttributes of(DbCluster cluster, MessageType messageType) {
    return new FacetableAttributes(
        cluster == null ? null : cluster.getDisplayName(),
        cluster == null ? null : cluster.getName(),
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        messageType,
        EntityType.CLUSTER);
  }

  public static FacetableAttributes of(DbHost host, MessageType messageType) {
    // A host that belongs to no cluster gets null cluster facets. Only the host name is filled
    // beyond them.
    DbCluster cluster = host.getCluster();
    return new FacetableAttributes(
        cluster == null ? null : cluster.getDisplayName(),
        cluster == null ? null : cluster.getName(),
        null,
        null,
        null,
        null,
        null,
        null,
        host.getName(),
        messageType,
        EntityType.HOST);
  }

  /**
   * Every name facet is null. Only the message type and GLOBAL distinguish these sets.
   */
  public static FacetableAttributes of(MessageType messageType) {
    // Empty (global).
    return new FacetableAttributes(
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        messageType,
        EntityType.GLOBAL);
  }

  public String getClusterDisplayName() { return clusterDisplayName; }
  public String getClusterName() { return clusterName; }

  public String getServiceDisplayName() { return serviceDisplayName; }
  public String getServiceType() { return serviceType; }
  public String getServiceName() { return serviceName; }

  public String getRoleDisplayName() { return roleDisplayName; }
  public String getRoleType() { return roleType; }

  public String getHostName() { return hostName; }

  public String getMessageType() { return messageType; }

  public EntityType getEntityType() { return entityType; }

  public String getRoleConfigGroup() { return roleConfigGroup; }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof FacetableAttributes)) {
      return false;
    }
    FacetableAttributes other = (FacetableAttributes) obj;

    // Example: identical service facets paired with different message types are unequal, so one
    // entity can appear once for each message type in a set.
    return Objects.equal(clusterDisplayName, other.getClusterDisplayName()) &&
        Objects.equal(clusterName, other.getClusterName()) &&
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
    // Hashes the same eleven fields that equals compares, so equal instances hash alike in
    // hash-based collections.
    return Objects.hashCode(clusterDisplayName, clusterName,
        serviceDisplayName, serviceType,
        serviceName, roleDisplayName,
        roleType, roleConfigGroup, hostName,
        messageType, entityType);
  }
}
