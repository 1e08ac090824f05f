/*
 * These tests run the shared S3 checks at S3ServiceHandler.SINCE, a release outside
 * CONNECTOR_MODE_SUPPORTED, so no mode helper is called. With no account, or with an IAM-role
 * account, no service gets credentials. With an access/secret key account, HMS, impalad and the
 * Impala catalog get them encrypted, while HiveServer2 and WebHCat get none.
 */
package com.wellerix.cmf.service.objectstore.s3.configgeneration;

import com.wellerix.cmf.service.objectstore.ObjectStoreMetadata;
import com.wellerix.cmf.service.objectstore.s3.S3ServiceHandler;
import com.wellerix.cmf.version.Release;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests S3 config generation for the first release supporting S3. At this
 * release the connector mode isn't configurable; keys are emitted encrypted
 * for HMS and Impala only.
 */
public class S3510ModeConfigTest extends BaseS3ConfigTest {
  private static final Release RELEASE = S3ServiceHandler.SINCE;

  public S3510ModeConfigTest() {
    super(RELEASE);
  }

  @Test
  public void ensureConnectorModeNotConfigurable() {
    // This guards the premise of the class: if this release ever gains connector mode, the
    // expectations below no longer match that release.
    Assert.assertFalse(ObjectStoreMetadata.CONNECTOR_MODE_SUPPORTED.contains(RELEASE));
  }

  @Test
  public void shouldBeEmptyWhenNoAccount() {
    // No account was added, because setupCluster creates the cluster without one.
    assertNoCredentials(getHmsConfigs(cluster));
    assertNoCredentials(getHs2Configs(cluster));
    assertNoCredentials(getWebhcatConfigs(cluster));
    assertNoCredentials(getImpaladConfigs(cluster));
    assertNoCredentials(getImpalaCatalogConfigs(cluster));
  }

  @Test
  public void secretKeyAccountShouldHaveKeys() {
    setKeysAccount(cluster);
    // Encrypted in HMS & Impala, unsecure mode doesn't exist.
    assertCredentialsEmittedEncrypted(getHmsConfigs(cluster));
    // Unlike unsecure mode at later releases, HiveServer2 gets no plain-text keys here.
    assertNoCredentials(getHs2Configs(cluster));
    assertNoCredentials(getWebhcatConfigs(cluster));
    assertCredentialsEmittedEncrypted(getImpaladConfigs(cluster));
    assertCredentialsEmittedEncrypted(getImpalaCatalogConfigs(cluster));
  }

  @Test
  public void iamAccountShouldNotHaveKeys() {
    setIamAccount(cluster);
    assertNoCredentials(getHmsConfigs(cluster));
    assertNoCredentials(getHs2Configs(cluster));
    assertNoCredentials(getWebhcatConfigs(cluster));
    assertNoCredentials(getImpaladConfigs(cluster));
    assertNoCredentials(getImpalaCatalogConfigs(cluster));
  }
}
