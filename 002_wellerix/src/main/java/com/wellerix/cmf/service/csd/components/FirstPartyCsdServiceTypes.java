/*
 * Holds the string names and typed configuration keys used to refer to first-party CSD services,
 * their role types, their commands and their parameters. Top-level constants name services,
 * components, commands and service-level parameters. The nested RoleTypes class groups role type
 * names with the parameter keys that belong to each role. OZONE_ROLE_NAMES lists four Ozone roles
 * as an enum. Each parameter key is a ParamSpecId built by ParamSpecId.of from a key string, and
 * its generic type records which ParamSpec kind or value type the key refers to. Everything here
 * is a static final value, so there is no shared mutable state and no required call order.
 */
package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.DatabaseParamSpecs;
import com.wellerix.cmf.service.config.EnumParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecId;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.StringEnumParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;

/**
 * This class contains CSD service and service type constants.
 */
public class FirstPartyCsdServiceTypes {

  // CSDs

  public static final String SPARK = "SPARK";
  /**
   * Each service type value here equals its constant's own name, so SPARK_ON_YARN holds
   * "SPARK_ON_YARN"; keep the two in step when adding an entry.
   */
  public static final String SPARK_ON_YARN = "SPARK_ON_YARN";
  public static final String ACCUMULO16 = "ACCUMULO16";
  public static final String ISILON = "ISILON";
  public static final String SQOOP_CLIENT = "SQOOP_CLIENT";
  public static final String KAFKA = "KAFKA";
  public static final String HDFS = "HDFS";
  public static final String KUDU = "KUDU";
  public static final String RANGER = "RANGER";
  public static final String RANGER_KMS = "RANGER_KMS";
  public static final String RANGER_KMS_KTS = "RANGER_KMS_KTS";
  public static final String RANGER_RAZ = "RANGER_RAZ";
  public static final String RANGER_RMS = "RANGER_RMS";
  public static final String LIVY = "LIVY";
  public static final String TEZ = "TEZ";
  public static final String KNOX = "KNOX";
  public static final String ZEPPELIN = "ZEPPELIN";
  public static final String DAS = "DAS";
  public static final String PHOENIX = "PHOENIX";
  /**
   * Component names are lowercase and hyphenated, unlike the uppercase service types.
   * "keytrustee-server" and "keytrustee-keyprovider" are therefore different strings from
   * KEYTRUSTEE and KEYTRUSTEE_SERVER below.
   */
  public static final String COMPONENT_KEYTRUSTEE_SERVER = "keytrustee-server";
  public static final String COMPONENT_KEYTRUSTEE = "keytrustee-keyprovider";
  public static final String OZONE = "OZONE";
  public static final String QUEUEMANAGER = "QUEUEMANAGER";
  public static final String SCHEMAREGISTRY = "SCHEMAREGISTRY";
  public static final String STREAMS_MESSAGING_MANAGER = "STREAMS_MESSAGING_MANAGER";
  public static final String STREAMS_REPLICATION_MANAGER = "STREAMS_REPLICATION_MANAGER";
  public static final String CRUISE_CONTROL = "CRUISE_CONTROL";
  public static final String COMPONENT_KAFKA = "kafka";
  public static final String COMPONENT_KUDU = "kudu";
  public static final String COMPONENT_LUNA_HSM_KEYPROVIDER = "luna-hsm-keyprovider";
  public static final String COMPONENT_THALES_HSM_KEYPROVIDER = "thales-hsm-keyprovider";
  /**
   * Holds the same "kudu" value as COMPONENT_KUDU but is a separate constant, so changing one
   * leaves the other unchanged.
   */
  public static final String KUDU_PRINCIPAL_NAME = "kudu";

  /**
   * RoleTypes also declares LUNA_KMS and THALES_KMS, with values "HSMKP_LUNA" and "HSMKP_THALES".
   * Inside RoleTypes the simple names resolve to those nested fields, so reaching these
   * service-level values from there needs the FirstPartyCsdServiceTypes qualifier.
   */
  public static final String KMS = "KMS";
  public static final String THALES_KMS = "THALES_KMS";
  public static final String LUNA_KMS = "LUNA_KMS";
  public static final String KEYTRUSTEE = "KEYTRUSTEE";
  public static final String KEYTRUSTEE_SERVER = "KEYTRUSTEE_SERVER";

