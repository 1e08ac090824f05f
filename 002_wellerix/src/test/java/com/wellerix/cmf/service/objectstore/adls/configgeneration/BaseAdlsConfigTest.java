package com.wellerix.cmf.service.objectstore.adls.configgeneration;

import com.wellerix.cmf.externalAccounts.ExternalAccountParams;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.service.objectstore.BaseObjectStoreConfigTest;
import com.wellerix.cmf.service.objectstore.KeyDistributionPolicy;
import com.wellerix.cmf.service.objectstore.adls.AdlsParams;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockTestCluster;

import org.junit.Before;

/**
 * Base class for testing scenario differences caused by different key
 * distribution policies for different configs.
 */
public abstract class BaseAdlsConfigTest extends BaseObjectStoreConfigTest {
  // ADLS credential properties checked by the config assertions.
  private static final String[] CREDENTIAL_PROPERTIES = new String[]{
      "fs.adl.oauth2.client.id",
      "fs.adl.oauth2.credential",
      "fs.adl.oauth2.refresh.url",
      "fs.azure.account.oauth2.client.id",
      "fs.azure.account.oauth2.client.secret",
      "fs.azure.account.oauth2.client.endpoint"
  };

  protected MockTestCluster cluster;

  BaseAdlsConfigTest(Release cdhRelease) {
    super(cdhRelease, CREDENTIAL_PROPERTIES);
  }

  @Before
  public void setupCluster() {
    // A fresh cluster per test, so a policy or account set in one test never leaks into another.
    cluster = createStandardCluster("ADLS_CONNECTOR");
  }

  /**
   * Sets an account with client id, client key and tenant id for use by the
   * ADLS connector.
   */
  void setKeysAccount(MockTestCluster cluster) {
    // The account name is reused from the S3 tests and has no meaning here beyond being unique.
    DbExternalAccount account = createExternalAccount(1L, "s3_keys_account",
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
    createExternalAccountConfig(account, ExternalAccountParams.ADLS_CLIENT_ID,
        "client-id-123");
    createExternalAccountConfig(account, ExternalAccountParams.ADLS_CLIENT_KEY,
        "secret123");
    createExternalAccountConfig(account, ExternalAccountParams.ADLS_TENANT_ID,
        "tenant-id-123");
    // Checked before linking, so a failing test points at the account setup rather than at config
    // generation.
    assertExternalAccountValid(account);

    createConfig(cluster.getService("adls_connector1"), AdlsParams.ACCOUNT,
        account.getName());
  }

  /**
   * Sets the key distribution policy to SECURE.
   */
  void setSecureMode(MockTestCluster cluster) {
    createConfig(cluster.getService("adls_connector1"),
        AdlsParams.KEY_DISTRIBUTION, KeyDistributionPolicy.SECURE);

  }
  /**
   * Sets the key distribution policy to UNSECURE.
   */
  void setUnsecureMode(MockTestCluster cluster) {
    createConfig(cluster.getService("adls_connector1"),
        AdlsParams.KEY_DISTRIBUTION, KeyDistributionPolicy.UNSECURE);
  }
}
