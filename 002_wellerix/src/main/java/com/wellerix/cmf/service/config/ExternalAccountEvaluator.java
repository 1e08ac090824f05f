/*
 * Turns an account-name parameter into a list of text configs. It reads the account name from the
 * context, loads that external account, and emits one config for each parameter the account's type
 * handler declares. Each parameter needs an output name in ps2configName, and those in the
 * alternate-script set also carry that name as their alternate script name. A missing account name
 * or unknown account gives an empty list rather than an error.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.externalAccounts.ExternalAccountTypeHandler;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.python.google.common.base.Preconditions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple config evaluation helper, given an externalAccount ParamSpec, reads the external account and adds
 * all the extracted config as properties.
 */
public class ExternalAccountEvaluator extends AbstractGenericConfigEvaluator {
  private static Logger LOG = LoggerFactory.getLogger(ExternalAccountEvaluator.class);

  private final ExternalAccountParamSpec paramSpec;
  private final Map<ParamSpec<?>, String> ps2configName;
  private final ImmutableSet<ParamSpec<?>> alternateScriptNameSet;

  public ExternalAccountEvaluator(ExternalAccountParamSpec paramSpec, Map<ParamSpec<?>, String> ps2configName,
      ImmutableSet alternateScriptParamSpecs) {
    super(null, null);
    this.paramSpec = paramSpec;
    this.ps2configName = ps2configName;
    this.alternateScriptNameSet = alternateScriptParamSpecs;
  }

  public ExternalAccountEvaluator(ExternalAccountParamSpec paramSpec,
                                  Map<ParamSpec<?>, String> ps2configName) {
    this(paramSpec, ps2configName, ImmutableSet.of());
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext ctx, String propertyName)
      throws ConfigGenException {
    String accountName = ConfigEvaluatorHelpers.getParamSpecValue(ctx, paramSpec);
    if (accountName == null) {
      return ImmutableList.of();
    }

    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    DbExternalAccount account = cmfEM.findExternalAccountByName(accountName);
    if (account == null) {
      return ImmutableList.of();
    }

    ExternalAccountTypeHandler handler = ctx.getSdp().getServiceHandlerRegistry().getExternalAccountTypeHandler(account.getType());
    // Every stored account's type needs a registered handler; otherwise the evaluation fails with
    // IllegalStateException.
    Preconditions.checkState(handler != null);

    List<EvaluatedConfig> configs = Lists.newArrayList();
    // Loops over the handler's parameters, not the map's entries. Extra map entries are ignored,
    // while one missing name aborts the whole evaluation with ConfigGenException.
    for (ParamSpec<?> ps : handler.getConfigSpec().getParams()) {
      ParamSpec<Object> ops = (ParamSpec<Object>)ps;
      String configName = ps2configName.get(ps);
      if (configName == null) {
        throw new ConfigGenException("No config name defined to emit external account ParamSpec "
            + ps.getDisplayName());
      }
      String configValue;
      try {
        // Extracts the typed value from the account and renders it as config-file text. A parse
        // failure is rethrown unchecked as RuntimeException, not as ConfigGenException.
        configValue = ops.toConfigFileString(ops.extract(account));
      } catch (ParamParseException e) {
        throw new RuntimeException(e);
      }
      // Listed parameters reuse their config name as the alternate script name; all others get a
      // plain config with default flags.
      if (alternateScriptNameSet.contains(ps)) {
        configs.add(EvaluatedConfig.builder(configName, configValue)
            .alternateScriptName(configName).build());
      } else {
        configs.add(new EvaluatedConfig(configName, configValue));
      }
    }

    return configs;
  }

}