  /**
   * Typed as PathParamSpec, so lookups through this id see a path parameter; the key string is
   * "spark_history_log_dir".
   */
  public static final ParamSpecId<PathParamSpec> SPARK_ON_YARN_EVENT_LOG = ParamSpecId.of("spark_history_log_dir");
  /**
   * Command names are plain strings rather than ParamSpecIds, because they name commands and not
   * configuration parameters.
   */
  public static final String SPARK_POST_UPGRADE_DRIVER_LOG_COMMAND = "CreateSparkDriverLogDirCommand";
  public static final String RANGER_KNOX_AUDIT_DIR_COMMAND = "CreateRangerKnoxPluginAuditDirCommand";
  public static final String RANGER_KMS_AUDIT_DIR_COMMAND = "CreateRangerKMSPluginAuditDirCommand";
  public static final String RANGER_RAZ_AUDIT_DIR_COMMAND = "CreateRangerRazPluginAuditDirCommand";
  public static final String RANGER_DATABASE_UPGRADE_COMMAND = "UpgradeDatabase";
  public static final String IMPORT_SENTRY_POLICIES_IN_RANGER_COMMAND = "ImportSentryPolicies";
  public static final String RANGER_KAFKA_AUDIT_DIR_COMMAND = "CreateRangerKafkaPluginAuditDirCommand";
  public static final String RANGER_ATLAS_AUDIT_DIR_COMMAND = "CreateRangerAtlasPluginAuditDirCommand";
  public static final String RANGER_SETUP_PLUGIN_SERVICES_COMMAND = "SetupPluginServices";


  /**
   * The Sqoop decimal logical-type switches for Parquet and Avro are two separate boolean keys.
   */
  public static final ParamSpecId<BooleanParamSpec> SQOOP_PARQUET_LOGICAL_TYPE_ENABLE = ParamSpecId.of("sqoop.parquet.logical_types.decimal.enable");
  public static final ParamSpecId<BooleanParamSpec> SQOOP_AVRO_LOGICAL_TYPE_ENABLE = ParamSpecId.of("sqoop.avro.logical_types.decimal.enable");
  public static final ParamSpecId<StringParamSpec> SQOOP_PARQUETJOB_CONFIGURATOR_IMPLEMENTATION = ParamSpecId.of("parquetjob.configurator.implementation");
  /**
   * Declared beside the configurator key but not attached to its ParamSpecId; any code that wants
   * "kite" as a fallback must apply it itself.
   */
  public static final String SQOOP_PARQUETJOB_CONFIGURATOR_IMPLEMENTATION_DEFAULT_VALUE = "kite";

  /**
   * Typed only as ParamSpec<String>, so callers learn the value type but not a concrete spec
   * class.
   */
  public static final ParamSpecId<ParamSpec<String>> KERBEROS_PRINC_NAME =
      ParamSpecId.of("kerberos_princ_name");
  /**
   * Role-level counterpart with its own key "kerberos_role_princ_name", distinct from the
   * service-level "kerberos_princ_name".
   */
  public static final ParamSpecId<ParamSpec<String>> KERBEROS_ROLE_PRINC_NAME =
          ParamSpecId.of("kerberos_role_princ_name");

  public static final String KUDU_GFLAG_FILE_NAME = "gflagfile";

  public static final String ATLAS = "ATLAS";

  public static final ParamSpecId<BooleanParamSpec> SPARK_ON_YARN_LINEAGE_ENABLED =
          ParamSpecId.of("spark_lineage_enabled");

    /**
     * Role Types.
     */

  public static class RoleTypes {

