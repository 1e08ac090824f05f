/*
 * Supplies core-site OAuth2 credentials for both ADLS property families (fs.adl and
 * fs.azure.account) from an Azure AD service-principal external account. A four-entry map sends
 * the client id and client key to each family; the base class receives it along with the
 * ADLS_AD_SVC_PRINC_AUTH type. getAdditionalConfigs then builds the token endpoint from the
 * account's tenant id and emits it under one key per family. All values, the endpoints included,
 * go through buildSecretConfig and are marked sensitive.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.externalAccounts.ExternalAccountParams;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ObjectStoreAzureCredentialsEvaluator extends AbstractObjectStoreCredentialsEvaluator {
  /**
   * Each account parameter appears twice, once per property family; adding a family means adding
   * both its id and its secret entry.
   */
  private static ImmutableMap<String, String> CORESITE_CONFIG_MAPPING = ImmutableMap.<String, String>builder()
    .put("fs.adl.oauth2.client.id", ExternalAccountParams.ADLS_CLIENT_ID.getTemplateName())
    .put("fs.adl.oauth2.credential", ExternalAccountParams.ADLS_CLIENT_KEY.getTemplateName())
    .put("fs.azure.account.oauth2.client.id", ExternalAccountParams.ADLS_CLIENT_ID.getTemplateName())
    .put("fs.azure.account.oauth2.client.secret", ExternalAccountParams.ADLS_CLIENT_KEY.getTemplateName())
    .build();

  public ObjectStoreAzureCredentialsEvaluator() {
    super(CORESITE_CONFIG_MAPPING, DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
  }

  @Nullable
  @Override
  protected DbExternalAccount getAccount(ConfigEvaluationContext context) {
    // Same lookup as the other object-store evaluators; may return null.
    return ObjectStoreUtils.getAccount(context);
  }

  @Override
  protected EvaluatedConfig buildSecretConfig(DbExternalAccount account, String name, String value) {
    return EvaluatedConfig.builder(name, value).sensitive(true).build();
  }

  @Nonnull
  @Override
  protected ImmutableList<EvaluatedConfig> getAdditionalConfigs(DbExternalAccount account) {
    // The tenant id is the only account value used outside the mapping table.
    String tenantId = account.getConfigValue(ExternalAccountParams.ADLS_TENANT_ID.getTemplateName());

    // The tenant id fills the single %s of the OAuth2 token URL; if getConfigValue returns null,
    // String.format inserts the text "null".
    String refreshUrl = String.format("https://login.microsoftonline.com/%s/oauth2/token", tenantId);
    // One URL, two keys: fs.adl.oauth2.refresh.url and fs.azure.account.oauth2.client.endpoint get
    // the same value, and both are marked sensitive.
    return ImmutableList.of(
      buildSecretConfig(account, "fs.adl.oauth2.refresh.url", refreshUrl),
      buildSecretConfig(account, "fs.azure.account.oauth2.client.endpoint", refreshUrl)
    );
  }
}
