package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.service.config.AbstractGenericConfigEvaluator;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helps generate per-service configs that have a secret value in an external
 * account.
 * <p>
 * For an account of the given type, creates a property for each of the given
 * names holding the corresponding config value from the account.
 *
 * @deprecated
 */
@Deprecated
public abstract class AbstractObjectStoreCredentialsEvaluator extends
    AbstractGenericConfigEvaluator {

  protected final ImmutableMap<String, String> outputConfigNames;
  private final DbExternalAccountType accountType;

  /**
   * Constructs the evaluator with a map of output config names to account
   * config names.
   *
   * @param outputConfigNames a map of property names to config names.
   * @param accountType the type of account that this evaluator operates on.
   */
  public AbstractObjectStoreCredentialsEvaluator(
      ImmutableMap<String, String> outputConfigNames,
      DbExternalAccountType accountType) {
    // No base config names are passed; the output names come from the outputConfigNames map
    // instead.
    super(null, null);
    this.outputConfigNames = outputConfigNames;
    this.accountType = accountType;
  }

  @Override
  protected final List<EvaluatedConfig> evaluateConfig(
      ConfigEvaluationContext ctx, String configName)
          throws ConfigGenException {
    final DbExternalAccount account = getAccount(ctx);
    // No account, or an account of another type, produces no configs rather than an error.
    if (account == null || account.getType() != accountType) {
      return ImmutableList.of();
    }

    return generateConfigsForAccount(account);
  }

  /**
   * Extract the account from the given config evaluation context. This account
   * will be used to emit the credentials to configure in the cluster.
   * <p>
   * If the account can not be found, null should be returned.
   * @param ctx the context to use to extract the account.
   * @return the account or null if an account can not be extracted.
   * @throws ConfigGenException if an error occurs while attempting to extract
   *         the account from the given context.
   */
  @Nullable
  protected abstract DbExternalAccount getAccount(ConfigEvaluationContext ctx)
      throws ConfigGenException;

  /**
   * Subclasses can override this if there are additional configs that they
   * would like added to the evaluated config list. Implementations of this need
   * to be able to generate the additional configs just fromthe provided
   * external account. Default: just return an empty list.
   *
   * @param account the account to use while deriving the additional configs.
   * @return the configs that would be added in addition to the per-account
   *         config values.
   */
  @Nonnull
  protected ImmutableList<EvaluatedConfig> getAdditionalConfigs(
      DbExternalAccount account) {
    return ImmutableList.of();
  }

  /**
   * One secret config is emitted per map entry, with the map key as the property name and the
   * value as the account config to read; the additional configs are appended last.
   */
  @VisibleForTesting
  List<EvaluatedConfig> generateConfigsForAccount(DbExternalAccount account) {
    ImmutableList.Builder<EvaluatedConfig> result = ImmutableList.builder();

    // Add each config from the map.
    for (Map.Entry<String, String> entry : outputConfigNames.entrySet()) {
      // Find value in account.
      String configValue = account.getConfigValue(entry.getValue());

      // Build the config and add to the list.
      result.add(buildSecretConfig(account,
                                   entry.getKey(), configValue));
    }

    // And any additional configs
    result.addAll(getAdditionalConfigs(account));

    return result.build();
  }

  /**
   * Subclasses overrides this method to build a credential config.
   *
   * This method is responsible for writing the final credential configs that
   * will be added to the evaluated configs list.
   *
   * @param account the external account from which to pull in the credential.
   * @param name the name of the credential.
   * @param configValue the value of the external account configuration that
   *     holds the credential.
   * @return the evaluated config
   */
  protected abstract EvaluatedConfig buildSecretConfig(
      DbExternalAccount account,
      String name, String configValue);

}
