package com.wellerix.cmf.service.hive.llap.evaluators;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.service.config.AbstractGenericConfigEvaluator;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigEvaluatorHelpers;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hive.llap.HiveLlapParams;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Based on the target param spec and the LLAP app name param values, generates the appropriate value of the target
 * param.
 * <p>
 * Which one will be returned depends on whether the target param value is blank or not:
 * <p>
 * 1. When the target param value is not a blank string and not null, then this current target param value will be returned.
 * 2. When the target param value is a blank string or null and the LLAP app name is not blank, then the LLAP app name
 * formatted with the given format will be returned.
 * 3. Otherwise the current target param value will be returned.
 */
public class LlapAppNameBasedConfigEvaluator extends AbstractGenericConfigEvaluator {

  /**
   * Both fields are fixed at construction, so one instance always formats the same target property
   * the same way.
   */
  private final ParamSpec<? extends String> targetParamSpec;
  private final String format;

  /**
   * The format is passed to String.format with the LLAP app name as its only argument, so it
   * should hold exactly one string placeholder; for example "%s-svc" with app name "llap0" gives
   * "llap0-svc".
   */
  public LlapAppNameBasedConfigEvaluator(ParamSpec<? extends String> targetParamSpec, String format) {
    super(targetParamSpec.getRoleTypesToEmitFor(),
        targetParamSpec.getPropertyNameMap());
    this.targetParamSpec = targetParamSpec;
    this.format = format;
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext context,
                                                 String propertyName) throws ConfigGenException {
    DbCluster cluster = context.getService().getCluster();
    // The emitted property name follows the cluster's CDH version, so the same param can be
    // written under different keys on different releases.
    String configName = targetParamSpec.getPropertyName(cluster.getCdhVersion());

    String currentTargetParamSpecValue = ConfigEvaluatorHelpers.getParamSpecValue(context, targetParamSpec);
    String currentAppNameValue = ConfigEvaluatorHelpers.getParamSpecValue(context, HiveLlapParams.LLAP_APP_NAME);

    // If current target param value is blank and LLAP app name is not, return the formatted LLAP app name, otherwise
    // return the target param value.
    if (StringUtils.isBlank(currentTargetParamSpecValue) && !StringUtils.isBlank(currentAppNameValue)) {
      // A target value of null or whitespace falls back to the formatted app name, so an explicit
      // user value always wins over the derived one.
      return ImmutableList.of(new EvaluatedConfig(configName, String.format(format, currentAppNameValue)));
    }

    // When both values are blank, the blank or null target value is still emitted rather than
    // being skipped.
    return ImmutableList.of(new EvaluatedConfig(configName, currentTargetParamSpecValue));
  }
}
