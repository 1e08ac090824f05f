/*
 * Declares the single check that condition-based evaluators implement. It takes the same service,
 * role, handler and config inputs as config evaluation and returns whether the condition holds.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;

import java.util.Map;

/**
 * Evaluates whether a condition holds, usually based on some configs.
 */
public interface ConditionalConfigEvaluator {
  public boolean checkCondition(ServiceDataProvider sdp, DbService service, DbRole role,
      RoleHandler rh, Map<String, Object> configs) throws ConfigGenException,
      DaemonRoleHandler.ProcessSupplierException;
}
