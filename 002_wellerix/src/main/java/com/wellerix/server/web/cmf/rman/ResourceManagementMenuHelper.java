/*
 * Builds the ordered tab links for a cluster's resource management pages. Each tab pairs a
 * translated label with a URL built from the cluster and a tab path segment, and every call
 * returns a new list.
 */
package com.wellerix.server.web.cmf.rman;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.menu.LinkMenuItem;
import com.wellerix.server.web.common.menu.MenuItem;
import com.google.common.collect.Lists;

import java.util.List;

public class ResourceManagementMenuHelper {

  /**
   * The label key and path segment are separate arguments, so a tab's label and URL need not
   * match, though both calls here use matching names such as label.status with status.
   */
  private LinkMenuItem getMenuItem(String labelKey, DbCluster cluster,
          String path) {
    LinkMenuItem item = new LinkMenuItem(I18n.t(labelKey),
      CmfPath.ResourceManagement.buildGetUrl(cluster, path));
    return item;
  }

  public List<MenuItem> getMenuItems(DbCluster cluster) {
    List<MenuItem> result = Lists.newLinkedList();
    result.add(getMenuItem("label.status", cluster, "status"));
    // Only global admins may see the configuration tab.
    if (CurrentUser.hasGlobalAuthority("ROLE_ADMIN")) {
      result.add(getMenuItem("label.configuration", cluster, "configuration"));
    }
    return result;
  }
}
