/*
 * Checks that the Hue service handler's requiresCredentials answer follows Kerberos settings on
 * the services Hue depends on. A one-time setup builds three clusters through CLI commands. Each
 * cluster gives Hue a different dependency chain: through Hive, through Impala, or through HBase.
 * Each test finds its cluster's single Hue service and asserts false under defaults. It then turns
 * on secure authentication upstream inside a rollback transaction and asserts true.
 */
package com.wellerix.cmf.service.hue;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.solr.SolrParams;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sdp and om fields used below are not declared here; they come from the base test class.
 */
public class HueServiceHandlerTest extends BaseTest{
  @BeforeClass
  public static void setupTest() {
    // Each createconfig line names a dependency parameter, the service it points to and the
    // service that receives it, giving the chain hdfs, mr, hive, hue. The solr service is left
    // unlinked so the Solr test can attach it itself.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost h2 myhost2 5.5.5.6 /default",
        "createcluster testcluster 5",
        "createservice hdfs HDFS testcluster",
        "createservice mr MAPREDUCE testcluster",
        "createservice hive HIVE testcluster",
        "createservice hue HUE testcluster",
        "createservice solr SOLR testcluster",
        "createconfig hdfs_service hdfs mr",
        "createconfig mapreduce_yarn_service mr hive",
        "createconfig hive_service hive hue"
    ));
    // Hue's only link here is impala2, which takes both hive2 and hdfs2, so HDFS reaches Impala
    // directly and through the Hive chain.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost h3 myhost3 5.5.5.6 /default",
        "createcluster testcluster2 5",
        "createservice hdfs2 HDFS testcluster2",
        "createservice mr2 MAPREDUCE testcluster2",
        "createservice hive2 HIVE testcluster2",
        "createservice impala2 IMPALA testcluster2",
        "createservice hue2 HUE testcluster2",
        "createservice solr2 SOLR testcluster2",
        "createconfig hdfs_service hdfs2 mr2",
        "createconfig mapreduce_yarn_service mr2 hive2",
        "createconfig hive_service hive2 impala2",
        "createconfig hdfs_service hdfs2 impala2",
        "createconfig impala_service impala2 hue2"
    ));
    // Hue depends only on hbase3, which in turn takes both hdfs3 and zk3; no Hive or Impala exists
    // in this cluster.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost h4 myhost4 5.5.5.6 /default",
        "createcluster testcluster3 5",
        "createservice hdfs3 HDFS testcluster3",
        "createservice zk3 ZOOKEEPER testcluster3",
        "createservice hbase3 HBASE testcluster3",
        "createservice hue3 HUE testcluster3",
        "createconfig hdfs_service hdfs3 hbase3",
        "createconfig zookeeper_service zk3 hbase3",
        "createconfig hbase_service hbase3 hue3"
    ));
  }

  @Test
  public void testRequiresCredentialsSecureHive() {
    // The rollback discards the config written below, so the shared clusters stay at defaults for
    // the other tests.
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // getOnlyElement fails the test unless exactly one HUE service exists in the cluster.
        DbService hue = Iterables.getOnlyElement(
            cmfEM.findServicesInClusterByType(cmfEM.findClusterByName("testcluster"), "HUE"));
        ServiceHandler hueSH = sdp.getServiceHandlerRegistry().get(hue);

        // hue should not need credentials based on default configuration.
        Assert.assertFalse(hueSH.requiresCredentials(cmfEM, hue));

        // activate secure hive and now hue should need credential generation.
        om.beginConfigWork(cmfEM, "hue security test");
        // Kerberos is set on hdfs, the root of the chain, not on hive itself. The next assert
        // therefore passes only if the HDFS setting counts for Hue through the mr and hive links.
        om.setConfigUnsafe(cmfEM, SecurityParams.SECURE_AUTHENTICATION, "kerberos",
            cmfEM.findServiceByName("hdfs"), null, null, null, null);
        Assert.assertTrue(hueSH.requiresCredentials(cmfEM, hue));
      }
    });
  }

  @Test
  public void testRequiresCredentialsSecureImpala() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hue = Iterables.getOnlyElement(
            cmfEM.findServicesInClusterByType(cmfEM.findClusterByName("testcluster2"), "HUE"));
        ServiceHandler hueSH = sdp.getServiceHandlerRegistry().get(hue);

        // hue should not need credentials based on default configuration.
        Assert.assertFalse(hueSH.requiresCredentials(cmfEM, hue));

        // activate secure impala and now hue should need credential generation.
        om.beginConfigWork(cmfEM, "hue security test");
        // Security is again set at the HDFS root, so the next assert relies on it counting for Hue
        // through impala2.
        om.setConfigUnsafe(cmfEM, SecurityParams.SECURE_AUTHENTICATION, "kerberos",
            cmfEM.findServiceByName("hdfs2"), null, null, null, null);
        Assert.assertTrue(hueSH.requiresCredentials(cmfEM, hue));
      }
    });
  }

  @Test
  public void testRequiresCredentialsSecureHBase() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hue = Iterables.getOnlyElement(
            cmfEM.findServicesInClusterByType(cmfEM.findClusterByName("testcluster3"), "HUE"));
        ServiceHandler hueSH = sdp.getServiceHandlerRegistry().get(hue);

        // hue should not need credentials based on default configuration.
        Assert.assertFalse(hueSH.requiresCredentials(cmfEM, hue));

        // activate secure hbase and now hue should need credential generation.
        om.beginConfigWork(cmfEM, "hue security test");
        // Enabling Kerberos on hdfs3 checks detection through hbase3.
        om.setConfigUnsafe(cmfEM, SecurityParams.SECURE_AUTHENTICATION, "kerberos",
            cmfEM.findServiceByName("hdfs3"), null, null, null, null);
        Assert.assertTrue(hueSH.requiresCredentials(cmfEM, hue));
      }
    });
  }

  @Test
  public void testRequiresCredentialsSecureSolr() {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService hue = Iterables.getOnlyElement(
            cmfEM.findServicesInClusterByType(cmfEM.findClusterByName("testcluster"), "HUE"));
        ServiceHandler hueSH = sdp.getServiceHandlerRegistry().get(hue);

        // hue should not need credentials based on default configuration.
        Assert.assertFalse(hueSH.requiresCredentials(cmfEM, hue));

        // configure solr - should still be false
        om.beginConfigWork(cmfEM, "hue security test");
        // Pointing Hue's Solr parameter at the unlinked solr service adds the dependency. The next
        // assert shows that a link alone, with Solr at default security, needs no credentials.
        om.setConfigUnsafe(cmfEM, HueParams.SOLR, "solr", hue, null, null, null, null);
        Assert.assertFalse(hueSH.requiresCredentials(cmfEM, hue));

        // activate secure solr and now hue should need credential generation.
        om.setConfigUnsafe(cmfEM, SolrParams.SOLR_SECURE_AUTHENTICATION, "kerberos",
            cmfEM.findServiceByName("solr"), null, null, null, null);
        // Solr's switch is its own SolrParams setting, not SecurityParams. It is written in the
        // config work already opened above.
        Assert.assertTrue(hueSH.requiresCredentials(cmfEM, hue));
      }
    });
  }
}
