/*
 * Tests config generation for the HBase indexer role on a single-host CDH6 cluster with and
 * without Sentry. Each test builds a cluster and gives HDFS a name dir and a data dir. It then
 * generates the indexer role's config files. Each test checks two things: whether the Sentry site
 * file is produced, and whether hbase-indexer-site.xml points at it. Whether a Sentry service is
 * linked to Solr, to the indexer, or to both decides the outcome.
 */
package com.wellerix.cmf.service.keystoreindexer;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.PrefixedPathListParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.solr.SolrParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;

import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests the ks indexer role config generator and other role logic.
 */
public class HBaseIndexerRoleHandlerTest extends MockBaseTest {

  /**
   * Used both as the key of the generated Sentry file and as the expected value of
   * sentry.hbaseindexer.sentry.site, so the indexer property must hold this relative path.
   */
  private static final String SENTRY_CONF_SENTRY_SITE_XML =
      "sentry-conf/sentry-site.xml";

  @Test
  public void testNoSentry() {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH6_0_0)
        .hostCount(1)
        .services("HDFS", "HBASE", "SOLR", "KS_INDEXER", "ZOOKEEPER")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)
        .roles("ks_indexer1", "host1", MockTestCluster.HBINDEXER_RT)
        .build();

    DbService hdfs = cluster.getService("hdfs1");

    // Every test in this class sets these HDFS directories before calling getConfigFiles for the
    // indexer role.
    createConfig(hdfs, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/namedir1"));
    createConfig(hdfs, HdfsParams.DFS_DATA_DIR_LIST, ImmutableList.of(
        new PrefixedPathListParamSpec.PrefixAndPath("", "/dfs/data/dir")));

    DbRole hbaseIndexer = cluster.getRole("ks_indexer1", "host1", MockTestCluster.HBINDEXER_RT);
    Map<String, ConfigFile> configFiles = getConfigFiles(hbaseIndexer);

    // No sentry
    Assert.assertNull(configFiles.get(SENTRY_CONF_SENTRY_SITE_XML));
    // Without Sentry, hbase-indexer-site.xml is still generated, but the Sentry site property must
    // be absent from it.
    ConfigFile hbIndSiteXml = configFiles.get("hbase-indexer-site.xml");
    Assert.assertNull(mapConfigFile(hbIndSiteXml).get("sentry.hbaseindexer.sentry.site"));

  }

  /**
   * This test verifies that enabling sentry for solr alone won't enable sentry for the indexer as well.
   *
   * @throws ParamParseException
   */
  @Test
  public void testSentryEnabledForOnlySolr() throws ParamParseException {
    // REQUIRED_ONLY keeps the builder from linking the indexer to sentry1, which the null check on
    // the indexer's SENTRY_SERVICE confirms. Sentry is then linked to Solr alone.
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH6_0_0)
        .hostCount(1)
        .services("HDFS", "HBASE", "SOLR", "KS_INDEXER", "ZOOKEEPER", "SENTRY")
        .autoSatisfyDependencies(MockTestCluster.AutoDependencyLevel.REQUIRED_ONLY)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)
        .roles("ks_indexer1", "host1", MockTestCluster.HBINDEXER_RT)
        .build();

    DbService hdfs = cluster.getService("hdfs1");
    DbService solr = cluster.getService("solr1");
    DbService sentry = cluster.getService("sentry1");
    createConfig(hdfs, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/namedir1"));
    createConfig(hdfs, HdfsParams.DFS_DATA_DIR_LIST, ImmutableList.of(
        new PrefixedPathListParamSpec.PrefixAndPath("", "/dfs/data/dir")));
    // Only Solr gets the Sentry link; the assertions below show that this does not spill over to
    // the indexer's generated files.
    createConfig(solr, SolrParams.SENTRY_SERVICE, sentry);

    // Check sentry service not set in hbase indexer
    Assert.assertNull(KeystoreIndexerParams.SENTRY_SERVICE.extract(cluster.getService("ks_indexer1")));
    DbRole hbaseIndexer = cluster.getRole("ks_indexer1", "host1", MockTestCluster.HBINDEXER_RT);
    Map<String, ConfigFile> configFiles = getConfigFiles(hbaseIndexer);
    Assert.assertNull(configFiles.get(SENTRY_CONF_SENTRY_SITE_XML));
    ConfigFile hbIndSiteXml = configFiles.get("hbase-indexer-site.xml");
    Assert.assertNull(mapConfigFile(hbIndSiteXml).get("sentry.hbaseindexer.sentry.site"));
  }

  /**
   * This test verifies that sentry is enabled for both Solr and the HBase indexer.
   *
   * @throws ParamParseException
   */
  @Test
  @SuppressWarnings("unchecked")
  public void testSentryEnabledForAll() throws ParamParseException {
    // No autoSatisfyDependencies setting is given here, and the assertSame checks below show that
    // the builder then links sentry1 to both the indexer and Solr.
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH6_0_0)
        .hostCount(1)
        .services("HDFS", "HBASE", "SOLR", "KS_INDEXER", "ZOOKEEPER", "SENTRY")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)
        .roles("ks_indexer1", "host1", MockTestCluster.HBINDEXER_RT)
        .build();

    DbService hdfs = cluster.getService("hdfs1");
    DbService ks = cluster.getService("ks_indexer1");
    DbService solr = cluster.getService("solr1");
    DbService sentry = cluster.getService("sentry1");
    createConfig(hdfs, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/namedir1"));
    createConfig(hdfs, HdfsParams.DFS_DATA_DIR_LIST, ImmutableList.of(
        new PrefixedPathListParamSpec.PrefixAndPath("", "/dfs/data/dir")));

    // Check sentry service is set
    Assert.assertSame(sentry, KeystoreIndexerParams.SENTRY_SERVICE.extract(ks));
    Assert.assertSame(sentry, SolrParams.SENTRY_SERVICE.extract(solr));

    DbRole hbaseIndexer = cluster.getRole("ks_indexer1", "host1", MockTestCluster.HBINDEXER_RT);
    Map<String, ConfigFile> configFiles = getConfigFiles(hbaseIndexer);
    // With the indexer linked to Sentry, the Sentry site file must be generated, and the indexer's
    // site property must equal exactly that relative path.
    Assert.assertNotNull(configFiles.get(SENTRY_CONF_SENTRY_SITE_XML));
    ConfigFile hbIndSiteXml = configFiles.get("hbase-indexer-site.xml");
    Assert.assertEquals(EvaluatedConfig.builder("sentry.hbaseindexer.sentry.site", SENTRY_CONF_SENTRY_SITE_XML).build(),
        mapConfigFile(hbIndSiteXml).get("sentry.hbaseindexer.sentry.site"));
  }

  /**
   * This tests verifies that the HBase indexer picks up the sentry.hbaseindexer.sentry.site property from its configuration
   */
  @Test
  @SuppressWarnings("unchecked")
  public void testSentryEnabledForOnlyIndexer() {
    // REQUIRED_ONLY again leaves Sentry unlinked; only the indexer is linked below, and Solr's
    // Sentry setting is left untouched.
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH6_0_0)
        .hostCount(1)
        .autoSatisfyDependencies(MockTestCluster.AutoDependencyLevel.REQUIRED_ONLY)
        .services("HDFS", "HBASE", "SOLR", "KS_INDEXER", "ZOOKEEPER", "SENTRY")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)
        .roles("ks_indexer1", "host1", MockTestCluster.HBINDEXER_RT)
        .build();

    DbService hdfs = cluster.getService("hdfs1");
    DbService ks = cluster.getService("ks_indexer1");
    DbService sentry = cluster.getService("sentry1");
    createConfig(hdfs, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/namedir1"));
    createConfig(hdfs, HdfsParams.DFS_DATA_DIR_LIST, ImmutableList.of(
        new PrefixedPathListParamSpec.PrefixAndPath("", "/dfs/data/dir")));
    // Linking Sentry directly on the indexer is enough on its own to produce the Sentry file and
    // the site property, with Solr not involved.
    createConfig(ks, KeystoreIndexerParams.SENTRY_SERVICE, sentry);

    DbRole hbaseIndexer = cluster.getRole("ks_indexer1", "host1", MockTestCluster.HBINDEXER_RT);
    Map<String, ConfigFile> configFiles = getConfigFiles(hbaseIndexer);
    Assert.assertNotNull(configFiles.get(SENTRY_CONF_SENTRY_SITE_XML));
    ConfigFile hbIndSiteXml = configFiles.get("hbase-indexer-site.xml");
    Assert.assertEquals(EvaluatedConfig.builder("sentry.hbaseindexer.sentry.site", SENTRY_CONF_SENTRY_SITE_XML).build(),
        mapConfigFile(hbIndSiteXml).get("sentry.hbaseindexer.sentry.site"));
  }

}
