/*
 * Builds the backup and replication entries for the application menu. The replication schedules
 * and snapshot policies links are always added, in that order. A peers link follows only when the
 * PEERS feature is enabled and the current user holds the global ROLE_ADMIN authority. Every link
 * is tagged with the data event category given to the constructor.
 */
package com.wellerix.server.web.cmf.bdr2;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.menu.LinkMenuItem;
import com.wellerix.server.web.common.menu.MenuItem;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Helper methods for backup and replication items in the application menu.
 */
public class BDRMenuHelper {

	/**
	 * Set on every link built by getMenuItem.
	 */
	private final String dataEventCategory;
	
	public BDRMenuHelper(String dataEventCategory) {
		this.dataEventCategory = dataEventCategory;
	}
	
    /**
     * Get the items for the top level menu.
     */
    public List<MenuItem> getTopLevelMenuItems() {
      // The feature manager is looked up from the application context on every call instead of
      // being cached.
      ServiceDataProvider sdp =
          AppContext.getBeanByClass(ServiceDataProvider.class);
      FeatureManager fm = sdp.getFeatureManager();

      List<MenuItem> result = Lists.newLinkedList();
      result.add(
          getMenuItem(
              I18n.t("label.bdr.replicationSchedules"),
              getReplicationSchedulesPageUrl()));
      result.add(
          getMenuItem(
              I18n.t("label.bdr.snapshotPolicies"),
              getSnapshotsPageUrl()));


      // Both checks must pass: the feature is checked first, then the user's global authority.
      if (fm.hasFeature(ProductState.Feature.PEERS)
          && CurrentUser.hasGlobalAuthority("ROLE_ADMIN")) {
        result.add(
            getMenuItem(I18n.t("label.peers"), CmfPath.getPeersLink()));
      }

      return result;
    }
    
    private MenuItem getMenuItem(String text, String url) {
      Link link = new Link(text, url);
      link.setDataEventCategory(dataEventCategory);
      LinkMenuItem menuItem = new LinkMenuItem(link);
      return menuItem;
    }
    
    
    /**
     * Both page URLs are built under the BDR2 path with no query parameters; they differ only in
     * the page segment.
     */
    private static String getSnapshotsPageUrl() {
        return CmfPath.BDR2.buildGetUrl("snapshots", null);
    }

    private static String getReplicationSchedulesPageUrl() {
        return CmfPath.BDR2.buildGetUrl("replication", null);
    }
}
