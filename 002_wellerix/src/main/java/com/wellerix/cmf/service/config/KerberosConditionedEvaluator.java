package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractGatewayRoleHandler;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

/**
 * An optional config generator composite wrapper that selectively applies a chain of evaluators
 * based on whether the service/role has any dependency on Kerberos.
 */
public class KerberosConditionedEvaluator extends AbstractConfigEvaluator implements
    ConfigEvaluator {
  private final ConfigEvaluator[] evaluators;
  private final boolean invertCheck;
  private final boolean serviceLevelCheck;

  public KerberosConditionedEvaluator(ConfigEvaluator... evaluators) {
    this(false, false, evaluators);
  }

  /**
   * @param serviceLevelCheck if true, credentials are checked for the service instead of the
   *          role.
   * @param invertCheck if true, the {@code evaluators} are applied only when credentials are
   *          not required
   * @param evaluators {@link ConfigEvaluator} to apply if {@code role} requires credentials.
   */
  public KerberosConditionedEvaluator(boolean serviceLevelCheck,
                                      boolean invertCheck,
                                      ConfigEvaluator... evaluators) {
    super(null, null);
    this.evaluators = evaluators;
    this.invertCheck = invertCheck;
    this.serviceLevelCheck = serviceLevelCheck;
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp, DbService service,
                                              DbRole role, RoleHandler rh,
                                              Map<String, Object> configs,
                                              String propertyName) throws ConfigGenException,
      DaemonRoleHandler.ProcessSupplierException {
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    boolean emitConfigs;
    // Gateway roles, a missing role or a service-level request all check the service's credentials
    // instead of the role's.
    if (role == null || rh instanceof AbstractGatewayRoleHandler || serviceLevelCheck) {
      // credentials are checked at the service level
      emitConfigs = sdp.getServiceHandler(service).requiresCredentials(em, service);
    } else {
      emitConfigs = rh.requiresCredentials(em, role);
    }
    // With inversion, evaluators run only when credentials are not required.
    if (invertCheck) {
      emitConfigs = !emitConfigs;
    }
    if (!emitConfigs) {
      return ImmutableList.of();
    }
    List<EvaluatedConfig> evaluatedConfigs = Lists.newArrayList();
    // Results from all evaluators are concatenated in array order; the property name is not passed
    // on.
    for (ConfigEvaluator ce : evaluators) {
      evaluatedConfigs.addAll(ce.evaluateConfig(sdp, service, role, rh, configs));
    }
    return evaluatedConfigs;
  }
}
