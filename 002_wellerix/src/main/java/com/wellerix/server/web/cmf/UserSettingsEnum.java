/*
 * Names the commonly used user-setting keys, which are dotted strings grouped by feature area.
 * toString returns the key string rather than the constant name, so a constant can be used
 * directly where the stored key is expected, for example in string concatenation. VIEW_PREFIX ends
 * with a dot, so it is the start of a family of keys rather than one full key.
 */
package com.wellerix.server.web.cmf;

/**
 * This class holds the frequently-used UserSettings variable and their corresponding key string.
 */
public enum UserSettingsEnum {
  SCM_HOSTS_TABLE("com.wellerix.scm.hosts.table"),
  SCM_HOSTS_FILTER_TABLE("com.wellerix.scm.hosts.filter.table"),
  SCM_INSTANCES_TABLE("com.wellerix.scm.instances.table"),
  SCM_INSTANCES_FILTER_TABLE("com.wellerix.scm.instances.filter.table"),
  SCM_CONFIG_PAGE_VERSION("com.wellerix.scm.config.page.version"),
  SCM_CONFIG_PAGE("com.wellerix.scm.config.page"),
  SCM_CREDENTIALS_FILTER_TABLE("com.wellerix.scm.credentials.filter.table"),
  SCM_HOME_PAGE_TYPE("com.wellerix.scm.homePage.type"),
  SCM_STATUS_HEALTH_POPUP_TABLE("com.wellerix.scm.statusHealth.popup.table"),
  SCM_HOST_ROLE_ASSIGNMENT_TABLE("com.wellerix.scm.hostRoleAssignment.table"),
  SCM_EXPRESS_ADD_HOSTS_WIZARD_STATE("com.wellerix.server.web.cmf.wizard.express.addHosts.state"),
  SCM_EXPRESS_ADD_SERVICES_WIZARD_STATE("com.wellerix.server.web.cmf.wizard.express.addServices.state"),
  AMON_CONTEXT_TABLE_QUERY_MODEL("com.wellerix.amon.context.table.queryModel"),
  AMON_CONTEXT_TABLE_COLUMN("com.wellerix.amon.context.table.column"),
  AMON_CONTEXT_CHART_SELECTION("com.wellerix.amon.context.chart.selection"),
  SMON_CONTEXT_CHART_SELECTION("com.wellerix.smon.context.chart.selection"),
  FLUME_CHANNELS_TABLE("com.wellerix.scm.flume.channels.table"),
  FLUME_SOURCES_TABLE("com.wellerix.scm.flume.sources.table"),
  FLUME_SINKS_TABLE("com.wellerix.scm.flume.sinks.table"),
  /**
   * The trailing dot means callers append a suffix to form a full key, or use the value as-is for
   * a prefix lookup.
   */
  VIEW_PREFIX("com.wellerix.server.web.cmf.view."),
  CHARTS_RECENT_TSQUERIES("com.wellerix.server.web.cmf.charts.recent_tsqueries"),
  IMPALA_QUERIES_LIST_FILTERS("com.wellerix.server.web.cmf.impala.recent_filters"),
  YARN_APPLICATIONS_LIST_FILTERS("com.wellerix.server.web.cmf.yarn.recent_filters"),
  EVENT_SEARCH_LIST_FILTERS("com.wellerix.server.web.cmf.events.recent_filters"),
  AUDIT_SEARCH_LIST_FILTERS("com.wellerix.server.web.cmf.audits.recent_filters"),
  IMPALA_QUERIES_SELECTED_ATTRIBUTES("com.wellerix.server.web.cmf.impala.selected_attributes"),
  YARN_APPLICATIONS_SELECTED_ATTRIBUTES("com.wellerix.server.web.cmf.yarn.selected_attributes");

  /**
   * Set once by the constructor; every constant carries exactly one key.
   */
  private final String key;

  UserSettingsEnum(String key) {
    this.key = key;
  }

  /**
   * SCM_HOSTS_TABLE.toString() gives "com.wellerix.scm.hosts.table", while name() still gives
   * "SCM_HOSTS_TABLE". Enum.valueOf matches names, so passing it a key string fails.
   */
  @Override
  public String toString() {
    return this.key;
  }
}
