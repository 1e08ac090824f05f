/*
 * Declares, as fixed evaluator lists, the contents of the Sqoop server's configuration files:
 * bootstrap settings, Tomcat JULI logging, log4j and the main Sqoop properties. Each
 * ConfigEvaluator yields one or more key/value entries. Some are hardcoded, some are read from
 * SqoopParams values, and some are chosen by a condition such as Kerberos being on, the service
 * version, or the type of the dependent MapReduce/YARN service. The Kerberos block is held as its
 * own constant and is also included in the main properties list.
 */
package com.wellerix.cmf.service.sqoop;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.service.config.CombinedEvaluator;
import com.wellerix.cmf.service.config.ConditionalEvaluator;
import com.wellerix.cmf.service.config.ConfigEvaluator;
import com.wellerix.cmf.service.config.DBDriverEvaluator;
import com.wellerix.cmf.service.config.HardcodedConfigEvaluator;
import com.wellerix.cmf.service.config.JdbcUrlEvaluator;
import com.wellerix.cmf.service.config.KerberosPrincEvaluator;
import com.wellerix.cmf.service.config.Log4JEvaluator;
import com.wellerix.cmf.service.config.ParamSpecEvaluator;
import com.wellerix.cmf.service.config.RawPropertiesEvaluator;
import com.wellerix.cmf.service.config.ServiceTypeConditionalEvaluator;
import com.wellerix.cmf.service.config.SqoopJdbcHandlerEvaluator;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;

import java.util.List;

/**
 * Has only static final fields and no methods, so the lists are built once at class load and are
 * immutable Guava lists.
 */
public class SqoopConfigFileDefinitions {

  /**
   * A single fixed entry tells Sqoop to read its configuration through the properties-based
   * provider class.
   */
  public static final List<ConfigEvaluator> BOOTSTRAP_PROPERTIES = ImmutableList
      .<ConfigEvaluator>of(new HardcodedConfigEvaluator(
          "sqoop.config.provider",
          "org.apache.sqoop.core.PropertiesConfigurationProvider")
      );

  /**
   * Sets up four numbered JULI file handlers and the console handler. Each file handler gets level
   * FINE, a directory taken from the SQOOP_LOG_DIR parameter and written under that handler's own
   * key, and a file prefix such as "catalina.". The top-level "handlers" key lists all five
   * handlers, while the root ".handlers" key attaches only the catalina file handler and the
   * console. The ContainerBase entries send the localhost, /manager and /host-manager containers
   * to handlers 2, 3 and 4 at level INFO.
   */
  public static final List<ConfigEvaluator> CATALINA_LOGGING_PROPERTIES = ImmutableList
      .<ConfigEvaluator>of(
          new HardcodedConfigEvaluator("handlers", "1catalina.org.apache.juli.FileHandler, " +
              "2localhost.org.apache.juli.FileHandler, 3manager.org.apache.juli.FileHandler, " +
              "4host-manager.org.apache.juli.FileHandler, java.util.logging.ConsoleHandler"),
          new HardcodedConfigEvaluator(".handlers", "1catalina.org.apache.juli.FileHandler, " +
              "java.util.logging.ConsoleHandler"),
          new HardcodedConfigEvaluator("1catalina.org.apache.juli.FileHandler.level", "FINE"),
          new ParamSpecEvaluator(SqoopParams.SQOOP_LOG_DIR, null, "1catalina.org.apache.juli.FileHandler.directory", null),
          new HardcodedConfigEvaluator("1catalina.org.apache.juli.FileHandler.prefix", "catalina."),
          new HardcodedConfigEvaluator("2localhost.org.apache.juli.FileHandler.level", "FINE"),
          new ParamSpecEvaluator(SqoopParams.SQOOP_LOG_DIR, null, "2localhost.org.apache.juli.FileHandler.directory", null),
          new HardcodedConfigEvaluator("2localhost.org.apache.juli.FileHandler.prefix", "localhost."),
          new HardcodedConfigEvaluator("3manager.org.apache.juli.FileHandler.level", "FINE"),
          new ParamSpecEvaluator(SqoopParams.SQOOP_LOG_DIR, null, "3manager.org.apache.juli.FileHandler.directory", null),
          new HardcodedConfigEvaluator("3manager.org.apache.juli.FileHandler.prefix", "manager."),
          new HardcodedConfigEvaluator("4host-manager.org.apache.juli.FileHandler.level", "FINE"),
          new ParamSpecEvaluator(SqoopParams.SQOOP_LOG_DIR, null, "4host-manager.org.apache.juli.FileHandler.directory", null),
          new HardcodedConfigEvaluator("4host-manager.org.apache.juli.FileHandler.prefix", "host-manager."),
          new HardcodedConfigEvaluator("java.util.logging.ConsoleHandler.level", "FINE"),
          new HardcodedConfigEvaluator("java.util.logging.ConsoleHandler.formatter", "java.util.logging.SimpleFormatter"),
          new HardcodedConfigEvaluator("org.apache.catalina.core.ContainerBase.[Catalina].[localhost].level", "INFO"),
          new HardcodedConfigEvaluator("org.apache.catalina.core.ContainerBase.[Catalina].[localhost].handlers",
            "2localhost.org.apache.juli.FileHandler"),
          new HardcodedConfigEvaluator("org.apache.catalina.core.ContainerBase.[Catalina].[localhost].[/manager].level", "INFO"),
          new HardcodedConfigEvaluator("org.apache.catalina.core.ContainerBase.[Catalina].[localhost].[/manager].handlers",
            "3manager.org.apache.juli.FileHandler"),
          new HardcodedConfigEvaluator("org.apache.catalina.core.ContainerBase.[Catalina].[localhost].[/host-manager].level", "INFO"),
          new HardcodedConfigEvaluator("org.apache.catalina.core.ContainerBase.[Catalina].[localhost].[/host-manager].handlers",
            "4host-manager.org.apache.juli.FileHandler")
      );

