/*
 * Holds the shared names, size limits and paths used by diagnostic data collection. The file and
 * directory paths are relative: some are java.io.File objects built from a parent directory,
 * others are plain strings joined with "/". The byte caps and the compression factor feed the
 * estimation code elsewhere in this package: DataEstimatorFactory bounds each log estimate by
 * LOG_DATA_CAP_IN_BYTES, and DataCollectionUtils divides raw byte counts by
 * LOG_COMPRESSION_ESTIMATE. The entity-type strings are tags that tell services, roles, hosts,
 * directories and NICs apart.
 */
package com.wellerix.cmf.command.datacollection;

import java.io.File;

public class DataCollectionConstants {
  public static final String SERVICE_DB_ENTITY_TYPE = "service";
  public static final String ROLE_DB_ENTITY_TYPE = "role";
  public static final String HOST_DB_ENTITY_TYPE = "host";

  /**
   * The cap on log bytes for one estimate, in bytes. DataEstimatorFactory takes the smaller of
   * this and the requested bundle size.
   */
  public static final long LOG_DATA_CAP_IN_BYTES = 10737418240L; // 10GB
  /**
   * Derived from the byte cap by integer division: 10737418240 / 1048576 = 10240 MB.
   */
  public static final int LOG_DATA_CAP_MB =
      (int) (LOG_DATA_CAP_IN_BYTES / 1048576L);
  // Cap on the log data downloaded from all agents at one time (~1GB).
  public static final long ALL_AGENT_LOG_DATA_CAP_IN_BYTES = 1024 * 1024 * 1000L;
  // Assumed compression ratio of collected log data.
  public static final long LOG_COMPRESSION_ESTIMATE = 12L;

  public static final String DIRECTORY_DB_ENTITY_TYPE = "directory";
  public static final String NIC_DB_ENTITY_TYPE = "nic";

  public static final File REVISION_DIR = new File("revisions");
  public static final int NUM_REVISIONS = 1000;
  public static final File METRICS_DIR = new File("metrics");
  /**
   * Resolves to the relative path metrics/id-to-metric-map.json under METRICS_DIR.
   */
  public static final File ID_TO_METRIC_MAP_FILE = new File(METRICS_DIR,
      "id-to-metric-map.json");
  public static final File AUDITS_FILE = new File("audits.json");
  public static final int NUM_AUDITS = 1000;
  public static final File DIAGNOSTICS_EVENTS_FILE = new File(
      "diagnostics-events.json");
  public static final int NUM_DIAGNOSTICS_EVENTS = 250;
  /**
   * This is private, so the health directory is reachable only through the three health file paths
   * built from it.
   */
  private static final File HEALTH_DIR = new File("health");
  public static final File SERVICES_HEALTH_FILE = new File(HEALTH_DIR,
      "service-health.json");
  public static final File ROLES_HEALTH_FILE = new File(HEALTH_DIR,
      "role-health.json");
  public static final File HOSTS_HEALTH_FILE = new File(HEALTH_DIR,
      "host-health.json");

  public static final File UTILIZATION_DIR = new File("utilization");
  public static final String CLUSTER_UTILIZATION_FILE_NAME = "cluster.json";
  public static final String YARN_UTILIZATION_FILE_NAME = "yarn.json";
  public static final String IMPALA_UTILIZATION_FILE_NAME = "impala.json";

  public static final String METADATA_FILE_NAME = "metadata.json";

  /**
   * Inspector and debug-page paths are Strings with a hard-coded "/" separator, not File objects,
   * so they can be used directly as relative entry paths.
   */
  public static final String INSPECTOR_RESULTS_DIR = "inspector";
  public static final String INSPECTOR_RESULTS_JSON =
    INSPECTOR_RESULTS_DIR + "/results.json";
  public static final String INSPECTOR_RESULTS_HTML =
    INSPECTOR_RESULTS_DIR + "/results.html";
  public static final String INSPECTOR_RESULTS_ERRORS =
    INSPECTOR_RESULTS_DIR + "/errors.txt";

  public static final String MGMT_DEBUG_PAGES = "mgmt-debug-pages";
  public static final String MGMT_DEBUG_PAGES_METADATA =
    MGMT_DEBUG_PAGES + "/results.json";

  public static final File HOST_HEARTBEAT_DIR = new File("host-heartbeats");
  /**
   * Resolves to the relative path host-heartbeats/results.json.
   */
  public static final File HOST_HEARTBEAT_RESULTS_FILE = new File(HOST_HEARTBEAT_DIR, "results.json");


  // Filename for product version information.
  static final String GUID_FILENAME = "cm_version.json";
  /**
   * This has package-private access, unlike the neighbouring public constants, so it is usable
   * only inside this package.
   */
  public static final String ACTIVATED_PARCELS_FILENAME = "activated_parcels.json";

  public static final String CLUSTER_USAGE_FILENAME = "cluster_usage.json";

  public static final String TRIAL_STATUS_FILENAME = "trial_status.json";

  public static final String DEPLOYMENT_FILENAME = "cm_deployment.json";

  public static final String REPLICATION_DIR = "replication";
  /**
   * Only the suffixes are defined here; each one is kept separate from the name it ends and from
   * REPLICATION_DIR.
   */
  public static final String REPLICATION_HISTORY_SUFFIX = "-history.json";
  public static final String REPLICATION_LISTING_SUFFIX = "-listing.json";
  public static final String REPLICATION_STATUS_SUFFIX = "-status.json";

  public static final String COMMAND_ARGUMENTS_FILENAME = "arguments.json";

  public static final String DB_INFO_FILENAME = "cm_db_info.json";
  public static final String CM_URL_FILENAME = "cm_url.txt";
  public static final String CM_JMX_FILENAME = "cm_jmx.json";
  public static final String CM_STACKS_FILENAME = "cm_stacks.txt";
  public static final String CM_DATETIME = "cm_date.txt";
  public static final String CM_HOSTNAME = "cm_hostname.json";
  public static final String CM_HTTP_INSTRUMENTATION = "cm_http_instrumentation.json";
  public static final String CM_EHCACHE_STATISTICS = "cm_ehcache_statistics.json";
  public static final String NAVIGATOR_DASHBOARD_DIR = "navigator-dashboard";
  public static final String NAVIGATOR_DASHBOARD_ZIP = "navigator-dashboard.zip";
  public static final String NAVIGATOR_ERROR_FILENAME = "error.txt";

  /**
   * The directory name for agent configuration copies, each saved under AGENT_CONFIG_FILENAME.
   */
  public static final String CM_AGENT_INFO_DIR = "scm-agent-configs";
  public static final String AGENT_CONFIG_FILENAME = "config.ini";

  /**
   * There is one driver-version file name per supported database type.
   */
  public static final String MYSQL_VERSION_FILENAME = "mysql_jdbc_driver_version.txt";
  public static final String POSTGRES_SQL_VERSION_FILENAME = "postgresql_jdbc_driver_version.txt";
  public static final String ORACLE_VERSION_FILENAME = "oracle_jdbc_driver_version.txt";
  public static final String HSQL_VERSION_FILENAME = "hsql_jdbc_driver_version.txt";
}
