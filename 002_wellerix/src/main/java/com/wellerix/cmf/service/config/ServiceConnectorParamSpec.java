package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbDataContext;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ConnectorContext;
import com.wellerix.cmf.service.CrossClusterCapable;
import com.wellerix.cmf.service.ServiceConnector;
import com.wellerix.cmf.service.ServiceConnectorType;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.version.Release;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Service Connector Param Spec.
 */
public class ServiceConnectorParamSpec extends ServiceParamSpec {

  /**
   * Connectivity requirement of this param spec.
   * Defaults to PREFER_LOCAL
   */
  public static enum ConnectivityType {
    /**
     * PREFER_LOCAL uses the parent's filtering; the other two filter by cluster and cross-cluster
     * capability.
     */
    LOCAL_ONLY, PREFER_LOCAL, DATA_CONTEXT_ONLY
  }

  private final Set<ServiceConnectorType<? extends ServiceConnector>> connectorTypes;
  private final ConnectivityType connectivity;



  /**
   * Builder for ServiceConnectorParamSpec.
   * <p/>
   * The type system doesn't allow you to add the first connector type unless you go to
   * ServiceConnectorParamSpec.builder() first.
   */
  public static class Builder<S extends Builder<S>> extends ServiceParamSpec.Builder<S> {
    /**
     * A linked set keeps insertion order and drops duplicates; copied into an immutable set at
     * build time.
     */
    private Set<ServiceConnectorType<? extends  ServiceConnector>> connectorTypes = Sets.newLinkedHashSet();
    private ConnectivityType connectivity = ConnectivityType.PREFER_LOCAL;

    protected Builder() { }

    public <R extends ServiceConnector> S addServiceConnectorType(ServiceConnectorType<R> type) {
      connectorTypes.add(type);
      // Unchecked self cast; correct only when S is the concrete builder type.
      return (S) this;
    }

    public S connectivity(ConnectivityType connectivity) {
      this.connectivity = connectivity;
      return (S) this;
    }

    @Override
    public ServiceConnectorParamSpec build() {
      return new ServiceConnectorParamSpec(this);
    }
  }

  /**
   * Creates a builder with a wildcard self type.
   */
  public static Builder<?> builder() {
    return new Builder<>();
  }

  public ServiceConnectorParamSpec(Builder<?> builder) {
    super(builder);

    this.connectorTypes = ImmutableSet.copyOf(builder.connectorTypes);
    this.connectivity = builder.connectivity;
  }

  public Set<ServiceConnectorType<? extends ServiceConnector>> getConnectorTypes() {
    return connectorTypes;
  }

  /**
   * Find all the service types that provide the configured service connectors.
   */
  @Override
  public Set<String> getValidServiceTypes(ServiceHandlerRegistry shr, Release release, ConnectorContext connectorCxt) {
    Preconditions.checkNotNull(shr);
    Set<String> serviceTypes = Sets.newHashSet();
    // A handler counts only if it supports one of the connector types and its release range
    // contains the given release.
    Set<ServiceHandler> handlers =
        shr.getServiceHandlersSupportingConnectorTypes(
            getConnectorTypes(), connectorCxt);
    for (ServiceHandler sh : handlers) {
      if (sh.getSupportedReleaseRange().contains(release)) {
        serviceTypes.add(sh.getServiceType());
      }
    }

    return serviceTypes;
  }

  @Nonnull
  @Override
  protected List<DbService> filterValidValues(DbService dependent, ServiceHandlerRegistry shr, List<DbService> candidates) {
    // PREFER_LOCAL falls back to the parent's rules; the other modes filter every candidate.
    if (connectivity == ConnectivityType.PREFER_LOCAL) {
      return super.filterValidValues(dependent, shr, candidates);
    } else {
      return candidates.stream()
        .filter(s -> hasConnectivity(shr, dependent, s, connectivity))
        .collect(Collectors.toList());
    }
  }

  private static boolean hasConnectivity(ServiceHandlerRegistry shr, DbService dependent, DbService dependency,
      ConnectivityType connectivity) {
    if (connectivity == ConnectivityType.LOCAL_ONLY) {
      // Exclude any cross cluster capable services; only allow services in the same cluster.
      if (shr.get(dependency) instanceof CrossClusterCapable) return false;
      return dependency.getCluster().equals(dependent.getCluster());
    } else if (connectivity == ConnectivityType.DATA_CONTEXT_ONLY) {
      // Only allow cross cluster capable services, and only if the dependent's cluster has a data context.
      DbDataContext dc = dependent.getCluster().getFromDataContext();
      // Every cross-cluster capable candidate is accepted as long as the dependent's cluster has a
      // data context; the dependency's own cluster is not checked.
      return (shr.get(dependency) instanceof CrossClusterCapable) && (dc != null);
    } else {
      // Reached only if a new enum value is added without handling it here.
      throw new IllegalStateException("Invalid connectivity type " + connectivity.name());
    }
  }

}
