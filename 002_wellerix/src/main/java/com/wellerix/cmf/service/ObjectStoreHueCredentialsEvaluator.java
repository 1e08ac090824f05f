/*
 * Supplies HUE with S3 access and secret key values as script configs. The superclass is given two
 * things: a mapping from the two S3 credential properties to HUE script parameter names, and the
 * access-key account type. transformConfig rewrites each config it is handed into plain script
 * form.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.objectstore.AbstractObjectStoreClientCredentialsEvaluator;
import com.google.common.collect.ImmutableMap;

/**
 *  Generates object store credentials for HUE as script configs.
 */
public class ObjectStoreHueCredentialsEvaluator extends AbstractObjectStoreClientCredentialsEvaluator {
  // Maps S3 credential properties to HUE script parameter names.
  private static ImmutableMap<String, String> HUE_CONFIG_MAPPING =
      new ImmutableMap.Builder<String, String>()
          .put("fs.s3a.access.key", "access_key_id_script")
          .put("fs.s3a.secret.key", "secret_access_key_script")
          .build();

  public ObjectStoreHueCredentialsEvaluator() {
    super(HUE_CONFIG_MAPPING, DbExternalAccountType.AWS_ACCESS_KEY_AUTH);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected EvaluatedConfig transformConfig(EvaluatedConfig cfg) {
    // Copies the config and sets its own name as the alternate script name. It also turns off
    // concealment and credential-provider use, so the value is emitted as a visible script
    // parameter.
    return cfg.toBuilder()
            .alternateScriptName(cfg.getName())
            .concealed(false)
            .usesCredProv(false)
            .build();
  }
}
