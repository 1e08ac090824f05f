package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ConnectorContext;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A ParamSpec whose value is a reference to another service, with
 * validation of whether a given service is of an appropriate type.
 * For example the HBase service may reference a particular HDFS
 * instance.
 */
public abstract class ServiceParamSpec extends ParamSpecImpl<DbService> {
  /**
   * Sentinel text meaning no service is referenced; parse maps it and the empty string to null.
   */
  public static final String NONE = "none";

  public static final String SUFFIX = "_service";

  @Override
  public boolean isSuppressible() {
    return false;
  }

  @Override
  public DbService parse(String str) {
    // Both "" and NONE mean no reference, so neither is looked up by name.
    String name = "".equals(str) || NONE.equals(str) ? null : str;
    return name == null ? null : CmfEntityManager.currentCmfEntityManager().findServiceByName(name);
  }

  @Override
  protected Collection<Validation> validate(
      ServiceHandlerRegistry shr, ValidationContext ctx, Object valueObject) {
    // A null value (no reference) skips the service checks and gets only the base validation.
    if (valueObject == null) {
      return super.validate(shr, ctx, valueObject);
    }
    DbService v = (DbService) valueObject;
    // Only service-scope configs may hold a service reference; any other scope fails here.
    Preconditions.checkArgument(ctx.getLevel() == Enums.ConfigScope.SERVICE);
    boolean isNonCluster = ServiceHandlerRegistry.isNonClusterService(
        ctx.getService().getServiceType());
    // Non-cluster services skip the major-version match.
    if (!isNonCluster) {
      // Check major versions
      if (!ctx
          .getService()
          .getServiceVersion()
          .sameMajor(v.getServiceVersion())
          && ctx.getService().getServiceVersionForDb() == null) {
         // The version mismatch is an error only when getServiceVersionForDb() is null.
         return ImmutableList.of(Validation.error(
           ctx, MessageWithArgs.of("message.serviceDependency.incorrectVersion",
           new String[] {ctx.getService().getServiceVersion().toString(),
          v.getServiceVersion().toString()})));
      }
    }

    // The dependent must be one of the valid service types
    Set<String> serviceTypes = getValidServiceTypes(shr,
        v.getServiceVersion(),
        ConnectorContext.of(v));
    // Fails when no candidate type exists for the referenced service's version, for instance when
    // the registry has no handler for any listed type at that release.
    if (serviceTypes.isEmpty()) {
      return ImmutableList.of(Validation.error(
        ctx, MessageWithArgs.of("message.serviceDependency.noValidTypes",
        new String[] {v.getServiceType()})));
    }

    // Check if the type is in the list of good types or if the dependent
    // service is of auto-generated type DATA_CONTEXT_CONNECTOR.
    if (!serviceTypes.contains(v.getServiceType()) &&
        !v.getServiceType().equals("DATA_CONTEXT_CONNECTOR")) {
      // DATA_CONTEXT_CONNECTOR is accepted even when it is not in the valid set.
      return ImmutableList.of(Validation.error(
        ctx, MessageWithArgs.of("message.serviceDependency.incorrectType",
        new String[] {Joiner.on('/').join(serviceTypes), v.getServiceType()})));
    }

    return ImmutableList.of(Validation.check(ctx));
  }

  /**
   * Returns all the valid service types for this cross-service parameter.
   *
   * @param shr         The service handler registry
   * @param release     The current release of the dependent service
   * @param connectorCnx The {@link com.wellerix.cmf.service.ConnectorContext}
   *                    of the service being checked.
   * @return The valid service types for this config parameter
   */
  public abstract Set<String> getValidServiceTypes(ServiceHandlerRegistry shr,
      Release release,
      ConnectorContext connectorCnx);

  /**
   * Lists the service names offered for this parameter, searching the dependent's cluster, or
   * every service when it has no cluster, and adding NONE when the parameter is not required.
   */
  public List<String> getValidValues(DbService svc,
      ServiceHandlerRegistry shr,
      CmfEntityManager cmfEM) {
    DbCluster cluster = svc.getCluster();
    List<DbService> vals = Lists.newArrayList();
    for (String serviceType : getValidServiceTypes(shr,
        svc.getServiceVersion(),
        ConnectorContext.of(svc))) {
      vals.addAll((cluster == null)
          ? cmfEM.findServicesByType(serviceType)
          : cmfEM.findServicesInClusterByType(svc.getCluster(), serviceType));
    }
    vals = filterValidValues(svc, shr, vals);
    List<String> services = DependencyUtils.servicesToNameList(vals);
    // NONE goes last, after the real names, and only when a value may be left empty.
    if (!isRequired(svc.getServiceVersion())) {
      services.add(NONE);
    }
    return services;
  }

  @Nonnull protected List<DbService> filterValidValues(
      DbService dependent,
      ServiceHandlerRegistry shr,
      List<DbService> vals) {
    // If there is more than one choice, ensure the DATA_CONTEXT_CONNECTOR
    // service is never returned. If there is only one candidate, it is
    // kept.
    if (vals.size() > 1) {
      // Drops DATA_CONTEXT_CONNECTOR only when other candidates remain, so a lone connector is
      // still offered. The list is changed in place and then returned.
      vals.removeIf(
        s -> s.getServiceType().equals("DATA_CONTEXT_CONNECTOR"));
    }
    return vals;
  }

  @Override
  public String toConfigFileString(DbService v) {
    // Written to config files by service name; parse reads it back the same way.
    return v.getName();
  }

  public boolean getAutoConfigure() {
    return autoConfigure;
  }

  private boolean autoConfigure;

  public ServiceParamSpec(Builder<?> builder) {
    super(builder);
    this.autoConfigure = builder.autoConfigure;
  }

  public static class Builder<S extends Builder<S>> extends
      ParamSpecImpl.Builder<S, DbService> {

    /**
     * Defaults to true unless the builder turns it off.
     */
    private boolean autoConfigure = true;

    protected Builder() {
    }

    public S autoConfigure(boolean autoConfigure) {
      this.autoConfigure = autoConfigure;
      return (S) this;
    }
  }

  public static Builder<?> builder() {
    return new Builder<>();
  }
}
