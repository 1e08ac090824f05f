/*
 * A role parameter spec whose valid values are the HBase Thrift Server roles of every HBASE
 * service in the Hue service's cluster. Instances are created through the generic Builder.
 */
package com.wellerix.cmf.service.hue;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.AbstractRoleParamSpec;
import com.wellerix.cmf.service.config.ParamSpecImpl;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

public class HbaseThriftServerRoleParamSpec extends AbstractRoleParamSpec {

  HbaseThriftServerRoleParamSpec(Builder<?> builder) {
    super(builder);
  }

  @Override
  protected List<DbRole> getValidRoles(CmfEntityManager cmfEM, DbService service) {
    // Only HUE services are accepted; any other type throws IllegalArgumentException.
    Preconditions.checkArgument(service.getServiceType().equals("HUE"));

    List<DbRole> thriftRoles = Lists.newArrayList();
    // Get HbaseThriftServers in all HBASE services.
    List<DbService> hbaseList = cmfEM.findServicesInClusterByType(service.getCluster(),
        "HBASE");

    // Gathers Thrift Server roles from each HBase service in the cluster; the list is empty when
    // there are none.
    for (DbService hbase : hbaseList) {
      thriftRoles.addAll(
          hbase.getRolesWithType(HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER.name()));
    }

    return thriftRoles;
  }

  @Override
  protected Set<String> getValidRoleTypes() {
    // The only role type this spec accepts.
    return ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER.name());
  }

  /** Builder class. */
  public static class Builder<S extends Builder<S>> extends ParamSpecImpl.Builder<S, DbRole> {

    protected Builder() {
    }

    public HbaseThriftServerRoleParamSpec build() {
      return new HbaseThriftServerRoleParamSpec(this);
    }
  }

  /**
   * Entry point for building the spec; build() creates it from the builder's settings.
   */
  public static Builder<?> builder() { return new Builder<>(); }
}
