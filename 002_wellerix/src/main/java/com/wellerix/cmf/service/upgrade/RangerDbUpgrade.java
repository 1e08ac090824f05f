/*
 * Ranger upgrade handler whose version comes from its constructor. It always requests the single
 * post-upgrade command UpgradeDatabase.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Runs Ranger's UpgradeDatabase command after the upgrade.
 */
public class RangerDbUpgrade extends AbstractUpgradeHandler {

  private final Release registeredVersion;

  public RangerDbUpgrade(Release registeredVersion) {
    super("RANGER");
    this.registeredVersion = registeredVersion;
  }

  @Override
  public Release getRegisteredVersion() {
    return registeredVersion;
  }

  @Override
  public List<String> getPostUpgradeCommandNames(CmfEntityManager em,
      DbService service, boolean isServiceUpgradeRolling) {
    // Returned whether or not the service upgrade is rolling, and without reading the service.
    return ImmutableList.of("UpgradeDatabase");

  }
}
