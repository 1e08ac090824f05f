/*
 * Supplies the default log event whitelist texts, one public string constant per process kind,
 * each read from a JSON resource under /event-whitelists/ by
 * ConfigGeneratorHelpers.loadFileToString. All constants are static finals that are set in
 * declaration order when the class is first initialized, so reading any one of them loads every
 * resource listed here. The class has no methods: callers only read the constants, and because
 * String is immutable the shared values cannot be changed through them.
 */
package com.wellerix.cmf.service.config;

import org.apache.log4j.Logger;

public class LogEventWhitelistDefaults {

  static final Logger LOG = Logger.getLogger(LogEventWhitelistDefaults.class);

  /**
   * Each resource name is the constant name in lower case, with underscores turned into hyphens
   * and -whitelist.json appended, so FAILOVER_CONTROLLER_DEFAULT reads
   * failover-controller-whitelist.json; the exceptions are noted below.
   */
  public static final String NAMENODE_DEFAULT =
      ConfigGeneratorHelpers.loadFileToString("/event-whitelists/namenode-whitelist.json");
  public static final String DATANODE_DEFAULT =
      ConfigGeneratorHelpers.loadFileToString("/event-whitelists/datanode-whitelist.json");
  public static final String BALANCER_DEFAULT =
      ConfigGeneratorHelpers.loadFileToString("/event-whitelists/balancer-whitelist.json");
  public static final String FAILOVER_CONTROLLER_DEFAULT =
      ConfigGeneratorHelpers.loadFileToString("/event-whitelists/failover-controller-whitelist.json");
  public static final String NFSGATEWAY_DEFAULT =
      ConfigGeneratorHelpers.loadFileToString("/event-whitelists/nfsgateway-whitelist.json");
  public static final String JOURNALNODE_DEFAULT =
      ConfigGeneratorHelpers.loadFileToString("/event-whitelists/journalnode-whitelist.json");

  /**
   * Each loader call runs once, during class initialization, so an edited resource file is only
   * picked up after the class is loaded again.
   */
  public static final String TASKTRACKER_DEFAULT =
      ConfigGeneratorHelpers.loadFileToString("/event-whitelists/tasktracker-whitelist.json");
  public static final String JOBTRACKER_DEFAULT =
      ConfigGeneratorHelpers.loadFileToString("/event-whitelists/jobtracker-whitelist.json");

  public static final String REGIONSERVER_DEFAULT =
      ConfigGeneratorHelpers.loadFileToString("/event-whitelists/regionserver-whitelist.json");
  /**
   * This is an exception to the naming pattern: the REST and Thrift server resources carry an
   * hbase- prefix that their constant names lack, so hbase-restserver-whitelist.json backs
   * RESTSERVER_DEFAULT.
   */
  public static final String RESTSERVER_DEFAULT =
      ConfigGeneratorHelpers.loadFileToString("/event-whitelists/hbase-restserver-whitelist.json");
  public static final String THRIFTSERVER_DEFAULT =
      ConfigGeneratorHelpers.loadFileToString("/event-whitelists/hbase-thriftserver-whitelist.json");
  public static final String HBASE_MASTER_DEFAULT =
      ConfigGeneratorHelpers.loadFileToString("/event-whitelists/hbase-master-whitelist.json");

  public static final String ACTIVITYMONITOR_DEFAULT =
      ConfigGeneratorHelpers.loadFileToString("/event-whitelists/activitymonitor-whitelist.json");
  public static final String SERVICEMONITOR_DEFAULT =
      ConfigGeneratorHelpers.loadFileToString("/event-whitelists/servicemonitor-whitelist.json");
  public static final String HOSTMONITOR_DEFAULT =
      ConfigGeneratorHelpers.loadFileToString("/event-whitelists/hostmonitor-whitelist.json");
  public static final String EVENTSERVER_DEFAULT =
      ConfigGeneratorHelpers.loadFileToString("/event-whitelists/eventserver-whitelist.json");

  public static final String ALERTPUBLISHER_DEFAULT =
      ConfigGeneratorHelpers.loadFileToString("/event-whitelists/alertpublisher-whitelist.json");
  public static final String REPORTSMANAGER_DEFAULT =
      ConfigGeneratorHelpers.loadFileToString("/event-whitelists/reportsmanager-whitelist.json");
  public static final String TELEMETRYPUBLISHER_DEFAULT =
      ConfigGeneratorHelpers.loadFileToString("/event-whitelists/telemetrypublisher-whitelist.json");

  public static final String NAVIGATOR_DEFAULT =
      ConfigGeneratorHelpers.loadFileToString("/event-whitelists/navigator-whitelist.json");
  public static final String NAVMETASERVER_DEFAULT =
      ConfigGeneratorHelpers.loadFileToString("/event-whitelists/navmetaserver-whitelist.json");

  public static final String ZOOKEEPER_SERVER_DEFAULT =
      ConfigGeneratorHelpers.loadFileToString("/event-whitelists/zookeeper-server-whitelist.json");

  public static final String FLUME_AGENT_DEFAULT =
      ConfigGeneratorHelpers.loadFileToString("/event-whitelists/flume-agent-whitelist.json");

  /**
   * This is another exception: LOG_TAILING_DEFAULT is read from host-whitelist.json, so renaming
   * either the constant or the file must keep this pairing.
   */
  public static final String LOG_TAILING_DEFAULT =
      ConfigGeneratorHelpers.loadFileToString("/event-whitelists/host-whitelist.json");

  public static final String IMPALAD_DEFAULT =
      ConfigGeneratorHelpers.loadFileToString("/event-whitelists/impalad-whitelist.json");

  public static final String STATESTORE_DEFAULT =
      ConfigGeneratorHelpers.loadFileToString("/event-whitelists/statestore-whitelist.json");

  public static final String RESOURCEMANAGER_DEFAULT =
      ConfigGeneratorHelpers.loadFileToString("/event-whitelists/resourcemanager-whitelist.json");
  public static final String NODEMANAGER_DEFAULT =
      ConfigGeneratorHelpers.loadFileToString("/event-whitelists/nodemanager-whitelist.json");
  /**
   * Adding a default means adding both a constant here and its JSON file in the same directory,
   * because the class keeps no separate list of the constants.
   */
  public static final String JOBHISTORY_DEFAULT =
      ConfigGeneratorHelpers.loadFileToString("/event-whitelists/jobhistory-whitelist.json");

}