    // Spark
    public static final String GATEWAY = "GATEWAY";
    /**
     * Value "GATEWAY" carries no service prefix even though it is grouped under Spark.
     */
    public static final String SPARK_MASTER = "SPARK_MASTER";
    public static final String SPARK_WORKER = "SPARK_WORKER";
    public static final String SPARK_YARN_HISTORY_SERVER = "SPARK_YARN_HISTORY_SERVER";
    /**
     * The history server web port and the SSL port are separate PortNumberParamSpec keys,
     * "history_server_web_port" and "ssl_server_port".
     */
    public static final ParamSpecId<PortNumberParamSpec> SPARK_ON_YARN_HISTORY_PORT =
        ParamSpecId.of("history_server_web_port");
    public static final ParamSpecId<PortNumberParamSpec> SPARK_ON_YARN_SSL_PORT =
        ParamSpecId.of("ssl_server_port");

    // Accumulo
    public static final String ACCUMULO16_MASTER = "ACCUMULO16_MASTER";
    /**
     * Every Accumulo role name carries the ACCUMULO16 prefix of its service type.
     */
    public static final String ACCUMULO16_TSERVER = "ACCUMULO16_TSERVER";
    public static final String ACCUMULO16_GC = "ACCUMULO16_GC";
    public static final String ACCUMULO16_MONITOR = "ACCUMULO16_MONITOR";
    public static final String ACCUMULO16_TRACER = "ACCUMULO16_TRACER";

    // Kafka
    public static final String KAFKA_BROKER = "KAFKA_BROKER";
    /**
     * Kafka broker keys are typed by value through ParamSpec: broker.id as String, the flags as
     * Boolean, the ports as Long.
     */
    public static final ParamSpecId<ParamSpec<String>> KAFKA_BROKER_ID = ParamSpecId.of("broker.id");
    /**
     * The key "ssl_enabled" is also used by the Ranger KMS KTS, Ranger Admin, Atlas, IDBroker,
     * Ranger RAZ and Ranger RMS ids, so these ids carry equal key strings and differ only in their
     * Java names and role grouping.
     */
    public static final ParamSpecId<ParamSpec<Boolean>> KAFKA_BROKER_SSL_ENABLED = ParamSpecId.of("ssl_enabled");
    public static final ParamSpecId<ParamSpec<Boolean>> KAFKA_BROKER_KERB_ENABLED = ParamSpecId.of("kerberos.auth.enable");
    public static final ParamSpecId<ParamSpec<Long>> KAFKA_BROKER_PORT = ParamSpecId.of("port");
    public static final ParamSpecId<ParamSpec<Long>> KAFKA_BROKER_SSL_PORT = ParamSpecId.of("ssl_port");
    public static final ParamSpecId<ParamSpec<String>> KAFKA_ZNODE = ParamSpecId.of("zookeeper.chroot");
    // Kafka topic params
    public static final ParamSpecId<ParamSpec<Long>> KAFKA_DEFAULT_REPLICATION_FACTOR = ParamSpecId.of("default.replication.factor");
    /**
     * The replication factor keys for offsets and transaction state logs are typed Long, like the
     * default replication factor above them.
     */
    public static final ParamSpecId<ParamSpec<Long>> KAFKA_OFFSETS_TOPIC_REPLICATION_FACTOR = ParamSpecId.of("offsets.topic.replication.factor");
    public static final ParamSpecId<ParamSpec<Long>> KAFKA_TRANSACTION_STATE_LOG_REPLICATION_FACTOR = ParamSpecId.of("transaction.state.log.replication.factor");
    /**
     * Typed as PasswordParamSpec, separating this secret from plain string parameters.
     */
    public static final ParamSpecId<PasswordParamSpec> KAFKA_DELEGATION_TOKEN_MASTER_KEY =
        ParamSpecId.of("delegation.token.master.key");

    // Spark
    public static final String SPARK_WORKER_EXECUTOR_HEAP_SIZE_TEMPLATE_NAME = "executor_total_max_heapsize";
    public static final String SPARK_WORKER_MAX_HEAP_SIZE_TEMPLATE_NAME = "worker_max_heapsize";
    /**
     * Built from SPARK_WORKER_EXECUTOR_HEAP_SIZE_TEMPLATE_NAME, so editing that string changes
     * this key too; the worker max heap template name has no ParamSpecId here.
     */
    public static final ParamSpecId<NumericParamSpec> SPARK_WORKER_EXECUTOR_HEAP_SIZE = ParamSpecId.of(SPARK_WORKER_EXECUTOR_HEAP_SIZE_TEMPLATE_NAME);
    public static final ParamSpecId<BooleanParamSpec> SPARK_EVTLOG_CLEANER_ENABLED = ParamSpecId.of("event_log_cleaner_enabled");

