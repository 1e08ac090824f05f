package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.web.common.Humanize;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

/*
 * A generic config evaluator that generates evaluation contexts relative
 * to roles that need to be co-located with a role, but which may be part of
 * different services.
 *
 * The gateway role usually needs to be co-located with many other roles from a different
 * service, but the gateway and the other services may not be directly dependent on each other.
 * This class solves that problem by selecting co-located roles then using the target evaluator
 * on the co-located role. This allows it to do things like give the 'full stack' of configs needed
 * for YARN in a gateway role.
 *
 */
public class ColocatedRoleContextEvaluator extends AbstractGenericConfigEvaluator {

  /**
   * Must locate a role-level config, which the constructor enforces.
   */
  private final ConfigLocator colocRoleLocator;  // locator for the co-located role
  private final List<GenericConfigEvaluator> evals; // the evaluators to apply to the co-located role

  public ColocatedRoleContextEvaluator(ConfigLocator colocRoleLocator, GenericConfigEvaluator... evals) {
    this(null, colocRoleLocator, evals);
  }

  /**
   * Throws if the locator is service-level, because a co-located role has to be found on a host.
   */
  public ColocatedRoleContextEvaluator(Set<? extends Enum<?>> roleTypesToEmitFor, ConfigLocator colocRoleLocator, GenericConfigEvaluator... evals) {
    super(roleTypesToEmitFor, null);
    Preconditions.checkArgument(!colocRoleLocator.isServiceLevelConfig());
    this.colocRoleLocator = colocRoleLocator;
    this.evals = Lists.newArrayList(evals);
  }


  @Override
  protected List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext context, String propertyName)
      throws ConfigGenException {

    DbService evalService = context.getService();
    DbRole evalRole = Preconditions.checkNotNull(context.getRole());
    ServiceDataProvider sdp = context.getSdp();
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();

    String colocServiceType = colocRoleLocator.getServiceType();

    DbService colocService;

    // we need to find the service that our role must be co-located with
    if (evalService.getServiceType().equals(colocServiceType)) {
      colocService = evalService;
    } else {
      colocService = DependencyUtils.getDependencyTypeFromChain(evalService, shr, CmfEntityManager.currentCmfEntityManager(), colocServiceType);

    }

    if (colocService == null) {
      String msg = String.format("Unable to find co-located %s role: no dependency %s service found.",
          colocRoleLocator.getHumanizedTypeName(), Humanize.humanizeServiceType(colocRoleLocator.getServiceType()));
      throw new ConfigGenException(msg);
    }

    // Only roles on the evaluating role's host count as co-located.
    Set<DbRole> colocRoles = evalRole.getHost().getRolesOfType(colocRoleLocator.getServiceType(), colocRoleLocator.getRoleType());

    DbRole colocRole = null;
    // At most one matching role of the chosen service may be on the host; a second one fails
    // rather than picking one at random.
    for (DbRole role : colocRoles) {
      if (role.getService().equals(colocService)) {
        if (colocRole != null) {
          String msg = String.format("Unable to select evaluation context: multiple co-located %s roles found on host %s",
              colocRoleLocator.getHumanizedTypeName(), evalRole.getHost().getDisplayName());
          throw new ConfigGenException(msg);
        }
        colocRole = role;
      }
    }

    if (colocRole == null) {
      String msg = String.format("Unable to select evaluation context: no co-located %s role found on host %s",
          colocRoleLocator.getHumanizedTypeName(), evalRole.getHost().getDisplayName());
      throw new ConfigGenException(msg);
    }

    // Nested evaluators run as if evaluating the co-located role, and their outputs are
    // concatenated in the given order.
    ConfigEvaluationContext ctx = ConfigEvaluationContext.of(sdp, colocService, colocRole, shr.getRoleHandler(colocRole), null);
    List<EvaluatedConfig> ecs = Lists.newArrayList();
    for (GenericConfigEvaluator eval : evals) {
      ecs.addAll(eval.evaluateConfig(ctx));
    }

    return ImmutableList.copyOf(ecs);
  }
}
