/*
 * Upgrade handler for HIVE that asks the user to confirm a partition check before upgrading. It
 * reports a single database to back up and schedules HiveUpgradeMetastore after a non-rolling
 * upgrade.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleCommandServiceWrapper;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;

import java.util.List;

// Upgrades the metastore schema for CDH 5.2 deploys
@RegisteredVersion("5.2.0")
public class Hive52
    extends AbstractUpgradeHandler {

  /**
   * Message keys for the confirmation dialog. Each maps to its lowercased name under the cdh52
   * prefix and takes no arguments; for example, CHECK_PARTITIONS becomes
   * message.command.cluster.upgrade.hive.cdh52.check_partitions.
   */
  public static enum I18nKeys implements I18nKey {
    CHECK_PARTITIONS,
    CHECK_PARTITIONS_CONFIRMATION
    ;

    @Override
    public String getKey() {
      return "message.command.cluster.upgrade.hive.cdh52." + name().toLowerCase();
    }

    @Override
    public int getNumArgs() {
      return 0;
    }
  }

  public Hive52(ServiceDataProvider sdp) {
    super("HIVE");
  }

  @Override
  protected boolean hasSingleDbToBackup() {
    return true;
  }

  @Override
  public List<ConfirmInfo> getConfirmations(DbService service) {
    // Always exactly one confirmation, title first and body second, whatever the service's state.
    return ImmutableList.of(
      new ConfirmInfo(
          I18n.t(I18nKeys.CHECK_PARTITIONS),
          I18n.t(I18nKeys.CHECK_PARTITIONS_CONFIRMATION)));
  }

  @Override
  public List<String> getPostUpgradeCommandNames(CmfEntityManager em,
      DbService service, boolean isServiceUpgradeRolling) {
    // skip metastore updates during rolling service update
    if (isServiceUpgradeRolling) {
      return ImmutableList.of();
    }
    return ImmutableList.of(
        RoleCommandServiceWrapper.constructName("HiveUpgradeMetastore"));
  }
}
