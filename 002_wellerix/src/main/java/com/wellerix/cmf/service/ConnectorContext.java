package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * The place a service connector is asked for: the cluster of the service or role that needs
 * it. Whether a service type can serve a connector can depend on it; a data context connector,
 * for example, serves only the connectors of the base services that the data context of its
 * compute cluster links to. The cluster may be null (a service outside any cluster, or a type
 * looked at before its cluster exists). Two contexts of the same cluster are equal.
 */
public final class ConnectorContext {
  private final DbCluster cluster;

  private ConnectorContext(DbCluster cluster) {
    this.cluster = cluster;
  }

  public static ConnectorContext of(DbCluster cluster) {
    return new ConnectorContext(cluster);
  }

  public static ConnectorContext of(DbService service) {
    Preconditions.checkNotNull(service);
    return new ConnectorContext(service.getCluster());
  }

  public static ConnectorContext of(DbRole role) {
    Preconditions.checkNotNull(role);
    return new ConnectorContext(role.getCluster());
  }

  /** The cluster the connector is needed in; null if none. */
  public DbCluster getCluster() {
    return cluster;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof ConnectorContext)) {
      return false;
    }
    return Objects.equals(cluster, ((ConnectorContext) obj).cluster);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(cluster);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("cluster", cluster == null ? null : cluster.getName())
        .toString();
  }
}
