/*
 * Checks that the empty config file generator yields a config file with the requested name and no
 * entries, writes nothing when asked to generate, and opts into config file conflict resolution. A
 * minimal subclass of the abstract generator shows that the default is not to opt in. The two
 * generator tests first call setupCluster, which fills the role, service and role handler fields
 * used to build the evaluation context.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.solr.SolrParams;
import com.wellerix.cmf.service.zookeeper.ZooKeeperParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.junit.Assert;
import org.junit.Test;

public class EmptyConfigFileGeneratorTest extends MockBaseTest {

  /**
   * Set only by setupCluster, so every test that reads these three fields must call it first or
   * they stay null.
   */
  private DbRole solrServer;
  private DbService solr;
  private RoleHandler solrServerRh;

  /**
   * Builds one cluster with a single host running one role of each of three services; the search
   * service's configs point at the other two services, so its dependencies exist when the context
   * is evaluated.
   */
  private void setupCluster(Release versionInfo) {
    DbCluster cluster = createCluster(1L, "cluster1", versionInfo);

    DbHost foo = createHost(1L, "foo", "foo", cluster);

    DbService zk = createService(1L, "zk1", "ZOOKEEPER", cluster);
    createConfig(zk, ZooKeeperParams.ZOOKEEPER_KERBEROS_PRINC, "zkfoo");
    createRole(1L, "SERVER", foo, zk);

    DbService hdfs = createService(2L, "hdfs1", "HDFS", cluster);
    createRole(2L, "NAMENODE", foo, hdfs);

    solr = createService(3L, "solr1", "SOLR", cluster);
    createConfig(solr, SolrParams.ZOOKEEPER, zk);
    createConfig(solr, SolrParams.DFS_CONNECTOR, hdfs);
    createConfig(solr, SolrParams.SOLR_KERBEROS_PRINC, "solrfoo");

    solrServer = createRole(3L, "SOLR_SERVER", foo, solr);
    createConfig(solrServer, SolrParams.SOLR_USE_SSL, false);

    // Looked up only after the role has been created on the line above, since the handler is
    // resolved from that role.
    solrServerRh = shr.getRoleHandler(solrServer);
  }

  @Test
  public void testGenerateConfigFile() throws ConfigGenException, SkippedConfigGenerationException {
    setupCluster(CdhReleases.CDH6_0_0);

    EmptyConfigFileGenerator gen = EmptyConfigFileGenerator.builder().filename("dummy").build();

    ConfigEvaluationContext context = ConfigEvaluationContext.of(sdp, solr, solrServer,
        solrServerRh);

    ConfigFile cfgFile = gen.generateConfigFile(context);
    Assert.assertEquals(0, cfgFile.getConfigs().size());
    Assert.assertEquals("dummy", cfgFile.getFilename());
    Assert.assertTrue(gen.allowConfigFileConflictResolution());
  }

  @Test
  public void testGenerate() throws ConfigGenException, SkippedConfigGenerationException{
    setupCluster(CdhReleases.CDH6_0_0);

    EmptyConfigFileGenerator gen = EmptyConfigFileGenerator.builder().filename("dummy").build();

    ConfigEvaluationContext context = ConfigEvaluationContext.of(sdp, solr, solrServer,
        solrServerRh);

    ConfigFile cfgFile = gen.generateConfigFile(context);

    ByteArrayOutputStream bos = new ByteArrayOutputStream(1000);
    // The stream is presized to 1000 bytes, but size() counts only bytes written, so zero proves
    // generate wrote nothing.
    gen.generate(cfgFile, bos, false);

    Assert.assertEquals(0, bos.size());
    Assert.assertTrue(gen.allowConfigFileConflictResolution());
  }


  /**
   * No-op overrides that exist only to reach the inherited default of
   * allowConfigFileConflictResolution; generateConfigFileImpl is never called by the test below.
   */
  private class TestGenerator extends AbstractConfigFileGenerator {

    public TestGenerator(String outputFileName) {
      super(outputFileName);
    }

    @Override
    public void generate(ConfigFile file, OutputStream os, boolean skipSensitive) throws ConfigGenException {}

    @Override
    protected ConfigFile generateConfigFileImpl(ConfigEvaluationContext context)
      throws ConfigGenException {
      return null;
    }
  }

  @Test
  public void testDefaultAllowEmptyConfigConflictResolution() {
    TestGenerator gen = new TestGenerator("junk");
    // The abstract default is false, the opposite of what the empty generator returns in the tests
    // above.
    Assert.assertFalse(gen.allowConfigFileConflictResolution());
  }

}
