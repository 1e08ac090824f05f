package com.wellerix.cmf.service;

import com.wellerix.cmf.externalAccounts.ExternalAccountParams;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.ExternalAccountParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.regex.Matcher;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Generates cloud storage credential configs for Navigator. Each config is named
 * "{param template name}.{escaped account name}.{config name}", and a "type" config
 * holding the account type is added for the account.
 */
public class ObjectStoreNavCredentialsEvaluator extends AbstractObjectStoreCredentialsEvaluator  {
  // Maps navigator-specific names to the account param template names.
  private static ImmutableMap<String, String> NAV_CONFIG_MAPPING =
      new ImmutableMap.Builder<String, String>()
          .put("aws_access_key", ExternalAccountParams.AWS_ACCESS_KEY.getTemplateName())
          .put("aws_secret_key", ExternalAccountParams.AWS_SECRET_KEY.getTemplateName())
          .build();
  /**
   * The param spec holding the account name; its template name prefixes the generated configs.
   */
  private final ExternalAccountParamSpec paramSpec;

  /**
   * The template name of ps is the first segment of every generated config name, and ps is also
   * the spec the account name is read from.
   */
  public ObjectStoreNavCredentialsEvaluator(ExternalAccountParamSpec ps) {
    super(NAV_CONFIG_MAPPING, DbExternalAccountType.AWS_ACCESS_KEY_AUTH);
    paramSpec = ps;
  }

  @Override
  protected EvaluatedConfig buildSecretConfig(DbExternalAccount account, String name, String value) {
    // For example, template "nav_acct", account "my acct" and short name "aws_access_key" give
    // "nav_acct.my\ acct.aws_access_key".
    name = getFullConfigName(account, name);
    return EvaluatedConfig.builder(name, value).build();
  }

  /**
   * Escape a property name that may contain one or more characters that need to be escaped
   * in java property files.
   * <p>
   * Only '=', ':' and ' ' are escaped.
   */
  @VisibleForTesting
  static String escapePropertyName(String originalName) {
    // String has to be escaped twice. First, for escaping a literal/string. Second,
    // for escaping a regex replacement.
    return originalName.replaceAll("=", Matcher.quoteReplacement("\\="))
        .replaceAll(":", Matcher.quoteReplacement("\\:"))
        .replaceAll(" ", Matcher.quoteReplacement("\\ "));
  }

  /**
   * The "type" parameter is required for the configuration, so it's added here
   */
  @Override
  @Nonnull
  protected ImmutableList<EvaluatedConfig> getAdditionalConfigs(DbExternalAccount account) {
    // A type config is added for each account alongside its secrets, named with the same prefix,
    // for example "nav_acct.my\ acct.type".
    String name = getFullConfigName(account, "type");
    return ImmutableList.of(new EvaluatedConfig(name, account.getType().toString()));
  }

  /**
   * Only the account name is escaped; the template name and the short name are inserted as they
   * are.
   */
  private String getFullConfigName(DbExternalAccount account, String configShortName) {
    return String.format("%s.%s.%s",
        paramSpec.getTemplateName(),
        escapePropertyName(account.getName()),
        configShortName);
  }

  @Override
  @Nullable
  protected DbExternalAccount getAccount(ConfigEvaluationContext context)
    throws ConfigGenException {
    // This evaluator only understands ROLE scope.
    Preconditions.checkState(context.getScope() == com.wellerix.cmf.model.Enums.ConfigScope.ROLE);
    // A parse failure of the role's param is wrapped as ConfigGenException. A null name means no
    // account is configured, and null is returned without a lookup.
    try {
      String accountName = paramSpec.extract(context.getRole());
      if (accountName == null) {
        return null;
      }
      CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
      // Returns whatever the entity manager finds by name, which can be null.
      return em.findExternalAccountByName(accountName);
    } catch (ParamParseException e) {
      throw new ConfigGenException(e);
    }
  }
}
