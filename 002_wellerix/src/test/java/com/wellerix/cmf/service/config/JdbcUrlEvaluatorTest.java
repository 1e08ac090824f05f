/*
 * Tests that JdbcUrlEvaluator produces exactly one JDBC URL config for a role, built from the
 * service's database type and its related path, name, host, port, override and SSL parameters.
 * Each test builds an evaluator, creates a cluster through CLI commands, changes parameters with
 * setParameter and evaluates with evaluateJdbcUrlEvaluator. Each result is compared with a URL
 * formatted from the DBType template and the parameters' default values. Parameter changes stay in
 * place for the rest of a test, so later cases inherit earlier settings. tearDown wipes the
 * database after every test.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.DatabaseParamSpecs.DBType;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.hive.HiveServiceTest;
import com.wellerix.cmf.service.sqoop.SqoopParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.Lists;
import com.google.common.collect.RangeMap;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class JdbcUrlEvaluatorTest extends BaseTest {
  private static final String SQOOP_SERVICE_NAME = "sqoop";
  private static final String SQOOP_ROLE_NAME = "ss1";
  private static final String HIVE_SERVICE_NAME = "hive";
  private static final String HIVE_METASTORE_ROLE_NAME = "hm1";

  /**
   * Creates host foo, a cluster at the given version, and HDFS, YARN, Oozie and Sqoop services
   * wired together with createconfig. This yields the service "sqoop" and role "ss1" that the name
   * constants refer to.
   */
  private void setupSqoopC5Cluster(String version) {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createcluster cdh5 " + version,
        "createservice hdfs1 HDFS cdh5",
        "createrole gateway1 hdfs1 foo GATEWAY",
        "createservice mr1 YARN cdh5",
        "createconfig hdfs_service hdfs1 mr1",
        "createservice oozie1 OOZIE cdh5",
        "createrole os1 oozie1 foo OOZIE_SERVER",
        "createconfig mapreduce_yarn_service mr1 oozie1",
        "createservice sqoop SQOOP cdh5",
        "createrole ss1 sqoop foo SQOOP_SERVER"));
  }

  /**
   * Stores one parameter value through a single CLI config command; the Hive tests pass a null
   * roleName.
   */
  private void setParameter(ParamSpec<?> param, String value, String serviceName, String roleName) {
    TestUtils.interpretCli(
        sdp,
        ImmutableList.of(TestUtils.createConfigString(param.getTemplateName(), value, serviceName, roleName)));
  }

  /**
   * Looks up the named service and role, resolves the role handler for the role's type, gathers
   * its configs and runs the evaluator on them. All of this happens inside a rollback transaction.
   * The value leaves the anonymous class through a one-element array, because a local variable
   * cannot be assigned from inside it.
   */
  private String evaluateJdbcUrlEvaluator(final String serviceName, final String roleName, final JdbcUrlEvaluator evaluator) throws
      DaemonRoleHandler.ProcessSupplierException {
    final String[] resultHolder = new String[1];
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        final DbService service = cmfEM.findServiceByName(serviceName);
        final DbRole role = cmfEM.findRoleByName(roleName);
        RoleHandler rh = sdp.getServiceHandlerRegistry().get(service).getRoleHandler(role.getRoleType());
        Map<String, Object> configs = HandlerUtil.getConfigs(sdp, service, role, rh);
        List<EvaluatedConfig> urlList = null;
        try {
          urlList = evaluator.evaluateConfig(sdp, service, role, rh, configs);
        } catch (ConfigGenException e) {
          // run cannot throw the checked ConfigGenException, so it is wrapped and still fails the
          // test.
          throw new RuntimeException(e);
        }
        // The evaluator must return exactly one config for the URL key; only its value is
        // returned.
        Assert.assertEquals(urlList.size(), 1L);
        resultHolder[0] = urlList.get(0).getValue();
      }
    });

    return resultHolder[0];
  }

  @Test
  public void testJdbcUrl() {
    String derbySuffix = "/repository/db";
    // Maps every service version to the Sqoop repository URL property. The final argument is the
    // suffix that the Derby case expects after the data directory.
    JdbcUrlEvaluator sqoopJdbcUrlEvaluator = new JdbcUrlEvaluator(null,
        (RangeMap) ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, "org.apache.sqoop.repository.jdbc.url"),
        SqoopParams.SQOOP_DATABASE_TYPE,
        (ParamSpec) SqoopParams.SQOOP_METASTORE_DATA_DIR,
        (ParamSpec) SqoopParams.SQOOP_DATABASE_NAME,
        (ParamSpec) SqoopParams.SQOOP_DATABASE_HOST_PORT,
        derbySuffix);

    setupSqoopC5Cluster("5.7.0");
    setParameter(SqoopParams.SQOOP_DATABASE_TYPE, DBType.DERBY.getConfigName(), SQOOP_SERVICE_NAME, SQOOP_ROLE_NAME);
    // Derby takes the data directory's default plus "/repository/db" as its single template
    // argument; the default is read at OLDEST_SUPPORTED_CDH_RELEASE.
    String expectedUrl = String.format(DBType.DERBY.getJdbcUrl(),
        SqoopParams.SQOOP_METASTORE_DATA_DIR.getDefaultValue(CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE) + derbySuffix);
    String jdbcUrl = evaluateJdbcUrlEvaluator(SQOOP_SERVICE_NAME, SQOOP_ROLE_NAME, sqoopJdbcUrlEvaluator);
    Assert.assertEquals(expectedUrl, jdbcUrl);

    String metastore = "/tmp/sqoop2";
    // With the data directory set to "/tmp/sqoop2", the Derby path becomes
    // "/tmp/sqoop2/repository/db", showing that the configured value replaces the default.
    setParameter(SqoopParams.SQOOP_METASTORE_DATA_DIR, metastore, SQOOP_SERVICE_NAME, SQOOP_ROLE_NAME);
    expectedUrl = String.format(DBType.DERBY.getJdbcUrl(), metastore + derbySuffix);
    jdbcUrl = evaluateJdbcUrlEvaluator(SQOOP_SERVICE_NAME, SQOOP_ROLE_NAME, sqoopJdbcUrlEvaluator);
    Assert.assertEquals(expectedUrl, jdbcUrl);

    // MySQL takes the host-port and database name instead of the data directory. The data
    // directory set above stays configured but must not appear in the URL.
    setParameter(SqoopParams.SQOOP_DATABASE_TYPE, DBType.MYSQL.getConfigName(), SQOOP_SERVICE_NAME, SQOOP_ROLE_NAME);
    expectedUrl = String.format(DBType.MYSQL.getJdbcUrl(),
        SqoopParams.SQOOP_DATABASE_HOST_PORT.getDefaultValue(CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE),
        SqoopParams.SQOOP_DATABASE_NAME.getDefaultValue(CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE));
    jdbcUrl = evaluateJdbcUrlEvaluator(SQOOP_SERVICE_NAME, SQOOP_ROLE_NAME, sqoopJdbcUrlEvaluator);
    Assert.assertEquals(expectedUrl, jdbcUrl);

    // PostgreSQL uses the same host-port and name arguments in its own template.
    setParameter(SqoopParams.SQOOP_DATABASE_TYPE, DBType.POSTGRESQL.getConfigName(), SQOOP_SERVICE_NAME, SQOOP_ROLE_NAME);
    expectedUrl = String.format(DBType.POSTGRESQL.getJdbcUrl(),
        SqoopParams.SQOOP_DATABASE_HOST_PORT.getDefaultValue(CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE),
        SqoopParams.SQOOP_DATABASE_NAME.getDefaultValue(CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE));
    jdbcUrl = evaluateJdbcUrlEvaluator(SQOOP_SERVICE_NAME, SQOOP_ROLE_NAME, sqoopJdbcUrlEvaluator);
    Assert.assertEquals(expectedUrl, jdbcUrl);

    // Oracle is checked with the same two arguments, still with no SSL parameter given to this
    // evaluator.
    setParameter(SqoopParams.SQOOP_DATABASE_TYPE, DBType.ORACLE.getConfigName(), SQOOP_SERVICE_NAME, SQOOP_ROLE_NAME);
    expectedUrl = String.format(DBType.ORACLE.getJdbcUrl(),
        SqoopParams.SQOOP_DATABASE_HOST_PORT.getDefaultValue(CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE),
        SqoopParams.SQOOP_DATABASE_NAME.getDefaultValue(CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE));
    jdbcUrl = evaluateJdbcUrlEvaluator(SQOOP_SERVICE_NAME, SQOOP_ROLE_NAME, sqoopJdbcUrlEvaluator);
    Assert.assertEquals(expectedUrl, jdbcUrl);
  }

  @Test
  public void testJdbcUrlOverride() {
    // Unlike the Sqoop evaluator, this one takes separate host and port parameters and ends with a
    // JDBC override parameter instead of a Derby suffix.
    JdbcUrlEvaluator hiveJdbcUrlEvaluatorWithOverride = new JdbcUrlEvaluator(null,
        (RangeMap) ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, "javax.jdo.option.ConnectionURL"),
        HiveParams.HIVE_METASTORE_DATABASE_TYPE,
        (ParamSpec) HiveParams.HIVE_METASTORE_DERBY_PATH,
        (ParamSpec) HiveParams.HIVE_METASTORE_DATABASE_NAME,
        (ParamSpec) HiveParams.HIVE_METASTORE_DATABASE_HOST,
        (ParamSpec) HiveParams.HIVE_METASTORE_DATABASE_PORT,
        (ParamSpec) HiveParams.HIVE_METASTORE_DATABASE_JDBC_OVERRIDE);

    HiveServiceTest.createClusterWithHive(CdhReleases.CDH6_2_0, false,
        false, false, false);
    setParameter(HiveParams.HIVE_METASTORE_DATABASE_TYPE, DBType.POSTGRESQL.getConfigName(), HIVE_SERVICE_NAME, null);
    // Host and port are joined with ":" into the template's first argument, so with defaults h and
    // p it reads "h:p".
    String expectedUrl = String.format(DBType.POSTGRESQL.getJdbcUrl(),
        HiveParams.HIVE_METASTORE_DATABASE_HOST.getDefaultValue(CdhReleases.CDH6_2_0)
            + ":" + HiveParams.HIVE_METASTORE_DATABASE_PORT.getDefaultValue(CdhReleases.CDH6_2_0),
        HiveParams.HIVE_METASTORE_DATABASE_NAME.getDefaultValue(CdhReleases.CDH6_2_0));
    String jdbcUrl = evaluateJdbcUrlEvaluator(HIVE_SERVICE_NAME, HIVE_METASTORE_ROLE_NAME,
        hiveJdbcUrlEvaluatorWithOverride);
    Assert.assertEquals(expectedUrl, jdbcUrl);

    // test override
    expectedUrl = String.format(DBType.POSTGRESQL.getJdbcUrl(), "customhost:3306", "db") + "?ssl&sslmode=verify-full";
    // The override holds a full URL with a non-default host, port and name plus a query string
    // that no template produces. Matching it exactly shows that the override is returned verbatim
    // instead of a generated URL.
    setParameter(HiveParams.HIVE_METASTORE_DATABASE_JDBC_OVERRIDE, expectedUrl, HIVE_SERVICE_NAME, null);
    jdbcUrl = evaluateJdbcUrlEvaluator(HIVE_SERVICE_NAME, HIVE_METASTORE_ROLE_NAME,
        hiveJdbcUrlEvaluatorWithOverride);
    Assert.assertEquals(expectedUrl, jdbcUrl);
  }

  @Test
  public void testTlsJdbcUrl() {
    // Same as the override evaluator plus the SSL-enable parameter as a last argument.
    JdbcUrlEvaluator hiveJdbcUrlEvaluatorWithTls = new JdbcUrlEvaluator(null,
        (RangeMap) ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, "javax.jdo.option.ConnectionURL"),
        HiveParams.HIVE_METASTORE_DATABASE_TYPE,
        (ParamSpec) HiveParams.HIVE_METASTORE_DERBY_PATH,
        (ParamSpec) HiveParams.HIVE_METASTORE_DATABASE_NAME,
        (ParamSpec) HiveParams.HIVE_METASTORE_DATABASE_HOST,
        (ParamSpec) HiveParams.HIVE_METASTORE_DATABASE_PORT,
        (ParamSpec) HiveParams.HIVE_METASTORE_DATABASE_JDBC_OVERRIDE,
        (ParamSpec) HiveParams.HIVE_METASTORE_DATABASE_ACCESS_ENABLE_SSL);

    HiveServiceTest.createClusterWithHive(CdhReleases.CDH6_2_0, false,
        false, false, false);
    // MySql
    setParameter(HiveParams.HIVE_METASTORE_DATABASE_ACCESS_ENABLE_SSL, Boolean.toString(true), HIVE_SERVICE_NAME, null);
    // SSL is switched on once, before the type, and stays on for all three database cases below.
    setParameter(HiveParams.HIVE_METASTORE_DATABASE_TYPE, DBType.MYSQL.getConfigName(), HIVE_SERVICE_NAME, null);
    // For MySQL, SSL shows up as "&useSSL=true" appended after the formatted template.
    String expectedUrl = String.format(DBType.MYSQL.getJdbcUrl(),
        HiveParams.HIVE_METASTORE_DATABASE_HOST.getDefaultValue(CdhReleases.CDH6_2_0)
            + ":" + HiveParams.HIVE_METASTORE_DATABASE_PORT.getDefaultValue(CdhReleases.CDH6_2_0),
        HiveParams.HIVE_METASTORE_DATABASE_NAME.getDefaultValue(CdhReleases.CDH6_2_0))
        + "&useSSL=" + Boolean.toString(true);
    String jdbcUrl = evaluateJdbcUrlEvaluator(HIVE_SERVICE_NAME, HIVE_METASTORE_ROLE_NAME,
        hiveJdbcUrlEvaluatorWithTls);
    Assert.assertEquals(expectedUrl, jdbcUrl);

    // POSTGRES
    setParameter(HiveParams.HIVE_METASTORE_DATABASE_TYPE, DBType.POSTGRESQL.getConfigName(), HIVE_SERVICE_NAME, null);
    // For PostgreSQL, the same setting appears as "?ssl=true" after the template.
    expectedUrl = String.format(DBType.POSTGRESQL.getJdbcUrl(),
        HiveParams.HIVE_METASTORE_DATABASE_HOST.getDefaultValue(CdhReleases.CDH6_2_0)
            + ":" + HiveParams.HIVE_METASTORE_DATABASE_PORT.getDefaultValue(CdhReleases.CDH6_2_0),
        HiveParams.HIVE_METASTORE_DATABASE_NAME.getDefaultValue(CdhReleases.CDH6_2_0))
        + "?ssl=" + Boolean.toString(true);
    jdbcUrl = evaluateJdbcUrlEvaluator(HIVE_SERVICE_NAME, HIVE_METASTORE_ROLE_NAME,
        hiveJdbcUrlEvaluatorWithTls);
    Assert.assertEquals(expectedUrl, jdbcUrl);

    // ORACLE
    setParameter(HiveParams.HIVE_METASTORE_DATABASE_TYPE, DBType.ORACLE.getConfigName(), HIVE_SERVICE_NAME, null);
    // Oracle with SSL is not checked against the DBType template. The expected value is a
    // descriptor URL with protocol tcps and host, port and service name in separate fields.
    expectedUrl = String.format(
        "jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=%s)(HOST=%s)(PORT=%s))(CONNECT_DATA=(SERVICE_NAME=%s)))",
        "tcps",
        HiveParams.HIVE_METASTORE_DATABASE_HOST.getDefaultValue(CdhReleases.CDH6_2_0),
        HiveParams.HIVE_METASTORE_DATABASE_PORT.getDefaultValue(CdhReleases.CDH6_2_0),
        HiveParams.HIVE_METASTORE_DATABASE_NAME.getDefaultValue(CdhReleases.CDH6_2_0));
    jdbcUrl = evaluateJdbcUrlEvaluator(HIVE_SERVICE_NAME, HIVE_METASTORE_ROLE_NAME,
        hiveJdbcUrlEvaluatorWithTls);
    Assert.assertEquals(expectedUrl, jdbcUrl);
  }

  /**
   * Clears the cluster and parameters so the next test starts from an empty database.
   */
  @After
  public void tearDown() {
    cleanDatabase();
  }
}
