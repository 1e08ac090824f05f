/*
 * Calls modifyConfig directly to check how each encryption mode treats object-store credentials
 * tagged secure or unsecure. The credential-provider mode keeps both and unconceals them, while
 * plain-text mode drops the secure one and turns off credential-provider use on the other.
 */
package com.wellerix.cmf.service.config.transform;

import com.wellerix.cmf.service.config.EvaluatedConfig;

import org.junit.Assert;
import org.junit.Test;

public class ObjectStoreAuthenticationTransformTest {
  /**
   * Both fixtures start concealed and flagged for the credential provider and differ only in the
   * mode tag, so each assertion shows what the transform changed.
   */
  private static final EvaluatedConfig SECURE_CRED = EvaluatedConfig.builder("n1", "v1")
          .tags("object_store_credentials", "object_store_secure_mode")
          .usesCredProv(true).concealed(true).build();

  private static final EvaluatedConfig UNSECURE_CRED = EvaluatedConfig.builder("n1", "v1")
          .tags("object_store_credentials", "object_store_unsecure_mode")
          .usesCredProv(true).concealed(true).build();

  @Test
  public void testConsumerSupportingEncrypted() {
    ObjectStoreAuthenticationTransform t = new ObjectStoreAuthenticationTransform(ObjectStoreAuthenticationTransform.EncryptionMode.HADOOP_CREDENTIAL_PROVIDER);
    EvaluatedConfig config = t.modifyConfig(SECURE_CRED);
    Assert.assertFalse(config.isConcealed());
    Assert.assertTrue(config.usesCredentialProvider());

    config = t.modifyConfig(UNSECURE_CRED);
    Assert.assertFalse(config.isConcealed());
    Assert.assertTrue(config.usesCredentialProvider());
  }

  @Test
  public void testConsumerSupportingPlainText() {
    ObjectStoreAuthenticationTransform t = new ObjectStoreAuthenticationTransform(ObjectStoreAuthenticationTransform.EncryptionMode.PLAIN_TEXT);
    // A null result means no config comes back for the secure-mode credential.
    Assert.assertNull(t.modifyConfig(SECURE_CRED));

    EvaluatedConfig config = t.modifyConfig(UNSECURE_CRED);
    Assert.assertFalse(config.isConcealed());
    Assert.assertFalse(config.usesCredentialProvider());
  }
}
