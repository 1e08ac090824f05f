/*
 * Turns the external ADLS account linked to a service into Hadoop configuration entries.
 * getAccount takes the account name from the evaluation context's configs when that key is
 * present, otherwise from the service's own account parameter, and looks the name up through the
 * current entity manager. generateConfigs uses that account to emit provider settings, the client
 * ID and key, and a token endpoint built from the tenant ID, for the Gen1 and Gen2 keys alike.
 * isSecurityServiceRequired combines the account type with the key distribution policy read from
 * the service.
 */
package com.wellerix.cmf.service.objectstore.adls;

import com.wellerix.cmf.externalAccounts.ExternalAccountParams;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.objectstore.AbstractObjectStoreConnector;
import com.wellerix.cmf.service.objectstore.KeyDistributionPolicy;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * The ADLS object-store connector.
 */
public class AdlsObjectStoreConnector extends AbstractObjectStoreConnector {
  /**
   * Maps each emitted Hadoop key to the account parameter that supplies its value. The Gen1 and
   * Gen2 keys share the same sources, so the client ID and key each appear twice in the output.
   */
  private static ImmutableMap<String,String> CLIENT_CREDENTIAL_MAPPING =
      ImmutableMap.<String,String>builder()
          .put(AdlsConstants.GEN1_CLIENT_ID_PROPERTY,
              ExternalAccountParams.ADLS_CLIENT_ID.getTemplateName())
          .put(AdlsConstants.GEN1_CLIENT_KEY_PROPERTY,
              ExternalAccountParams.ADLS_CLIENT_KEY.getTemplateName())
          .put(AdlsConstants.GEN2_CLIENT_ID_PROPERTY,
              ExternalAccountParams.ADLS_CLIENT_ID.getTemplateName())
          .put(AdlsConstants.GEN2_CLIENT_KEY_PROPERTY,
              ExternalAccountParams.ADLS_CLIENT_KEY.getTemplateName())
          .build();

  /**
   * Create an ADLS connector.
   */
  public AdlsObjectStoreConnector(DbService service,
      ServiceHandler sh) {
    super(service, sh);
  }

  @Override
  public DbExternalAccount getAccount(ConfigEvaluationContext context) {
    // A failure to parse the service parameter is rethrown as an unchecked IllegalStateException,
    // so callers never handle ParamParseException.
    try {
      // first try to find the account using the context provided
      // and if not use the service values
      final String accountName;
      // A value in the context overrides the service's stored value. A null context, or one
      // without the key, falls back to the service.
      if (context != null && context.getConfigs()
          .containsKey(AdlsParams.ACCOUNT.getTemplateName())) {
        accountName = context.getConfigs()
            .get(AdlsParams.ACCOUNT.getTemplateName()).toString();
      } else {
        accountName = AdlsParams.ACCOUNT.extract(getService());
      }
      final CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
      // Callers check the result for null, and treat null as having no account configured.
      return em.findExternalAccountByName(accountName);
    } catch (ParamParseException e) {
      throw new IllegalStateException("Cannot parse external account", e);
    }
  }

  @Override
  public KeyDistributionPolicy getKeyDistributionPolicy() {
    try {
      // A parse failure is turned into an IllegalStateException, the same way getAccount handles
      // it.
      return AdlsParams.KEY_DISTRIBUTION.extract(getService());
    } catch (ParamParseException e) {
      throw new IllegalStateException("Cannot parse KeyDistributionPolicy", e);
    }
  }

  @Override
  public List<EvaluatedConfig> generateConfigs(
      ConfigEvaluationContext context) throws ConfigGenException {
    final DbExternalAccount account = getAccount(context);
    // When no account is linked, an empty list is returned instead of throwing, so nothing is
    // emitted.
    if (account == null) {
      return ImmutableList.of();
    }
    final ImmutableList.Builder<EvaluatedConfig> result =
        ImmutableList.builder();
    // Only the service-principal account type is handled. Any other type skips this block and
    // reaches the exception at the end.
    if (account.getType() == DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH) {
      // Every entry gets the same two tags: the fixed credentials tag and the tag for the
      // service's key distribution policy.
      final String[] tags = new String[] {
          "object_store_credentials",
          getKeyDistributionPolicyTag()
      };
      // Set the properties based on the interface
      result.add(EvaluatedConfig.builder(AdlsConstants.GEN1_PROVIDER_TYPE_PROPERTY,
          "ClientCredential").concealed(true).tags(tags).build());
      // Gen2 needs both a token provider class and the OAuth auth type, while Gen1 picks its mode
      // with the single ClientCredential value above.
      result.add(EvaluatedConfig.builder(AdlsConstants.GEN2_PROVIDER_TYPE_PROPERTY,
          AdlsConstants.GEN2_OAUTH_CLIENT_CREDS).tags(tags).build());
      result.add(EvaluatedConfig.builder(AdlsConstants.GEN2_AUTH_TYPE_PROPERTY,
          AdlsConstants.GEN2_OAUTH).tags(tags).build());

      // Add all mapped account parameters
      result.addAll(convertAccountProperties(account, CLIENT_CREDENTIAL_MAPPING,
          context));

      // we need to pull out the client endpoint
      String tenantId = account.getConfigValue(
          ExternalAccountParams.ADLS_TENANT_ID.getTemplateName());
      // isEmpty treats both null and an empty string as missing, so an account without a tenant ID
      // fails generation instead of producing an endpoint with an empty path segment.
      if (StringUtils.isEmpty(tenantId)) {
        throw new ConfigGenException("Required account config value not found: " +
            ExternalAccountParams.ADLS_TENANT_ID.getTemplateName());
      }
      // The tenant ID fills the single placeholder, so tenant "t1" gives an endpoint whose path is
      // /t1/oauth2/token.
      String refreshUrl = String.format(AdlsConstants.REFRESH_URL_FORMAT,
          tenantId);
      // The same endpoint goes under both the Gen1 and Gen2 refresh keys, so either client can
      // fetch tokens.
      result.add(buildAccountConfig(AdlsConstants.GEN1_REFRESH_URL_PROPERTY,
          refreshUrl, tags));
      result.add(buildAccountConfig(AdlsConstants.GEN2_REFRESH_URL_PROPERTY,
          refreshUrl, tags));
      return result.build();
    }
    // Reached only for account types other than service-principal. An account of any other type
    // stops config generation.
    throw new ConfigGenException("Unsupported account type: " +
        account.getType());
  }

  /**
   * Checks whether the current configuration requires the security service.
   */
  @Override
  public boolean isSecurityServiceRequired() {
    // The account is resolved without an evaluation context.
    DbExternalAccount account = getAccount();
    if (account == null) {
      return false;
    }
    // For example, a service-principal account with the SECURE policy needs the security service,
    // while the same account under any other policy does not.
    return account.getType() ==
        DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH &&
            getKeyDistributionPolicy() == KeyDistributionPolicy.SECURE;
  }
}
