/*
 * Runs the shared ADLS config checks under SECURE. Without an account, no generated config carries
 * credentials. With a keys account, the Hms, Impalad and Impala catalog configs carry them
 * encrypted, while the Hs2 and WebHCat configs get none.
 */
package com.wellerix.cmf.service.objectstore.adls.configgeneration;

import com.wellerix.cmf.service.objectstore.adls.AdlsServiceHandler;

import org.junit.Test;

/**
 * Tests for ADLS configuration generation with the SECURE key distribution
 * policy.
 */
public class AdlsSecureModeConfigTest extends BaseAdlsConfigTest {

  public AdlsSecureModeConfigTest() {
    // Passes the release to the base class, whose @Before method builds the standard cluster with
    // ADLS_CONNECTOR before each test.
    super(AdlsServiceHandler.SINCE);
  }

  @Test
  public void shouldBeEmptyWhenNoAccount() {
    setSecureMode(cluster);

    assertNoCredentials(getHmsConfigs(cluster));
    assertNoCredentials(getHs2Configs(cluster));
    assertNoCredentials(getWebhcatConfigs(cluster));
    assertNoCredentials(getImpaladConfigs(cluster));
    assertNoCredentials(getImpalaCatalogConfigs(cluster));
  }

  @Test
  public void secretKeyAccountShouldHaveKeys() {
    setSecureMode(cluster);
    setKeysAccount(cluster);

    assertCredentialsEmittedEncrypted(getHmsConfigs(cluster));
    // Even with an account set, SECURE keeps credentials out of the Hs2 and WebHCat configs,
    // unlike the unsecure case.
    assertNoCredentials(getHs2Configs(cluster));
    assertNoCredentials(getWebhcatConfigs(cluster));
    assertCredentialsEmittedEncrypted(getImpaladConfigs(cluster));
    assertCredentialsEmittedEncrypted(getImpalaCatalogConfigs(cluster));
  }
}
