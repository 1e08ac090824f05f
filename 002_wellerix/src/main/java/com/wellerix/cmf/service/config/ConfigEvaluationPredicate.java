package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;

import java.util.Map;

/**
 * A predicate used in ConfigEvaluator to decide if the transformation or default specified
 * for a configuration parameter should be applied. Please refer to ConfigEvaluator for more
 * details.
 *
 */
public interface ConfigEvaluationPredicate {
  /**
   * Returns true when the transformation or default should be applied to this configuration
   * parameter.
   */
  boolean checkCondition(
      ServiceDataProvider sdp,
      DbService service,
      DbRole role,
      RoleHandler rh,
      Map<String, Object> configs)
      throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException;
}
