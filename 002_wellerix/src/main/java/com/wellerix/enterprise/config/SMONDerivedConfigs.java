package com.wellerix.enterprise.config;

/**
 * Names of the settings that the monitoring side derives from a service's
 * configuration and that users may override in the service's monitoring
 * safety valve.
 */
public class SMONDerivedConfigs {

  /** The HDFS directory under which users' home directories are. */
  public static final String HDFS_USER_HOME_DIRECTORY = "hdfs_user_home_directory";
  public static final String DEFAULT_HDFS_USER_HOME_DIRECTORY = "/user";

  private SMONDerivedConfigs() {
  }

  /** The setting of one role: "{roleName}.{suffix}", e.g. "nn1.namenode_webserver_url". */
  public static String getDerivedConfigNameForRole(String suffix, String roleName) {
    return roleName + "." + suffix;
  }

  /** How often, in seconds, a monitoring task runs against the service. */
  public static String getCdhTaskFrequencyDerivedConfigName(String taskName) {
    return "cdh_task." + taskName + ".frequency_seconds";
  }

  /** How many threads run a type of monitoring task against the service. */
  public static String getCdhTaskNumOfExectorThreads(String taskTypeName) {
    return "cdh_task." + taskTypeName + ".num_executor_threads";
  }
}
