/*
 * Runs the shared ADLS config checks with the key distribution policy set to UNSECURE. Under this
 * policy, a keys account sends credentials encrypted to the Hms and Impala configs but in plain
 * text to the Hs2 and WebHCat configs.
 */
package com.wellerix.cmf.service.objectstore.adls.configgeneration;

import com.wellerix.cmf.service.objectstore.adls.AdlsServiceHandler;

import org.junit.Test;

/**
 * Tests for ADLS configuration generation in unsecure mode.
 */
public class AdlsUnsecureModeConfigTest extends BaseAdlsConfigTest {

  public AdlsUnsecureModeConfigTest() {
    super(AdlsServiceHandler.SINCE);
  }

  @Test
  public void shouldBeEmptyWhenNoAccount() {
    setUnsecureMode(cluster);

    // With no account there is nothing to emit, so every config is empty of credentials.
    assertNoCredentials(getHmsConfigs(cluster));
    assertNoCredentials(getHs2Configs(cluster));
    assertNoCredentials(getWebhcatConfigs(cluster));
    assertNoCredentials(getImpaladConfigs(cluster));
    assertNoCredentials(getImpalaCatalogConfigs(cluster));
  }

  @Test
  public void secretKeyAccountShouldHaveKeys() {
    // The account is set before the policy, the reverse of the secure test; both are written
    // before any config is generated.
    setKeysAccount(cluster);
    setUnsecureMode(cluster);

    assertCredentialsEmittedEncrypted(getHmsConfigs(cluster));
    assertCredentialsEmittedPlainText(getHs2Configs(cluster));
    assertCredentialsEmittedPlainText(getWebhcatConfigs(cluster));
    assertCredentialsEmittedEncrypted(getImpaladConfigs(cluster));
    assertCredentialsEmittedEncrypted(getImpalaCatalogConfigs(cluster));
  }


}
