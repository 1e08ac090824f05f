package com.wellerix.cmf.service.config;

import java.util.List;

/**
 * A configuration file evaluator. This takes a set of roles within the
 * same service and their common configurations to generate config files
 * for those roles. Each evaluator emits a different class of config file
 * (e.g. hbase-site.xml files) based on the relevent service and roles
 * passed to the evaluateConfig method.
 *
 */
public interface GenericConfigEvaluator {

  /**
   * Returns the config entries to write for the roles in the given context.
   */
  public List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext context)
      throws ConfigGenException;

}
