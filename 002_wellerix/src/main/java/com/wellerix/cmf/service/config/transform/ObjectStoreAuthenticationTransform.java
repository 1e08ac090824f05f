package com.wellerix.cmf.service.config.transform;

import com.wellerix.cmf.service.config.EvaluatedConfig;

/**
 * Transforms object store credential configs according to the chosen
 * encryption mode.
 */
public class ObjectStoreAuthenticationTransform extends ModifyConfigsByTagTransform {

  /**
   * Which authentication method we want for configurations
   */
  public enum EncryptionMode {
    /**
     * Hadoop will use a credential provider file to encrypt the authentication
     * params
     */
    HADOOP_CREDENTIAL_PROVIDER,

    /**
     * credentials are stored in plaintext in output config files
     */
    PLAIN_TEXT
  }

  private final EncryptionMode supportedMode;

  public ObjectStoreAuthenticationTransform(EncryptionMode supportedMode) {
    // Only configs tagged "object_store_credentials" reach modifyConfig.
    super("object_store_credentials");
    this.supportedMode = supportedMode;
  }

  /**
   * In HADOOP_CREDENTIAL_PROVIDER mode, reveals all credential configs.
   * In PLAIN_TEXT mode, reveals configs tagged for unsecure mode without the
   * credential provider and leaves the others unchanged.
   */
  @Override
  protected EvaluatedConfig modifyConfig(EvaluatedConfig ec) {
    switch (supportedMode) {
    // Configs without the unsecure-mode tag return null, which the base class treats as leaving
    // the config unchanged.
    case PLAIN_TEXT:
      if (ec.hasTag("object_store_unsecure_mode")) {
        // Here the config is both revealed and taken off the credential provider, so it is written
        // in plain text.
        return ec.reveal().withoutCredentialProvider();
      } else {
        return null;
      }
    case HADOOP_CREDENTIAL_PROVIDER:
      return ec.reveal();
    default:
      throw new IllegalStateException("Unknown: " + supportedMode.name());
    }
  }
}
