package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.util.List;

/**
 * Evaluates the host and port of a dependency role.
 */
public class HostNameAndPortEvaluatorHelper {
  /**
   * Evaluates the port param against the target role, not the role being configured.
   */
  private final ParamSpecEvaluator<Long> portEvaluator;
  private final HostNameEvaluator hostNameEvaluator;

  /**
   * NOTE: We use the dependency RoleHandler to determine the port instead of the hosting service's RoleHandler.
   *
   * @param hostSvcType The service type of the service that hosts the desired dependency role.
   * @param hostRoleType The desired dependency role.
   * @param preferWildcardPS The param spec that indicates whether to prefer wildcards; null means don't prefer
   * wildcards
   * @param portPS The dependency port param spec, assumes that getTemplateName is the same as for the RoleHandler
   * @param roleFilter The role filter to decide whether this dependency role is proper for this service's dependency.
   */
  public HostNameAndPortEvaluatorHelper(String hostSvcType, Enum<?> hostRoleType,
                                        ParamSpec<Boolean> preferWildcardPS, PortNumberParamSpec portPS,
                                        HostNameEvaluator.Filter roleFilter) {
    // The evaluator emits nothing itself; it is used only to find the target role and its
    // hostname.
    this.hostNameEvaluator = new HostNameEvaluator(hostSvcType, hostRoleType, preferWildcardPS, roleFilter);
    this.portEvaluator = new ParamSpecEvaluator<>(portPS);
  }

  /**
   * Returns the hostname and port of the target dependency role.
   * @param ctx The config evaluation context
   * @return An array of size two; first element is the hostname, second element is the port.
   */
  public String[] getHostAndPort(ConfigEvaluationContext ctx)  throws ConfigGenException,
      DaemonRoleHandler.ProcessSupplierException {
    // Throws ConfigGenException when no matching dependency role exists.
    DbRole targetRole = hostNameEvaluator.getTargetRole(ctx);
    String hostname = hostNameEvaluator.getHostnameFromTargetRole(targetRole, ctx.getRole(), ctx.getConfigs());

    RoleHandler targetRoleRH = ctx.getSdp().getServiceHandlerRegistry().getRoleHandler(targetRole);
    // The target role's own handler and prepared configuration are used, so the port reflects that
    // role's settings.
    List<EvaluatedConfig> portConfigs = portEvaluator.evaluateConfig(
        ctx.getSdp(), targetRole.getService(), targetRole, targetRoleRH,
        targetRoleRH.prepareConfiguration(targetRole));

    // Exactly one evaluated port value is expected; anything else is an illegal state.
    Preconditions.checkState(portConfigs.size() == 1);

    return new String[] { hostname,
        Iterables.getOnlyElement(portConfigs).getValue() };
  }
}
