/*
 * Recommends a minimum for the NodeManager log aggregation roll monitor interval, reading the
 * minimum from a companion param at whichever level is being validated: role, role config group or
 * service. Any other level returns null.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.model.ConfigValueProvider;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.MinRecommendationValidation;
import com.wellerix.cmf.service.config.ParamParseException;

public class LogAggregationRollingIntervalMinEnforcer
    extends MinRecommendationValidation<Long> {
  LogAggregationRollingIntervalMinEnforcer() {
    super(YarnParams.NM_LOG_AGGREGATION_ROLL_MONITOR_SECS,
        YarnParams.NM_LOG_AGGREGATION_ROLL_MONITOR_SECS_MIN.getDisplayName());
  }

  @Override
  protected Long getMinRecommendedValue(ValidationContext context)
      throws ParamParseException {
    ConfigValueProvider provider;
    switch (context.getLevel()) {
      case ROLE:
        provider = context.getRole();
        break;
      case ROLE_CONFIG_GROUP:
        provider = context.getRoleConfigGroup();
        break;
      case SERVICE:
        provider = context.getService();
        break;
      default:
        return null;
    }
    // A value of 0 or less gives no minimum, e.g. 0 returns null, while 3600 returns the
    // configured minimum.
    if (YarnParams.NM_LOG_AGGREGATION_ROLL_MONITOR_SECS.extract(provider) > 0) {
      return YarnParams.NM_LOG_AGGREGATION_ROLL_MONITOR_SECS_MIN
          .extract(provider);
    } else {
      return null;
    }
  }
}
