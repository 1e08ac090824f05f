package com.wellerix.cmf.model;

import com.wellerix.cmon.MetricEnum;

/**
 * Work that services run for users and that is monitored one by one: Impala
 * queries and YARN applications.
 */
public final class Work {

  private Work() {
  }

  /**
   * The kinds of work, each with the service type that runs it and the
   * templates of the settings that decide which work admins and other users
   * may list, and the counter metric of ingested work.
   */
  public static enum WorkType {
    IMPALA_QUERY("IMPALA", "impala_admin_query_list_setting",
        "impala_non_admin_query_list_setting", MetricEnum.QUERIES_INGESTED),
    YARN_APPLICATION("YARN", "yarn_admin_application_list_setting",
        "yarn_non_admin_application_list_setting", MetricEnum.APPLICATIONS_INGESTED);

    private final String serviceType;
    private final String adminVisibilitySettingsKey;
    private final String nonAdminVisibilitySettingsKey;
    private final MetricEnum counterMetric;

    private WorkType(String serviceType, String adminVisibilitySettingsKey,
        String nonAdminVisibilitySettingsKey, MetricEnum counterMetric) {
      this.serviceType = serviceType;
      this.adminVisibilitySettingsKey = adminVisibilitySettingsKey;
      this.nonAdminVisibilitySettingsKey = nonAdminVisibilitySettingsKey;
      this.counterMetric = counterMetric;
    }

    /** The type of the service that runs this kind of work. */
    public String getServiceType() {
      return serviceType;
    }

    /** Template name of the setting of which work admins may list. */
    public String getAdminVisibilitySettingsKey() {
      return adminVisibilitySettingsKey;
    }

    /** Template name of the setting of which work other users may list. */
    public String getNonAdminVisibilitySettingsKey() {
      return nonAdminVisibilitySettingsKey;
    }

    /** The counter metric that counts the work of this kind as it is ingested. */
    public MetricEnum getCounterMetric() {
      return counterMetric;
    }
  }

  /**
   * Which work a user may list: all of it, only the user's own, or none.
   */
  public static enum WorkListSetting {
    ALL,
    USER_ONLY,
    NONE
  }
}
