package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Sentry upgrade handler that registers a post-upgrade command to upgrade the
 * database tables when the upgrade is not rolling.
 */
public class SentryDbUpgradeHandler extends AbstractUpgradeHandler {
  /**
   * The version comes in at construction and not from an annotation, so one class can be
   * registered for several Sentry releases.
   */
  private final Release registeredVersion;

  /**
   * Releases from this one onward are registered explicitly through the constructor.
   */
  static final Release EXPLICIT_REGISTRATION_SINCE = CdhReleases.CDH5_10_0;

  public SentryDbUpgradeHandler(Release registeredVersion) {
    super("SENTRY");
    this.registeredVersion = registeredVersion;
  }

  @Override
  public Release getRegisteredVersion() {
    return registeredVersion;
  }

  @Override
  protected boolean hasSingleDbToBackup() {
    return true;
  }

  @Override
  public List<String> getPostUpgradeCommandNames(CmfEntityManager em, DbService service,
                                                 boolean isServiceUpgradeRolling) {
    // No db update required during rolling upgrade
    if (isServiceUpgradeRolling) {
      return ImmutableList.of();
    }
    return ImmutableList.of("SentryUpgradeDbTables");
  }

}
