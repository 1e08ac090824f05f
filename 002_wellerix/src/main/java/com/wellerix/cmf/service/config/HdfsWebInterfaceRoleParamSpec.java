/*
 * A string parameter that names an HDFS web interface. getWebInterfaces finds every handler that
 * supports DfsConnector for the given service, then gathers the available web interfaces of each
 * service of those types in the same cluster. validate compares the value against those names and
 * returns a single check result on a match or an error otherwise; a null value goes to
 * StringParamSpec's validation.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ConnectorContext;
import com.wellerix.cmf.service.ServiceConnector;
import com.wellerix.cmf.service.ServiceConnectorType;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.hdfs.DfsWebInterface;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * A ParamSpec naming the role whose HDFS web interface is used.
 */
public class HdfsWebInterfaceRoleParamSpec extends StringParamSpec {
  /**
   * The single connector type used to pick handlers and create connectors.
   */
  public static final Set<ServiceConnectorType<? extends ServiceConnector>> DFS_CONNECTORS = ImmutableSet.<ServiceConnectorType<? extends ServiceConnector>>of(DfsConnector.TYPE);

  public HdfsWebInterfaceRoleParamSpec(Builder<?> builder) {
    super(builder);
  }

  public static class Builder<S extends Builder<S>> extends StringParamSpec.Builder<S> {
    @Override
    public HdfsWebInterfaceRoleParamSpec build() {
      return new HdfsWebInterfaceRoleParamSpec(this);
    }
  }

  public static Builder<?> builder() {
    return new Builder<>();
  }

  public List<DfsWebInterface> getWebInterfaces(ServiceHandlerRegistry shr, CmfEntityManager cmfEM, DbService service) {
    List<DfsWebInterface> ret = Lists.newArrayList();
    for (ServiceHandler sh : shr.getServiceHandlersSupportingConnectorTypes(DFS_CONNECTORS, ConnectorContext.of(service))) {
      // Every matching service in the cluster contributes, so the list can hold interfaces from
      // several services, and duplicates are kept.
      for (DbService s : cmfEM.findServicesInClusterByType(service.getCluster(), sh.getServiceType())) {
        ret.addAll(shr.createServiceConnector(DfsConnector.TYPE, s).getAvailableWebInterfaces());
      }
    }
    return ret;
  }

  @Override
  protected Collection<Validation> validate(
      ServiceHandlerRegistry shr,
      ValidationContext context, Object value) {
    // Needs a service in the context to find its cluster; a null service throws a
    // NullPointerException.
    Preconditions.checkNotNull(context.getService());

    if (value == null) {
      // A null value skips the interface lookup.
      return super.validate(shr, context, value);
    }

    for (DfsWebInterface dwi: getWebInterfaces(shr, CmfEntityManager.currentCmfEntityManager(), context.getService())) {
      // Exact, case-sensitive name match; the first match returns the check result.
      if (dwi.getName().equals(value)) {
        return ImmutableList.of(
            Validation.check(context,
                MessageWithArgs.of("message.hdfswebinterface.check",
                    getDisplayName())));
      }
    }
    // Reached when nothing matched, including when no interfaces exist; the value must be a String
    // for the cast.
    return ImmutableList.of(
        Validation.error(context,
            MessageWithArgs.of("message.hdfswebinterface.nonexistent",
                getDisplayName(), (String) value)));
  }
}
