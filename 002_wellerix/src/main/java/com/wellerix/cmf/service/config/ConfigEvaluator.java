package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;

import java.util.List;
import java.util.Map;

/**
 * A interface to evaluate a configuration parameter based on the input parameter. This interface allows
 * service managers to define different rules for the same configuration for each service or role.
 */
public interface ConfigEvaluator extends GenericConfigEvaluator {

  /**
   * Evaluate the configuration parameters for the passed in service and role.
   *
   * @param service  The service that owns the config.
   * @param role     The role that owns the config, can be null
   * @param rh       The role handler.
   * @param configs  The configuration parameters to be evaluated.
   * @return If the transformation source can be found and valid then a list of transformation outputs is returned.
   *         This is expected to be the case when the operation was succesful. If the source is missing but the default
   *         is specified then the default value is returned. If the source is missing and the default is not specified
   *         then an empty list is returned. This is expected to be the case when the operation resulted in no update
   *         to configs. If the source is found but the evaluation of its value fails then null is returned. This could
   *         occur if for example the source value was a string and it could not be converted to number. If the source
   *         is found and valid but it fails the evaluation predicate (see ConfigEvaluationPredicate) then either
   *         the default is returned if specified or an empty list is returned when the default is not specified.
   * @throws ConfigGenException
   */
  List<EvaluatedConfig> evaluateConfig(
      ServiceDataProvider sdp,
      DbService service,
      DbRole role,
      RoleHandler rh,
      Map<String, Object> configs)
      throws ConfigGenException;
}
