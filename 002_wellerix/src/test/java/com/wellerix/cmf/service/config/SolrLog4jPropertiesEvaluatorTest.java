/*
 * Checks the log4j properties produced for a Solr server role on a mocked one-host cluster. Each
 * test sets role configs through the MockBaseTest helpers and builds the role's configuration with
 * the role handler. It then runs every LOG4J_PROPERTIES evaluator in order and flattens the result
 * into a Properties map to assert on. The tests cover the simple and advanced layouts, a custom
 * log directory, safety-valve overrides and the CDH6 behaviour.
 */
package com.wellerix.cmf.service.config;

import static org.junit.Assert.assertEquals;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.solr.SolrParams;
import com.wellerix.cmf.service.solr.SolrServerRoleHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

/**
 * Unit tests for the solr-log4j properties evaluator - we check that
 * the advanced logging parameter works as expected.
 */
public class SolrLog4jPropertiesEvaluatorTest extends MockBaseTest {

  /**
   * These role fixtures are set by setupCluster; a test may call it again to replace all three for
   * another release.
   */
  private DbService solrService;
  private DbRole solrServer;
  private SolrServerRoleHandler roleHandler;

  @Before
  public void setUp() throws Exception {
    Release release = CdhReleases.CDH5_10_0;

    setupCluster(release);

    // Advanced logging starts off before each test; tests that need other settings add their own
    // createConfig on top.
    createConfig(solrServer, SolrParams.SOLR_ADVANCED_LOGGING, false);
  }

  private void setupCluster(Release release) {
    DbCluster cluster = createCluster(1L, "cluster1", release);
    solrService = createService(1L, "search1", "SOLR", cluster);
    DbHost host = createHost(1L, "h1", "h1", cluster);

    solrServer = createRole(4L, "SOLR_SERVER", host, solrService);
    // The handler is looked up from the registry for this role, and the cast assumes SOLR_SERVER
    // maps to SolrServerRoleHandler.
    roleHandler = (SolrServerRoleHandler) shr.getRoleHandler(solrServer);
  }

  @Test
  public void roleHandlerInitializesWithAdvancedLoggingDisabled() throws Exception {
    // with SOLR_ADVANCED_LOGGING = False, we load the simple config
    createConfig(solrServer, SolrParams.SOLR_ADVANCED_LOGGING, false);

    Map<String, Object> configuration = roleHandler.prepareConfiguration(solrServer);
    LinkedList<EvaluatedConfig> configs = evaluateAll(
        configuration,
        SolrConfigFileDefintions.LOG4J_PROPERTIES);

    // The whole output must equal the simpleLogProps.properties resource loaded relative to this
    // class, so any added or changed default key fails here until that resource is updated.
    assertEquals(
        loadPropertyFile("simpleLogProps.properties"),
        toProperties(configs));
  }

  @Test
  public void logDirectoryIsOverwritten() throws Exception {
    // we overwrite the default log directory
    createConfig(solrServer, SolrParams.SOLR_LOG_DIR, "/my/sample/directory/structure");

    Map<String, Object> configuration = roleHandler.prepareConfiguration(solrServer);
    LinkedList<EvaluatedConfig> configs = evaluateAll(
      configuration,
      SolrConfigFileDefintions.LOG4J_PROPERTIES);

    assertEquals(
        "/my/sample/directory/structure",
        toProperties(configs).getProperty("log.dir"));
  }

  @Test
  public void safetyValveOverwritesGivenValues() throws Exception {
    // values given in the safety valve override the defaults
    createConfig(solrServer, log4jSafetyValveConfig(), "log4j.appender.RFA.layout=MyOwnLayout\n" + "log4j.appender.RFA" +
          ".layout.ConversionPattern=my own pattern");

    Map<String, Object> configuration = roleHandler.prepareConfiguration(solrServer);
    LinkedList<EvaluatedConfig> configs = evaluateAll(
        configuration,
        SolrConfigFileDefintions.LOG4J_PROPERTIES);

    // The layout and its pattern must come from the safety valve rather than from the defaults.
    assertEquals(
        "MyOwnLayout",
        toProperties(configs).getProperty("log4j.appender.RFA.layout"));
    assertEquals(
        "my own pattern",
        toProperties(configs).getProperty("log4j.appender.RFA.layout" +
            ".ConversionPattern"));
  }

