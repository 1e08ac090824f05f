/*
 * Checks how the ADLS object-store connector reads its settings from an ADLS_CONNECTOR service on
 * a mock cluster built with HDFS at the handler's SINCE release. Each test builds a fresh cluster
 * through makeCluster and gets the active connector from ObjectStoreUtils using the inherited shr.
 * It then writes configs onto the service named adls_connector1 and rereads values through that
 * same connector object. The tests therefore rely on the connector reflecting config written after
 * it was obtained, with no new lookup.
 */
package com.wellerix.cmf.service.objectstore.adls;

import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ObjectStoreUtils;
import com.wellerix.cmf.service.objectstore.KeyDistributionPolicy;
import com.wellerix.cmf.service.objectstore.ObjectStoreConnector;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;

import org.junit.Assert;
import org.junit.Test;

public class AdlsObjectStoreConnectorTest extends MockBaseTest {

  /**
   * Adds both HDFS and ADLS_CONNECTOR at the given release; the tests then look up the connector
   * service by the name adls_connector1.
   */
  private MockTestCluster makeCluster(Release release) {
    return MockTestCluster.builder(this)
        .cdhVersion(release)
        .services("HDFS", "ADLS_CONNECTOR")
        .build();
  }

  @Test
  public void testConnectorPresent() {
    MockTestCluster cluster = makeCluster(AdlsServiceHandler.SINCE);
    ObjectStoreConnector conn = ObjectStoreUtils.getActiveConnector(shr, cluster.getCluster());
    Assert.assertNotNull(conn);
    // The active connector must be the ADLS type, not just any object-store connector, because
    // ADLS_CONNECTOR is the only object-store service on this cluster.
    Assert.assertTrue(conn instanceof AdlsObjectStoreConnector);
  }

  @Test
  public void testGetAccount() {
    MockTestCluster cluster = makeCluster(AdlsServiceHandler.SINCE);
    ObjectStoreConnector conn = ObjectStoreUtils.getActiveConnector(shr, cluster.getCluster());

    // With no ACCOUNT config, getAccount yields null. Setting ACCOUNT to the account's name then
    // makes it return that very instance, so the account is resolved by name.
    Assert.assertNull(conn.getAccount());
    DbExternalAccount account = createExternalAccount(1L, "adls_account",
          DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
    createConfig(cluster.getService("adls_connector1"), AdlsParams.ACCOUNT, account.getName());
    Assert.assertSame(account, conn.getAccount());
  }

  @Test
  public void testKeyDistributionPolicyDefaultSecure() {
    MockTestCluster cluster = makeCluster(AdlsServiceHandler.SINCE);
    ObjectStoreConnector conn = ObjectStoreUtils.getActiveConnector(shr, cluster.getCluster());
    DbExternalAccount account = createExternalAccount(1L, "adls_account",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
    createConfig(cluster.getService("adls_connector1"), AdlsParams.ACCOUNT, account.getName());

    // No KEY_DISTRIBUTION config is written here, so SECURE comes from the parameter's default at
    // SINCE, which the second assertion checks directly.
    Assert.assertEquals(KeyDistributionPolicy.SECURE, conn.getKeyDistributionPolicy());
    Assert.assertEquals(KeyDistributionPolicy.SECURE,
        AdlsParams.KEY_DISTRIBUTION.getDefaultValue(AdlsServiceHandler.SINCE));
  }

  @Test
  public void testSentryRequired() {
    MockTestCluster cluster = makeCluster(AdlsServiceHandler.SINCE);
    ObjectStoreConnector conn = ObjectStoreUtils.getActiveConnector(shr, cluster.getCluster());
    // Before an account is set, no security service is required. Once one is set, the answer
    // follows KEY_DISTRIBUTION: UNSECURE gives false and SECURE gives true.
    Assert.assertFalse(conn.isSecurityServiceRequired());
    DbExternalAccount acc1 = createExternalAccount(1L, "adls_account",
          DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
    // s3 holds the adls_connector1 service; each createConfig on it overwrites the previous
    // KEY_DISTRIBUTION value.
    DbService s3 = cluster.getService("adls_connector1");
    createConfig(s3 , AdlsParams.ACCOUNT, acc1.getName());
    createConfig(s3 , AdlsParams.KEY_DISTRIBUTION, KeyDistributionPolicy.UNSECURE);
    Assert.assertFalse(conn.isSecurityServiceRequired());
    createConfig(s3 , AdlsParams.KEY_DISTRIBUTION, KeyDistributionPolicy.SECURE);
    Assert.assertTrue(conn.isSecurityServiceRequired());
  }
}
