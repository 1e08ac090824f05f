package com.wellerix.server.cmf;

import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.event.CommandStatus;
import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.EventAttribute;
import com.wellerix.cmf.event.EventAttributeMapBuilder;
import com.wellerix.cmf.event.EventCategory;
import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.EventSchema;
import com.wellerix.cmf.event.EventSeverity;
import com.wellerix.cmf.event.SimpleEvent;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditEventPublisher extends AbstractEventPublisher {
  /**
   * Every mapping helper uses this logger to report an event code outside its category. Such a
   * code is logged, not thrown, so the event is still built and published. It is package-private,
   * so other classes in the package can reach it.
   */
  static final Logger LOG = LoggerFactory.getLogger(AuditEventPublisher.class);
  /**
   * Wraps LOG with a 30-minute duration. Only publishRevisionEvent writes to it, for host
   * revisions that arrive without any affected hosts, so repeats of that warning pass through the
   * throttler instead of going straight to LOG.
   */
  private static final ThrottlingLogger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));
  /**
   * Set once by the constructor, which rejects null, and final after that.
   */
  final SupportedLocale locale;

  /**
   * The publish API goes to the superclass first because Java requires the super call to be the
   * first statement. Both arguments are then checked with Preconditions.checkNotNull, which throws
   * NullPointerException on null, so a constructed instance always has a non-null locale.
   */
  public AuditEventPublisher(EventStorePublishAPI publishAPI,
      SupportedLocale locale) {
    super(publishAPI);
    Preconditions.checkNotNull(locale);
    Preconditions.checkNotNull(publishAPI);
    this.locale = locale;
  }

  /**
   * Central lookup from event code to localized message code, read by every category helper after
   * it has confirmed the code belongs to its own set. ImmutableMap.Builder.build rejects a
   * repeated key, so listing an EventCode twice makes class initialization fail. Several keys may
   * share one MessageCode, as the maintenance-mode, decommission and recommission entries for
   * roles, services, clusters and hosts do. A code that is in a category set but missing here
   * gives null from get and then a NullPointerException at code.key, so every new category member
   * needs an entry here.
   */
  @VisibleForTesting
  static final ImmutableMap<EventCode, MessageCode> EVENT_CODES_TO_MESSAGE_CODES =
      new ImmutableMap.Builder<EventCode, MessageCode>()
      // Roles
      .put(EventCode.EV_ROLE_CREATED, MessageCode.ROLE_CREATED)
      .put(EventCode.EV_ROLE_DIAGNOSTICS, MessageCode.ROLE_DIAGNOSTICS)
      .put(EventCode.EV_ROLE_DELETED, MessageCode.ROLE_DELETED)
      .put(EventCode.EV_ROLE_STARTED, MessageCode.ROLE_STARTED)
      .put(EventCode.EV_ROLE_STOPPED, MessageCode.ROLE_STOPPED)
      .put(EventCode.EV_ROLE_MAINTENANCE_MODE_ENTERED, MessageCode.MAINTENANCE_MODE_ENTERED)
      .put(EventCode.EV_ROLE_MAINTENANCE_MODE_EXITED, MessageCode.MAINTENANCE_MODE_EXITED)
      .put(EventCode.EV_ROLE_START_DECOMMISSION, MessageCode.DECOMMISSION_STARTED)
      .put(EventCode.EV_ROLE_FINISH_DECOMMISSION, MessageCode.DECOMMISSION_FINISHED)
      .put(EventCode.EV_ROLE_START_OFFLINE, MessageCode.OFFLINE_STARTED)
      .put(EventCode.EV_ROLE_FINISH_OFFLINE, MessageCode.OFFLINE_FINISHED)
      .put(EventCode.EV_ROLE_RECOMMISSION, MessageCode.RECOMMISSIONED)
      .put(EventCode.EV_ROLE_LSOF, MessageCode.ROLE_LSOF)
      .put(EventCode.EV_ROLE_JSTACK, MessageCode.ROLE_JSTACK)
      .put(EventCode.EV_ROLE_JMAP_DUMP, MessageCode.ROLE_JMAP_DUMP)
      .put(EventCode.EV_ROLE_JMAP_HISTO, MessageCode.ROLE_JMAP_HISTO)
      // Services
      .put(EventCode.EV_SERVICE_CREATED, MessageCode.SERVICE_CREATED)
      .put(EventCode.EV_SERVICE_DIAGNOSTICS, MessageCode.SERVICE_DIAGNOSTICS)
      .put(EventCode.EV_SERVICE_DELETED, MessageCode.SERVICE_DELETED)
      .put(EventCode.EV_SERVICE_STARTED, MessageCode.SERVICE_STARTED)
      .put(EventCode.EV_SERVICE_STOPPED, MessageCode.SERVICE_STOPPED)
      .put(EventCode.EV_SERVICE_RENAMED, MessageCode.SERVICE_RENAMED)
      .put(EventCode.EV_SERVICE_ROLLING_RESTARTED, MessageCode.SERVICE_ROLLING_RESTARTED)
      .put(EventCode.EV_REGENERATE_KEYTAB, MessageCode.REGENERATED_KEYTAB)
      .put(EventCode.EV_ROLE_CONFIG_GROUP_CREATED, MessageCode.ROLE_CONFIG_GROUP_CREATED)
      .put(EventCode.EV_ROLE_CONFIG_GROUP_DELETED, MessageCode.ROLE_CONFIG_GROUP_DELETED)
      .put(EventCode.EV_ROLE_CONFIG_GROUP_RENAMED, MessageCode.ROLE_CONFIG_GROUP_RENAMED)
      .put(EventCode.EV_SERVICE_MAINTENANCE_MODE_ENTERED, MessageCode.MAINTENANCE_MODE_ENTERED)
      .put(EventCode.EV_SERVICE_MAINTENANCE_MODE_EXITED, MessageCode.MAINTENANCE_MODE_EXITED)
      .put(EventCode.EV_SERVICE_START_DECOMMISSION, MessageCode.DECOMMISSION_STARTED)
      .put(EventCode.EV_SERVICE_FINISH_DECOMMISSION, MessageCode.DECOMMISSION_FINISHED)
      .put(EventCode.EV_SERVICE_RECOMMISSION, MessageCode.RECOMMISSIONED)
      .put(EventCode.EV_YARN_KILL_APPLICATION_REQUEST, MessageCode.YARN_KILL_APPLICATION_REQUEST)
      .put(EventCode.EV_IMPALA_CANCEL_QUERY_REQUEST, MessageCode.IMPALA_CANCEL_QUERY_REQUEST)
      .put(EventCode.EV_SERVICE_CLEAN_DIR, MessageCode.SERVICE_CLEAN_DIR)
      .put(EventCode.EV_IMPORT_SENTRY_POLICIES, MessageCode.IMPORT_SENTRY_POLICIES)
      // Clusters
      .put(EventCode.EV_CLUSTER_CREATED, MessageCode.CLUSTER_CREATED)
      .put(EventCode.EV_CLUSTER_DELETED, MessageCode.CLUSTER_DELETED)
      .put(EventCode.EV_CLUSTER_IMPORT_TEMPLATE, MessageCode.CLUSTER_IMPORT_TEMPLATE)
      .put(EventCode.EV_CLUSTER_RENAMED, MessageCode.CLUSTER_RENAMED)
      .put(EventCode.EV_CLUSTER_CDH_VERSION_UPDATED, MessageCode.CLUSTER_CDH_VERSION_UPDATED)
      .put(EventCode.EV_CLUSTER_MAINTENANCE_MODE_ENTERED, MessageCode.MAINTENANCE_MODE_ENTERED)
      .put(EventCode.EV_CLUSTER_MAINTENANCE_MODE_EXITED, MessageCode.MAINTENANCE_MODE_EXITED)
      .put(EventCode.EV_CLUSTER_START_DECOMMISSION, MessageCode.DECOMMISSION_STARTED)
      .put(EventCode.EV_CLUSTER_FINISH_DECOMMISSION, MessageCode.DECOMMISSION_FINISHED)
      .put(EventCode.EV_CLUSTER_RECOMMISSION, MessageCode.RECOMMISSIONED)
      .put(EventCode.EV_CLUSTER_EXPIRE_LOGS, MessageCode.CLUSTER_EXPIRED_LOGS)
      // Hosts
      .put(EventCode.EV_HOST_CREATED, MessageCode.HOST_CREATED)
      .put(EventCode.EV_HOST_DELETED, MessageCode.HOST_DELETED)
      .put(EventCode.EV_HOST_RESET_ID, MessageCode.HOST_RESET_ID)
      .put(EventCode.EV_HOST_RACK_CHANGED, MessageCode.HOST_RACK_CHANGED)
      .put(EventCode.EV_HOST_MAINTENANCE_MODE_ENTERED, MessageCode.MAINTENANCE_MODE_ENTERED)
      .put(EventCode.EV_HOST_MAINTENANCE_MODE_EXITED, MessageCode.MAINTENANCE_MODE_EXITED)
      .put(EventCode.EV_HOST_START_DECOMMISSION, MessageCode.DECOMMISSION_STARTED)
      .put(EventCode.EV_HOST_FINISH_DECOMMISSION, MessageCode.DECOMMISSION_FINISHED)
      .put(EventCode.EV_HOST_RECOMMISSION, MessageCode.RECOMMISSIONED)
      // Templates
      .put(EventCode.EV_HOST_TEMPLATE_APPLIED, MessageCode.HOST_TEMPLATE_APPLIED)
      .put(EventCode.EV_HOST_TEMPLATE_CREATED, MessageCode.HOST_TEMPLATE_CREATED)
      .put(EventCode.EV_HOST_TEMPLATE_DELETED, MessageCode.HOST_TEMPLATE_DELETED)
      .put(EventCode.EV_HOST_TEMPLATE_MODIFIED, MessageCode.HOST_TEMPLATE_MODIFIED)
      // External Accounts
      .put(EventCode.EV_EXTERNAL_ACCOUNT_CREATED, MessageCode.EXTERNAL_ACCOUNT_CREATED)
      .put(EventCode.EV_EXTERNAL_ACCOUNT_DELETED, MessageCode.EXTERNAL_ACCOUNT_DELETED)
      .put(EventCode.EV_EXTERNAL_ACCOUNT_MODIFIED, MessageCode.EXTERNAL_ACCOUNT_MODIFIED)
      .put(EventCode.EV_EXTERNAL_ACCOUNT_S3GUARD_PRUNE, MessageCode.EXTERNAL_ACCOUNT_S3GUARD_PRUNE)
      .put(EventCode.EV_EXTERNAL_ACCOUNT_HOST_S3GUARD_PRUNE,
          MessageCode.EXTERNAL_ACCOUNT_HOST_S3GUARD_PRUNE)

      // Users
      .put(EventCode.EV_USER_CREATED, MessageCode.USER_CREATED)
      .put(EventCode.EV_ADMIN_USER_CREATED, MessageCode.ADMIN_USER_CREATED)
      .put(EventCode.EV_USER_DELETED, MessageCode.USER_DELETED)
      .put(EventCode.EV_USER_ROLE_ADDED, MessageCode.USER_ROLE_ADMIN_ADDED)
      .put(EventCode.EV_USER_ROLE_REMOVED, MessageCode.USER_ROLE_ADMIN_REMOVED)
      .put(EventCode.EV_USER_ROLE_LIMITED_ADMIN_ADDED, MessageCode.USER_ROLE_LIMITED_OPERATOR_ADDED)
      .put(EventCode.EV_USER_ROLE_LIMITED_ADMIN_REMOVED,
          MessageCode.USER_ROLE_LIMITED_OPERATOR_REMOVED)
      .put(EventCode.EV_USER_ROLE_REGULAR_ADDED, MessageCode.USER_ROLE_REGULAR_ADDED)
      .put(EventCode.EV_USER_ROLE_REGULAR_REMOVED, MessageCode.USER_ROLE_REGULAR_REMOVED)
      .put(EventCode.EV_USER_ROLE_ASSIGNED, MessageCode.USER_ROLE_ASSIGNED)
      .put(EventCode.EV_USER_ROLE_UNASSIGNED, MessageCode.USER_ROLE_UNASSIGNED)

      // Revisions
      .put(EventCode.EV_REVISION_CREATED, MessageCode.REVISION_CREATED)

      // Client config
      .put(EventCode.EV_CLIENT_CONFIG_CREATED, MessageCode.CLIENT_CONFIG_CREATED)

      // Commands

      // Cluster command
      .put(EventCode.EV_CLUSTER_CONFIGURE_FOR_KERBEROS, MessageCode.CLUSTER_CONFIGURED_FOR_KERBEROS)
      .put(EventCode.EV_CLUSTER_CONFIGURE_AUTO_TLS_SERVICES,
          MessageCode.CLUSTER_CONFIGURE_AUTO_TLS_SERVICES)
      .put(EventCode.EV_CLUSTER_DEPLOY_CC_AND_REFRESH, MessageCode.CLUSTER_DEPLOY_CC_AND_REFRESH)
      .put(EventCode.EV_CLUSTER_DEPLOY_CLIENT_CONFIG, MessageCode.CLUSTER_CLIENT_CONFIG_DEPLOYED)
      .put(EventCode.EV_CLUSTER_DEPLOY_CLUSTER_CLIENT_CONFIG,
          MessageCode.DEPLOYED_CLIENT_CONFIG_OF_CLUSTER)
      .put(EventCode.EV_CLUSTER_DISABLE_TLS, MessageCode.CLUSTER_DISABLE_TLS)
      .put(EventCode.EV_CLUSTER_ACTIVATE_PARCEL, MessageCode.CLUSTER_ACTIVATE_PARCEL)
      .put(EventCode.EV_CLUSTER_DEPLOY_PARCELS, MessageCode.CLUSTER_DEPLOY_PARCELS)
      .put(EventCode.EV_CLUSTER_KERBEROS_ENABLED, MessageCode.CLUSTER_KERBEROS_ENABLED)
      .put(EventCode.EV_CLUSTER_OPTIMIZED, MessageCode.CLUSTER_OPTIMIZED)
      .put(EventCode.EV_CLUSTER_RESTARTED, MessageCode.CLUSTER_RESTARTED)
      .put(EventCode.EV_CLUSTER_ROLLING_RESTARTED, MessageCode.CLUSTER_ROLLING_RESTARTED)
      .put(EventCode.EV_CLUSTER_STARTED, MessageCode.CLUSTER_STARTED)
      .put(EventCode.EV_CLUSTER_STOPPED, MessageCode.CLUSTER_STOPPED)
      .put(EventCode.EV_CLUSTER_PRE_UPGRADE_CHECK, MessageCode.CLUSTER_PRE_UPGRADE_CHECK)
      .put(EventCode.EV_CLUSTER_PERF_INSPECTOR_RUN, MessageCode.CLUSTER_PERF_INSPECTOR_RUN)
      .put(EventCode.EV_CLUSTER_UPGRADE_CDH, MessageCode.CLUSTER_CDH_UPGRADED)
      .put(EventCode.EV_FINALIZED_UPGRADE_CDH, MessageCode.FINALIZED_UPGRADE_CDH)
      .put(EventCode.EV_CLUSTER_REFRESHED, MessageCode.CLUSTER_REFRESHED)
      // Global Command
      .put(EventCode.EV_COLLECT_HOST_STATS, MessageCode.COLLECT_HOST_STATS)
      .put(EventCode.EV_CONFIG_STALENESS_CHECK, MessageCode.CONFIG_STALENESS_CHECK)
      .put(EventCode.EV_CONFIG_STALENESS_SUCCESS_WAIT, MessageCode.CONFIG_STALENESS_SUCCESS_WAIT)
      .put(EventCode.EV_HOST_INSTALL, MessageCode.HOST_INSTALL)
      // Role commands
      .put(EventCode.EV_CONVERT_CONFIGS, MessageCode.CONVERT_CONFIGS)
      .put(EventCode.EV_DECOMMISSION, MessageCode.DECOMMISSION)
      .put(EventCode.EV_RECOMMISSION, MessageCode.RECOMMISSION)
      .put(EventCode.EV_OFFLINE, MessageCode.OFFLINE)
      .put(EventCode.EV_DEPLOY_CLIENT_CONFIG, MessageCode.DEPLOY_CLIENT_CONFIG)
      .put(EventCode.EV_DIRECTORY_CREATED, MessageCode.DIRECTORY_CREATED)
      .put(EventCode.EV_MR2_CREATE_HISTORY_DIR, MessageCode.DIRECTORY_CREATED)
      // YARN
      .put(EventCode.EV_YARN_IMPORT_FROM_MR, MessageCode.YARN_IMPORT_FROM_MR)
      .put(EventCode.EV_YARN_APPLICATION_DIAGNOSTICS_COLLECTION,
          MessageCode.YARN_APPLICATION_DIAGNOSTICS_COLLECTION)
      .put(EventCode.EV_REPLICATION_DIAGNOSTICS_COLLECTION,
          MessageCode.REPLICATION_DIAGNOSTICS_COLLECTION)
      .put(EventCode.EV_YARN_SWITCH_TO_MR2, MessageCode.YARN_SWITCH_TO_MR2)
      .put(EventCode.EV_YARN_CREATE_CM_CONTAINER_USAGE_INPUT_DIR,
          MessageCode.YARN_CREATE_CM_CONTAINER_USAGE_INPUT_DIR)
      .put(EventCode.EV_YARN_CREATE_REMOTE_APP_LOG_DIR, MessageCode.YARN_CREATE_REMOTE_APP_LOG_DIR)
      // Commands
      .put(EventCode.EV_FIRST_RUN, MessageCode.FIRST_RUN)
      .put(EventCode.EV_GENERATE_CREDENTIALS, MessageCode.GENERATE_CREDENTIALS)
      .put(EventCode.EV_GENERATE_CMCA, MessageCode.GENERATE_CMCA)
      .put(EventCode.EV_ADD_CUSTOM_CERTS, MessageCode.ADD_CUSTOM_CERTS)
      .put(EventCode.EV_MIGRATE_CMCA_TO_DB, MessageCode.MIGRATE_CMCA_TO_DB)
      .put(EventCode.EV_DELETE_CREDENTIALS, MessageCode.DELETE_CREDENTIALS)
      .put(EventCode.EV_CLUSTER_DELETE_CREDENTIALS, MessageCode.CLUSTER_DELETE_CREDENTIALS)
      .put(EventCode.EV_GENERATE_HOST_CERTS, MessageCode.GENERATE_HOST_CERTS)
      .put(EventCode.EV_IMPORT_ADMIN_CREDENTIALS, MessageCode.IMPORT_ADMIN_CREDENTIALS)
      .put(EventCode.EV_POOLS_REFRESH, MessageCode.POOLS_REFRESH)
      .put(EventCode.EV_YARN_REFRESH, MessageCode.YARN_REFRESH)
      .put(EventCode.EV_YARN_MONITOR_DECOMMISSION, MessageCode.YARN_MONITOR_DECOMMISSION)
      .put(EventCode.EV_YARN_RESET_ACLS, MessageCode.YARN_RESET_ACLS)
      // Global Commands
      .put(EventCode.EV_GLOBAL_COLLECT_HOST_STATS, MessageCode.GLOBAL_COLLECT_HOST_STATS)
      .put(EventCode.EV_GLOBAL_AUDIT_EVICTOR, MessageCode.GLOBAL_AUDIT_EVICTOR)
      .put(EventCode.EV_GLOBAL_RECONCILE_ROLE_STATUS, MessageCode.GLOBAL_RECONCILE_ROLE_STATUS)
      .put(EventCode.EV_GLOBAL_ESTIMATE_HOST_STATS, MessageCode.GLOBAL_ESTIMATE_HOST_STATS)
      .put(EventCode.EV_DIAGNOSTICS_DATA_UPLOAD, MessageCode.DIAGNOSTICS_DATA_UPLOAD)
      .put(EventCode.EV_METRICS_CHART_DIAGNOSTICS_COLLECTION,
          MessageCode.METRICS_CHART_DIAGNOSTICS_COLLECTION)
      .put(EventCode.EV_GLOBAL_HOST_INSTALL, MessageCode.GLOBAL_HOST_INSTALL)
      // HBASE
      .put(EventCode.EV_HBASE_ADHOC_SNAPSHOT, MessageCode.HBASE_ADHOC_SNAPSHOT)
      .put(EventCode.EV_HBASE_CLONE_SNAPSHOT, MessageCode.HBASE_CLONE_SNAPSHOT)
      .put(EventCode.EV_HBASE_CREATE_ROOT_DIR, MessageCode.HBASE_CREATE_ROOT_DIR)
      .put(EventCode.EV_HBASE_CREATE_WAL_DIR, MessageCode.HBASE_CREATE_WAL_DIR)
      .put(EventCode.EV_HBASE_CREATE_REPLICATION_DIR, MessageCode.HBASE_CREATE_REPLICATION_DIR)
      .put(EventCode.EV_HBASE_CREATE_SNAPSHOT, MessageCode.HBASE_CREATE_SNAPSHOT)
      .put(EventCode.EV_HBASE_DELETE_SNAPSHOT, MessageCode.HBASE_DELETE_SNAPSHOT)
      .put(EventCode.EV_HBASE_DISABLE_TABLE, MessageCode.HBASE_DISABLE_TABLE)
      .put(EventCode.EV_HBASE_ENABLE_TABLE, MessageCode.HBASE_ENABLE_TABLE)
      .put(EventCode.EV_HBASE_REPLICATION_SETUP, MessageCode.HBASE_REPLICATION_SETUP)
      .put(EventCode.EV_HBASE_REPLICATION_SETUP_ADMIN, MessageCode.HBASE_REPLICATION_SETUP_ADMIN)
      .put(EventCode.EV_HBASE_GRACEFUL_SHUTDOWN_RS, MessageCode.HBASE_GRACEFUL_SHUTDOWN_RS)
      .put(EventCode.EV_HBASE_HFILE_CHECK, MessageCode.HBASE_HFILE_CHECK)
      .put(EventCode.EV_HBASE_RESTORE_SNAPSHOT, MessageCode.HBASE_RESTORE_SNAPSHOT)
      .put(EventCode.EV_HBASE_TOGGLE_BALANCER, MessageCode.HBASE_TOGGLE_BALANCER)
      .put(EventCode.EV_HBASE_WRAPPED_DECOMMISSION, MessageCode.HBASE_WRAPPED_DECOMMISSION)
      // Commands with two event codes
      .put(EventCode.EV_HBASE_RELOAD_RS, MessageCode.HBASE_RELOAD_RS)
      .put(EventCode.EV_HBASE_RELOAD_SINGLE_RS, MessageCode.HBASE_RELOAD_RS)
      .put(EventCode.EV_HBASE_REMOVE_PEER_COMMAND, MessageCode.HBASE_REMOVE_PEER_COMMAND)
      .put(EventCode.EV_HBASE_REPLICATION_COMMAND, MessageCode.HBASE_REPLICATION_COMMAND)
      .put(EventCode.EV_HBASE_REPLICATION_SECURITY_COMMAND,
          MessageCode.HBASE_REPLICATION_SECURITY_COMMAND)
      .put(EventCode.EV_HBASE_SCHEDULED_SNAPSHOTS, MessageCode.HBASE_SCHEDULED_SNAPSHOTS)
      .put(EventCode.EV_HBASE_SHELL_COMMAND, MessageCode.HBASE_SHELL_COMMAND)
      .put(EventCode.EV_HBASE_UNLOAD_RS, MessageCode.HBASE_UNLOAD_RS)
      .put(EventCode.EV_HBASE_UPGRADE, MessageCode.HBASE_UPGRADE)
      // HDFS
      .put(EventCode.EV_HDFS_ADD_NAMESERVICE, MessageCode.HDFS_ADD_NAMESERVICE)
      .put(EventCode.EV_HDFS_BOOTSTRAP_STANDBY_NN, MessageCode.HDFS_BOOTSTRAP_STANDBY_NN)
      .put(EventCode.EV_HDFS_COPYLISTING, MessageCode.HDFS_COPYLISTING)
      .put(EventCode.EV_HDFS_CREATE_SNAPSHOT, MessageCode.HDFS_CREATE_SNAPSHOT)
      .put(EventCode.EV_HDFS_DELETE_NAMESERVICE, MessageCode.HDFS_DELETE_NAMESERVICE)
      .put(EventCode.EV_HDFS_DELETE_SNAPSHOT, MessageCode.HDFS_DELETE_SNAPSHOT)
      .put(EventCode.EV_HDFS_DISABLE_AUTO_FAILOVER, MessageCode.HDFS_DISABLE_AUTO_FAILOVER)
      .put(EventCode.EV_HDFS_DISABLE_HA, MessageCode.HDFS_DISABLE_HA)
      .put(EventCode.EV_HDFS_DISABLE_SNAPSHOT, MessageCode.HDFS_DISABLE_SNAPSHOT)
      .put(EventCode.EV_HDFS_DISTCP, MessageCode.HDFS_DISTCP)
      .put(EventCode.EV_HDFS_ENABLE_AUTO_FAILOVER, MessageCode.HDFS_ENABLE_AUTO_FAILOVER)
      .put(EventCode.EV_HDFS_ENABLE_HA, MessageCode.HDFS_ENABLE_HA)
      .put(EventCode.EV_HDFS_ENABLE_SNAPSHOT, MessageCode.HDFS_ENABLE_SNAPSHOT)
      .put(EventCode.EV_HDFS_FAILOVER, MessageCode.HDFS_FAILOVER)
      // Commands with two event codes
      .put(EventCode.EV_HDFS_NN_FAILOVER, MessageCode.HDFS_FAILOVER)
      .put(EventCode.EV_HDFS_FINALIZE_UPGRADE, MessageCode.HDFS_FINALIZE_UPGRADE)
      .put(EventCode.EV_HDFS_RESTORE_SNAPSHOT, MessageCode.HDFS_RESTORE_SNAPSHOT)
      // HIVE
      .put(EventCode.EV_HIVE_CREATE_METASTORE_TABLES, MessageCode.HIVE_CREATE_METASTORE_TABLES)
      .put(EventCode.EV_HIVE_CREATE_SYS_DB, MessageCode.HIVE_CREATE_METASTORE_TABLES)
      .put(EventCode.EV_HIVE_REPLICATION, MessageCode.HIVE_REPLICATION)
      .put(EventCode.EV_HIVE_REPLICATION_COMMAND, MessageCode.HIVE_REPLICATION_COMMAND)
      .put(EventCode.EV_HIVE3_REPLICATION_METRICS_GETTER_COMMAND,
          MessageCode.HIVE3_REPLICATION_METRICS_GETTER_COMMAND)
      .put(EventCode.EV_HIVE_VALIDATE_METASTORE, MessageCode.HIVE_VALIDATE_METASTORE)
      .put(EventCode.EV_HIVE_UPDATELOCATION, MessageCode.HIVE_UPDATELOCATION)
      .put(EventCode.EV_HIVE_UPGRADE_METASTORE, MessageCode.HIVE_UPGRADE_METASTORE)
      .put(EventCode.EV_INITIALIZE_ZNODE, MessageCode.HDFS_INITIALIZE_ZNODE)// commands with two
                                                                            // event codes
      .put(EventCode.EV_HDFS_INITIALIZE_ZNODE, MessageCode.HDFS_INITIALIZE_ZNODE)
      .put(EventCode.EV_HDFS_INIT_SHARED_EDITS, MessageCode.HDFS_INIT_SHARED_EDITS)
      .put(EventCode.EV_HDFS_LOCAL_FILE_OP, MessageCode.HDFS_LOCAL_FILE_OP)
      .put(EventCode.EV_HDFS_MONITOR_DECOMMISSION, MessageCode.HDFS_MONITOR_DECOMMISSION)
      .put(EventCode.EV_HDFS_MONITOR_OFFLINE, MessageCode.HDFS_MONITOR_OFFLINE)
      .put(EventCode.EV_HDFS_MONITOR_UPGRADE, MessageCode.HDFS_MONITOR_UPGRADE)
      .put(EventCode.EV_HDFS_NN_FORMAT, MessageCode.HDFS_NN_FORMAT)
      .put(EventCode.EV_HDFS_NN_TRANSITION_TO_ACTIVE, MessageCode.HDFS_NN_TRANSITION_TO_ACTIVE)
      .put(EventCode.EV_HDFS_REBALANCE_COMMAND, MessageCode.HDFS_REBALANCE_COMMAND)
      .put(EventCode.EV_HDFS_NN_ROLL_EDITS, MessageCode.HDFS_NN_ROLL_EDITS_COMMAND)
      .put(EventCode.EV_HDFS_SAFEMODE, MessageCode.HDFS_SAFEMODE)
      .put(EventCode.EV_HDFS_SAFEMODE_ENTER, MessageCode.HDFS_SAFEMODE_ENTER)
      .put(EventCode.EV_HDFS_SAFEMODE_LEAVE, MessageCode.HDFS_SAFEMODE_EXIT)
      .put(EventCode.EV_HDFS_SAFEMODE_WAIT, MessageCode.HDFS_SAFEMODE_WAIT)
      .put(EventCode.EV_HDFS_SAVE_NAMESPACE, MessageCode.HDFS_SAVE_NAMESPACE)
      .put(EventCode.EV_HDFS_SCHEDULED_SNAPSHOTS, MessageCode.HDFS_SCHEDULED_SNAPSHOTS)
      .put(EventCode.EV_HDFS_SET_QUOTA, MessageCode.HDFS_SET_QUOTA)
      .put(EventCode.EV_HDFS_UPGRADE_METADATA, MessageCode.HDFS_UPGRADE_METADATA)
      // Commands with two event codes
      .put(EventCode.EV_HDFS_VALIDATE_SHARED_EDITS_DIR, MessageCode.HDFS_VALIDATE_DIRECTORY)
      .put(EventCode.EV_HDFS_VALIDATE_WRITABLE_EMPTY_DIRS, MessageCode.HDFS_VALIDATE_DIRECTORY)
      .put(EventCode.EV_HDFS_VALIDATE_DIRECTORY, MessageCode.HDFS_VALIDATE_DIRECTORY)
      .put(EventCode.EV_HDFS_REMOTE_COPY_COMMAND, MessageCode.HDFS_REMOTE_COPY_COMMAND)
      // Host commands
      .put(EventCode.EV_HOST_DEPLOY_CLIENT_CONFIG, MessageCode.DEPLOY_CLIENT_CONFIG)
      .put(EventCode.EV_HOST_MIGRATE_ROLES, MessageCode.HOST_MIGRATE_ROLES)
      // Bulk host actions
      .put(EventCode.EV_HOSTS_DECOMMISSION_RUN, MessageCode.HOSTS_DECOMMISIONED)
      .put(EventCode.EV_HOSTS_RECOMMISSION_AND_EXIT_MAINTENANCE_MODE_RUN,
          MessageCode.HOSTS_RECOMMISSION_AND_EXIT_MAINTENANCE_MODE)
      .put(EventCode.EV_HOSTS_RECOMMISSION_RUN, MessageCode.HOSTS_RECOMMISSIONED)
      .put(EventCode.EV_HOSTS_RECOMMISSION_WITH_START_RUN,
          MessageCode.HOSTS_RECOMMISSIONED_WITH_START)
      .put(EventCode.EV_HOSTS_REMOVE_FROM_CLUSTER_RUN, MessageCode.HOSTS_REMOVED_FROM_CLUSTER)
      .put(EventCode.EV_HOSTS_START_ROLES_RUN, MessageCode.HOSTS_ROLES_STARTED)
      .put(EventCode.EV_HOSTS_STOP_ROLES_RUN, MessageCode.HOSTS_ROLES_STOPPED)
      .put(EventCode.EV_HOSTS_PERF_INSPECTOR_RUN, MessageCode.HOSTS_PERF_INSPECTOR_RUN)
      .put(EventCode.EV_CLUSTERS_PERF_INSPECTOR_RUN, MessageCode.CLUSTERS_PERF_INSPECTOR_RUN)
      .put(EventCode.EV_HOST_INSPECTOR_RUN, MessageCode.HOST_INSPECTOR_RUN)
      .put(EventCode.EV_CLUSTER_HOST_INSPECTOR_RUN, MessageCode.CLUSTER_HOST_INSPECTOR_RUN)
      .put(EventCode.EV_HIVE_CREATE_DB, MessageCode.HIVE_CREATE_DB)
      .put(EventCode.EV_HIVE_CREATE_USER_DIR, MessageCode.HIVE_CREATE_USER_DIR)
      .put(EventCode.EV_HIVE_CREATE_WAREHOUSE_DIR, MessageCode.HUE_CREATE_WAREHOUSE_DIR)
      .put(EventCode.EV_HUE_CREATE_WAREHOUSE_DIR, MessageCode.HUE_CREATE_WAREHOUSE_DIR)
      .put(EventCode.EV_HIVE_CREATE_WAREHOUSE_EXTERNAL_DIR,
          MessageCode.HIVE_CREATE_WAREHOUSE_EXTERNAL_DIR)
      .put(EventCode.EV_HIVE_MIGRATE_TABLES, MessageCode.HIVE_MIGRATE_TABLES)
      .put(EventCode.EV_HUE_CREATE_DB, MessageCode.HUE_CREATE_DB)
      .put(EventCode.EV_HUE_DUMP_DB, MessageCode.HUE_DUMP_DB)
      .put(EventCode.EV_HUE_LOAD_DB, MessageCode.HUE_LOAD_DB)
      .put(EventCode.EV_HUE_SYNC_DB, MessageCode.HUE_SYNC_DB)
      .put(EventCode.EV_HUE_LDAP_TEST, MessageCode.HUE_LDAP_TEST)
      .put(EventCode.EV_HUE_VALIDATE_PYTHON_VERSION, MessageCode.HUE_VALIDATE_PYTHON_VERSION)
      .put(EventCode.EV_HDFS_DIR_CREATED, MessageCode.CREATE_HDFS_DIR)
      .put(EventCode.EV_DYNAMIC_ROLE_COMMAND_EXECUTED, MessageCode.ROLE_COMMAND_EXECUTED)
      .put(EventCode.EV_DYNAMIC_SERVICE_COMMAND_EXECUTED, MessageCode.SERVICE_COMMAND_EXECUTED)
      // IMPALA
      .put(EventCode.EV_IMPALA_CREATE_CATALOG_DB, MessageCode.IMPALA_CREATE_CATALOG_DB)
      .put(EventCode.EV_IMPALA_CREATE_CATALOG_TABLES, MessageCode.IMPALA_CREATE_CATALOG_TABLES)
      .put(EventCode.EV_IMPALA_CREATE_USER_DIR, MessageCode.IMPALA_CREATE_USER_DIR)
      .put(EventCode.EV_IMPALA_SET_USER_ACLS_ON_WAREHOUSE,
          MessageCode.IMPALA_SET_USER_ACLS_ON_WAREHOUSE)
      .put(EventCode.EV_IMPALA_SET_USER_ACLS_ON_EXTERNAL_WAREHOUSE,
          MessageCode.IMPALA_SET_USER_ACLS_ON_EXTERNAL_WAREHOUSE)
      .put(EventCode.EV_IMPALA_DISABLE_LLAMA_HA, MessageCode.IMPALA_DISABLE_LLAMA_HA)
      .put(EventCode.EV_IMPALA_ENABLE_LLAMA_HA, MessageCode.IMPALA_ENABLE_LLAMA_HA)
      .put(EventCode.EV_IMPALA_DISABLE_LLAMA_RM, MessageCode.IMPALA_DISABLE_LLAMA_RM)
      .put(EventCode.EV_IMPALA_ENABLE_LLAMA_RM, MessageCode.IMPALA_ENABLE_LLAMA_RM)
      .put(EventCode.EV_IMPALA_ROLE_DIAG, MessageCode.IMPALA_ROLE_DIAG)
      // KEYSTORE
      .put(EventCode.EV_KS_MIGRATE_TO_SENTRY, MessageCode.KS_MIGRATE_TO_SENTRY)
      // Host inspector commands
      .put(EventCode.EV_INSPECTOR_RUN, MessageCode.INSPECTOR_RUN)
      .put(EventCode.EV_CLUSTER_INSPECTOR_RUN, MessageCode.CLUSTER_INSPECTOR_RUN)
      // MR
      .put(EventCode.EV_MR_CREATE_JOBSTATUS_DIR, MessageCode.MR_CREATE_JOBSTATUS_DIR)
      .put(EventCode.EV_MR_DISABLE_JT_HA, MessageCode.MR_DISABLE_JT_HA)
      .put(EventCode.EV_MR_ENABLE_JT_HA, MessageCode.MR_ENABLE_JT_HA)
      .put(EventCode.EV_MR_KILL_JOB, MessageCode.MR_KILL_JOB)
      // Oozie
      .put(EventCode.EV_INSTALL_OOZIE_SHARELIB, MessageCode.INSTALL_OOZIE_SHARELIB)
      // Parcel commands
      .put(EventCode.EV_REFRESH_PARCELS_INFO, MessageCode.REFRESH_PARCELS_INFO)
      // YARN
      .put(EventCode.EV_YARN_INSTALL_MR_FRAMEWORK_TAR, MessageCode.YARN_INSTALL_MR_FRAMEWORK)
      .put(EventCode.EV_YARN_INSTALL_SERVICE_DEPENDENCIES_TAR,
          MessageCode.YARN_INSTALL_SERVICE_DEPENDENCIES)
      // OOZIE
      .put(EventCode.EV_OOZIE_CREATE_DB, MessageCode.OOZIE_CREATE_DB)
      .put(EventCode.EV_OOZIE_CREATE_DB_TABLES, MessageCode.OOZIE_CREATE_DB_TABLES)
      .put(EventCode.EV_OOZIE_DISABLE_HA, MessageCode.OOZIE_DISABLE_HA)
      .put(EventCode.EV_OOZIE_DUMP_DB, MessageCode.OOZIE_DUMP_DB)
      .put(EventCode.EV_OOZIE_ENABLE_HA, MessageCode.OOZIE_ENABLE_HA)
      .put(EventCode.EV_OOZIE_LOAD_DB, MessageCode.OOZIE_LOAD_DB)
      .put(EventCode.EV_OOZIE_UPGRADE_DB, MessageCode.OOZIE_UPGRADE_DB_TABLES)
      // RANGER
      .put(EventCode.EV_RANGER_CREATE_AUDIT_DIR, MessageCode.DIRECTORY_CREATED)
      .put(EventCode.EV_RANGER_CREATE_REPO, MessageCode.RANGER_CREATE_REPO)
      // Other commonly shared commands:
      .put(EventCode.EV_ROLE_REFRESH, MessageCode.ROLE_REFRESHED)
      .put(EventCode.EV_ROLE_RESTARTED, MessageCode.ROLE_RESTARTED)
      // SENTRY
      .put(EventCode.EV_SENTRY_CREATE_DB, MessageCode.SENTRY_CREATE_DB)
      .put(EventCode.EV_SENTRY_CREATE_DB_TABLES, MessageCode.SENTRY_CREATE_DBTABLES)
      .put(EventCode.EV_SENTRY_DISABLE_HA, MessageCode.SENTRY_DISABLE_HA)
      .put(EventCode.EV_SENTRY_ENABLE_HA, MessageCode.SENTRY_ENABLE_HA)
      .put(EventCode.EV_SENTRY_UPGRADE_DB_TABLES, MessageCode.SENTRY_UPGRADE_DBTABLES)
      // SOLR
      .put(EventCode.EV_SOLR_REINITIALIZE_STATE, MessageCode.SOLR_REINITIALIZE_STATE)
      .put(EventCode.EV_SOLR_BOOTSTRAP_COLLECTIONS, MessageCode.SOLR_BOOTSTRAP_COLLECTIONS)
      .put(EventCode.EV_SOLR_BOOTSTRAP_CONFIG, MessageCode.SOLR_BOOTSTRAP_CONFIG)
      .put(EventCode.EV_SOLR_CREATE_HDFS_HOME_DIR, MessageCode.SOLR_HDFS_HOME_DIR_CREATED)
      .put(EventCode.EV_SOLR_INIT, MessageCode.SOLR_INITIALIZED)
      .put(EventCode.EV_SOLR_VALIDATE_METADATA, MessageCode.SOLR_VALIDATE_METADATA)
      .put(EventCode.EV_SOLR_MIGRATE_SENTRY_PRIVILEGES, MessageCode.SOLR_MIGRATE_SENTRY_PRIVILEGES)
      .put(EventCode.EV_SOLR_BACKUP_CONFIG, MessageCode.SOLR_BACKUP_CONFIG)
      // SQOOP
      .put(EventCode.EV_SQOOP_CREATE_DATABASE, MessageCode.SQOOP_CREATE_DATABASE)
      .put(EventCode.EV_SQOOP_CREATE_USER_DIR, MessageCode.SQOOP_CREATE_USER_DIR)
      .put(EventCode.EV_SQOOP_SERVER_UPGRADE, MessageCode.SQOOP_SERVER_UPGRADE)
      .put(EventCode.EV_SERVICE_RESTARTED, MessageCode.SERVICE_RESTARTED)
      // Commands with two event codes
      .put(EventCode.EV_TEZ_UPLOAD_TAR, MessageCode.TEST_DB_CONNECTION)
      .put(EventCode.EV_TEST_DB_CONNECTION, MessageCode.TEST_DB_CONNECTION)
      // YARN
      .put(EventCode.EV_YARN_DISABLE_RM_HA, MessageCode.YARN_DISABLE_RM_HA)
      .put(EventCode.EV_YARN_ENABLE_RM_HA, MessageCode.YARN_ENABLE_RM_HA)
      .put(EventCode.EV_YARN_FORMAT_STATE_STORE, MessageCode.YARN_FORMAT_STATE_STORE)
      // ZOOKEEPER
      .put(EventCode.EV_ZOOKEEPER_CLEANUP, MessageCode.ZOOKEEPER_CLEANUP)
      .put(EventCode.EV_ZOOKEEPER_INIT, MessageCode.ZOOKEEPER_INIT)
      .put(EventCode.EV_CM_PEER_TEST, MessageCode.CM_PEER_TEST)
      .put(EventCode.EV_TEST_DBUS_CONNECTION, MessageCode.TEST_DBUS_CONNECTION)
      .put(EventCode.EV_SENTRY_EXPORT_PERMISSIONS, MessageCode.SENTRY_EXPORT_PERMISSIONS)
      .put(EventCode.EV_IMPORT_KEYSTRUSTEE_KMS_ACL, MessageCode.IMPORT_KEYSTRUSTEE_KMS_ACL)
      // ATLAS
      .put(EventCode.EV_CREATE_HBASE_TABLES_FOR_ATLAS, MessageCode.CREATE_HBASE_TABLES_FOR_ATLAS)

      .put(EventCode.EV_GET_OZONE_CREDENTIALS, MessageCode.GET_OZONE_CREDENTIALS)

      // Parcels
      .put(EventCode.EV_PARCEL_DOWNLOAD, MessageCode.PARCEL_DOWNLOAD)
      .put(EventCode.EV_PARCEL_DELETE, MessageCode.PARCEL_DELETE)
      .put(EventCode.EV_PARCEL_DISTRIBUTE, MessageCode.PARCEL_DISTRIBUTE)
      .put(EventCode.EV_PARCEL_UNDISTRIBUTE, MessageCode.PARCEL_UNDISTRIBUTE)
      .put(EventCode.EV_PARCEL_PRUNE, MessageCode.PARCEL_PRUNE)
      .put(EventCode.EV_PARCEL_ACTIVATE, MessageCode.PARCEL_ACTIVATE)
      .put(EventCode.EV_PARCEL_DEACTIVATE, MessageCode.PARCEL_DEACTIVATE)
      .put(EventCode.EV_PARCEL_CANCEL_ACTION, MessageCode.PARCEL_CANCEL_ACTION)

      // Logins
      .put(EventCode.EV_LOGIN_SUCCESS, MessageCode.LOGIN_SUCCESS)
      .put(EventCode.EV_LOGIN_FAILURE, MessageCode.LOGIN_FAILURE)
      .put(EventCode.EV_DYNAMIC_CREATE_DB, MessageCode.DYNAMIC_CREATE_DB)
      .build();

  /**
   * Parcel codes accepted by publishAuditParcelEvent. The inherited eventToEventMessage receives
   * them as the allowed set, with PARCEL_DEFAULT as the fallback. All eight members have entries
   * in the table under the parcel group, so none of them reaches the fallback.
   */
  @VisibleForTesting
  static final ImmutableSet<EventCode> PARCEL_CODES = ImmutableSet.of(EventCode.EV_PARCEL_ACTIVATE,
      EventCode.EV_PARCEL_CANCEL_ACTION, EventCode.EV_PARCEL_DEACTIVATE, EventCode.EV_PARCEL_DELETE,
      EventCode.EV_PARCEL_DISTRIBUTE, EventCode.EV_PARCEL_DOWNLOAD,
      EventCode.EV_PARCEL_UNDISTRIBUTE, EventCode.EV_PARCEL_PRUNE);

  /**
   * The two login outcomes, both mapped in the table. publishAuditLoginEvent uses them with
   * LOGIN_DEFAULT in the same way PARCEL_CODES is used for parcels.
   */
  @VisibleForTesting
  static final ImmutableSet<EventCode> LOGIN_CODES = ImmutableSet.of(EventCode.EV_LOGIN_SUCCESS,
      EventCode.EV_LOGIN_FAILURE);

  /**
   * Role codes that roleEventToEventMessage renders with their mapped template. The two add calls
   * only group the codes; the built set is their union of fifteen members, each present in the
   * table. EV_ROLE_DIAGNOSTICS is mapped but not a member, so in that helper it takes the
   * ROLE_DEFAULT path.
   */
  @VisibleForTesting
  static final ImmutableSet<EventCode> ROLE_CODES =
      new ImmutableSet.Builder<EventCode>()
      // Role state changes
      .add(EventCode.EV_ROLE_MAINTENANCE_MODE_ENTERED,
           EventCode.EV_ROLE_MAINTENANCE_MODE_EXITED,
           EventCode.EV_ROLE_START_DECOMMISSION,
           EventCode.EV_ROLE_FINISH_DECOMMISSION,
           EventCode.EV_ROLE_RECOMMISSION,
           EventCode.EV_ROLE_START_OFFLINE,
           EventCode.EV_ROLE_FINISH_OFFLINE
           // Role lifecycle
           ).add(EventCode.EV_ROLE_CREATED, EventCode.EV_ROLE_DELETED, EventCode.EV_ROLE_STARTED,
               EventCode.EV_ROLE_STOPPED,
               // Role lsof, jstacks, and dumps
               EventCode.EV_ROLE_LSOF, EventCode.EV_ROLE_JSTACK, EventCode.EV_ROLE_JMAP_DUMP,
               EventCode.EV_ROLE_JMAP_HISTO)
      .build();

  /**
   * A member code fills its mapped template with user, role and service, in that order. Any other
   * code is logged and rendered with ROLE_DEFAULT, which receives the code's string form as the
   * second argument, four arguments in all. Example: EV_ROLE_STARTED for user u, role r and
   * service s gives ROLE_STARTED with (u, r, s); EV_ROLE_DIAGNOSTICS gives ROLE_DEFAULT with (u,
   * EV_ROLE_DIAGNOSTICS, r, s). ImmutableSet.contains returns false for null, so a null code
   * reaches the fallback and fails there at toString.
   */
  private AbstractEventPublisher.EventMessage roleEventToEventMessage(String userName,
      String roleName, String serviceName, EventCode eventCode) {
    MessageCode code;
    String message;
    if (ROLE_CODES.contains(eventCode)) {
      code = EVENT_CODES_TO_MESSAGE_CODES.get(eventCode);
      // I18n.t receives its arguments by position, so their order has to match what the template
      // for code.key expects. Reordering them here changes the rendered sentence without raising
      // any error.
      message = I18n.t(code.key, userName, roleName, serviceName);
    } else {
      // Logged but not thrown: an unexpected code still produces a published audit event, carrying
      // the category default code and text.
      LOG.error("Unexpected role event code {}", eventCode);
      code = MessageCode.ROLE_DEFAULT;
      message = I18n.t(code.key, userName, eventCode.toString(), roleName, serviceName);
    }
    return new EventMessage(code, message);
  }

  /**
   * Service codes whose template takes only user and service. Renaming, killing an application and
   * cancelling a query are in SERVICE_CODES_WITH_ARGS instead, because they need one more
   * argument. A code placed in both sets would be handled as with-args, since the helper tests
   * that set to choose the argument list. EV_SERVICE_DIAGNOSTICS is mapped but belongs to neither
   * set.
   */
  @VisibleForTesting
  static final ImmutableSet<EventCode> SERVICE_CODES = new ImmutableSet.Builder<EventCode>()
      // Service state changes
      .add(EventCode.EV_SERVICE_MAINTENANCE_MODE_ENTERED,
           EventCode.EV_SERVICE_MAINTENANCE_MODE_EXITED,
           EventCode.EV_SERVICE_START_DECOMMISSION,
           EventCode.EV_SERVICE_FINISH_DECOMMISSION,
           EventCode.EV_SERVICE_RECOMMISSION
           // Service lifecycle
           ).add(EventCode.EV_SERVICE_CREATED, EventCode.EV_SERVICE_DELETED,
               EventCode.EV_SERVICE_STARTED, EventCode.EV_SERVICE_STOPPED)
      .build();

  /**
   * Service codes whose message carries exactly one caller-supplied argument after user and
   * service; serviceEventToEventMessage enforces that count.
   */
  @VisibleForTesting
  static final ImmutableSet<EventCode> SERVICE_CODES_WITH_ARGS = ImmutableSet.of(
      EventCode.EV_SERVICE_RENAMED, EventCode.EV_YARN_KILL_APPLICATION_REQUEST,
      EventCode.EV_IMPALA_CANCEL_QUERY_REQUEST);

  /**
   * Membership in either service set selects the mapped template, and the with-args set then
   * decides the argument list. For a with-args code, args must hold exactly one element, or
   * Preconditions throws IllegalArgumentException before any text is built. For a plain code any
   * args are ignored. Example: EV_SERVICE_RENAMED with args ["b"] for user u and service a yields
   * SERVICE_RENAMED with (u, a, b), and with no args it throws. Unknown codes log an error, ignore
   * args and use SERVICE_DEFAULT with (user, code, service).
   */
  private AbstractEventPublisher.EventMessage serviceEventToEventMessage(String userName,
      String serviceName, EventCode eventCode, String... args) {
    MessageCode code;
    String message;
    if (SERVICE_CODES.contains(eventCode) || SERVICE_CODES_WITH_ARGS.contains(eventCode)) {
      code = EVENT_CODES_TO_MESSAGE_CODES.get(eventCode);
      if (SERVICE_CODES_WITH_ARGS.contains(eventCode)) {
        Preconditions.checkArgument(args.length == 1);
        message = I18n.t(code.key, userName, serviceName, args[0]);
      } else {
        message = I18n.t(code.key, userName, serviceName);
      }
    } else {
      LOG.error("Unexpected service event code {}", eventCode);
      code = MessageCode.SERVICE_DEFAULT;
      message = I18n.t(code.key, userName, eventCode.toString(), serviceName);
    }
    return new EventMessage(code, message);
  }

  /**
   * Create and delete of a role config group; their templates take user, service and group name
   * only.
   */
  @VisibleForTesting
  static final ImmutableSet<EventCode> ROLE_CONFIG_GROUP_CODES = ImmutableSet.of(
      EventCode.EV_ROLE_CONFIG_GROUP_CREATED, EventCode.EV_ROLE_CONFIG_GROUP_DELETED);

  /**
   * The rename code, which needs exactly one extra argument after the group name, as
   * roleConfigGroupEventToEventMessage checks.
   */
  @VisibleForTesting
  static final ImmutableSet<EventCode> ROLE_CONFIG_GROUP_CODES_WITH_ARGS = ImmutableSet.of(
      EventCode.EV_ROLE_CONFIG_GROUP_RENAMED);

  /**
   * Uses the same two-set scheme as the service helper, with the group name after the service.
   * Plain codes get (user, service, group). The rename code gets (user, service, group, args[0])
   * and throws IllegalArgumentException unless exactly one arg is supplied. The fallback keeps
   * service and group but puts the code string second, as (user, code, service, group), and drops
   * any args.
   */
  private AbstractEventPublisher.EventMessage roleConfigGroupEventToEventMessage(String userName,
      String serviceName, String groupName, EventCode eventCode, String... args) {
    MessageCode code;
    String message;
    if (ROLE_CONFIG_GROUP_CODES.contains(eventCode)
        || ROLE_CONFIG_GROUP_CODES_WITH_ARGS.contains(eventCode)) {
      code = EVENT_CODES_TO_MESSAGE_CODES.get(eventCode);
      if (ROLE_CONFIG_GROUP_CODES_WITH_ARGS.contains(eventCode)) {
        Preconditions.checkArgument(args.length == 1);
        message = I18n.t(code.key, userName, serviceName, groupName, args[0]);
      } else {
        message = I18n.t(code.key, userName, serviceName, groupName);
      }
    } else {
      LOG.error("Unexpected role group event code {}", eventCode);
      code = MessageCode.ROLE_CONFIG_GROUP_DEFAULT;
      message = I18n.t(code.key, userName, eventCode.toString(), serviceName, groupName);
    }
    return new EventMessage(code, message);
  }

  /**
   * Cluster codes rendered from the table. Among them only EV_CLUSTER_RENAMED takes an extra
   * argument, and clusterEventToEventMessage tests for it by comparing the code directly rather
   * than through a second set. The import-template and expire-logs codes are mapped but not
   * members, so that helper sends them to CLUSTER_DEFAULT.
   */
  @VisibleForTesting
  static final ImmutableSet<EventCode> CLUSTER_CODES = new ImmutableSet.Builder<EventCode>()
      // Cluster state changes
      .add(EventCode.EV_CLUSTER_MAINTENANCE_MODE_ENTERED,
           EventCode.EV_CLUSTER_MAINTENANCE_MODE_EXITED,
           EventCode.EV_CLUSTER_START_DECOMMISSION,
           EventCode.EV_CLUSTER_FINISH_DECOMMISSION,
           EventCode.EV_CLUSTER_RECOMMISSION
           // Cluster lifecycle
           ).add(EventCode.EV_CLUSTER_CREATED, EventCode.EV_CLUSTER_DELETED,
               EventCode.EV_CLUSTER_RENAMED, EventCode.EV_CLUSTER_CDH_VERSION_UPDATED)
      .build();

  /**
   * For a member code, EV_CLUSTER_RENAMED needs exactly one arg and gives (user, cluster,
   * args[0]); every other member uses (user, cluster) and ignores args. Example:
   * EV_CLUSTER_RENAMED with args ["c2"] for cluster c1 gives CLUSTER_RENAMED with (u, c1, c2).
   * EV_CLUSTER_CREATED with the same args gives CLUSTER_CREATED with (u, c1). Unknown codes log
   * and use CLUSTER_DEFAULT with (user, code, cluster).
   */
  private AbstractEventPublisher.EventMessage clusterEventToEventMessage(String userName,
      String clusterName, EventCode eventCode, String... args) {
    MessageCode code;
    String message;
    if (CLUSTER_CODES.contains(eventCode)) {
      code = EVENT_CODES_TO_MESSAGE_CODES.get(eventCode);
      if (eventCode == EventCode.EV_CLUSTER_RENAMED) {
        Preconditions.checkArgument(args.length == 1);
        message = I18n.t(code.key, userName, clusterName, args[0]);
      } else {
        message = I18n.t(code.key, userName, clusterName);
      }
    } else {
      LOG.error("Unexpected cluster event code {}", eventCode);
      code = MessageCode.CLUSTER_DEFAULT;
      message = I18n.t(code.key, userName, eventCode.toString(), clusterName);
    }
    return new EventMessage(code, message);
  }

  /**
   * Host codes rendered with only user and host. EV_HOST_RACK_CHANGED is a member, so
   * publishAuditRackChangeEvent, which reuses hostEventToEventMessage, gets the mapped
   * rack-changed text. EV_HOST_RESET_ID is mapped but not a member.
   */
  @VisibleForTesting
  static final ImmutableSet<EventCode> HOST_CODES = new ImmutableSet.Builder<EventCode>()
      // Host state changes
      .add(EventCode.EV_HOST_MAINTENANCE_MODE_ENTERED,
           EventCode.EV_HOST_MAINTENANCE_MODE_EXITED,
           EventCode.EV_HOST_START_DECOMMISSION,
           EventCode.EV_HOST_FINISH_DECOMMISSION,
           EventCode.EV_HOST_RECOMMISSION
           // Host lifecycle
           ).add(EventCode.EV_HOST_CREATED, EventCode.EV_HOST_DELETED, EventCode.EV_HOST_RACK_CHANGED)
      .build();

  /**
   * Shared by publishAuditHostEvent and publishAuditRackChangeEvent. It takes no extra arguments,
   * so a rack value reaches the event only as an attribute and never in the text. Unknown codes
   * log an error and use HOST_DEFAULT with (user, code, host).
   */
  private AbstractEventPublisher.EventMessage hostEventToEventMessage(String userName,
      String hostName, EventCode eventCode) {
    MessageCode code;
    String message;
    if (HOST_CODES.contains(eventCode)) {
      code = EVENT_CODES_TO_MESSAGE_CODES.get(eventCode);
      message = I18n.t(code.key, userName, hostName);
    } else {
      LOG.error("Unexpected host event code {}", eventCode);
      code = MessageCode.HOST_DEFAULT;
      message = I18n.t(code.key, userName, eventCode.toString(), hostName);
    }
    return new EventMessage(code, message);
  }

  /**
   * The four template operations. Each is rendered by hostTemplateEventToEventMessage with (user,
   * cluster, template).
   */
  @VisibleForTesting
  static final ImmutableSet<EventCode> HOST_TEMPLATE_CODES =
      ImmutableSet.of(EventCode.EV_HOST_TEMPLATE_APPLIED, EventCode.EV_HOST_TEMPLATE_CREATED,
          EventCode.EV_HOST_TEMPLATE_DELETED, EventCode.EV_HOST_TEMPLATE_MODIFIED);

  /**
   * Codes that externalAccountEventToEventMessage can turn into text. For any other code that
   * helper returns null, and publishAuditExternalAccountEvent then publishes nothing.
   */
  @VisibleForTesting
  static final ImmutableSet<EventCode> EXTERNAL_ACCOUNT_CODES =
      ImmutableSet.of(EventCode.EV_EXTERNAL_ACCOUNT_CREATED,
          EventCode.EV_EXTERNAL_ACCOUNT_DELETED, EventCode.EV_EXTERNAL_ACCOUNT_MODIFIED,
          EventCode.EV_EXTERNAL_ACCOUNT_S3GUARD_PRUNE,
          EventCode.EV_EXTERNAL_ACCOUNT_HOST_S3GUARD_PRUNE);

  /**
   * Parameter order differs from the public caller: publishAuditHostTemplateEvent takes the
   * template name before the cluster name, but this helper takes the cluster first, and the mapped
   * templates receive cluster before template. The fallback HOST_TEMPLATE_DEFAULT gets (user,
   * code, cluster) and leaves out the template name.
   */
  private AbstractEventPublisher.EventMessage hostTemplateEventToEventMessage(String userName,
      String clusterName, String templateName, EventCode eventCode, String... args) {
    MessageCode code;
    String message;
    if (HOST_TEMPLATE_CODES.contains(eventCode)) {
      code = EVENT_CODES_TO_MESSAGE_CODES.get(eventCode);
      message = I18n.t(code.key, userName, clusterName, templateName);
    } else {
      LOG.error("Unexpected template event code {}", eventCode);
      code = MessageCode.HOST_TEMPLATE_DEFAULT;
      message = I18n.t(code.key, userName, eventCode.toString(), clusterName);
    }
    return new EventMessage(code, message);
  }

  /**
   * Membership comes from EventSchema.AUDIT_USER_EVENT_CODES rather than from a set in this class.
   * A code added there also needs an entry in EVENT_CODES_TO_MESSAGE_CODES, or code.key throws.
   * The mapped template gets (acting user, affected user name). The role is not part of the text;
   * publishAuditUserEvent records it as the USER_ROLE attribute. Unknown codes fall back to
   * USER_DEFAULT with (user, code, affected user name).
   */
  private AbstractEventPublisher.EventMessage userEventToEventMessage(String userName,
      String updatedUserName, String userRole, EventCode eventCode) {
    MessageCode code;
    String message;
    if (EventSchema.AUDIT_USER_EVENT_CODES.contains(eventCode)) {
      code = EVENT_CODES_TO_MESSAGE_CODES.get(eventCode);
      message = I18n.t(code.key, userName, updatedUserName);
    } else {
      LOG.error("Unexpected user event code {}", eventCode);
      code = MessageCode.USER_DEFAULT;
      message = I18n.t(code.key, userName, eventCode.toString(), updatedUserName);
    }
    return new EventMessage(code, message);
  }

  /**
   * Only EV_REVISION_CREATED has a specific template, filled with (user, msg), where msg is
   * inserted as the caller passed it. Any other code is logged and recorded under
   * REVISION_DEFAULT. Its text comes from a template key written as a string literal here, with
   * arguments (user, code, msg).
   */
  private AbstractEventPublisher.EventMessage revisionEventToEventMessage(String userName,
      String msg, EventCode eventCode) {
    MessageCode code;
    String message;
    if (eventCode == EventCode.EV_REVISION_CREATED) {
      code = EVENT_CODES_TO_MESSAGE_CODES.get(eventCode);
      message = I18n.t(code.key, userName, msg);
    } else {
      LOG.error("Unexpected revision event code {}", eventCode);
      code = MessageCode.REVISION_DEFAULT;
      message = I18n.t("audit.revision.default", userName, eventCode.toString(), msg);
    }
    return new EventMessage(code, message);
  }

  /**
   * Single-member set, checked by clientConfigEventToEventMessage in the same way as the other
   * category sets.
   */
  @VisibleForTesting
  static final ImmutableSet<EventCode> CLIENT_CONFIG_EVENT_CODES =
      ImmutableSet.of(EventCode.EV_CLIENT_CONFIG_CREATED);

  /**
   * Filled by the static block below from every CommandEventCode constant except UNUSED, so it
   * follows that enum without a hand-written list. generateCmdEventMessageWithSubject consults it
   * only for started commands. The matching code is looked up in EVENT_CODES_TO_MESSAGE_CODES
   * right after, so each event code reached this way needs a table entry, or a started command
   * event throws NullPointerException.
   */
  @VisibleForTesting
  static final ImmutableSet<EventCode> COMMAND_EVENT_CODES;
  static {
    // ImmutableSet.Builder ignores repeats, so two CommandEventCode constants that return the same
    // EventCode add a single member.
    ImmutableSet.Builder<EventCode> builder = new ImmutableSet.Builder<EventCode>();
    for (CommandEventCode cec : CommandEventCode.values()) {
      // UNUSED contributes nothing; its event code becomes a member only if another constant
      // returns the same code.
      if (cec != CommandEventCode.UNUSED) {
        builder.add(cec.getEventCode());
      }
    }
    COMMAND_EVENT_CODES = builder.build();
  }

  /**
   * A member code renders (user, service). Other codes log and use CLIENT_CONFIG_DEFAULT with
   * (user, code, service).
   */
  private AbstractEventPublisher.EventMessage clientConfigEventToEventMessage(String userName,
      String serviceName, EventCode eventCode) {
    MessageCode code;
    String message;
    if (CLIENT_CONFIG_EVENT_CODES.contains(eventCode)) {
      code = EVENT_CODES_TO_MESSAGE_CODES.get(eventCode);
      message = I18n.t(code.key, userName, serviceName);
    } else {
      LOG.error("Unexpected client config event code {}", eventCode);
      code = MessageCode.CLIENT_CONFIG_DEFAULT;
      message = I18n.t(code.key, userName, eventCode.toString(), serviceName);
    }
    return new EventMessage(code, message);
  }

  /**
   * Status decides first: SUCCEEDED, FAILED and ABORTED get a status message from
   * commandStatusToMessage, and the event code then plays no part in the text. Only STARTED
   * returns null there, and only then does the event code pick a template, with arguments (user,
   * command, subject). Unknown codes log and use COMMAND_DEFAULT with (user, code, subject,
   * command), the command moved last. Example: a STARTED command "Restart" on r1 with a member
   * code gives (u, Restart, r1); the same command FAILED gives COMMAND_FAILED_WITH_TARGET with
   * (Restart, r1). Any other status throws in commandStatusToMessage.
   */
  private AbstractEventPublisher.EventMessage generateCmdEventMessageWithSubject(String userName,
      String command, CommandStatus commandStatus, String subjectName, EventCode eventCode) {
    AbstractEventPublisher.EventMessage eventMessage =
        commandStatusToMessage(commandStatus, command, userName, subjectName);
    if (eventMessage == null) {
      MessageCode code;
      String message;
      if (COMMAND_EVENT_CODES.contains(eventCode)) {
        code = EVENT_CODES_TO_MESSAGE_CODES.get(eventCode);
        message = I18n.t(code.key, userName, command, subjectName);
      } else {
        LOG.error("Unexpected command event code {}", eventCode);
        code = MessageCode.COMMAND_DEFAULT;
        message = I18n.t(code.key, userName, eventCode.toString(), subjectName, command);
      }
      eventMessage = new EventMessage(code, message);
    }
    return eventMessage;
  }

  /**
   * Picks one of six message codes from the status and from whether a subject exists. A non-null
   * subject selects the *_WITH_TARGET variant and appends the subject as the last argument.
   * Success and failure texts leave out the user; abort texts begin with it. A null status fails
   * at the switch with NullPointerException, STARTED yields null, and any other status throws
   * IllegalArgumentException. Example: ABORTED for command c, user u and no subject gives
   * COMMAND_ABORTED with (u, c). FAILED with subject h1 gives COMMAND_FAILED_WITH_TARGET with (c,
   * h1).
   */
  private AbstractEventPublisher.EventMessage commandStatusToMessage(CommandStatus commandStatus,
      String command, String userName, String subjectName) {
    MessageCode code;
    String message;
    switch (commandStatus) {
    case SUCCEEDED:
      code =
          subjectName != null ? MessageCode.COMMAND_SUCCEEDED_WITH_TARGET
              : MessageCode.COMMAND_SUCCEEDED;
      message = subjectName != null ? I18n.t(code.key, command, subjectName) : I18n.t(code.key,
          command);
      break;
    case FAILED:
      code =
          subjectName != null ? MessageCode.COMMAND_FAILED_WITH_TARGET
              : MessageCode.COMMAND_FAILED;
      message = subjectName != null ? I18n.t(code.key, command, subjectName) : I18n.t(code.key,
          command);
      break;
    case ABORTED:
      code =
          subjectName != null ? MessageCode.COMMAND_ABORTED_WITH_TARGET
              : MessageCode.COMMAND_ABORTED;
      message = subjectName != null ? I18n.t(code.key, userName, command, subjectName) : I18n.t(
          code.key, userName, command);
      break;
    default:
      // Only a started command has no status message; callers fall back to the event code.
      Preconditions.checkArgument(commandStatus == CommandStatus.STARTED,
          "Unexpected command status '%s'.", commandStatus);
      return null;
    }
    return new EventMessage(code, message);
  }

  /**
   * Only roleName and serviceName go into the text; role type, service type, host name and host id
   * are stored only as attributes. Severity is always INFORMATIONAL, whatever the code. An unknown
   * code is still published, with ROLE_DEFAULT text and message code.
   */
  public void publishAuditRoleEvent(String userName, String roleName, String roleType,
      String serviceName, String serviceType, String hostname, String hostID, EventCode eventCode) {
    AbstractEventPublisher.EventMessage message =
        roleEventToEventMessage(userName, roleName, serviceName, eventCode);
    Map<String, List<String>> attrs =
        new EventAttributeMapBuilder()
        .put(EventAttribute.USER, userName)
        .put(EventAttribute.SERVICE, serviceName)
        .put(EventAttribute.SERVICE_TYPE, serviceType)
        .put(EventAttribute.EVENTCODE, eventCode.toString())
        .put(EventAttribute.ROLE, roleName)
        .put(EventAttribute.ROLE_TYPE, roleType)
        .put(EventAttribute.CATEGORY, EventCategory.AUDIT_EVENT.toString())
        .put(EventAttribute.SEVERITY, EventSeverity.INFORMATIONAL.toString())
        .put(EventAttribute.MESSAGE_CODES, message.codes)
        .put(EventAttribute.HOSTS, hostname)
        .put(EventAttribute.HOST_IDS, hostID)
        .build();
    // Stamped with the current time at the moment this method runs; the other publishers do the
    // same.
    Event e = new SimpleEvent(message.message, new Date(), attrs);
    tryPublish(e);
  }

  /**
   * args pass through unchanged to the helper. A rename, kill-application or cancel-query code
   * must therefore come with exactly one extra argument, or this method throws
   * IllegalArgumentException before anything is published. Unlike role events, no role or host
   * attributes are added.
   */
  public void publishAuditServiceEvent(String userName, String serviceName, String serviceType,
      EventCode eventCode, String... args) {
    AbstractEventPublisher.EventMessage message =
        serviceEventToEventMessage(userName, serviceName, eventCode, args);
    Map<String, List<String>> attrs =
        new EventAttributeMapBuilder()
        .put(EventAttribute.USER, userName)
        .put(EventAttribute.SERVICE, serviceName)
        .put(EventAttribute.SERVICE_TYPE, serviceType)
        .put(EventAttribute.EVENTCODE, eventCode.toString())
        .put(EventAttribute.CATEGORY, EventCategory.AUDIT_EVENT.toString())
        .put(EventAttribute.SEVERITY, EventSeverity.INFORMATIONAL.toString())
        .put(EventAttribute.MESSAGE_CODES, message.codes)
        .build();
    Event e = new SimpleEvent(message.message, new Date(), attrs);
    tryPublish(e);
  }

  /**
   * The group name appears both in the text and as the ROLE_CONFIG_GROUP attribute, while roleType
   * is stored only as an attribute. The rename code needs exactly one extra argument, as the
   * helper enforces; otherwise the call fails before publishing.
   */
  public void publishAuditRoleConfigGroupEvent(String userName, String serviceName,
      String serviceType, String groupName, String roleType, EventCode eventCode, String... args) {
    AbstractEventPublisher.EventMessage message =
        roleConfigGroupEventToEventMessage(userName, serviceName, groupName, eventCode, args);
    Map<String, List<String>> attrs =
        new EventAttributeMapBuilder()
        .put(EventAttribute.USER, userName)
        .put(EventAttribute.SERVICE, serviceName)
        .put(EventAttribute.SERVICE_TYPE, serviceType)
        .put(EventAttribute.ROLE_CONFIG_GROUP, groupName)
        .put(EventAttribute.ROLE_TYPE, roleType)
        .put(EventAttribute.EVENTCODE, eventCode.toString())
        .put(EventAttribute.CATEGORY, EventCategory.AUDIT_EVENT.toString())
        .put(EventAttribute.SEVERITY, EventSeverity.INFORMATIONAL.toString())
        .put(EventAttribute.MESSAGE_CODES, message.codes)
        .build();
    Event e = new SimpleEvent(message.message, new Date(), attrs);
    tryPublish(e);
  }

  /**
   * Fixed strings fill SERVICE and SERVICE_TYPE, tagging host events with the manager server. The
   * same pair of literals is used by the rack-change, user, login, host command, global command
   * and cluster command publishers. The host name goes under HOSTS and the id under HOST_IDS.
   */
  public void publishAuditHostEvent(String userName, String hostName, String hostID,
      EventCode eventCode) {
    AbstractEventPublisher.EventMessage message = hostEventToEventMessage(userName, hostName, eventCode);
    Map<String, List<String>> attrs =
        new EventAttributeMapBuilder()
        .put(EventAttribute.USER, userName)
        .put(EventAttribute.HOSTS, hostName)
        .put(EventAttribute.HOST_IDS, hostID)
        .put(EventAttribute.EVENTCODE, eventCode.toString())
        .put(EventAttribute.CATEGORY, EventCategory.AUDIT_EVENT.toString())
        .put(EventAttribute.SEVERITY, EventSeverity.INFORMATIONAL.toString())
        .put(EventAttribute.SERVICE, "ClouderaManager")
        .put(EventAttribute.SERVICE_TYPE, "ManagerServer")
        .put(EventAttribute.MESSAGE_CODES, message.codes)
        .build();
    Event e = new SimpleEvent(message.message, new Date(), attrs);
    tryPublish(e);
  }

  /**
   * Takes the template name before the cluster name, and the call swaps them to match the helper's
   * cluster-first order. Any args are passed along unchanged.
   */
  public void publishAuditHostTemplateEvent(String userName, String templateName,
      String clusterName, EventCode eventCode, String... args) {
    AbstractEventPublisher.EventMessage message =
        hostTemplateEventToEventMessage(userName, clusterName, templateName, eventCode, args);
    Map<String, List<String>> attrs =
        new EventAttributeMapBuilder()
        .put(EventAttribute.USER, userName)
        .put(EventAttribute.HOST_TEMPLATE, templateName)
        .put(EventAttribute.CLUSTER, clusterName)
        .put(EventAttribute.EVENTCODE, eventCode.toString())
        .put(EventAttribute.CATEGORY, EventCategory.AUDIT_EVENT.toString())
        .put(EventAttribute.SEVERITY, EventSeverity.INFORMATIONAL.toString())
        .put(EventAttribute.MESSAGE_CODES, message.codes)
        .build();
    Event e = new SimpleEvent(message.message, new Date(), attrs);
    tryPublish(e);
  }

  /**
   * Unlike the category helpers that fall back to a default code, the external-account helper
   * returns null for a code outside EXTERNAL_ACCOUNT_CODES. In that case nothing is published and
   * the error log is the only trace. Account name and type appear in both the text and the
   * attributes.
   */
  public void publishAuditExternalAccountEvent(String userName, String externalAccountName,
      String externalAccountType, EventCode eventCode, String... args) {
    AbstractEventPublisher.EventMessage message =
        externalAccountEventToEventMessage(userName, externalAccountName, externalAccountType,
            eventCode, args);
    if (message != null) {
      Map<String, List<String>> attrs =
          new EventAttributeMapBuilder()
          .put(EventAttribute.USER, userName)
          .put(EventAttribute.EXTERNAL_ACCOUNT_NAME, externalAccountName)
          .put(EventAttribute.EXTERNAL_ACCOUNT_TYPE, externalAccountType)
          .put(EventAttribute.EVENTCODE, eventCode.toString())
          .put(EventAttribute.CATEGORY, EventCategory.AUDIT_EVENT.toString())
          .put(EventAttribute.SEVERITY, EventSeverity.INFORMATIONAL.toString())
          .put(EventAttribute.MESSAGE_CODES, message.codes)
          .build();
      Event e = new SimpleEvent(message.message, new Date(), attrs);
      tryPublish(e);
    }
  }

  /**
   * Fills (user, account name, account type) for member codes. It has no default message code and
   * returns null instead, so every caller must check for null before using the result.
   */
  private EventMessage externalAccountEventToEventMessage(String userName, String externalAccountName,
      String externalAccountType, EventCode eventCode, String[] args) {
    if (EXTERNAL_ACCOUNT_CODES.contains(eventCode)) {
      MessageCode code = EVENT_CODES_TO_MESSAGE_CODES.get(eventCode);
      String message = I18n.t(code.key, userName, externalAccountName, externalAccountType);
      return new EventMessage(code, message);
    } else {
      LOG.error("Unexpected external account event code {}", eventCode);
      return null;
    }
  }

  /**
   * Reuses the host helper, so eventCode should be a HOST_CODES member such as
   * EV_HOST_RACK_CHANGED; otherwise the text falls back to HOST_DEFAULT. The new rack is recorded
   * only in RACK_ID and never in the text.
   */
  public void publishAuditRackChangeEvent(String userName, String hostName, String hostID,
      String newRack, EventCode eventCode) {
    AbstractEventPublisher.EventMessage message = hostEventToEventMessage(userName, hostName, eventCode);
    Map<String, List<String>> attrs =
        new EventAttributeMapBuilder()
        .put(EventAttribute.USER, userName)
        .put(EventAttribute.HOSTS, hostName)
        .put(EventAttribute.HOST_IDS, hostID)
        .put(EventAttribute.EVENTCODE, eventCode.toString())
        .put(EventAttribute.SEVERITY, EventSeverity.INFORMATIONAL.toString())
        .put(EventAttribute.CATEGORY, EventCategory.AUDIT_EVENT.toString())
        .put(EventAttribute.SERVICE, "ClouderaManager")
        .put(EventAttribute.SERVICE_TYPE, "ManagerServer")
        .put(EventAttribute.RACK_ID, newRack)
        .put(EventAttribute.MESSAGE_CODES, message.codes)
        .build();

    Event e = new SimpleEvent(message.message, new Date(), attrs);
    tryPublish(e);
  }

  /**
   * The affected user's name goes into the text and into NEW_USER_NAME. The role goes only into
   * USER_ROLE. The acting user is stored as USER, as in every other publisher.
   */
  public void publishAuditUserEvent(String userName, String updatedUserName,
      String role, EventCode eventCode) {
    AbstractEventPublisher.EventMessage message = userEventToEventMessage(userName, updatedUserName, role, eventCode);
    EventAttributeMapBuilder builder =
        new EventAttributeMapBuilder()
        .put(EventAttribute.USER, userName)
        .put(EventAttribute.NEW_USER_NAME, updatedUserName)
        .put(EventAttribute.USER_ROLE, role)
        .put(EventAttribute.EVENTCODE, eventCode.toString())
        .put(EventAttribute.CATEGORY, EventCategory.AUDIT_EVENT.toString())
        .put(EventAttribute.SERVICE, "ClouderaManager")
        .put(EventAttribute.SERVICE_TYPE, "ManagerServer")
        .put(EventAttribute.MESSAGE_CODES, message.codes)
        .put(EventAttribute.SEVERITY, EventSeverity.INFORMATIONAL.toString());
    Map<String, List<String>> attrs = builder.build();
    Event e = new SimpleEvent(message.message, new Date(), attrs);
    tryPublish(e);
  }

  /**
   * Text comes from the inherited eventToEventMessage, called with the shared table, LOGIN_CODES
   * as the accepted set, LOGIN_DEFAULT as the fallback, the literal 1 and the user as the only
   * template argument. Login events carry the fixed manager-server service name and type.
   */
  public void publishAuditLoginEvent(String userName, EventCode eventCode) {
    AbstractEventPublisher.EventMessage message = eventToEventMessage(
        EVENT_CODES_TO_MESSAGE_CODES, eventCode, LOGIN_CODES, MessageCode.LOGIN_DEFAULT, 1, userName);
    EventAttributeMapBuilder builder =
        new EventAttributeMapBuilder()
        .put(EventAttribute.USER, userName)
        .put(EventAttribute.EVENTCODE, eventCode.toString())
        .put(EventAttribute.CATEGORY, EventCategory.AUDIT_EVENT.toString())
        .put(EventAttribute.SERVICE, "ClouderaManager")
        .put(EventAttribute.SERVICE_TYPE, "ManagerServer")
        .put(EventAttribute.MESSAGE_CODES, message.codes)
        .put(EventAttribute.SEVERITY, EventSeverity.INFORMATIONAL.toString());
    Map<String, List<String>> attrs = builder.build();
    Event e = new SimpleEvent(message.message, new Date(), attrs);
    tryPublish(e);
  }

  /**
   * A non-null serviceName marks a service revision, which adds service, type, affected roles when
   * there are any, and the affected role config group when set. A null serviceName marks a host
   * revision, which needs at least one affected host. revisionId and configUpdateAlertInfo must be
   * non-null: Long.toString unboxes the first, and the second is dereferenced before the branch.
   * ALERT records whether the info object reports the change as alertable.
   */
  public void publishRevisionEvent(String userName, String msg, String serviceName,
      String serviceType,
      Long revisionId, EventCode eventCode, ConfigUpdateAlertHelper.ConfigUpdateAlertInfo
      configUpdateAlertInfo) {
    AbstractEventPublisher.EventMessage message = revisionEventToEventMessage(userName, msg, eventCode);
    EventAttributeMapBuilder builder =
        new EventAttributeMapBuilder()
        .put(EventAttribute.USER, userName)
        .put(EventAttribute.EVENTCODE, eventCode.toString())
        .put(EventAttribute.CATEGORY, EventCategory.AUDIT_EVENT.toString())
        .put(EventAttribute.SEVERITY, EventSeverity.INFORMATIONAL.toString())
        .put(EventAttribute.REVISION, Long.toString(revisionId))
        .put(EventAttribute.MESSAGE_CODES, message.codes)
        .put(EventAttribute.ALERT, Boolean.toString(configUpdateAlertInfo.isAlertable()));
    if (serviceName != null) {
      builder.put(EventAttribute.SERVICE, serviceName);
      builder.put(EventAttribute.SERVICE_TYPE, serviceType);
      // The whole role list goes under ROLE, so one event can name several roles. getAffectedRoles
      // must not return null, because isEmpty is called on it.
      List<String> roles = configUpdateAlertInfo.getAffectedRoles();
      if (!roles.isEmpty()) {
        builder.put(EventAttribute.ROLE, roles);
      }
      String rcg = configUpdateAlertInfo.getAffectedRoleConfigGroup();
      if (rcg != null) {
        builder.put(EventAttribute.ROLE_CONFIG_GROUP, rcg);
      }
    } else {
      List<String> hosts = configUpdateAlertInfo.getAffectedHosts();
      if (hosts.isEmpty()) {
        // Logged through THROTTLED_LOG rather than LOG. The method returns without publishing, so
        // the event is dropped rather than sent without HOSTS, even though its message was already
        // built.
        THROTTLED_LOG.warn("Host revision event does not contain valid host information");
        return;
      }
      builder.put(EventAttribute.HOSTS, hosts);
    }
    Event e = new SimpleEvent(message.message, new Date(), builder.build());
    tryPublish(e);
  }

  /**
   * Builds the common attributes for every command publisher except publishAbortCommandEvent. It
   * returns an open builder so each caller can add its subject's attributes before calling build.
   * isAlert sets two fields together: CRITICAL severity with ALERT "true", or INFORMATIONAL with
   * "false". commandId is unboxed by Long.toString, so a null id throws NullPointerException.
   * commandResult is optional and added only when non-null. Args are converted through the
   * inherited argListToStringList.
   */
  private EventAttributeMapBuilder createCmdEventAttrBuilder(String userName, String command,
      Long commandId, List<String> args, String commandResult, CommandStatus commandStatus,
      boolean isAlert, EventCode eventCode, List<String> msgCodes) {
    EventSeverity severity = isAlert ? EventSeverity.CRITICAL : EventSeverity.INFORMATIONAL;
    EventAttributeMapBuilder attrBuilder =
        new EventAttributeMapBuilder()
        .put(EventAttribute.USER, userName)
        .put(EventAttribute.EVENTCODE, eventCode.toString())
        .put(EventAttribute.CATEGORY, EventCategory.AUDIT_EVENT.toString())
        .put(EventAttribute.SEVERITY, severity.toString())
        .put(EventAttribute.MESSAGE_CODES, msgCodes)
        .put(EventAttribute.COMMAND, command)
        .put(EventAttribute.COMMAND_ID, Long.toString(commandId))
        .put(EventAttribute.COMMAND_ARGS, argListToStringList(args))
        .put(EventAttribute.COMMAND_STATUS, commandStatus.toString())
        .put(EventAttribute.ALERT, Boolean.toString(isAlert));
    if (commandResult != null) {
      attrBuilder.put(EventAttribute.COMMAND_RESULT, commandResult);
    }
    return attrBuilder;
  }

  /**
   * roleName is the subject of the text and also the ROLE attribute; role type, service, service
   * type, host name and host id are stored only as attributes. MESSAGE_CODES takes its codes from
   * the same EventMessage that supplies the text, so the recorded code always matches the text
   * chosen, status-based or mapped.
   */
  public void publishRoleCommandEvent(String userName, String roleName, String roleType,
      String serviceName, String serviceType, String hostname, String hostID, String command,
      Long commandId, List<String> args, String commandResult, CommandStatus commandStatus,
      boolean isAlert, EventCode eventCode) {
    AbstractEventPublisher.EventMessage message =
        generateCmdEventMessageWithSubject(userName, command, commandStatus, roleName, eventCode);
    EventAttributeMapBuilder builder =
        createCmdEventAttrBuilder(userName, command, commandId, args, commandResult, commandStatus,
            isAlert, eventCode, message.codes);
    builder.put(EventAttribute.ROLE, roleName).put(EventAttribute.ROLE_TYPE, roleType)
        .put(EventAttribute.SERVICE, serviceName).put(EventAttribute.SERVICE_TYPE, serviceType)
        .put(EventAttribute.HOSTS, hostname).put(EventAttribute.HOST_IDS, hostID);
    Event e = new SimpleEvent(message.message, new Date(), builder.build());
    tryPublish(e);
  }

  /**
   * Same flow as the role command publisher, with the service name as subject. Only service and
   * service type are added after the common command attributes.
   */
  public void publishServiceCommandEvent(String userName, String serviceName, String serviceType,
      String command, Long commandId, List<String> args, String commandResult,
      CommandStatus commandStatus, boolean isAlert, EventCode eventCode) {
    AbstractEventPublisher.EventMessage message =
        generateCmdEventMessageWithSubject(userName, command, commandStatus, serviceName, eventCode);
    EventAttributeMapBuilder builder =
        createCmdEventAttrBuilder(userName, command, commandId, args, commandResult, commandStatus,
            isAlert, eventCode, message.codes);
    builder.put(EventAttribute.SERVICE, serviceName).put(EventAttribute.SERVICE_TYPE, serviceType);
    Event e = new SimpleEvent(message.message, new Date(), builder.build());
    tryPublish(e);
  }

  /**
   * The host name is the subject. The fixed manager-server service fields are added next to HOSTS
   * and HOST_IDS, as for the other host-scoped events.
   */
  public void publishHostCommandEvent(String userName, String hostName, String hostID,
      String command, Long commandId, List<String> args, String commandResult,
      CommandStatus commandStatus, boolean isAlert, EventCode eventCode) {
    AbstractEventPublisher.EventMessage message =
        generateCmdEventMessageWithSubject(userName, command, commandStatus, hostName, eventCode);
    EventAttributeMapBuilder builder =
        createCmdEventAttrBuilder(userName, command, commandId, args, commandResult, commandStatus,
            isAlert, eventCode, message.codes);
    builder.put(EventAttribute.HOSTS, hostName).put(EventAttribute.HOST_IDS, hostID)
        .put(EventAttribute.SERVICE, "ClouderaManager")
        .put(EventAttribute.SERVICE_TYPE, "ManagerServer");
    Event e = new SimpleEvent(message.message, new Date(), builder.build());
    tryPublish(e);
  }

  /**
   * A command aborted by a user. The most specific of role, service and host that the command
   * has is the message subject; a command with none of them uses the plain template. Null names
   * are left out of the attributes.
   */
  void publishAbortCommandEvent(String userName, String command, String roleName,
      String roleType, String serviceName, String serviceType, String hostName, String hostID,
      EventCode eventCode) {
    // Role comes before service, and service before host. Example: roleName null, serviceName s1
    // and hostName h1 give subject s1 and COMMAND_ABORTED_WITH_TARGET with (u, c, s1); all three
    // null give COMMAND_ABORTED with (u, c). Because the status is fixed to ABORTED,
    // commandStatusToMessage never returns null here.
    String subject = roleName != null ? roleName : serviceName != null ? serviceName : hostName;
    AbstractEventPublisher.EventMessage message =
        commandStatusToMessage(CommandStatus.ABORTED, command, userName, subject);
    // Built directly, not through createCmdEventAttrBuilder, so there is no COMMAND_ID,
    // COMMAND_ARGS, COMMAND_RESULT or ALERT, and severity is always INFORMATIONAL. The event code
    // is stored only as an attribute and never shapes the text.
    EventAttributeMapBuilder builder =
        new EventAttributeMapBuilder()
        .put(EventAttribute.USER, userName)
        .put(EventAttribute.EVENTCODE, eventCode.toString())
        .put(EventAttribute.CATEGORY, EventCategory.AUDIT_EVENT.toString())
        .put(EventAttribute.SEVERITY, EventSeverity.INFORMATIONAL.toString())
        .put(EventAttribute.MESSAGE_CODES, message.codes)
        .put(EventAttribute.COMMAND, command)
        .put(EventAttribute.COMMAND_STATUS, CommandStatus.ABORTED.toString())
        .put(EventAttribute.ROLE, roleName).put(EventAttribute.ROLE_TYPE, roleType)
        .put(EventAttribute.SERVICE, serviceName).put(EventAttribute.SERVICE_TYPE, serviceType)
        .put(EventAttribute.HOSTS, hostName).put(EventAttribute.HOST_IDS, hostID);
    Event e = new SimpleEvent(message.message, new Date(), builder.build());
    tryPublish(e);
  }

  /**
   * There is no subject, so finished commands get the plain status templates, and a STARTED
   * command gets GLOBAL_COMMAND_EXECUTED with (user, command). Unlike role, service and host
   * commands, the event code never affects the text here; it is only stored as EVENTCODE. Statuses
   * other than the four handled throw IllegalArgumentException from commandStatusToMessage.
   */
  public void publishGlobalCommandEvent(String userName, String command, Long commandId,
      List<String> args, String commandResult, CommandStatus commandStatus, boolean isAlert,
      EventCode eventCode) {
    AbstractEventPublisher.EventMessage message =
        commandStatusToMessage(commandStatus, command, userName, null);
    if (message == null) {
      MessageCode code = MessageCode.GLOBAL_COMMAND_EXECUTED;
      message =
          new EventMessage(MessageCode.GLOBAL_COMMAND_EXECUTED, I18n.t(code.key, userName, command));
    }
    EventAttributeMapBuilder builder =
        createCmdEventAttrBuilder(userName, command, commandId, args, commandResult, commandStatus,
            isAlert, eventCode, message.codes);
    builder.put(EventAttribute.SERVICE, "ClouderaManager").put(EventAttribute.SERVICE_TYPE,
        "ManagerServer");
    Event e = new SimpleEvent(message.message, new Date(), builder.build());
    tryPublish(e);
  }

  /**
   * Besides the common fields, only the service name is recorded; no service type or host is
   * attached.
   */
  public void publishClientConfigEvent(String userName, String serviceName, EventCode eventCode) {
    AbstractEventPublisher.EventMessage message = clientConfigEventToEventMessage(userName, serviceName, eventCode);
    EventAttributeMapBuilder builder =
        new EventAttributeMapBuilder()
        .put(EventAttribute.USER, userName)
        .put(EventAttribute.EVENTCODE, eventCode.toString())
        .put(EventAttribute.CATEGORY, EventCategory.AUDIT_EVENT.toString())
        .put(EventAttribute.SEVERITY, EventSeverity.INFORMATIONAL.toString())
        .put(EventAttribute.MESSAGE_CODES, message.codes)
        .put(EventAttribute.SERVICE, serviceName);
    Event e = new SimpleEvent(message.message, new Date(), builder.build());
    tryPublish(e);
  }

  /**
   * clusterId is unboxed by Long.toString and must be non-null. args reach the helper, which
   * requires exactly one only for EV_CLUSTER_RENAMED. Unlike cluster command events, no fixed
   * service fields are added.
   */
  public void publishAuditClusterEvent(String userName, String clusterName, Long clusterId,
      EventCode eventCode, String... args) {
    AbstractEventPublisher.EventMessage message =
        clusterEventToEventMessage(userName, clusterName, eventCode, args);
    Map<String, List<String>> attrs =
        new EventAttributeMapBuilder()
        .put(EventAttribute.USER, userName)
        .put(EventAttribute.CLUSTER, clusterName)
        .put(EventAttribute.CLUSTER_ID, Long.toString(clusterId))
        .put(EventAttribute.EVENTCODE, eventCode.toString())
        .put(EventAttribute.CATEGORY, EventCategory.AUDIT_EVENT.toString())
        .put(EventAttribute.SEVERITY, EventSeverity.INFORMATIONAL.toString())
        .put(EventAttribute.MESSAGE_CODES, message.codes)
        .build();
    Event e = new SimpleEvent(message.message, new Date(), attrs);
    tryPublish(e);
  }

  /**
   * Works like the global publisher but with the cluster as subject. Finished commands get
   * *_WITH_TARGET texts naming the cluster, and STARTED commands get CLUSTER_COMMAND_EXECUTED with
   * (user, command, cluster) whatever the event code. Example: STARTED "Restart" on c1 gives
   * CLUSTER_COMMAND_EXECUTED with (u, Restart, c1); SUCCEEDED gives COMMAND_SUCCEEDED_WITH_TARGET
   * with (Restart, c1). commandId and clusterId must both be non-null for their Long.toString
   * calls.
   */
  public void publishClusterCommandEvent(String userName, String clusterName, Long clusterId,
      String command, Long commandId, List<String> args, String commandResult,
      CommandStatus commandStatus, boolean isAlert, EventCode eventCode) {
    AbstractEventPublisher.EventMessage message =
        commandStatusToMessage(commandStatus, command, userName, clusterName);
    if (message == null) {
      MessageCode code = MessageCode.CLUSTER_COMMAND_EXECUTED;
      message =
          new EventMessage(MessageCode.CLUSTER_COMMAND_EXECUTED, I18n.t(code.key, userName, command,
              clusterName));
    }
    EventAttributeMapBuilder builder =
        createCmdEventAttrBuilder(userName, command, commandId, args, commandResult, commandStatus,
            isAlert, eventCode, message.codes);
    builder.put(EventAttribute.CLUSTER, clusterName)
        .put(EventAttribute.CLUSTER_ID, Long.toString(clusterId))
        .put(EventAttribute.SERVICE, "ClouderaManager")
        .put(EventAttribute.SERVICE_TYPE, "ManagerServer");
    Event e = new SimpleEvent(message.message, new Date(), builder.build());
    tryPublish(e);
  }

  /**
   * Text comes from the inherited eventToEventMessage with PARCEL_CODES and PARCEL_DEFAULT,
   * passing user, product and version as template arguments. Version and cluster are optional,
   * each added as an attribute only when non-null, while the product attribute is always put. Only
   * SERVICE, not SERVICE_TYPE, gets the fixed manager-server string.
   */
  public void publishAuditParcelEvent(String userName, String clusterName, String product,
      String version, EventCode eventCode) {
    AbstractEventPublisher.EventMessage message = eventToEventMessage(EVENT_CODES_TO_MESSAGE_CODES, eventCode,
        PARCEL_CODES, MessageCode.PARCEL_DEFAULT, 1, userName, product, version);
    EventAttributeMapBuilder attrsBuilder =
        new EventAttributeMapBuilder()
        .put(EventAttribute.USER, userName)
        .put(EventAttribute.PARCEL_PRODUCT, product)
        .put(EventAttribute.EVENTCODE, eventCode.toString())
        .put(EventAttribute.CATEGORY, EventCategory.AUDIT_EVENT.toString())
        .put(EventAttribute.SEVERITY, EventSeverity.INFORMATIONAL.toString())
        .put(EventAttribute.MESSAGE_CODES, message.codes)
        .put(EventAttribute.SERVICE, "ClouderaManager");
    if (version != null) {
      attrsBuilder.put(EventAttribute.PARCEL_VERSION, version);
    }
    if (clusterName != null) {
      attrsBuilder.put(EventAttribute.CLUSTER, clusterName);
    }
    Event e = new SimpleEvent(message.message, new Date(), attrsBuilder.build());
    tryPublish(e);
  }
}
