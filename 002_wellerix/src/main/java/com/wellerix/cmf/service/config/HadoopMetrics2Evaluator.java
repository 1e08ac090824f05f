/*
 * Produces the entries of hadoop-metrics2.properties for a role. They consist solely of the
 * properties from the hadoop_metrics2_safety_valve parameter, read through the role handler's
 * config spec.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.RoleHandler;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

/** Generates content for the hadoop-metrics2.properties file. */
public class HadoopMetrics2Evaluator extends AbstractGenericConfigEvaluator {

  HadoopMetrics2Evaluator() {
    super(null, null);
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext context, String propertyName)
      throws ConfigGenException {
    context.getSdp();
    context.getService();
    DbRole role = context.getRole();
    RoleHandler rh = context.getRh();
    context.getConfigs();

    // A null role fails here with NullPointerException before the config spec is read.
    Preconditions.checkNotNull(role);
    ConfigSpec cs = rh.getConfigSpec();

    List<EvaluatedConfig> evaluatedConfigs = Lists.newArrayList();


    // General: safety valve
    ConfigEvaluatorHelpers.addPropertiesSafetyValve(
        "hadoop_metrics2_safety_valve", evaluatedConfigs, context, cs);

    return evaluatedConfigs;
  }

}