    // KMS
    public static final String KMS_KMS = "KMS";
    /**
     * Differs from the outer LUNA_KMS "LUNA_KMS"; this nested value "HSMKP_LUNA" is the role type,
     * and the same split applies to THALES_KMS.
     */
    public static final String LUNA_KMS = "HSMKP_LUNA";
    public static final String THALES_KMS = "HSMKP_THALES";
    /**
     * KMS_KMS holds "KMS", the same value as the service-level KMS constant.
     */
    public static final String KEYTRUSTEE_KMS = "KMS_KEYTRUSTEE";
    /**
     * Holds the same value as RANGERKMSKTS_SERVER further down.
     */
    public static final String RANGER_KMS_SERVER_KTS = "RANGER_KMS_SERVER_KTS";
    public static final ParamSpecId<ParamSpec<Boolean>> RANGER_KMS_SERVER_KTS_SSL_ENABLED = ParamSpecId.of("ssl_enabled");
    public static final ParamSpecId<PasswordParamSpec> RANGER_KMS_SERVER_KTS_TRUSTSTORE_PASSWORD = ParamSpecId.of("ssl_client_truststore_password");
    public static final ParamSpecId<StringParamSpec> RANGER_KMS_SERVER_KTS_LOG_DIR = ParamSpecId.of("log_dir");

    // RANGER KMS
    public static final String RANGER_KMS_SERVER = "RANGER_KMS_SERVER";

    // KEYTRUSTEE
    public static final String KEYTRUSTEE_SERVER_ACTIVE = "KEYTRUSTEE_ACTIVE_SERVER";
    /**
     * Active and passive Keytrustee roles are two role types, and both values end in "_SERVER".
     */
    public static final String KEYTRUSTEE_SERVER_PASSIVE = "KEYTRUSTEE_PASSIVE_SERVER";

    // Kudu
    public static final String KUDU_MASTER = "KUDU_MASTER";
    public static final String KUDU_MASTER_WEBSERVER_PORT_TEMPLATE_NAME = "webserver_port";
    /**
     * Built from KUDU_MASTER_WEBSERVER_PORT_TEMPLATE_NAME, so the template string and the id key
     * stay identical, both "webserver_port".
     */
    public static final ParamSpecId<PortNumberParamSpec> KUDU_MASTER_WEBSERVER_PORT = ParamSpecId.of(KUDU_MASTER_WEBSERVER_PORT_TEMPLATE_NAME);
    /**
     * Numeric key "client_config_priority".
     */
    public static final ParamSpecId<NumericParamSpec> SPARK_CLIENT_CONFIG_PRIORITY = ParamSpecId.of("client_config_priority");

