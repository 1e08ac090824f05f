/*
 * Defines the gateway role for the data context connector service. It reports a configured state
 * of NA, identifies itself as the GATEWAY role, adds a fixed set of Hive client parameters to the
 * proposed gateway parameters, and produces no config files of its own.
 */
package com.wellerix.cmf.service.dataContextConnector;

import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.AbstractGatewayRoleHandler;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hive.HiveParams;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;

public class GatewayRoleHandler extends AbstractGatewayRoleHandler {

  protected GatewayRoleHandler(AbstractServiceHandler serviceHandler, ServiceDataProvider serviceProvider) {
    super(serviceHandler, serviceProvider);
  }

  /**
   * Always NA, so this role reports neither a running nor a stopped state.
   */
  public RoleState getConfiguredStatusEnum() {
    return RoleState.NA;
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return DataContextConnectorServiceHandler.RoleNames.GATEWAY;
  }

  /**
   * Hive client settings exposed on this gateway; the static set is shared by all instances.
   */
  static Set<ParamSpec<?>> CLIENT_PARAMS = ImmutableSet.of(
          HiveParams.HIVE_CLIENT_METASTORE_CONNECTION_TIMEOUT,
          HiveParams.HIVE_CLIENT_CONFIG_PRIORITY, HiveParams.HIVE_CLIENT_CONFIG_ROOT,
          HiveParams.HIVE_CLIENT_CONFIG_JAVA_HEAPSIZE, HiveParams.HIVE_CLIENT_CONFIG_JAVA_OPTS,
          HiveParams.HIVE_CLIENT_CONFIG_ENV_SAFETY_VALVE, HiveParams.HIVE_CLIENT_CONFIG_SAFETY_VALVE
      );

  @Override
  protected Set<ParamSpec<?>> getGatewayParamSpecs(ImmutableSet<ParamSpec<?>> proposed) {
    // A union view of both sets, in which a spec present in both appears once.
    return Sets.union(CLIENT_PARAMS, proposed);
  }

  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(ImmutableSet<ConfigFileGenerator> proposed) {
    // Proposed generators are dropped, so this role writes no config files.
    return ImmutableSet.of();
  }
}
