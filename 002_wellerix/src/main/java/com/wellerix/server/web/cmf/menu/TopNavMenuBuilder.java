/*
 * Assembles the top navigation bar: getMenuItems gathers the main menus and getViewMenuItems
 * builds the charts and dashboards menu. Both first collect lightweight MenuEntry records in an
 * immutable list, chosen from the current user's global authorities, licensed features and
 * environment. They then pass the list to convertToMenuItems, which turns each entry into a
 * divider, a plain link or a composite link with children. The hosts, settings and backup
 * sub-menus come from builders created once for the class, each constructed with this class's
 * event category.
 */
package com.wellerix.server.web.cmf.menu;

import com.wellerix.cmf.Environment;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.bdr2.BDRMenuHelper;
import com.wellerix.server.web.cmf.view.View;
import com.wellerix.server.web.cmf.view.ViewUtils;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.menu.CompositeMenuItem;
import com.wellerix.server.web.common.menu.DividerMenuItem;
import com.wellerix.server.web.common.menu.LinkMenuItem;
import com.wellerix.server.web.common.menu.MenuItem;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

/**
 * Builds the top navigation menu.
 */
public class TopNavMenuBuilder {

  /**
   * Event category placed on every link built here and passed to the shared builders.
   */
  public static final String EVENT_CATEGORY = "Top Nav Menu";
  private static final String DASHBOARD_CLICKED_EVENT = "Dashboard Clicked";

  // Shared across the whole top nav.
  private static final SettingsMenuBuilder settingsMenuBuilder =
      new SettingsMenuBuilder(EVENT_CATEGORY);
  private static final HostsMenuBuilder hostsMenuBuilder =
      new HostsMenuBuilder(EVENT_CATEGORY);
  private static final BDRMenuHelper bdrMenuHelper =
      new BDRMenuHelper(EVENT_CATEGORY);

  /**
   * Looked up during class initialization, so AppContext must already be able to supply this bean
   * the first time the class is used.
   */
  private static final ScmParamTrackerStore scmParamTrackerStore =
      AppContext.getBeanByClass(ScmParamTrackerStore.class);

  /**
   * Holds one entry before conversion. Which constructor is used fixes type as LINK, COMPOSITE or
   * DIVIDER, and convertToMenuItems reads that type to choose the menu item class.
   */
  private static class MenuEntry {
    final String url;
    final String id;
    final List<MenuItem> children;
    final String type;
    final String label;
    final String dataEvent;

    List<MenuItem> getChildren() {
      return children;
    }

    MenuEntry(String label, String url, String dataEvent) {
      this.label = label;
      this.url = url;
      this.id = null;
      this.children = null;
      this.type = "LINK";
      this.dataEvent = dataEvent;
    }

    MenuEntry(String label, String id, String dataEvent, List<MenuItem> children) {
      this.label = label;
      this.url = "#";
      this.id = id;
      this.children = children;
      this.type = "COMPOSITE";
      this.dataEvent = dataEvent;
    }

    MenuEntry() {
      this.label = null;
      this.url = null;
      this.id = null;
      this.children = null;
      this.type = "DIVIDER";
      this.dataEvent = null;
    }
  }

  /**
   * Keeps the input order. Every non-divider link gets the event category, and the id and
   * data-event attributes are set only when non-null, so LINK entries never receive an id
   * attribute. A COMPOSITE entry whose children are null falls back to a LinkMenuItem.
   */
  private static List<MenuItem> convertToMenuItems(List<MenuEntry> menuEntries) {
    List<MenuItem> menuItems = Lists.newLinkedList();
    for (MenuEntry menuEntry : menuEntries) {
      if ("DIVIDER".equals(menuEntry.type)) {
        menuItems.add(new DividerMenuItem());
      } else {
        Link link = new Link(menuEntry.label, menuEntry.url);
        link.setId(menuEntry.id);
        link.setDataEventCategory(EVENT_CATEGORY);
        if (menuEntry.id != null) {
          link.setAttr("id", menuEntry.id);
        }
        if (menuEntry.dataEvent != null) {
          link.setAttr("data-event", menuEntry.dataEvent);
        }

        if ("COMPOSITE".equals(menuEntry.type) && menuEntry.getChildren() != null) {
          menuItems.add(new CompositeMenuItem(link, menuEntry.getChildren()));
        } else {
          menuItems.add(new LinkMenuItem(link));
        }
      }
    }
    return menuItems;
  }

