/*
 * Gives the 5.12.0 upgrade one confirmation, with a title and a confirmation text resolved through
 * I18n from two message keys.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;

import java.util.List;

@RegisteredVersion("5.12.0")
public class Impala512 extends AbstractUpgradeHandler {
  public Impala512() {
    super("IMPALA");
  }

  public enum I18nKeys implements I18nKey {
    BDR_NOT_REPLICATING_IMPALA_UDFS,
    BDR_NOT_REPLICATING_IMPALA_UDFS_CONFIRMATION;

    @Override
    public String getKey() {
      // Example: BDR_NOT_REPLICATING_IMPALA_UDFS gives
      // "message.command.cluster.upgrade.impala.cdh512.bdr_not_replicating_impala_udfs".
      return "message.command.cluster.upgrade.impala.cdh512." + name().toLowerCase();
    }

    @Override
    public int getNumArgs() {
      return 0;
    }
  }

  @Override
  public List<ConfirmInfo> getConfirmations(DbService service) {
    // Both texts are translated on each call, and the returned list is immutable.
    return ImmutableList.of(new ConfirmInfo(
        I18n.t(I18nKeys.BDR_NOT_REPLICATING_IMPALA_UDFS),
        I18n.t(I18nKeys.BDR_NOT_REPLICATING_IMPALA_UDFS_CONFIRMATION)));
  }
}
