/*
 * Emits the host names of roles of one type, taken from the current service when its type matches,
 * otherwise from that service's dependency of the configured type. With emitAllHostnames it emits
 * one entry per matching role; otherwise it emits one entry for the role chosen by pickRole. When
 * no role matches, the result is empty.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The Custom Service Descriptor (CSD) specific host name evaluator. Emits the
 * host name(s) of roles of the given type, found either in the current service
 * or in the dependency service of the given type as returned by
 * {@link ConfigEvaluatorHelpers#getDependencyService}.
 */
public class CsdHostNameEvaluator extends AbstractConfigEvaluator {

  private String serviceType;
  private String roleType;
  /**
   * False when built with the two-argument constructor.
   */
  private boolean emitAllHostnames;

  public CsdHostNameEvaluator(String serviceType, String roleType, boolean emitAllHostnames) {
    super(null, null);
    this.serviceType = serviceType;
    this.roleType = roleType;
    this.emitAllHostnames = emitAllHostnames;
  }

  public CsdHostNameEvaluator(String serviceType, String roleType) {
    this(serviceType, roleType, false);
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp, DbService service,
                                                 DbRole role, RoleHandler rh, Map<String, Object> configs,
                                                 String propertyName) throws ConfigGenException {
    final DbService targetService;
    // For example, with serviceType "X" and a current service of type X, the current service's own
    // roles are used and no dependency lookup happens.
    if (this.serviceType.equals(service.getServiceType())) {
      targetService = service;
    } else {
      targetService = ConfigEvaluatorHelpers.getDependencyService(sdp.getConfigHelper(), service, serviceType);
    }
    Set<DbRole> candidates = targetService.getRolesWithType(roleType);
    return produceEvaluatedConfigs(propertyName, candidates);
  }

  private List<EvaluatedConfig> produceEvaluatedConfigs(final String propertyName,
                                                        final Set<DbRole> candidates) {
    if (candidates.isEmpty()) {
      return ImmutableList.of();
    } else {
      if (emitAllHostnames) {
        // Every entry uses the same property name, and their order follows the candidate set's
        // iteration order.
        return candidates.stream()
            .map(role -> new EvaluatedConfig(propertyName, role.getHost().getName()))
            .collect(Collectors.toList());
      } else {
        // pickRole receives null as its first argument and chooses among the candidates.
        final DbRole targetRole = ConfigEvaluatorHelpers.pickRole(null, candidates);
        return ImmutableList.of(new EvaluatedConfig(propertyName, targetRole.getHost().getName()));
      }
    }
  }
}