  /**
   * One Log4JEvaluator, built with no builder options set, produces the whole log4j file.
   */
  public static final List<ConfigEvaluator> LOG4J_PROPERTIES = ImmutableList
      .<ConfigEvaluator>of(Log4JEvaluator.builder().build());

  /**
   * Emits its entries only when the kerberos() condition holds; otherwise none of these keys are
   * written. The authentication type entry has no role set, while the handler and both keytab
   * entries are limited to the SQOOP_SERVER role. The principal evaluator maps the role principal
   * and the HTTP principal to their two Sqoop keys and passes "_HOST" as its final argument. Both
   * keytab keys name the same file, "sqoop.keytab".
   */
  public static final ConfigEvaluator SQOOP_AUTH_EVALUATOR = ConditionalEvaluator
      .builder()
      .checkCondition(ConditionalEvaluator.kerberos())
      .evaluators(
          new HardcodedConfigEvaluator(
              "org.apache.sqoop.security.authentication.type",
              "KERBEROS"),
          new HardcodedConfigEvaluator(
              "org.apache.sqoop.security.authentication.handler",
              "org.apache.sqoop.security.authentication.KerberosAuthenticationHandler",
              ImmutableSet.of(SqoopServiceHandler.RoleNames.SQOOP_SERVER)),
          new KerberosPrincEvaluator(
              ImmutableSet.of(SqoopServiceHandler.RoleNames.SQOOP_SERVER),
              "SQOOP",
              SqoopServiceHandler.RoleNames.SQOOP_SERVER,
              ImmutableMap.<String, String>of(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "org.apache.sqoop.security.authentication.kerberos.principal",
                 KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL, "org.apache.sqoop.security.authentication.kerberos.http.principal"),
              "_HOST"
          ),
          new HardcodedConfigEvaluator(
              "org.apache.sqoop.security.authentication.kerberos.keytab",
              "sqoop.keytab",
              ImmutableSet.of(SqoopServiceHandler.RoleNames.SQOOP_SERVER)),
          new HardcodedConfigEvaluator(
              "org.apache.sqoop.security.authentication.kerberos.http.keytab",
              "sqoop.keytab",
              ImmutableSet.of(SqoopServiceHandler.RoleNames.SQOOP_SERVER))
      )
      .build();

