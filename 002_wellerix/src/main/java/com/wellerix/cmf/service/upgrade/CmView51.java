/*
 * Moves one stored view setting from the legacy landing-page key to the cluster-status key and
 * renames the view inside its JSON to match. It reads the setting through the user setting DAO,
 * parses it as a ViewVersion1, deletes the old key, then writes the renamed view under the new
 * key. A missing setting ends the upgrade early, and any exception is logged as a warning and
 * swallowed.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbUserSettingDao;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.enterprise.JsonUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Migrates the CM 5 landing page view to the CM 5.1 cluster status page
 * view by storing it again under the new view name.
 */
@RegisteredVersion("5.1")
public class CmView51 extends AbstractAutoUpgradeHandler {

  private static final Logger LOG = LoggerFactory.getLogger(CmView51.class);

  @VisibleForTesting
  static final String C5_LANDING_PAGE_VIEW_NAME = "LANDING_PAGE_VIEW";

  @VisibleForTesting
  static final String C51_CLUSTER_STATUS_PAGE_VIEW_NAME = "CLUSTER_STATUS_PAGE_VIEW";

  @VisibleForTesting
  static final String VIEW_PREFIX = "VIEW_PREFIX";

  @Override
  public void upgrade(UpgradeCmfEntityManager em,
      ServiceDataProvider sdp) {

    // Both checks run before any setting is touched, so a null or closed entity manager fails
    // fast.
    Preconditions.checkNotNull(em);
    Preconditions.checkArgument(em.isOpen(), "em must be open");

    DbUserSettingDao dao = em.getUserSettingDao(null);

    try {
      // The key is a plain concatenation with no separator, giving "VIEW_PREFIXLANDING_PAGE_VIEW".
      String viewJson = dao.get(VIEW_PREFIX + C5_LANDING_PAGE_VIEW_NAME);

      if (viewJson == null) {
        LOG.info("No legacy landing page view to migrate.");
        return;

      }

      // Parsing comes before the remove, so malformed JSON goes straight to the catch block and
      // the old entry stays in place.
      final ViewVersion1 view = JsonUtil.valueFromString(
          ViewVersion1.class, viewJson);
      dao.remove(VIEW_PREFIX + C5_LANDING_PAGE_VIEW_NAME);

      // The stored name is changed so that it matches the suffix of the key the view is written
      // under.
      view.setName(C51_CLUSTER_STATUS_PAGE_VIEW_NAME);

      dao.set(VIEW_PREFIX + C51_CLUSTER_STATUS_PAGE_VIEW_NAME,
          JsonUtil.valueAsString(view));
      LOG.info("Migrated legacy landing page view to new cluster page view.");
    } catch (Exception ex) {
      LOG.warn("Could not migrate legacy landing page view to new " +
          "cluster page view. The default cluster page view will be used.", ex);
    }
  }

  @Override
  public String getRevisionMessage(CmfEntityManager em) {
    return "Migrated Cloudera Manager views from version 5 to version 5.1";
  }

}
