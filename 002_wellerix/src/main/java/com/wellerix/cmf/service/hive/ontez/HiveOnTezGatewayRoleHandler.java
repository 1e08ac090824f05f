/*
 * Gateway role for Hive on Tez. It reuses the shared Hive gateway behaviour but reports its own
 * role type, adds the Hive-on-Tez client parameters to the proposed set, and builds hive-site from
 * the same combined evaluator list that the HiveServer2 role uses.
 */
package com.wellerix.cmf.service.hive.ontez;

import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.GenericConfigEvaluator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hive.GatewayRoleHandler;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

public class HiveOnTezGatewayRoleHandler extends GatewayRoleHandler {

  public HiveOnTezGatewayRoleHandler(
      AbstractServiceHandler serviceHandler,
      ServiceDataProvider serviceProvider) {
    super(serviceHandler, serviceProvider);
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return HiveOnTezServiceHandler.RoleNames.GATEWAY;
  }

  @Override
  protected Set<ParamSpec<?>> getGatewayParamSpecs(ImmutableSet<ParamSpec<?>> proposed) {
    // A Guava view of both sets; a spec found in both appears only once.
    return Sets.union(HiveOnTezParams.CLIENT_PARAMS,
        proposed);
  }

  @Override
  protected List<GenericConfigEvaluator> getHiveSiteEvaluators() {
    return HiveOnTezConfigFileDefinitions.HIVE_SITE;
  }
}
