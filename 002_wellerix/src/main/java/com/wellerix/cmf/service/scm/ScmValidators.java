package com.wellerix.cmf.service.scm;

import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.ValidationContext;

/**
 * Helpers of the validators of the SCM config.
 */
final class ScmValidators {
  private ScmValidators() {
  }

  /**
   * @return whether the context is the SCM config container (other levels and containers are not
   *     validated by the SCM validators).
   */
  static boolean isScmContext(ValidationContext context) {
    return context.getLevel() == Enums.ConfigScope.CONFIG_CONTAINER
        && context.getConfigContainer() != null
        && context.getConfigContainer().getConfigTypeEnum() == Enums.ConfigContainerType.SCM;
  }
}