  /**
   * Main Sqoop properties. When the service version falls in DB_SUPPORT_SINCE, the repository
   * handler, URL and driver all come from SQOOP_DATABASE_TYPE and the related database parameters.
   * Otherwise, fixed embedded Derby values are used, and the URL is formatted from the metastore
   * data directory: a directory of "/data" gives "jdbc:derby:/data/repository/db;create=true". The
   * Derby error file is formatted the same way from the log directory, so "/logs" gives
   * "/logs/derbyrepo.log". The two ServiceTypeConditionalEvaluators write the same key, pointing
   * at hadoop-conf for a MAPREDUCE dependency and yarn-conf for YARN. The Kerberos block and the
   * raw safety-valve properties come after the fixed engine settings.
   */
  public static final List<ConfigEvaluator> SQOOP_PROPERTIES = ImmutableList
      .<ConfigEvaluator>of(
          new HardcodedConfigEvaluator(
              "org.apache.sqoop.repository.provider",
              "org.apache.sqoop.repository.JdbcRepositoryProvider"),
          new HardcodedConfigEvaluator(
              "org.apache.sqoop.repository.jdbc.transaction.isolation",
              "READ_COMMITTED"),
          new ParamSpecEvaluator(SqoopParams.SQOOP_MAX_CLIENT_CONNECTIONS),
          ConditionalEvaluator
              .builder()
              .checkCondition(
                  ConditionalEvaluator
                      .serviceVersionInRange(SqoopParams.DB_SUPPORT_SINCE)
              )
              .evaluators(ImmutableList.<ConfigEvaluator>of(
                  new SqoopJdbcHandlerEvaluator(
                      null,
                      ImmutableRangeMap
                          .of(Constants.SERVICE_ALL_VERSIONS_RANGE,
                              "org.apache.sqoop.repository.jdbc.handler")
                      ,
                      SqoopParams.SQOOP_DATABASE_TYPE
                  ),
                  new JdbcUrlEvaluator(
                      null,
                      ImmutableRangeMap
                          .of(Constants.SERVICE_ALL_VERSIONS_RANGE,
                              "org.apache.sqoop.repository.jdbc.url"),
                      SqoopParams.SQOOP_DATABASE_TYPE,
                      SqoopParams.SQOOP_METASTORE_DATA_DIR,
                      SqoopParams.SQOOP_DATABASE_NAME,
                      SqoopParams.SQOOP_DATABASE_HOST_PORT,
                      "/repository/db"
                  ),
                  new DBDriverEvaluator(
                      null,
                      SqoopParams.SQOOP_JDBC_DRIVER_PROPERTY,
                      SqoopParams.SQOOP_DATABASE_TYPE
                  )
                  )
              )
              .alternateEvaluators(
                  new HardcodedConfigEvaluator(
                      "org.apache.sqoop.repository.jdbc.handler",
                      "org.apache.sqoop.repository.derby.DerbyRepositoryHandler"
                  ),
                  new CombinedEvaluator(
                      "org.apache.sqoop.repository.jdbc.url",
                      "jdbc:derby:%s/repository/db;create=true",
                      new ParamSpecEvaluator(
                          SqoopParams.SQOOP_METASTORE_DATA_DIR)
                  ),
                  new HardcodedConfigEvaluator(
                      "org.apache.sqoop.repository.jdbc.driver",
                      "org.apache.derby.jdbc.EmbeddedDriver"
                  )
              )
              .build(),
          new HardcodedConfigEvaluator(
              "org.apache.sqoop.repository.jdbc.create.schema", "true"),
          new ParamSpecEvaluator(SqoopParams.SQOOP_DATABASE_USER),
          new ParamSpecEvaluator(SqoopParams.SQOOP_DATABASE_PASSWORD),
          new CombinedEvaluator(
              "org.apache.sqoop.repository.sysprop.derby.stream.error.file",
              "%s/derbyrepo.log",
              new ParamSpecEvaluator(SqoopParams.SQOOP_LOG_DIR)),
          new HardcodedConfigEvaluator(
              "org.apache.sqoop.submission.engine",
              "org.apache.sqoop.submission.mapreduce.MapreduceSubmissionEngine"),
          new ServiceTypeConditionalEvaluator(
              SqoopParams.MAPREDUCE_YARN,
              "MAPREDUCE",
              new HardcodedConfigEvaluator(
                  "org.apache.sqoop.submission.engine.mapreduce.configuration.directory",
                  "{{CMF_CONF_DIR}}/hadoop-conf"
              )
          ),
          new ServiceTypeConditionalEvaluator(
              SqoopParams.MAPREDUCE_YARN,
              "YARN",
              new HardcodedConfigEvaluator(
                  "org.apache.sqoop.submission.engine.mapreduce.configuration.directory",
                  "{{CMF_CONF_DIR}}/yarn-conf"
              )
          ),
          new HardcodedConfigEvaluator(
              "org.apache.sqoop.execution.engine",
              "org.apache.sqoop.execution.mapreduce.MapreduceExecutionEngine"),
          SQOOP_AUTH_EVALUATOR,
          new RawPropertiesEvaluator(SqoopParams.SQOOP_CONFIG_SAFETY_VALVE)
      );
}