  /**
   * Get menu items for the top nav.
   */
  public List<MenuItem> getMenuItems() {
    // Disabled "loading" placeholders for the Clusters and Charts menus.
    final Link loadingClustersLink = new Link(I18n.t("label.loading"), "#");
    loadingClustersLink.setDisabled(true);
    loadingClustersLink.setAttr("id", "clustersLinks");
    final LinkMenuItem loadingClusters = new LinkMenuItem(loadingClustersLink);

    final Link loadingChartsLink = new Link(I18n.t("label.loading"), "#");
    loadingChartsLink.setDisabled(true);
    loadingChartsLink.setAttr("id", "chartsLinks");
    final LinkMenuItem loadingCharts = new LinkMenuItem(loadingChartsLink);

    ImmutableList.Builder<MenuEntry> builder = ImmutableList.builder();

    // The Clusters and Charts menus get only their disabled placeholder as a child; each
    // placeholder's id attribute matches the id given to its composite entry.
    builder.add(new MenuEntry(I18n.t("label.clusters"), "clustersLinks", "Clusters",
            ImmutableList.<MenuItem>of(loadingClusters)));
    if (CurrentUser.hasGlobalAuthority("ROLE_USER")) {
      // Hosts.
      builder.add(new MenuEntry(I18n.t("label.hosts"), "hostsLinks", "Hosts",
              hostsMenuBuilder.getMenuItems()));
    }

    builder.add(new MenuEntry(I18n.t("label.diagnostics"), "diagnoseLinks",
            "Diagnostics", getDiagnoseMenuItems()));

    if (CurrentUser.hasGlobalAuthority("AUTH_AUDITS")) {
      builder.add(new MenuEntry(I18n.t("label.audits"), "/cmf/audits/", "Audits"));
    }

    builder.add(new MenuEntry(I18n.t("label.charts"), "chartsLinks",
            "Charts", ImmutableList.<MenuItem>of(loadingCharts)));

    FeatureManager featureMgr = AppContext.getBeanByClass(FeatureManager.class);
    if (featureMgr.hasFeature(ProductState.Feature.BDR)
        && CurrentUser.hasGlobalAuthority("AUTH_BDR_ADMIN")) {
      builder.add(new MenuEntry(I18n.t("label.backup"), "bdrLinks", "Backup", getBDRMenuItems()));
    }

    // Administration is added only when SettingsMenuBuilder returns at least one item, so a user
    // with none of its authorities gets no empty menu.
    List<MenuItem> settingsItems = settingsMenuBuilder.getMenuItems();
    if (!settingsItems.isEmpty()) {
      builder.add(new MenuEntry(
          I18n.t("label.administration"), "adminLinks", "Administration", settingsItems));
    }

    boolean hasAdminAuthority = CurrentUser.hasGlobalAuthority("ROLE_ADMIN");
    boolean hasPrivateCloudFeature = featureMgr.hasFeature(ProductState.Feature.CDP_PRIVATE_CLOUD);
    ScmParams.CdpEnv cdpEnv = scmParamTrackerStore.get(ScmParams.CDP_ENV);
    boolean isPublicCloud = ScmParams.CdpEnv.PUBLIC_CLOUD.equals(cdpEnv);
    // All three conditions must hold. For example, an admin with the feature whose CDP_ENV is
    // PUBLIC_CLOUD gets no entry, while a null CDP_ENV counts as not public cloud. Inside this
    // branch hasAdminAuthority is true, so createIfEmpty is always true in the URL.
    if (hasAdminAuthority && hasPrivateCloudFeature && !isPublicCloud) {
      builder.add(new MenuEntry(I18n.t("label.privateCloud"),
          CmfPath.buildGetUrl("/cmf/cdpPrivate/index",
              ImmutableMap.of("createIfEmpty", hasAdminAuthority)),
          "CDP Private"));
    }

    if (Environment.getDevMode()) {
      // Debug menu item.

      builder.add(new MenuEntry(I18n.t("label.debug"), CmfPath.getDebugLink(), "Debug"));
    }
    return convertToMenuItems(builder.build());

  }

