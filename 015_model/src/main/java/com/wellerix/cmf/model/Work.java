package com.wellerix.cmf.model;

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
   * may list.
   */
  public static enum WorkType {
    IMPALA_QUERY("IMPALA", "impala_admin_query_list_setting",
        "impala_non_admin_query_list_setting"),
    YARN_APPLICATION("YARN", "yarn_admin_application_list_setting",
        "yarn_non_admin_application_list_setting");

    private final String serviceType;
    private final String adminVisibilitySettingsKey;
    private final String nonAdminVisibilitySettingsKey;

    private WorkType(String serviceType, String adminVisibilitySettingsKey,
        String nonAdminVisibilitySettingsKey) {
      this.serviceType = serviceType;
      this.adminVisibilitySettingsKey = adminVisibilitySettingsKey;
      this.nonAdminVisibilitySettingsKey = nonAdminVisibilitySettingsKey;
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
