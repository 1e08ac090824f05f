/*
 * Declares Sqoop 2's configuration as static, immutable specs. SERVICE_PARAMS holds only the
 * execution-engine dependency and the process user and group. Everything else, including ports,
 * logs, JVM heap and the repository settings, belongs to SQOOP_SERVER_PARAMS and is configured per
 * server. The repository specs come from DatabaseParamSpecs. The choice of database type is tied
 * to DB_SUPPORT_SINCE through a range map, so only releases from CDH 5.4.0 on are given the set of
 * allowed types. The class holds no state.
 */
package com.wellerix.cmf.service.sqoop;

import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.wellerix.cmf.Constants;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.DatabaseParamSpecs;
import com.wellerix.cmf.service.config.EnumParamSpec;
import com.wellerix.cmf.service.config.HostPortParamSpec;
import com.wellerix.cmf.service.config.MemoryParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.ServiceTypeParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.sqoop.SqoopServiceHandler.RoleNames;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;

import java.util.Set;

/**
 * Declarative Sqoop 2 configuration specs: the service-wide dependency and process identity, and
 * the Sqoop 2 Server's ports, logs and repository (embedded Derby, or an external database from
 * CDH 5.4 on), written to sqoop.properties.
 */
public class SqoopParams {

  /** The releases whose Sqoop 2 Server can keep its repository in an external database. */
  public static final Range<Release> DB_SUPPORT_SINCE = Range.atLeast(CdhReleases.CDH5_4_0);

