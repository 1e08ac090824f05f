package com.wellerix.server.web.common;

import com.wellerix.cmf.model.CommissionState;

/**
 * Helper class to convert enums into css class names.
 */
public class EnumToClassHelper {

  /**
   * Translates CommissionState into css class.
   */
  public static String t(CommissionState value) {
    return t("commission-state-", value.toString());
  }

  private static String t(String prefix, String valueStr) {
    return prefix + valueStr.toLowerCase().replaceAll("_", "-");
  }
}
