/*
 * Upgrade step to 5.0.0 for the SQOOP service that reports a single database to back up and picks
 * its post-upgrade commands by upgrade mode.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Handles upgrades of the Sqoop service to version 5.0.
 */
@RegisteredVersion("5.0.0")
public class Sqoop4_5 extends AbstractUpgradeHandler {
  public Sqoop4_5(ServiceDataProvider sdp) {
    super("SQOOP");
  }

  @Override
  protected boolean hasSingleDbToBackup() {
    return true;
  }

  @Override
  public List<String> getPostUpgradeCommandNames(CmfEntityManager em,
      DbService service, boolean isServiceUpgradeRolling) {

    // For example, isServiceUpgradeRolling=false yields the single command SqoopServerUpgrade,
    // while true yields an empty list.
    if (isServiceUpgradeRolling) {
      // No post-upgrade commands for rolling upgrades.
      return ImmutableList.of();
    } else {
      return ImmutableList.of("SqoopServerUpgrade");
    }
  }
}
