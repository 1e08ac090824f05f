package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.version.VersionString;

/**
 * Each handler runs once, when the persisted schema version is older than the version it returns.
 */
public interface AutoUpgradeHandler extends RegisteredVersionAware<VersionString> {

  /**
   * Upgrades the database to the current schema (by using an
   * UpgradeCmfEntityManager instead of a regular CmfEntityManager).
   */
  void upgrade(UpgradeCmfEntityManager em, ServiceDataProvider sdp);

  /**
   * Returns the target version this auto upgrade handler migrates the data to.
   */
  @Override
  VersionString getRegisteredVersion();

  /**
   * @return A message describing what the upgrade errand did. It can be
   * {@code null}.
   */
  String getRevisionMessage(CmfEntityManager em);
}
