/*
 * Binds an object-store service to an AWS external account and turns that account into S3A
 * configuration entries. getAccount resolves the account name from the evaluation context or the
 * service's own config, then looks it up by name through the current entity manager.
 * generateConfigs, getKeyDistributionPolicy and isSecurityServiceRequired all start from an
 * account lookup and return empty, null or false when no account is found. Config generation adds
 * the core-site settings only when a service handler is present, and adds access and secret key
 * entries only for access-key accounts.
 */
package com.wellerix.cmf.service.objectstore.s3;

import com.wellerix.cmf.externalAccounts.ExternalAccountParams;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.ConditionalEvaluator;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigEvaluator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.GenericConfigEvaluator;
import com.wellerix.cmf.service.config.HardcodedConfigEvaluator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpecEvaluator;
import com.wellerix.cmf.service.objectstore.AbstractObjectStoreConnector;
import com.wellerix.cmf.service.objectstore.KeyDistributionPolicy;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Range;

import java.util.List;

public class S3ObjectStoreConnector extends AbstractObjectStoreConnector {

  /**
   * Evaluators for the S3-specific configurations.
   */
  private static final List<ConfigEvaluator> CORE_SITE_EVALS =
      ImmutableList.of(
          // If endpoint is set, emit the corresponding fs.s3a.endpoint config.
          new ParamSpecEvaluator(S3Params.ENDPOINT),

          // Set maximum connection pool size for S3A.
          ConditionalEvaluator.builder().checkCondition(ConditionalEvaluator
              .serviceVersionInRange(
                  Range.atLeast(CdhReleases.CDH6_3_0))).evaluators(
              new HardcodedConfigEvaluator("fs.s3a.connection.maximum", "1500")
          ).build()
      );

  /**
   * Maps each S3A property to the template name of the account parameter whose value fills it.
   * Used only for access-key accounts.
   */
  private static ImmutableMap<String, String> ACCESS_KEY_CREDENTIAL_MAPPING =
      ImmutableMap.<String, String>builder()
          .put("fs.s3a.access.key",
              ExternalAccountParams.AWS_ACCESS_KEY.getTemplateName())
          .put("fs.s3a.secret.key",
              ExternalAccountParams.AWS_SECRET_KEY.getTemplateName())
          .build();
  
  public S3ObjectStoreConnector(DbService service, ServiceHandler sh) {
    super(service, sh);
  }

  @Override
  public DbExternalAccount getAccount(ConfigEvaluationContext context) {
    try {
      final String accountName;
      // A name present in the context's configs takes precedence over the one stored on the
      // service. A null context always falls back to the service.
      if (context != null
          && context.getConfigs().containsKey(
              S3Params.ACCOUNT.getTemplateName())) {
        accountName =
            context.getConfigs().get(S3Params.ACCOUNT.getTemplateName())
                .toString();
      } else {
        accountName = S3Params.ACCOUNT.extract(getService());
      }

      CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
      // Callers in this class check the result for null and treat that as no account.
      return em.findExternalAccountByName(accountName);
    } catch (ParamParseException e) {
      // Parse failures surface unchecked as IllegalStateException.
      throw new IllegalStateException("Cannot parse external account", e);
    }
  }

  @Override
  public KeyDistributionPolicy getKeyDistributionPolicy() {
    // Without an account no policy is reported, even if the service has one set, so callers see
    // null.
    if (getAccount() == null) {
      return null;
    }

    try {
      // The policy is read from the service's configuration, not from the external account.
      return S3Params.KEY_DISTRIBUTION.extract(getService());
    } catch (ParamParseException e) {
      throw new IllegalStateException("Cannot parse KeyDistributionPolicy", e);
    }
  }

  @Override
  public List<EvaluatedConfig> generateConfigs(
      ConfigEvaluationContext context) throws ConfigGenException {
    DbExternalAccount account = getAccount(context);
    if (account == null) {
      return ImmutableList.of();
    }
    ImmutableList.Builder<EvaluatedConfig> result = ImmutableList.builder();

    // The core-site evaluators only apply when a ServiceHandler is present.
    if (getServiceHandler() != null) {
      // The list order fixes the output order: the endpoint entry first, then the connection pool
      // size.
      for (GenericConfigEvaluator e : CORE_SITE_EVALS) {
        result.addAll(e.evaluateConfig(context));
      }
    }

    // IAM-role accounts produce no key entries. Credentials are copied only for access-key
    // accounts.
    if (account.getType() == DbExternalAccountType.AWS_ACCESS_KEY_AUTH) {
      result.addAll(
          convertAccountProperties(account, ACCESS_KEY_CREDENTIAL_MAPPING,
              context));
    }

    return result.build();
  }

  @Override
  public boolean isSecurityServiceRequired() {
    DbExternalAccount account = getAccount();
    if (account == null) {
      return false;
    }
    // True only for access-key accounts whose policy is SECURE or unset. For example, access key
    // with SECURE gives true, access key with a null policy gives true, and any IAM-role account
    // gives false.
    KeyDistributionPolicy policy = getKeyDistributionPolicy();
    return account.getType() == DbExternalAccountType.AWS_ACCESS_KEY_AUTH
        && (policy == null || policy == KeyDistributionPolicy.SECURE);
  }
}
