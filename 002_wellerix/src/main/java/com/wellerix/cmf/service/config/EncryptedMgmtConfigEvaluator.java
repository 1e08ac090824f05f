/*
 * Wraps another AbstractConfigEvaluator and encrypts the non-empty values it produces, for
 * management role handlers only. The five-argument form builds a context and delegates to the
 * context form. That form checks the handler type, runs the wrapped evaluator, and then asks the
 * handler for a password taken from the configs. With a password, each non-empty value is replaced
 * by an encrypted entry. Without one, the wrapped results are returned unchanged.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.mgmt.BaseMgmtRoleHandler;
import com.wellerix.enterprise.crypto.EncryptUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

/**
 * This evaluator takes a normal configuration evaluator and encrypts the values for
 * management role handlers.
 */
public class EncryptedMgmtConfigEvaluator extends AbstractConfigEvaluator implements
    ConfigEvaluator {

  AbstractConfigEvaluator configEvaluator;

  public EncryptedMgmtConfigEvaluator(AbstractConfigEvaluator configEvaluator) {
    // The base fields are left null because every result comes from the wrapped configEvaluator.
    super(null, null);
    Preconditions.checkNotNull(configEvaluator);
    this.configEvaluator = configEvaluator;
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp,
      DbService service, DbRole role, RoleHandler rh,
      Map<String, Object> configs, String propertyName)
      throws ConfigGenException {
    // propertyName is dropped because the context form takes none.
    return evaluateConfig(ConfigEvaluationContext.of(sdp, service, role, rh, configs));
  }


  @Override
  public List<EvaluatedConfig> evaluateConfig(
      ConfigEvaluationContext ctx) throws ConfigGenException {
    // Any other handler type throws IllegalStateException before the wrapped evaluator runs.
    Preconditions
        .checkState(
            ctx.getRh() instanceof BaseMgmtRoleHandler,
            "The EncryptedMgmtConfigEvaluator can only be use for Mgmt role Handlers");
    BaseMgmtRoleHandler rh = (BaseMgmtRoleHandler) ctx.getRh();
    List<EvaluatedConfig> evaluatedConfigs = configEvaluator
        .evaluateConfig(ctx);
    String encryptionPassword = rh.getJceksPassword(ctx.getConfigs());
    // A null or empty password means no encryption, and the wrapped evaluator's list is returned
    // as is.
    if (encryptionPassword != null && !encryptionPassword.isEmpty()) {
      ImmutableList.Builder<EvaluatedConfig> encryptedConfigs = ImmutableList
          .builder();
      char[] encryptionPasswordChars = encryptionPassword.toCharArray();
      char[] valueChars = null;
      try {
        for (EvaluatedConfig ec : evaluatedConfigs) {
          String value = ec.getValue();
          if (value != null && !value.isEmpty()) {
            // Use role name and config name for the salt.
            String salt = ctx.getRole().getName() + ec.getName();
            valueChars = value.toCharArray();
            value = EncryptUtil.encrypt(encryptionPasswordChars, salt,
                valueChars);
            encryptedConfigs.add(ec.newEncryptedConfig(value));
          } else {
            // don't encrypt empty values.
            encryptedConfigs.add(ec);
          }
        }
      } catch (Exception e) {
        // A failure on any entry aborts the whole call, and no partly encrypted list is returned.
        throw new ConfigGenException(
            "Problem encrypting sensitive parameters", e);
      } finally {
        // clean up our in memory chars.
        EncryptUtil.cleanse(encryptionPasswordChars);
        if (valueChars != null) {
          EncryptUtil.cleanse(valueChars);
        }
      }

      return encryptedConfigs.build();
    } else {
      return evaluatedConfigs;
    }
  }
}
