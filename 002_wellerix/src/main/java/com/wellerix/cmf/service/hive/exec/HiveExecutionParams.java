/*
 * Declares the service-level configuration parameters for the Hive execution service and collects
 * them into one immutable set. Only two specs are defined here: a required, auto-configured
 * metastore connector link and a required, auto-configured MapReduce-or-YARN service dependency.
 * Every other entry in SERVICE_PARAMS is an unqualified name inherited through the HiveParams
 * superclass. HiveExecutionServiceHandler merges SERVICE_PARAMS with the proposed specs when it
 * reports its parameter specs.
 */
package com.wellerix.cmf.service.hive.exec;

import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ServiceConnectorParamSpec;
import com.wellerix.cmf.service.config.ServiceTypeParamSpec;
import com.wellerix.cmf.service.hive.HMSConnector;
import com.wellerix.cmf.service.hive.HiveParams;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Extending HiveParams is what lets SERVICE_PARAMS name the inherited Hive, Sentry, Ranger,
 * HiveServer2 and Navigator specs without qualification; the class declares no instance members.
 */
public class HiveExecutionParams extends HiveParams {

    /**
     * Package-private, unlike MAPREDUCE_YARN. It accepts only connectors whose type is
     * HMSConnector.TYPE and is stored under the template name hms_connector.
     */
    static final ServiceConnectorParamSpec HMS_CONNECTOR = ServiceConnectorParamSpec.builder()
            .i18nKeyPrefix("config.hiveExec.hms_connector")
            .templateName("hms_connector")
            .required(true)
            .autoConfigure(true)
            .addServiceConnectorType(HMSConnector.TYPE)
            .build();

    /**
     * The two addServiceType calls make either a MAPREDUCE or a YARN service acceptable as the
     * dependency. Its i18n prefix sits in the config.hive namespace, not the config.hiveExec one
     * used by HMS_CONNECTOR.
     */
    public static final ServiceTypeParamSpec MAPREDUCE_YARN = ServiceTypeParamSpec.builder()
            .i18nKeyPrefix("config.hive.mapreduce_yarn_service")
            .templateName("mapreduce_yarn_service")
            .required(true)
            .addServiceType("MAPREDUCE")
            .addServiceType("YARN")
            .autoConfigure(true)
            .build();

    /**
     * Guava's ImmutableSet.of iterates in the listed order and keeps only the first copy of a
     * repeated element, so listing a spec twice has no effect. A new parameter for this service
     * must be added here or arrive in the proposed set that the handler unions with this one.
     */
    public static final Set<ParamSpec<?>> SERVICE_PARAMS =
            ImmutableSet.of(HMS_CONNECTOR,
                    MAPREDUCE_YARN,
                    SENTRY,
                    SPARK_ON_YARN,
                    ZOOKEEPER,
                    HBASE,
                    RANGER,
                    HIVE_KERBEROS_PRINC,
                    HIVE_PROCESS_USER_NAME,
                    HIVE_PROCESS_GROUP_NAME,
                    HIVE_AUX_JARS_PATH_DIR,
                    HIVE_REDUCE_TASKS,
                    HIVE_BYTES_PER_REDUCER,
                    HIVE_EXEC_COPYFILE_MAXSIZE,
                    HIVE_MAX_REDUCERS,
                    HIVE_SET_UGI,
                    HIVE_BYPASS_METASTORE_SERVER,
                    HIVE_SAFETY_VALVE,
                    HIVE_CORE_SITE_SAFETY_VALVE,
                    HIVE_PROXY_GROUPS,
                    HS2_ENABLE_SSL,
                    HS2_KEYSTORE_PATH,
                    HS2_KEYSTORE_PASSWORD,
                    HS2_TRUSTSTORE_FILE,
                    HS2_TRUSTSTORE_PASSWORD,
                    HS2_ENABLE_LDAP_AUTH,
                    HS2_LDAP_URI,
                    HS2_LDAP_DOMAIN,
                    HS2_LDAP_BASEDN,
                    NAVIGATOR_COLLECTION_ENABLED,
                    NAVIGATOR_EVENT_FILTER,
                    NAVIGATOR_EVENT_TRACKER,
                    NAVIGATOR_QUEUE_POLICY,
                    NAVIGATOR_CLIENT_CONFIG_SAFETY_VALVE,
                    HIVE_AUDIT_LOG_DIR,
                    HIVE_MAX_AUDIT_LOG_FILE_SIZE,
                    HIVE_MAX_AUDIT_LOG_FILE_MAX_BACKUP,
                    NAVIGATOR_LINEAGE_COLLECTION_ENABLED,
                    NAVIGATOR_LINEAGE_CLIENT_CONFIG_SAFETY_VALVE,
                    HIVE_MAX_LINEAGE_LOG_SIZE,
                    HIVE_LINEAGE_LOG_DIR,
                    SENTRY_ENABLED,
                    SENTRY_PROVIDER,
                    SENTRY_PROVIDER_RESOURCE,
                    SENTRY_SERVER,
                    SENTRY_ALLOW_URI_DBPOLICYFILE,
                    SENTRY_HMS_USERS,
                    SENTRY_HDFS_SYNC_METASTORE_CACHE_INIT_THREADS,
                    SENTRY_HDFS_SYNC_METASTORE_CACHE_PARTITIONS_PER_RPC,
                    SENTRY_HDFS_SYNC_METASTORE_CACHE_TABLES_PER_RPC,
                    SENTRY_HDFS_SYNC_METASTORE_CACHE_RETRY_MAX_NUM,
                    SENTRY_HDFS_SYNC_METASTORE_CACHE_RETRY_WAIT_DURATION_MILLIS,
                    SENTRY_HDFS_SYNC_METASTORE_CACHE_FAIL_ON_PARTIAL_UPDATE,
                    SENTRY_SAFETY_VALVE,
                    RANGER_POLICY_CACHE_DIR,
                    RANGER_AUDIT_HDFS_PATH,
                    RANGER_AUDIT_HDFS_SPOOL,
                    RANGER_AUDIT_SOLR_SPOOL,
                    RANGER_AUDIT_SAFETY_VALVE,
                    RANGER_SECURITY_SAFETY_VALVE,
                    RANGER_POLICY_MGR_SSL_SAFETY_VALVE);
}
