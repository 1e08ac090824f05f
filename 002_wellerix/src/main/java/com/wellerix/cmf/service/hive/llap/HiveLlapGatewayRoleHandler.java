/*
 * Handles the gateway role of the Hive LLAP service by specializing Hive's gateway handler. It
 * reports the LLAP GATEWAY role type. Its parameter set is the proposed set joined with LLAP
 * client parameters. It reuses LLAP's HIVE_SITE evaluators, and its configuration directory prefix
 * "hive-conf" matches the client-config metadata name.
 */
package com.wellerix.cmf.service.hive.llap;

import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.GenericConfigEvaluator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hive.GatewayRoleHandler;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

/**
 * Role handler for Hive LLAP gateway.
 */
public class HiveLlapGatewayRoleHandler extends GatewayRoleHandler {

  public HiveLlapGatewayRoleHandler(AbstractServiceHandler serviceHandler, ServiceDataProvider serviceProvider) {
    super(serviceHandler, serviceProvider);
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return HiveLlapServiceHandler.RoleNames.GATEWAY;
  }

  @Override
  protected Set<ParamSpec<?>> getGatewayParamSpecs(final ImmutableSet<ParamSpec<?>> proposed) {
    // Guava's union is an unmodifiable view, so a parameter present in both sets appears only
    // once.
    return Sets.union(HiveLlapParams.CLIENT_PARAMS, proposed);
  }

  @Override
  protected List<GenericConfigEvaluator> getHiveSiteEvaluators() {
    return HiveLlapConfigFileDefinitions.HIVE_SITE;
  }

  @Override
  protected String getConfDirPrefix() {
    return "hive-conf";
  }
}
