/*
 * Identifies which single configuration object a validation message belongs to, by storing that
 * object in its matching field plus a Type tag while every other field stays null. Each
 * constructor delegates to one init method. The ValidationContext constructor picks the most
 * specific non-null object in a fixed order. getResourceString builds a key from the type and the
 * object's id, and equals and hashCode depend only on that key, so two contexts that wrap
 * different instances with the same type and id are equal.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ValidationContext;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;

/**
 * ConfigContext is used in generating and showing UI warning messages for
 * particular validator keys. A ConfigContext object describes the
 * specific element in the Cloudera Manager object model hierarchy in which the
 * configuration key that caused the validation warning is contained. Can be
 * one of: cluster, service, role config group, role, host, all-host config,
 * scm-host config.
 *
 */
public class ConfigContext {

  /**
   * Only the field that matches type is set; the getters for the other kinds return null.
   */
  private DbCluster cluster;
  private DbService service;
  private DbRoleConfigGroup group;
  private DbRole role;
  private DbHost host;
  private DbConfigContainer container;

  private Type type;

  public static enum Type {
    CLUSTER, SERVICE, ROLE_CONFIG_GROUP, ROLE, ALL_HOSTS, HOST, SCM
  };

  /**
   * Order matters: a context holding both a role and its service becomes ROLE, since role is
   * checked first; a cluster is chosen only when role, group, service and host are all null.
   */
  public ConfigContext(ValidationContext vc) {
    if (vc.getRole() != null) {
      initRole(vc.getRole());
    } else if (vc.getRoleConfigGroup() != null) {
      initRoleConfigGroup(vc.getRoleConfigGroup());
    } else if (vc.getService() != null) {
      initService(vc.getService());
    } else if (vc.getHost() != null) {
      initHost(vc.getHost());
    } else if (vc.getCluster() != null) {
      initCluster(vc.getCluster());
    } else if (vc.getConfigContainer() != null) {
      initConfigContainer(vc.getConfigContainer());
    } else {
      throw new IllegalArgumentException("Validation context has null role, role config group, role, host," +
          " and config container");
    }
  }

  public ConfigContext(DbCluster cluster) {
    initCluster(cluster);
  }

  public ConfigContext(DbService service) {
    initService(service);
  }

  public ConfigContext(DbRoleConfigGroup group) {
    initRoleConfigGroup(group);
  }

  public ConfigContext(DbRole role) {
    initRole(role);
  }

  public ConfigContext(DbConfigContainer container) {
    initConfigContainer(container);
  }

  public ConfigContext(DbHost host) {
    initHost(host);
  }

  private void initCluster(DbCluster cluster) {
    this.cluster = cluster;
    this.type = Type.CLUSTER;
  }

  private void initService(DbService service) {
    this.service = service;
    this.type = Type.SERVICE;
  }

  private void initRoleConfigGroup(DbRoleConfigGroup group) {
    this.group = group;
    this.type = Type.ROLE_CONFIG_GROUP;
  }

  private void initRole(DbRole role) {
    this.role = role;
    this.type = Type.ROLE;
  }

  /**
   * Only ALL_HOSTS and SCM containers are accepted; any other config type throws, so no context is
   * built for it.
   */
  private void initConfigContainer(DbConfigContainer container) {
    this.container = container;
    switch (container.getConfigTypeEnum()) {
      case ALL_HOSTS:
        this.type = Type.ALL_HOSTS;
        break;
      case SCM:
        this.type = Type.SCM;
        break;
      default:
        throw new IllegalStateException("Unknown DbConfigContainer type: " + container.getConfigTypeEnum());
    }
  }

  private void initHost(DbHost host) {
    this.host = host;
    this.type = Type.HOST;
  }

  public DbCluster getCluster() {
    return cluster;
  }

  public DbService getService() {
    return service;
  }

  public DbRoleConfigGroup getRoleConfigGroup() {
    return group;
  }

  public DbRole getRole() {
    return role;
  }

  public DbHost getHost() {
    return host;
  }

  public DbConfigContainer getConfigContainer() {
    return container;
  }

  public Type getType() {
    return type;
  }

  /**
   * Objects with ids join type and id with an underscore, for example a cluster with id 7 gives
   * "cluster_7" and a host with id 7 gives "host_7", so equal ids of different kinds stay
   * distinct; the two container types use fixed strings with no id.
   */
  public String getResourceString() {
    String resource;
    Joiner j = Joiner.on("_");
    switch (getType()) {
      case CLUSTER:
        resource = j.join("cluster", cluster.getId());
        break;
      case SERVICE:
        resource = j.join("service", service.getId());
        break;
      case ROLE_CONFIG_GROUP:
        resource = j.join("group", group.getId());
        break;
      case ROLE:
        resource = j.join("role", role.getId());
        break;
      case HOST:
        resource = j.join("host", host.getId());
        break;
      case ALL_HOSTS:
        resource = "allhosts";
        break;
      case SCM:
        resource = "scm";
        break;
      default:
        throw new IllegalStateException("Unknown ConfigContext type: " + type);
    }
    return resource;
  }

  @Override
  public boolean equals(Object obj) {
    // Also false for null; equality then depends only on matching resource strings.
    if (!(obj instanceof ConfigContext)) {
      return false;
    }
    ConfigContext other = (ConfigContext) obj;
    return getResourceString().equals(other.getResourceString());
  }

  @Override
  public int hashCode() {
    // Hashes the same key that equals compares, so equal contexts always share a hash code.
    return Objects.hashCode(getResourceString());
  }
}
