/*
 * Upgrade handler for HIVE that schedules HiveUpgradeMetastore after a non-rolling upgrade and
 * always schedules HiveValidateMetastore as the post-validation command.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleCommandServiceWrapper;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Handle post upgrade commands, to upgrade the metastore.
 */
@RegisteredVersion("5.12.0")
public class Hive512 extends AbstractUpgradeHandler {
  public Hive512() {
    super("HIVE");
  }

  @Override
  public List<String> getPostUpgradeCommandNames(CmfEntityManager em,
      DbService service, boolean isServiceUpgradeRolling) {
    // Skip metastore updates during rolling service update.
    if (isServiceUpgradeRolling) {
      return ImmutableList.of();
    }
    return ImmutableList.of(
        RoleCommandServiceWrapper.constructName("HiveUpgradeMetastore"));
  }

  /**
   * Unlike the upgrade command, validation is returned whether or not the upgrade was rolling,
   * since this method receives no rolling flag.
   */
  @Override
  public List<String> getPostUpgradePostValidationCommandNames(DbService service) {
    return ImmutableList.of(
        RoleCommandServiceWrapper.constructName("HiveValidateMetastore"));

  }
}
