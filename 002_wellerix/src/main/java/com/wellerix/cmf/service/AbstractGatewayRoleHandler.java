/*
 * Supplies RoleHandler defaults for gateway roles: state NA, empty host resources, no memory-limit
 * params, no extended variables and no kill script. getParamSpecs is final. For the role's log
 * file type it adds a log threshold spec and a matching log4j or logback safety valve spec, then
 * joins them with the specs the subclass returns from getGatewayParamSpecs. Whether credentials
 * are needed is decided by the owning service handler.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.MemoryParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.StringEnumParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.config.XmlParagraphParamSpec;
import com.wellerix.server.web.common.Humanize;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Abstract implementation of the RoleHandler methods valid for gateways
 */
public abstract class AbstractGatewayRoleHandler extends AbstractRoleHandler {

  protected AbstractGatewayRoleHandler(AbstractServiceHandler serviceHandler,
                                       ServiceDataProvider serviceProvider) {
    super(serviceHandler, serviceProvider);
  }

  @Override
  public RoleState getDefaultState() {
    return RoleState.NA;
  }

  @Override
  public HostResources computeHostResources(DbRole role) {
    return new HostResources();
  }

  @Override
  public boolean requiresCredentials(CmfEntityManager cmfEM, DbRole role) {
    // The role's service is passed to the service handler, so a gateway needs credentials exactly
    // when its service does.
    return serviceHandler.requiresCredentials(cmfEM, role.getService());
  }

  @Override
  protected final Set<ParamSpec<?>> getParamSpecs(
    ImmutableSet<ParamSpec<?>> proposed) {
    // The subclass picks its own specs from the proposed set; this method adds only the logging
    // specs.
    final Set<ParamSpec<?>> gatewayProposed = getGatewayParamSpecs(proposed);
    final ImmutableSet.Builder<ParamSpec<?>> builder =
      new ImmutableSet.Builder<ParamSpec<?>>();

    // Only LOG4J and LOGBACK add specs; any other log file type adds none and leaves just the
    // subclass's specs. Both branches tag each spec with the role's feature and the default
    // authority, and label the threshold with the humanized role type.
    switch (getLogFileType()) {
    case LOG4J:
      final ProductState.Feature feature = getFeature();
      final String authority = getDefaultAuthorityForParamSpecs();
      final String roleName = Humanize.humanizeRoleType(getRoleName());

      builder.add(CommonParamSpecs.logThresholdParamSpecBuilder(roleName)
          .feature(feature)
          .authority(authority)
          .build(),
        CommonParamSpecs.log4jSafetyValveBuilder(getRoleTypeEnum(), getRoleName())
          .feature(feature)
          .authority(authority)
          .build());
      break;
    case LOGBACK:
      final ProductState.Feature feature1 = getFeature();
      final String authority1 = getDefaultAuthorityForParamSpecs();
      final String roleName1 = Humanize.humanizeRoleType(getRoleName());

      builder.add(CommonParamSpecs.logThresholdParamSpecBuilder(roleName1)
          .feature(feature1)
          .authority(authority1)
          .build(),
        CommonParamSpecs.logbackSafetyValveBuilder(getRoleTypeEnum(), getRoleName())
          .feature(feature1)
          .authority(authority1)
          .build());
      break;
    default:
      break;
    }

    // Sets.union returns an unmodifiable view of both sets, and a spec found in both appears once.
    return Sets.union(builder.build(), gatewayProposed);
  }

  @Override
  protected final boolean isResourceManagable() {
    // Gateways are kept out of resource management, matching the empty host resources and the
    // empty memory-limit set.
    return false;
  }

  /** A gateway runs no process, so there is nothing to kill on an out-of-memory error. */
  @Override
  public String getKillScriptPath() {
    return null;
  }

  protected abstract Set<ParamSpec<?>> getGatewayParamSpecs(
      ImmutableSet<ParamSpec<?>> proposed);

  @Override
  protected Set<MemoryParamSpec> getMemoryLimitParams(
      Collection<ParamSpec<?>> allParams) {
    // No memory-limit params, whatever specs the role has.
    return ImmutableSet.of();
  }

  public Map<String, String> getExtendedVariables(ConfigEvaluationContext context) {
    // Gateways add no extended variables to config evaluation.
    return ImmutableMap.of();
  }
}
