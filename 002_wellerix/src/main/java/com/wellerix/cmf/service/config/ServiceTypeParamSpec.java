/*
 * Supplies a fixed, builder-collected list of service types as the allowed targets of a
 * service-reference parameter, narrowed per release. Builder.addServiceType gathers the types,
 * build copies them into an immutable set, and getValidServiceTypes filters that set against the
 * handler registry on each call.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.ConnectorContext;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.version.CmReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;

import javax.annotation.Nullable;

/**
 * A simple subclass of ServiceParamSpec wherein the set of valid service types
 * is static. This is used in common cases of cross-service references.
 */
public class ServiceTypeParamSpec extends ServiceParamSpec {

  private final Set<String> serviceTypes;

  private ServiceTypeParamSpec(Builder<?> builder) {
    super(builder);
    this.serviceTypes = ImmutableSet.copyOf(builder.serviceTypes);
  }

  @Override
  public Set<String> getValidServiceTypes(final ServiceHandlerRegistry shr,
      final Release release, final ConnectorContext connectorCxt) {
    Preconditions.checkNotNull(shr);
    // A type is kept only if the registry has a handler for it at the given release, but the
    // management release keeps every listed type. Collections2.filter returns a lazy view, so
    // copyOf takes a snapshot in the builder's order. For example, types {A, B} with only A
    // registered at the release give {A}.
    return ImmutableSet.copyOf(Collections2.filter(serviceTypes,
        new Predicate<String>() {
          @Override
          public boolean apply(@Nullable String serviceType) {
            return release.equals(CmReleases.MGMT) || (shr.get(serviceType, release) != null);
          }
        }
    ));
  }

  public static class Builder<S extends Builder<S>> extends
      ServiceParamSpec.Builder<S> {

    /**
     * A linked set drops repeated types and keeps the first-added order.
     */
    private Set<String> serviceTypes = Sets.newLinkedHashSet();

    protected Builder() {
    }

    /**
     * The set of service types that this cross-service parameters can refer to.
     */
    public S addServiceType(String type) {
      serviceTypes.add(type);
      return (S) this;
    }

    public ServiceTypeParamSpec build() {
      return new ServiceTypeParamSpec(this);
    }
  }

  public static Builder<?> builder() {
    return new Builder<>();
  }
}
