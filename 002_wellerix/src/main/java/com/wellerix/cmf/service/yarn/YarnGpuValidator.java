/*
 * Validates GPU resource settings for YARN NodeManagers by configuring BasicResourceValidator with
 * a GPU enable check, a per-role filter and GPU message keys; it adds no checks beyond the base
 * class.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.config.ParamParseException;
import com.google.common.annotations.VisibleForTesting;

import java.util.function.Predicate;

public class YarnGpuValidator extends BasicResourceValidator {

  /**
   * Counts a role as GPU-enabled only when the flag parses to TRUE; an unset or unparsable value
   * is treated as disabled.
   */
  private static Predicate<DbRole> GPU_ENABLED_FILTER = (DbRole db) -> {
    try {
      Boolean enabled = YarnParams.NM_GPU_ENABLED.extract(db);
      return Boolean.TRUE.equals(enabled);
    } catch (ParamParseException e) {
      return false;
    }
  };

  @VisibleForTesting
  static final String ERR_DOMINANT_REQUIRED =
      "message.yarn_gpu_validator.dominantCalculatorRequired";
  @VisibleForTesting
  static final String ERR_PREREQUISITE_REQUIRED =
      "message.yarn_gpu_validator.prerequisiteRequired";

  public YarnGpuValidator() {
    super(YarnResourcesEvaluators::isGpuEnabledForEntity,
        GPU_ENABLED_FILTER,
        true,
        "yarn_gpu_validator",
        ERR_PREREQUISITE_REQUIRED,
        ERR_DOMINANT_REQUIRED);
    // Replaces the helper created in the base constructor with a YarnValidatorHelper built with
    // the GPU prerequisite key.
    validatorHelper = new YarnValidatorHelper(ERR_PREREQUISITE_REQUIRED);
  }
}
