/*
 * Blocks the 5.10.0 upgrade while the Impala service still has any Llama role, by returning one
 * error validation. With no Llama roles it returns an empty collection.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

@RegisteredVersion("5.10.0")
public class Impala510 extends AbstractUpgradeHandler {
  public Impala510() {
    super("IMPALA");
  }

  @VisibleForTesting
  enum I18nKeys implements I18nKey {
    NO_UPGRADE_WITH_LLAMA;

    @Override
    public String getKey() {
      // The key is a fixed prefix plus the lower-cased constant name, e.g. NO_UPGRADE_WITH_LLAMA
      // gives "message.command.cluster.upgrade.impala.no_upgrade_with_llama".
      return "message.command.cluster.upgrade.impala." + name().toLowerCase();
    }

    @Override
    public int getNumArgs() {
      // Zero matches the MessageWithArgs.of call, which passes only the key.
      return 0;
    }
  }

  @Override
  public ValidationCollection getPreUpgradeValidations(DbService impala, CmfEntityManager em) {
    ValidationCollection validations = new ValidationCollection();
    // One Llama role is enough, and the error is added once as a single-item list however many
    // roles exist.
    if (!impala.getRolesWithType(ImpalaServiceHandler.RoleNames.LLAMA.name()).isEmpty()) {
      Validation v = Validation.error(ValidationContext.of(impala),
          MessageWithArgs.of(I18nKeys.NO_UPGRADE_WITH_LLAMA));
      validations.add(ImmutableList.of(v));
    }
    return validations;
  }
}
