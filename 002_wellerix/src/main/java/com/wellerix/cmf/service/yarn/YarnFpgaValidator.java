/*
 * Validates FPGA resource settings for YARN NodeManagers. The BasicResourceValidator base gets an
 * entity-level enable check, a per-role filter and the prerequisite and dominant-calculator
 * message keys. validateSpecific adds four validatorHelper.validateNonNull checks for the
 * initializer script, major device number, device list and tool path. Each check uses the same
 * role filter and its own message key.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamParseException;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;
import java.util.function.Predicate;

public class YarnFpgaValidator extends BasicResourceValidator {

  /**
   * A role passes only when the flag parses to TRUE; an unset value or a ParamParseException
   * counts as disabled, so a bad flag skips the role instead of failing validation.
   */
  private static Predicate<DbRole> FPGA_ENABLED_FILTER = (DbRole db) -> {
    try {
      Boolean enabled = YarnParams.NM_FPGA_ENABLED.extract(db);
      return Boolean.TRUE.equals(enabled);
    } catch (ParamParseException e) {
      return false;
    }
  };

  /**
   * Package-visible so tests can compare the reported message keys.
   */
  @VisibleForTesting
  static final String ERR_DOMINANT_REQUIRED =
      "message.yarn_fpga_validator.dominantCalculatorRequired";
  @VisibleForTesting
  static final String ERR_PREREQUISITE_REQUIRED =
      "message.yarn_fpga_validator.prerequisiteRequired";
  @VisibleForTesting
  static final String ERR_INITIALIZER_SCRIPT_REQUIRED =
      "message.yarn_fpga_validator.initializerScriptRequired";
  @VisibleForTesting
  static final String ERR_MAJOR_DEVICE_NUMBER_REQUIRED =
      "message.yarn_fpga_validator.majorDeviceNumberRequired";
  @VisibleForTesting
  static final String ERR_DEVICE_LIST_REQUIRED =
      "message.yarn_fpga_validator.deviceListRequired";
  @VisibleForTesting
  static final String ERR_TOOL_PATH_REQUIRED =
      "message.yarn_fpga_validator.toolPathRequired";

  public YarnFpgaValidator() {
    super(YarnResourcesEvaluators::isFpgaEnabledForEntity,
        FPGA_ENABLED_FILTER,
        true,
        "yarn_fpga_validator",
        ERR_PREREQUISITE_REQUIRED,
        ERR_DOMINANT_REQUIRED);
  }

  /**
   * Each call adds its own result to validations, so one role can produce up to four separate
   * findings.
   */
  @Override
  protected void validateSpecific(ValidationContext ctx, List<Validation> validations) {
    validatorHelper.validateNonNull(FPGA_ENABLED_FILTER,
        ERR_INITIALIZER_SCRIPT_REQUIRED,
        ctx,
        validations,
        YarnParams.NM_FPGA_PLUGIN_INITIALIZER_SCRIPT);
    validatorHelper.validateNonNull(FPGA_ENABLED_FILTER,
        ERR_MAJOR_DEVICE_NUMBER_REQUIRED,
        ctx,
        validations,
        YarnParams.NM_FPGA_PLUGIN_MAJOR_DEVICE_NUMBER);
    validatorHelper.validateNonNull(FPGA_ENABLED_FILTER,
        ERR_DEVICE_LIST_REQUIRED,
        ctx,
        validations,
        YarnParams.NM_FPGA_PLUGIN_DEVICE_LIST);
    validatorHelper.validateNonNull(FPGA_ENABLED_FILTER,
        ERR_TOOL_PATH_REQUIRED,
        ctx,
        validations,
        YarnParams.NM_FPGA_PLUGIN_TOOL_PATH);
  }
}