    // Ranger
    public static final String RANGER_ADMIN = "RANGER_ADMIN";
    public static final String RANGER_USERSYNC = "RANGER_USERSYNC";
    public static final String RANGER_TAGSYNC = "RANGER_TAGSYNC";
    // ports
    public static final ParamSpecId<ParamSpec<Long>> RANGER_ADMIN_HTTP_PORT = ParamSpecId.of("ranger_service_http_port");
    /**
     * Ranger Admin HTTP and HTTPS ports are separate Long-typed keys.
     */
    public static final ParamSpecId<ParamSpec<Long>> RANGER_ADMIN_HTTPS_PORT = ParamSpecId.of("ranger_service_https_port");
    public static final ParamSpecId<ParamSpec<Boolean>> RANGER_ADMIN_SSL_ENABLED = ParamSpecId.of("ssl_enabled");
    /**
     * The HDFS audit URL and the load balancer URL are free-form strings.
     */
    public static final ParamSpecId<ParamSpec<String>> RANGER_HDFS_AUDIT_URL = ParamSpecId.of("ranger_plugin_hdfs_audit_url");
    public static final ParamSpecId<ParamSpec<String>> RANGER_ADMIN_LOAD_BALANCER_URL = ParamSpecId.of("load_balancer_url");
    // principal
    public static final String RANGER_ADMIN_PRINCIPAL = "rangeradmin_principal";
    // database settings
    public static final ParamSpecId<StringEnumParamSpec> RANGER_DATABASE_TYPE = ParamSpecId.of("ranger_database_type");
    /**
     * Shares the key "ranger_database_type" with RANGER_DATABASE_TYPE but is typed as an
     * EnumParamSpec over DatabaseParamSpecs.DBType, giving two typed views of one key.
     */
    public static final ParamSpecId<EnumParamSpec<DatabaseParamSpecs.DBType>> RANGER_DATABASE_DB_TYPE = ParamSpecId.of("ranger_database_type");
    public static final ParamSpecId<StringParamSpec> RANGER_DATABASE_HOST = ParamSpecId.of("ranger_database_host");
    public static final ParamSpecId<StringParamSpec> RANGER_DATABASE_NAME = ParamSpecId.of("ranger_database_name");
    public static final ParamSpecId<StringParamSpec> RANGER_DATABASE_USER = ParamSpecId.of("ranger_database_user");
    /**
     * The database password uses PasswordParamSpec, and the port uses PortNumberParamSpec.
     */
    public static final ParamSpecId<PasswordParamSpec> RANGER_DATABASE_PASSWORD = ParamSpecId.of("ranger_database_password");
    public static final ParamSpecId<PortNumberParamSpec> RANGER_DATABASE_PORT = ParamSpecId.of("ranger_database_port");

    // USERSYNC
    public static final ParamSpecId<StringEnumParamSpec> RANGER_USERSYNC_SYNC_SOURCE = ParamSpecId.of("ranger.usersync.source.impl.class");
    /**
     * Most usersync keys use the dotted "ranger.usersync..." form, but the bind password key uses
     * the underscore form "ranger_usersync_ldap_ldapbindpassword".
     */
    public static final ParamSpecId<StringParamSpec> RANGER_USERSYNC_LDAP_URL = ParamSpecId.of("ranger.usersync.ldap.url");
    public static final ParamSpecId<StringParamSpec> RANGER_USERSYNC_LDAP_BIND_DN = ParamSpecId.of("ranger.usersync.ldap.binddn");
    public static final ParamSpecId<StringParamSpec> RANGER_USERSYNC_LDAP_BIND_PASSWORD = ParamSpecId.of("ranger_usersync_ldap_ldapbindpassword");
    /**
     * Key is "ranger.usersync.ldap.starttls", typed boolean.
     */
    public static final ParamSpecId<BooleanParamSpec> RANGER_USERSYNC_LDAP_SSL = ParamSpecId.of("ranger.usersync.ldap.starttls");
    public static final ParamSpecId<StringParamSpec> RANGER_USERSYNC_LDAP_SEARCHBASE = ParamSpecId.of("ranger.usersync.ldap.searchBase");
    public static final ParamSpecId<StringParamSpec> RANGER_USERSYNC_LDAP_USER_SEARCHBASE = ParamSpecId.of("ranger.usersync.ldap.user.searchbase");
    /**
     * Group search base, filter and attribute keys sit under "ranger.usersync.group" rather than
     * "ranger.usersync.ldap".
     */
    public static final ParamSpecId<StringParamSpec> RANGER_USERSYNC_LDAP_GROUP_SEARCHBASE = ParamSpecId.of("ranger.usersync.group.searchbase");
    public static final ParamSpecId<StringParamSpec> RANGER_USERSYNC_LDAP_USER_FILTER = ParamSpecId.of("ranger.usersync.ldap.user.searchfilter");
    public static final ParamSpecId<StringParamSpec> RANGER_USERSYNC_LDAP_GROUP_FILTER = ParamSpecId.of("ranger.usersync.group.searchfilter");
    public static final ParamSpecId<StringParamSpec> RANGER_USERSYNC_LDAP_GROUP_MEMBER_ATTR = ParamSpecId.of("ranger.usersync.group.memberattributename");
    public static final ParamSpecId<StringParamSpec> RANGER_USERSYNC_LDAP_GROUP_NAME_ATTR = ParamSpecId.of("ranger.usersync.group.nameattribute");