  @Test
  public void safetyValveDoesNotOverwriteOtherValues() throws Exception {
    // values not given in the safety valve keep their defaults
    createConfig(solrServer, log4jSafetyValveConfig(),
        "log4j.appender.RFA.layout=MyOwnLayout\n" +
        "log4j.appender.RFA.layout.ConversionPattern=my own pattern");

    Map<String, Object> configuration = roleHandler.prepareConfiguration(solrServer);
    LinkedList<EvaluatedConfig> configs = evaluateAll(
        configuration,
        SolrConfigFileDefintions.LOG4J_PROPERTIES);

    // The safety valve sets only layout keys, so the appender class must still come from the
    // defaults.
    assertEquals(
      "org.apache.log4j.RollingFileAppender",
        toProperties(configs).getProperty("log4j.appender.RFA"));
  }

  @Test
  public void advancedLoggingEnabled() throws Exception {
    // with SOLR_ADVANCED_LOGGING = True there is additional context information
    // injected to the conversion pattern
    createConfig(solrServer, SolrParams.SOLR_ADVANCED_LOGGING, true);

    Map<String, Object> configuration = roleHandler.prepareConfiguration(solrServer);
    LinkedList<EvaluatedConfig> configs = evaluateAll(
        configuration,
        SolrConfigFileDefintions.LOG4J_PROPERTIES);

    assertEquals(
        "org.apache.log4j.EnhancedPatternLayout",
        toProperties(configs).getProperty("log4j.appender.RFA.layout"));
    // With advanced logging on, the pattern carries the collection, shard, replica and core MDC
    // values.
    assertEquals(
      "%d{ISO8601} %p (%t)-%X{collection}-%X{shard}-%X{replica}-%X{core}-%c{1.}: %m%n",
        toProperties(configs).getProperty("log4j.appender.RFA.layout" +
            ".ConversionPattern"));
  }

  @Test
  public void advancedLoggingEnabledForCDH6() throws Exception {
    // on CDH6 the additional context information is injected to the
    // conversion pattern even with SOLR_ADVANCED_LOGGING = False
    setupCluster(CdhReleases.CDH6_0_0);
    createConfig(solrServer, SolrParams.SOLR_ADVANCED_LOGGING, false);

    Map<String, Object> configuration = roleHandler.prepareConfiguration(solrServer);
    LinkedList<EvaluatedConfig> configs = evaluateAll(
        configuration,
        SolrConfigFileDefintions.LOG4J_PROPERTIES);

    assertEquals(
        "org.apache.log4j.EnhancedPatternLayout",
        toProperties(configs).getProperty("log4j.appender.RFA.layout"));
    assertEquals(
      "%d{ISO8601} %p (%t)-%X{collection}-%X{shard}-%X{replica}-%X{core}-%c{1.}: %m%n",
        toProperties(configs).getProperty("log4j.appender.RFA.layout" +
            ".ConversionPattern"));
  }

  /**
   * The safety-valve spec depends on role type and role name, so it has to be built from the
   * current roleHandler, after any setupCluster call.
   */
  private ParamSpec<String> log4jSafetyValveConfig() {
    return CommonParamSpecs.log4jSafetyValve(roleHandler.getRoleTypeEnum(),
        roleHandler.getRoleName());
  }

  /**
   * Runs each evaluator in list order against the same prepared configuration and concatenates
   * their outputs; sdp comes from MockBaseTest.
   */
  private LinkedList<EvaluatedConfig> evaluateAll(
      Map<String, Object> configuration,
      List<ConfigEvaluator> evaluators) throws ConfigGenException {

    LinkedList<EvaluatedConfig> configs = new LinkedList<EvaluatedConfig>();
    for (ConfigEvaluator e : evaluators) {
      configs.addAll(e.evaluateConfig(
          sdp,
          solrService,
          solrServer,
          roleHandler,
          configuration));
    }

    return configs;
  }

  private Properties loadPropertyFile(String propertyFile)
      throws IOException {
    Properties simpleLogProps = new Properties();
    // getResourceAsStream resolves the name against this class's package, so the file has to sit
    // beside the test class on the classpath.
    simpleLogProps.load(getClass().getResourceAsStream(propertyFile));
    return simpleLogProps;
  }

  /**
   * Properties.put replaces an earlier value, so when several configs share a name, the one
   * evaluated last is what the assertions see.
   */
  private Properties toProperties(LinkedList<EvaluatedConfig> configs) {
    Properties propMap = new Properties();
    for (EvaluatedConfig c : configs) {
      propMap.put(c.getName(), c.getValue());
    }
    return propMap;
  }
}
