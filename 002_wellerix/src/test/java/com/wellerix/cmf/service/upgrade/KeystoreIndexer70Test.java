/*
 * Tests the KeystoreIndexer70 upgrade handler in two ways: which handlers the registry uhr returns
 * for a KS_INDEXER service depending on the target release, and which configs the handler's
 * post-version-change step deletes. A shared builder creates a four-host cluster with HDFS, YARN,
 * Solr, HBase and the indexer at a chosen starting release. The tests then either build an
 * UpgradeContext to a target release and query uhr, or call the handler directly and check the
 * calls recorded on the operationsManager mock.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.keystoreindexer.KeystoreIndexerParams;
import com.wellerix.cmf.service.keystoreindexer.KeystoreIndexerServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.test.matchers.ContainsClasses;
import com.wellerix.test.matchers.NotContainsClasses;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class KeystoreIndexer70Test extends MockBaseTest {

  /**
   * Host and service names used both to place roles in createCluster and to look services up
   * afterwards.
   */
  public static final String HOST = "host1";
  public static final String HOST2 = "host2";
  public static final String HDFS = "hdfs1";
  public static final String YARN = "yarn1";
  public static final String HIVE = "hive1";
  public static final String SOLR = "solr1";
  public static final String HBASE = "hbase1";
  public static final String KS_INDEXER = "ks_indexer1";

  @Test
  public void testRegistrationWhenUpgrading5To7() {
    MockTestCluster cluster = createCluster(CdhReleases.CDH5_16_0);
    DbService service = cluster.getService(KS_INDEXER);
    UpgradeContext upgradeContext = UpgradeContext.ofCluster(sdp,
        cluster.getCluster(), CdhReleases.CDH7_0_0);
    // Going from 5.16 to 7.0 is expected to return both the 60 and the 70 handlers for the same
    // service.
    Assert.assertThat(uhr.getUpgradeHandlers(upgradeContext.ofService(service)), ContainsClasses.of(KeystoreIndexer60.class));
    Assert.assertThat(uhr.getUpgradeHandlers(upgradeContext.ofService(service)), ContainsClasses.of(KeystoreIndexer70.class));
  }

  @Test
  public void testRegistrationWhenUpgrading5to6() {
    MockTestCluster cluster = createCluster(CdhReleases.CDH5_16_0);
    DbService service = cluster.getService(KS_INDEXER);
    UpgradeContext upgradeContext = UpgradeContext.ofCluster(sdp,
        cluster.getCluster(), CdhReleases.CDH6_3_0);
    Assert.assertThat(uhr.getUpgradeHandlers(upgradeContext.ofService(service)), ContainsClasses.of(KeystoreIndexer60.class));
    // With 6.3 as the target, the 60 handler is still returned but the 70 handler must be absent.
    Assert.assertThat(uhr.getUpgradeHandlers(upgradeContext.ofService(service)), NotContainsClasses.of(KeystoreIndexer70.class));
  }

  @Test
  public void testSentryRolesAreDeleted() {
    MockTestCluster cluster = createCluster(CdhReleases.CDH7_0_0);

    KeystoreIndexer70 upgradeHandler = new KeystoreIndexer70(sdp);

    DbService service = cluster.getService(KS_INDEXER);

    upgradeHandler.convertPostVersionChange(em, service);

    // For every indexer role name, each of the five Sentry settings must be deleted exactly once;
    // a skipped or repeated call fails times(1).
    for (KeystoreIndexerServiceHandler.RoleNames role : KeystoreIndexerServiceHandler.RoleNames.values()) {
      Mockito.verify(operationsManager, Mockito.times(1)).deleteConfigIfFound(em, service, KeystoreIndexerParams.SENTRY_POLICY_FILE_ENABLED, role);
      Mockito.verify(operationsManager, Mockito.times(1)).deleteConfigIfFound(em, service, KeystoreIndexerParams.SENTRY_PROVIDER, role);
      Mockito.verify(operationsManager, Mockito.times(1)).deleteConfigIfFound(em, service, KeystoreIndexerParams.SENTRY_PROVIDER_RESOURCE, role);
      Mockito.verify(operationsManager, Mockito.times(1)).deleteConfigIfFound(em, service, KeystoreIndexerParams.SENTRY_SERVICE, role);
      Mockito.verify(operationsManager, Mockito.times(1)).deleteConfigIfFound(em, service, KeystoreIndexerParams.SENTRY_SAFETY_VALVE, role);
    }
  }

  /**
   * Roles are placed only on host1 and host2, with the secondary NameNode and DataNode on host2,
   * so the other hosts from hostCount(4) carry no roles.
   */
  private MockTestCluster createCluster(Release release) {
    return MockTestCluster.builder(this)
        .hostCount(4)
        .cdhVersion(release)
        .services("HDFS", "YARN", "SOLR", "HBASE", "KS_INDEXER")
        .roles(HDFS, HOST, MockTestCluster.NN_RT)
        .roles(HDFS, HOST2, MockTestCluster.SNN_RT, MockTestCluster.DN_RT)
        .roles(YARN, HOST, MockTestCluster.RM_RT, MockTestCluster.JHS_RT)
        .roles(SOLR, HOST, MockTestCluster.SOLRSERVER_RT)
        .roles(HBASE, HOST, MockTestCluster.HBMASTER_RT)
        .roles(KS_INDEXER, HOST, MockTestCluster.HBINDEXER_RT)
        .createRolesInDefaultRcgs(true)
        .build();
  }
}