    // Atlas
    public static final String ATLAS_SERVER = "ATLAS_SERVER";
    /**
     * Atlas HTTP and HTTPS ports are Long-typed, like the Ranger Admin ports.
     */
    public static final ParamSpecId<ParamSpec<Long>> ATLAS_SERVER_HTTP_PORT = ParamSpecId.of("atlas_server_http_port");
    public static final ParamSpecId<ParamSpec<Long>> ATLAS_SERVER_HTTPS_PORT = ParamSpecId.of("atlas_server_https_port");
    public static final ParamSpecId<ParamSpec<Boolean>> ATLAS_SERVER_SSL_ENABLED = ParamSpecId.of("ssl_enabled");
    /**
     * Uses the same "kerberos.auth.enable" key as KAFKA_BROKER_KERB_ENABLED.
     */
    public static final ParamSpecId<ParamSpec<Boolean>> ATLAS_SERVER_KERBEROS_ENABLED = ParamSpecId.of("kerberos.auth.enable");

    // Knox
    public static final String KNOX_GATEWAY = "KNOX_GATEWAY";
    public static final String IDBROKER = "IDBROKER";
    /**
     * The key "kerberos.auth.enabled" ends in "d", so it is not equal to the Kafka and Atlas
     * "kerberos.auth.enable" keys.
     */
    public static final ParamSpecId<ParamSpec<Boolean>> KNOX_KERBEROS_ENABLED = ParamSpecId.of("kerberos.auth.enabled");
    public static final ParamSpecId<ParamSpec<Boolean>> IDBROKER_SSL_ENABLED = ParamSpecId.of("ssl_enabled");
    /**
     * The IDBroker gateway port key is Long-typed.
     */
    public static final ParamSpecId<ParamSpec<Long>> IDBROKER_GATEWAY_PORT = ParamSpecId.of("idbroker_gateway_port");
    public static final ParamSpecId<ParamSpec<Boolean>> KNOX_AUTORESTART_ON_STOP = ParamSpecId.of("autorestart_on_stop");
    /**
     * The query string encryption secret is typed as PasswordParamSpec.
     */
    public static final ParamSpecId<PasswordParamSpec> KNOX_ENCRYPT_QUERYSTRING_SECRET = ParamSpecId.of("knox_encryptquerystring_secret");

    // Livy
    public static final String LIVY_SERVER = "LIVY_SERVER";

  // Ozone
    public static final String OZONE_DATANODE = "OZONE_DATANODE";
    /**
     * Only some Ozone role values carry the OZONE_ prefix: "STORAGE_CONTAINER_MANAGER" and
     * "S3_GATEWAY" do not, while "OZONE_MANAGER" does.
     */
    public static final String OZONE_RECON = "OZONE_RECON";
    public static final String OZONE_STORAGE_CONTAINER_MANAGER = "STORAGE_CONTAINER_MANAGER";
    public static final String OZONE_OZONE_MANAGER = "OZONE_MANAGER";
    public static final String OZONE_S3_GATEWAY = "S3_GATEWAY";
    public static final ParamSpecId<ParamSpec<String>> OZONE_DN_DIR = ParamSpecId.of("hdds.datanode.dir");
    public static final ParamSpecId<ParamSpec<String>> OZONE_SERVICE_ID = ParamSpecId.of("ozone.service.id");
    /**
     * Typed Integer, while the S3 gateway ports below are Long; the type parameter differs across
     * Ozone port keys.
     */
    public static final ParamSpecId<ParamSpec<Integer>> OZONE_OM_RPC_PORT = ParamSpecId.of("ozone.om.rpc-port");
    /**
     * Replication is typed Integer.
     */
    public static final ParamSpecId<ParamSpec<Integer>> OZONE_REPLICATION = ParamSpecId.of("ozone.replication");
    public static final ParamSpecId<ParamSpec<Boolean>> OZONE_SECURITY_ENABLED = ParamSpecId.of("ozone.security.enabled");
    public static final ParamSpecId<ParamSpec<Boolean>> OZONE_SECURITY_HTTP_ENABLED = ParamSpecId.of("ozone.security.http.kerberos.enabled");
    public static final ParamSpecId<ParamSpec<Long>> OZONE_S3G_HTTP_PORT = ParamSpecId.of("ozone.s3g.http-port");
    public static final ParamSpecId<ParamSpec<Long>> OZONE_S3G_HTTPS_PORT = ParamSpecId.of("ozone.s3g.https-port");
    /**
     * Principal names are plain strings, not ParamSpecIds.
     */
    public static final String OZONE_KERBEROS_OM_PRINCIPAL = "OM_PRINCIPAL";
    public static final String OZONE_KERBEROS_SCM_PRINCIPAL = "SCM_PRINCIPAL";
    /**
     * Safety valve keys embed the config file path "ozone-conf/ozone-site.xml". The client config
     * and service variants differ only in their suffix.
     */
    public static final ParamSpecId<ParamSpec<String>> OZONE_GATEWAY_SAFETY_VALVE_ID = ParamSpecId.of("ozone-conf/ozone-site.xml_client_config_safety_valve");
    public static final ParamSpecId<ParamSpec<String>> OZONE_SERVICE_SAFETY_VALVE_ID = ParamSpecId.of("ozone-conf/ozone-site.xml_service_safety_valve");

