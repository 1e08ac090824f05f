/*
 * Builds the Home menu. The Status link always comes first and All Recent Commands always comes
 * last. Between them, users with the global ROLE_USER authority also get All Health Issues and a
 * Configuration dropdown. That dropdown lists configuration issues, then all alerts and the sorted
 * common config operations, and after a divider the three other operations. Top-level links made
 * by createMenuItem carry a CSS class and EVENT_CATEGORY. The alert and operation links inside the
 * dropdown carry neither.
 */
package com.wellerix.server.web.cmf.menu;

import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.config.CommonConfigOperation;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.menu.CompositeMenuItem;
import com.wellerix.server.web.common.menu.DividerMenuItem;
import com.wellerix.server.web.common.menu.LinkMenuItem;
import com.wellerix.server.web.common.menu.MenuItem;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Responsible for building the Home menu for Cloudera Manager.
 */
public class HomeMenuBuilder {

  /**
   * Event category applied by createMenuItem to each link it creates.
   */
  public static final String EVENT_CATEGORY = "Home Menu";

  /**
   * The constructor fills both fields from the provider fetched from the application context.
   */
  ServiceDataProvider sdp;
  CurrentUserManager um;

  public HomeMenuBuilder() {
    sdp = AppContext.getBeanByClass(ServiceDataProvider.class);
    um = sdp.getCurrentUserManager();
  }

  public List<MenuItem> getMenuItems() {
    List<MenuItem> menuItems = Lists.newLinkedList();
    menuItems.add(createMenuItem(I18n.t("label.status"), "home-status",
    CmfPath.AggregateStatus.buildGetUrl("home")));

    // Without ROLE_USER the menu holds only Status and All Recent Commands.
    if (CurrentUser.hasGlobalAuthority("ROLE_USER")) {
      // View All Health Issues
      menuItems.add(createMenuItem(I18n.t("label.allHealthIssues"),
          "health-menu-tab", CmfPath.AggregateStatus.buildGetUrl("allHealthIssues")));

      // View cluster configs
      List<MenuItem> configMenuItems = Lists.newArrayList();

      // Configurations Tab
      configMenuItems.add(createMenuItem(I18n.t("label.configurationIssues"),
          "configuration-menu-tab",
          CmfPath.AggregateStatus.buildGetUrl("allConfigurationIssues")));

      // Separates the configuration issues entry from alerts and the common operations.
      configMenuItems.add(new DividerMenuItem());

      // View all alerts
      Link configAlertsLink =
          new Link(I18n.t("label.alerts"), CmfPath.getAllAlertsLink());
      configMenuItems.add(new LinkMenuItem(configAlertsLink));

      // Common Config tasks menu
      addConfigOptions(configMenuItems, getCommonConfigOperations());

      configMenuItems.add(new DividerMenuItem());

      // Additional config tasks menu
      addConfigOptions(configMenuItems, getOtherConfigOperations());

      // "#" is a placeholder target for the dropdown header. The composite gets the same class as
      // the configuration issues link.
      Link link = new Link(I18n.t("label.configuration"), "#");
      CompositeMenuItem configMenuItem =
          new CompositeMenuItem(link, configMenuItems);
      configMenuItem.setClazz("configuration-menu-tab");
      menuItems.add(configMenuItem);
    }

    // All Recent Commands
    menuItems.add(createMenuItem(I18n.t("label.allRecentCommands"),
      "commands-menu-tab", CmfPath.Commands.getFullUrl("commands")));
    return menuItems;
  }

  /**
   * Wraps each link in a LinkMenuItem, keeping the input order.
   */
  private static List<MenuItem> convertLinksToMenuItems(List<Link> links) {
    List<MenuItem> result = Lists.newLinkedList();
    for (Link link : links) {
      result.add(new LinkMenuItem(link));
    }
    return result;
  }

  /**
   * The link text is the operation's translated name, and the URL is built from the operation
   * itself.
   */
  private static Link getConfigLink(CommonConfigOperation operation) {
    return new Link(operation.getI18nName(),
        CmfPath.GenericConfig.buildUrlForAllConfig(operation));
  }

  private static List<Link> getConfigLinks(
      List<CommonConfigOperation> operations) {
    List<Link> links = Lists.newLinkedList();
    for (CommonConfigOperation operation : operations) {
      links.add(getConfigLink(operation));
    }
    return links;
  }

  /**
   * Makes a top-level entry whose link carries both the given CSS class and the Home Menu event
   * category.
   */
  private MenuItem createMenuItem(String text, String clazz, String url) {
    Link link = new Link(text, url);
    link.setClazz(clazz);
    link.setDataEventCategory(EVENT_CATEGORY);
    return new LinkMenuItem(link);
  }

  private static void addConfigOptions(List<MenuItem> tasks,
      List<CommonConfigOperation> operations) {
    // Appends the operation links after the items already in tasks, in the order of the operations
    // list.
    tasks.addAll(convertLinksToMenuItems(getConfigLinks(operations)));
  }

  public static List<CommonConfigOperation> getCommonConfigOperations() {
    // The twelve operations go through sortedValues, so its result, not the order written here,
    // decides the display order.
    return CommonConfigOperation.sortedValues(ImmutableList.of(
        CommonConfigOperation.ALL_DISK_SPACE_THRESHOLDS,
        CommonConfigOperation.ALL_DATABASES,
        CommonConfigOperation.ALL_SERVICE_DEPENDENCIES,
        CommonConfigOperation.ALL_LOCAL_DATA_DIRS_AND_FILES,
        CommonConfigOperation.ALL_LOG_DIRECTORIES,
        CommonConfigOperation.ALL_NAVIGATOR,
        CommonConfigOperation.ALL_PORT_CONFIGURATIONS,
        CommonConfigOperation.ALL_PROXY_USERS_AND_GROUPS,
        CommonConfigOperation.ALL_TLS_SETTINGS,
        CommonConfigOperation.ALL_METRIC_FILTERS,
        CommonConfigOperation.ALL_MEMORY_SETTINGS,
        CommonConfigOperation.ALL_SUPPRESSED_NOTIFICATIONS));
  }

  public static List<CommonConfigOperation> getOtherConfigOperations() {
    // Returned in this fixed order, unsorted, as an immutable list.
    return ImmutableList.of(
        CommonConfigOperation.ALL_NON_DEFAULT_VALUES,
        CommonConfigOperation.ALL_NON_UNIFORM_VALUES,
        CommonConfigOperation.ALL_SAFETY_VALVES);
  }
}
