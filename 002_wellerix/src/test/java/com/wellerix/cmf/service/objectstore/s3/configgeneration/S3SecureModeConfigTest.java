package com.wellerix.cmf.service.objectstore.s3.configgeneration;

import com.wellerix.cmf.service.objectstore.ObjectStoreMetadata;
import com.wellerix.cmf.version.Release;

import org.junit.Test;

/**
 * Tests S3 config generation for the first release supporting connector mode
 * when in secure mode. In secure mode, we encrypt keys if they're present and
 * we don't have IAM roles. The configuration for all services that need
 * credentials possesses the same level of encryption.
 */
public class S3SecureModeConfigTest extends BaseS3ConfigTest {
  public S3SecureModeConfigTest() {
    // Uses the lowest release in the connector-mode range, the earliest where the mode can be set.
    super(ObjectStoreMetadata.CONNECTOR_MODE_SUPPORTED.lowerEndpoint());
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
    setKeysAccount(cluster);
    // Account is set before the mode; each test sets both before generating configs.
    setSecureMode(cluster);
    assertCredentialsEmittedEncrypted(getHmsConfigs(cluster));
    // Even with keys present, secure mode withholds them from HiveServer2 and WebHCat.
    assertNoCredentials(getHs2Configs(cluster));
    assertNoCredentials(getWebhcatConfigs(cluster));
    assertCredentialsEmittedEncrypted(getImpaladConfigs(cluster));
    assertCredentialsEmittedEncrypted(getImpalaCatalogConfigs(cluster));
  }

  @Test
  public void iamAccountShouldNotHaveKeys() {
    // With IAM roles, no keys are emitted whatever the mode.
    setIamAccount(cluster);
    setSecureMode(cluster);
    assertNoCredentials(getHmsConfigs(cluster));
    assertNoCredentials(getHs2Configs(cluster));
    assertNoCredentials(getWebhcatConfigs(cluster));
    assertNoCredentials(getImpaladConfigs(cluster));
    assertNoCredentials(getImpalaCatalogConfigs(cluster));
  }
}
