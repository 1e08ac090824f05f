package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.DaemonRoleHandler;

/**
 * Gates whether an evaluator runs for the given context.
 */
public interface GenericConfigEvaluationPredicate {
  /**
   * A function to return true if the corresponding evaluation method
   * should be invoked.
   */
  public boolean checkCondition(ConfigEvaluationContext context)
      throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException;
}
