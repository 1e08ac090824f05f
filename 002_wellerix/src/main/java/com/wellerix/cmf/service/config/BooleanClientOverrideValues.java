package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.config.EnumParamSpec.EnumParamLiteral;

/**
 * The values of a parameter that may force a boolean client setting on the server side: leave
 * the client's own setting alone, or force it to true or to false (written as a final
 * property).
 */
public enum BooleanClientOverrideValues {
  @EnumParamLiteral(configValue = "no_override")
  NO_OVERRIDE,
  @EnumParamLiteral(configValue = "true")
  TRUE,
  @EnumParamLiteral(configValue = "false")
  FALSE
}
