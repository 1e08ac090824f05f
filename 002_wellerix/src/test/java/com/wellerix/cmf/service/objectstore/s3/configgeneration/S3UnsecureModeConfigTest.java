package com.wellerix.cmf.service.objectstore.s3.configgeneration;

import com.wellerix.cmf.service.objectstore.ObjectStoreMetadata;
import com.wellerix.cmf.version.Release;

import org.junit.Test;

/**
 * Tests S3 config generation for the first release supporting connector mode
 * when in unsecure mode. In unsecure mode, we emit keys in plain text for
 * HiveServer2 and WebHCat if they're present and we don't have IAM roles,
 * while HMS and Impala still get them encrypted.
 */
public class S3UnsecureModeConfigTest extends BaseS3ConfigTest {
  public S3UnsecureModeConfigTest() {
    // Same release as the secure-mode test so the two differ only in the mode setting.
    super(ObjectStoreMetadata.CONNECTOR_MODE_SUPPORTED.lowerEndpoint());
  }

  @Test
  public void shouldBeEmptyWhenNoAccount() {
    setUnsecureMode(cluster);
    assertNoCredentials(getHmsConfigs(cluster));
    assertNoCredentials(getHs2Configs(cluster));
    assertNoCredentials(getWebhcatConfigs(cluster));
    assertNoCredentials(getImpaladConfigs(cluster));
    assertNoCredentials(getImpalaCatalogConfigs(cluster));
  }

  @Test
  public void secretKeyAccountShouldHaveKeys() {
    setKeysAccount(cluster);
    setUnsecureMode(cluster);
    // Unsecure mode changes only HiveServer2 and WebHCat; HMS and Impala stay encrypted.
    assertCredentialsEmittedEncrypted(getHmsConfigs(cluster));
    // The only place plain-text keys are expected.
    assertCredentialsEmittedPlainText(getHs2Configs(cluster));
    assertCredentialsEmittedPlainText(getWebhcatConfigs(cluster));
    assertCredentialsEmittedEncrypted(getImpaladConfigs(cluster));
    assertCredentialsEmittedEncrypted(getImpalaCatalogConfigs(cluster));
  }

  @Test
  public void iamAccountShouldNotHaveKeys() {
    // IAM roles override the mode: nothing is emitted in plain text or encrypted.
    setIamAccount(cluster);
    setUnsecureMode(cluster);
    assertNoCredentials(getHmsConfigs(cluster));
    assertNoCredentials(getHs2Configs(cluster));
    assertNoCredentials(getWebhcatConfigs(cluster));
    assertNoCredentials(getImpaladConfigs(cluster));
    assertNoCredentials(getImpalaCatalogConfigs(cluster));
  }
}
