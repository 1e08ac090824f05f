/*
 * Checked exception for rejected utilization report configurations, created only through static
 * factories. The factories cover an invalid name, a missing tenant type and a duplicate name, each
 * with a message translated from a fixed key. The factories that take a name throw
 * NullPointerException when it is null.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;

public class UtilizationReportConfigException extends Exception {
  private static final long serialVersionUID = 4647151990594568832L;

  private UtilizationReportConfigException(String message) {
    super(message);
  }

  public static UtilizationReportConfigException newInvalidName() {
    return new UtilizationReportConfigException(Translator.t("error.reports.invalid_name"));
  }

  public static UtilizationReportConfigException newMissingTenantType(String name) {
    Preconditions.checkNotNull(name);
    return new UtilizationReportConfigException(Translator.t(
        "error.reports.missing_tenant_type", name));
  }

  public static UtilizationReportConfigException newDuplicateName(String name) {
    Preconditions.checkNotNull(name);
    return new UtilizationReportConfigException(Translator.t("error.reports.duplicate_name", name));
  }
}
