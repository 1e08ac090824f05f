/*
 * Builds a translation key by appending a value's lowercased toString() to a fixed per-type prefix
 * and translating it through I18n.t, so each enum-like model type maps onto its own block of keys.
 */
package com.wellerix.server.web.common;

import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.protocol.CDHVersion;
import com.wellerix.cmf.service.config.ParamSpec;

public class I18nHelper {
  public static String t(CommissionState value) {
    return t("ui.commissionState.", value);
  }

  public static String t(Enums.HostCDHVersion value) {
    return t("label.cdhVersion.", value);
  }

  public static String t(CDHVersion value) {
    return t("label.cdhVersionTable.version.", value);
  }

  public static String t(ParamSpec.ParamContext value) {
    return t("label.filter.", value);
  }

  /**
   * A value whose toString() is "FOO" with prefix "label.filter." looks up "label.filter.foo"; a
   * null value throws a NullPointerException here before any lookup.
   */
  private static String t(String prefix, Object obj) {
    return I18n.t(prefix + obj.toString().toLowerCase());
  }
}