  /**
   * Events and Logs are always present and the server log link is appended only for global
   * ROLE_ADMIN, giving the order Events, Logs, Server Log.
   */
  private List<MenuItem> getDiagnoseMenuItems() {
    ImmutableList.Builder<MenuEntry> builder = ImmutableList.builder();

    builder.add(new MenuEntry(I18n.t("label.events"), "/cmf/events", "Events"))
        .add(new MenuEntry(I18n.t("label.logs"), "/cmf/process/all/logs/search", "Logs"));

    // Only admin can access the server UI logs.
    if (CurrentUser.hasGlobalAuthority("ROLE_ADMIN")) {
      builder.add(new MenuEntry(I18n.t("label.serverLog"), CmfPath.getServerLogLink(),
              "ServerLog"));
    }

    List<MenuEntry> diagnoseMenuEntries = builder.build();
    return convertToMenuItems(diagnoseMenuEntries);
  }

  private List<MenuItem> getBDRMenuItems() {
    return bdrMenuHelper.getTopLevelMenuItems();
  }

  /**
   * Get view menu items for the top nav.
   */
  public List<MenuItem> getViewMenuItems(Map<String, View> myViewNames, Map<String, View> otherViewNames,
      int limit) {
    ImmutableList.Builder<MenuEntry> builder = ImmutableList.builder();

    builder.add(new MenuEntry(I18n.t("label.chartBuilder"),
            CmfPath.View.buildGetUrl("search"), "ChartsBuilder"));

    // The Dashboards link sits between two dividers and appears for dashboard users or global
    // ROLE_USER holders. Create Dashboard also needs dashboard-user status and opens the manage
    // page with the #new=true fragment.
    boolean canManage = ViewUtils.isDashboardUser();
    boolean hasGlobalViewAuthority = CurrentUser.hasGlobalAuthority("ROLE_USER");
    if (canManage || hasGlobalViewAuthority) {
      builder.add(new MenuEntry());
      builder.add(new MenuEntry(I18n.t("label.dashboards"),
              CmfPath.View.buildGetUrl("manage"), "Dashboards"));
      builder.add(new MenuEntry());
    }
    if (canManage) {
      builder.add(new MenuEntry(I18n.t("ui.dashboard.create"),
          CmfPath.View.buildGetUrl("manage") + "#new=true", "Create Dashboard"));
    }
    // allowed is one budget shared by both maps: own views come first, each map in its key
    // iteration order. The post-decrement tests the old value, so with limit 3, two own views and
    // five others, own views see 3 and 2, the first other view sees 1, and the rest see 0 or less.
    // That gives three dashboards, and a limit of zero or below adds none.
    int allowed = limit;
    for (String viewName : myViewNames.keySet()) {
      if (allowed-- > 0) {
        builder.add(new MenuEntry(viewName, CmfPath.View.buildViewPageUrl(viewName), DASHBOARD_CLICKED_EVENT));
      }
    }
    for (String viewName : otherViewNames.keySet()) {
      if (allowed-- > 0) {
        builder.add(new MenuEntry(viewName, CmfPath.View.buildViewPageUrl(viewName), DASHBOARD_CLICKED_EVENT));
      }
    }

    return convertToMenuItems(builder.build());
  }

}
