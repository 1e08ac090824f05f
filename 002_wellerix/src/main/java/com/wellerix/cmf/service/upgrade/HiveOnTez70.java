package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleCommandServiceWrapper;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.upgrade.annotations.MigrationHandler;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Add HiveMigrateTables command if HiveOnTez is present. This command should run
 * as part of the 7.0.0 upgrade.
 */
@MigrationHandler
@RegisteredVersion("7.0.0")
public class HiveOnTez70 extends AbstractUpgradeHandler {
  /**
   * Stored but not used by this handler.
   */
  private ServiceDataProvider sdp;

  public HiveOnTez70(ServiceDataProvider sdp) {
    // Targets the HIVE_ON_TEZ service type, not HIVE.
    super("HIVE_ON_TEZ");
    this.sdp = sdp;
  }

  @Override
  public List<String> getPostUpgradeCommandNames(CmfEntityManager em, DbService service,
      boolean isServiceUpgradeRolling) {
    // Schedule this command everytime, isServiceUpgradeRolling parameter is irrelevant
    return ImmutableList.of(RoleCommandServiceWrapper.constructName("HiveMigrateTables"));
  }
}