    // Phoenix
    public static final String PHOENIX_QUERY_SERVER = "PHOENIX_QUERY_SERVER";

    // Ranger KMS
    public static final String RANGERKMS_SERVER = "RANGER_KMS_SERVER";

    // Ranger KMS KTS
    public static final String RANGERKMSKTS_SERVER = "RANGER_KMS_SERVER_KTS";

    //Ranger RAZ
    public static final String RANGER_RAZ_SERVER = "RANGER_RAZ_SERVER";
    /**
     * Another "ssl_enabled" id, with the same key string as the other SSL flags.
     */
    public static final ParamSpecId<ParamSpec<Boolean>> RANGER_RAZ_SERVER_SSL_ENABLED = ParamSpecId.of("ssl_enabled");
    // ports
    public static final ParamSpecId<ParamSpec<Long>> RANGER_RAZ_SERVER_HTTP_PORT = ParamSpecId.of("ranger_raz_service_http_port");
    /**
     * The RAZ HTTP and HTTPS port keys are both Long-typed.
     */
    public static final ParamSpecId<ParamSpec<Long>> RANGER_RAZ_SERVER_HTTPS_PORT = ParamSpecId.of("ranger_raz_service_https_port");
              
    // Queue Manager
    public static final String QUEUEMANAGER_WEBAPP = "QUEUEMANAGER_WEBAPP";

    // RMS
    public static final String RANGER_RMS_SERVER = "RANGER_RMS_SERVER";
    /**
     * The RMS SSL flag again uses the shared "ssl_enabled" key.
     */
    public static final ParamSpecId<ParamSpec<Boolean>> RANGER_RMS_SERVER_SSL_ENABLED = ParamSpecId.of("ssl_enabled");
    // ports
    public static final ParamSpecId<ParamSpec<Long>> RANGER_RMS_SERVER_HTTP_PORT = ParamSpecId.of("ranger_rms_service_http_port");
    /**
     * The RMS HTTP and HTTPS port keys follow the same pattern as RAZ, with "ranger_rms_" in place
     * of "ranger_raz_".
     */
    public static final ParamSpecId<ParamSpec<Long>> RANGER_RMS_SERVER_HTTPS_PORT = ParamSpecId.of("ranger_rms_service_https_port");
  }

  /**
   * The enum constant names match the role type values only for OZONE_MANAGER and
   * STORAGE_CONTAINER_MANAGER. RECON and DATANODE differ from "OZONE_RECON" and "OZONE_DATANODE",
   * and the S3 gateway has no entry.
   */
  public enum OZONE_ROLE_NAMES {
    OZONE_MANAGER,
    STORAGE_CONTAINER_MANAGER,
    RECON,
    DATANODE
  }


}
