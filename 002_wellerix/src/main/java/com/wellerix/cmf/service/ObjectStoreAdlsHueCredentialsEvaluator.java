/*
 * Supplies Hue's ADLS credential settings from an Azure AD service-principal external account. A
 * map of three Hue setting names, each ending in _script, to account parameter template names is
 * passed to the base class with the ADLS_AD_SVC_PRINC_AUTH type. The account lookup goes through
 * ObjectStoreUtils. Values are not marked sensitive here; instead each config carries its own name
 * as the alternate script name.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.externalAccounts.ExternalAccountParams;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nullable;

public class ObjectStoreAdlsHueCredentialsEvaluator extends AbstractObjectStoreCredentialsEvaluator {
  /**
   * Client id, client key and tenant id, each taken from the matching account parameter.
   */
  private static ImmutableMap<String, String> HUE_CONFIG_MAPPING = ImmutableMap.<String, String>builder()
    .put("client_id_script", ExternalAccountParams.ADLS_CLIENT_ID.getTemplateName())
    .put("client_secret_script", ExternalAccountParams.ADLS_CLIENT_KEY.getTemplateName())
    .put("tenant_id_script", ExternalAccountParams.ADLS_TENANT_ID.getTemplateName())
    .build();

  public ObjectStoreAdlsHueCredentialsEvaluator() {
    super(HUE_CONFIG_MAPPING, DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
  }

  @Nullable
  @Override
  protected DbExternalAccount getAccount(ConfigEvaluationContext context) throws ConfigGenException {
    // Unlike the AWS and core-site Azure evaluators, this override declares ConfigGenException, so
    // lookup failures may surface as that exception.
    return ObjectStoreUtils.getAccount(context);
  }

  @Override
  protected EvaluatedConfig buildSecretConfig(DbExternalAccount account, String name, String value) {
    // The setting name is reused as the alternate script name, so for example client_id_script
    // maps to itself.
    return EvaluatedConfig.builder(name, value).alternateScriptName(name).build();
  }
}
