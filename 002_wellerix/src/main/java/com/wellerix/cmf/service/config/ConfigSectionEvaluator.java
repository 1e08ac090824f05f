/*
 * Evaluator contract for a config section, adding the section name to emit and a check of whether
 * the section applies.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.DaemonRoleHandler;

/**
 * A {@link GenericConfigEvaluator} that emits a config section.
 *
 */
public interface ConfigSectionEvaluator extends GenericConfigEvaluator {

  public String getSection(ConfigEvaluationContext context);

  boolean shouldEvaluate(ConfigEvaluationContext context)
          throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException;
}
