/*
 * Supplies S3A core-site credentials from an AWS access-key external account. A map pairs each
 * core-site key with an account parameter template name and is handed to the base class with the
 * AWS_ACCESS_KEY_AUTH account type. The account comes from ObjectStoreUtils, and each credential
 * value is emitted as a sensitive EvaluatedConfig.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.externalAccounts.ExternalAccountParams;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nullable;

public class ObjectStoreAWSCredentialsEvaluator extends AbstractObjectStoreCredentialsEvaluator {
  /**
   * Two entries: the access key and the secret key, each read from the matching external-account
   * parameter.
   */
  private static ImmutableMap<String, String> CORESITE_CONFIG_MAPPING = ImmutableMap.<String, String>builder()
    .put("fs.s3a.access.key", ExternalAccountParams.AWS_ACCESS_KEY.getTemplateName())
    .put("fs.s3a.secret.key", ExternalAccountParams.AWS_SECRET_KEY.getTemplateName())
    .build();

  public ObjectStoreAWSCredentialsEvaluator() {
    super(CORESITE_CONFIG_MAPPING, DbExternalAccountType.AWS_ACCESS_KEY_AUTH);
  }

  @Nullable
  @Override
  protected DbExternalAccount getAccount(ConfigEvaluationContext context) {
    // Declared @Nullable, so whatever consumes the result must handle the case where no account is
    // found.
    return ObjectStoreUtils.getAccount(context);
  }

  @Override
  protected EvaluatedConfig buildSecretConfig(DbExternalAccount account, String name, String value) {
    // Every value built here is marked sensitive; the account argument does not affect the result.
    return EvaluatedConfig.builder(name, value).sensitive(true).build();
  }
}
