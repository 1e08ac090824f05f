package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeMap;

import java.util.List;
import java.util.Map;

/**
 * Generates the internal user account for communicating with Navigator. This is used in CDH >= 5.11.
 *
 * TODO: move all internal users logic here and refactor the username logic to use this.
 */
public class HueNavUserEvaluator extends AbstractConfigEvaluator {

  /**
   * Applies to every role type, with the property name defined only for service versions from CDH
   * 5.11.0 onward.
   */
  public HueNavUserEvaluator(String propertyName) {
    super(null, ImmutableRangeMap.of(Constants.SERVICE_VERSIONS_SINCE_CDH5_11_0, propertyName));
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp, DbService service,
      DbRole role, RoleHandler rh, Map<String, Object> configs, String propertyName)
      throws ConfigGenException {

    // Internal username is derived from the role name.
    String username = DbUser.getInternalUserName(role.getName());

    // Emits exactly one config, so every role always gets an internal user name.
    return ImmutableList.of(
        new EvaluatedConfig(
            propertyName,
            username
            ));
  }
}