  /** The property that names the JDBC driver of the repository. */
  public static final RangeMap<Release, String> SQOOP_JDBC_DRIVER_PROPERTY =
      ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE,
          "org.apache.sqoop.repository.jdbc.driver");

  /** The MapReduce or YARN service that runs the Sqoop jobs. */
  public static final ServiceTypeParamSpec MAPREDUCE_YARN = ServiceTypeParamSpec.builder()
      .i18nKeyPrefix("config.sqoop.mapreduce_yarn_service")
      .templateName("mapreduce_yarn_service")
      .required(true)
      .addServiceType("MAPREDUCE")
      .addServiceType("YARN")
      .build();

  /**
   * The user defaults to "sqoop2" while the group below defaults to "sqoop", so the two names
   * differ.
   */
  public static final StringParamSpec SQOOP_PROCESS_USER_NAME =
      CommonParamSpecs.processUserName("sqoop2");

  public static final StringParamSpec SQOOP_PROCESS_GROUP_NAME =
      CommonParamSpecs.processGroupName("sqoop");

  /**
   * Inbound HTTP port, default 12000, emitted only for the Sqoop 2 Server. No supportedVersions is
   * set here.
   */
  public static final PortNumberParamSpec SQOOP_HTTP_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .templateName("sqoop_http_port")
          .i18nKeyPrefix("config.sqoop.sqoop_http_port")
          .roleTypesToEmitFor(RoleNames.SQOOP_SERVER)
          .defaultValue(12000L)
          .required(true)
          .build();

  /** The Tomcat shutdown (admin) port of the Sqoop 2 Server. */
  public static final PortNumberParamSpec SQOOP_ADMIN_PORT =
      PortNumberParamSpec.builderForInboundPort()
          .templateName("sqoop_admin_port")
          .i18nKeyPrefix("config.sqoop.sqoop_admin_port")
          .roleTypesToEmitFor(RoleNames.SQOOP_SERVER)
          .defaultValue(8005L)
          .required(true)
          .build();

  /**
   * Default log directory /var/log/sqoop2.
   */
  public static final PathParamSpec SQOOP_LOG_DIR = CommonParamSpecs.hadoopLogDirectory(
      "Sqoop 2 Server", "sqoop_log_dir", "/var/log/sqoop2", 0755);

  /**
   * The default heap is 1024L * 1024 * 1024 = 1,073,741,824 bytes (1 GiB); the L keeps the product
   * a long.
   */
  public static final MemoryParamSpec SQOOP_JAVA_HEAPSIZE = CommonParamSpecs.javaHeapSizeParamSpec(
      "Sqoop 2 Server", "sqoop_java_heapsize", 1024L * 1024 * 1024);

  /** Directory of the embedded Derby repository. */
  public static final PathParamSpec SQOOP_METASTORE_DATA_DIR = DatabaseParamSpecs.databaseDir(
      "sqoop_metastore_data_dir", "/var/lib/sqoop2", false, null, true);

  /**
   * The allowed types come from a range map with one entry, DB_SUPPORT_SINCE (CDH 5.4.0 and
   * later). Releases below 5.4.0 fall outside that range and get no allowed set from it. The
   * default is DERBY, which matches the embedded repository directory above.
   */
  public static final EnumParamSpec<DatabaseParamSpecs.DBType> SQOOP_DATABASE_TYPE =
      DatabaseParamSpecs.databaseType("sqoop_repository_database_type", null,
          ImmutableRangeMap.<Release, Set<DatabaseParamSpecs.DBType>>of(DB_SUPPORT_SINCE,
              ImmutableSet.of(DatabaseParamSpecs.DBType.DERBY, DatabaseParamSpecs.DBType.MYSQL,
                  DatabaseParamSpecs.DBType.POSTGRESQL, DatabaseParamSpecs.DBType.ORACLE)),
          DatabaseParamSpecs.DBType.DERBY);

  /**
   * Host and port in one spec rather than the separate specs Sentry uses; no default port is
   * given.
   */
  public static final HostPortParamSpec SQOOP_DATABASE_HOST_PORT =
      DatabaseParamSpecs.databaseHostPort("sqoop_repository_database_host", false, null);

  /**
   * Repository database name, default "sqoop".
   */
  public static final StringParamSpec SQOOP_DATABASE_NAME =
      DatabaseParamSpecs.databaseName("sqoop_repository_database_name", "sqoop", false);

  /**
   * The default user "sa" is written to org.apache.sqoop.repository.jdbc.user.
   */
  public static final StringParamSpec SQOOP_DATABASE_USER = DatabaseParamSpecs.databaseUser(
      "sqoop_repository_database_user", "sa", "org.apache.sqoop.repository.jdbc.user", false);

  /**
   * Written to org.apache.sqoop.repository.jdbc.password, with false as the last argument, as the
   * name and user specs pass.
   */
  public static final PasswordParamSpec SQOOP_DATABASE_PASSWORD =
      DatabaseParamSpecs.databasePassword("sqoop_repository_database_password",
          "org.apache.sqoop.repository.jdbc.password", false);

  /** Connections the server keeps open to its repository. */
  public static final NumericParamSpec SQOOP_MAX_CLIENT_CONNECTIONS = NumericParamSpec.builder()
      .templateName("max_client_connections")
      .i18nKeyPrefix("config.sqoop.max_client_connections")
      .supportedVersions("org.apache.sqoop.repository.jdbc.maximum.connections")
      .roleTypesToEmitFor(RoleNames.SQOOP_SERVER)
      .defaultValue(10L)
      .min(1L)
      .build();

  /**
   * Free-form additions to sqoop.properties for the Sqoop 2 Server role type.
   */
  public static final ParamSpec<String> SQOOP_CONFIG_SAFETY_VALVE =
      CommonParamSpecs.roleTypeSafetyValve(RoleNames.SQOOP_SERVER, "sqoop_config_safety_valve",
          "sqoop.properties");

  /** The service-wide parameters of Sqoop 2. */
  public static final Set<ParamSpec<?>> SERVICE_PARAMS = ImmutableSet.<ParamSpec<?>>of(
      MAPREDUCE_YARN,
      SQOOP_PROCESS_USER_NAME,
      SQOOP_PROCESS_GROUP_NAME);

  /** The parameters of the Sqoop 2 Server role. */
  public static final Set<ParamSpec<?>> SQOOP_SERVER_PARAMS = ImmutableSet.<ParamSpec<?>>of(
      SQOOP_HTTP_PORT,
      SQOOP_ADMIN_PORT,
      SQOOP_LOG_DIR,
      SQOOP_JAVA_HEAPSIZE,
      SQOOP_METASTORE_DATA_DIR,
      SQOOP_DATABASE_TYPE,
      SQOOP_DATABASE_HOST_PORT,
      SQOOP_DATABASE_NAME,
      SQOOP_DATABASE_USER,
      SQOOP_DATABASE_PASSWORD,
      SQOOP_MAX_CLIENT_CONNECTIONS,
      SQOOP_CONFIG_SAFETY_VALVE);

  /**
   * Private and empty, so the class is never instantiated.
   */
  private SqoopParams() {
  }
}
