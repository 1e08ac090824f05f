package com.wellerix.server.web.cmf.menu;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.server.web.cmf.CmfPath.Type;
import com.wellerix.server.web.cmf.include.EntityLinkHelper;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.menu.DividerMenuItem;
import com.wellerix.server.web.common.menu.MenuItem;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Helper to create menu items for the hosts.
 */
public class HostMenuBuilder {

  /**
   * Create the set of top level tabs.
   */
  private static ImmutableMap<Type, String> getMainTopLevelTabs(DbHost host) {
    // ImmutableMap keeps insertion order, so the order of these puts is the order the tabs appear
    // in the menu.
    ImmutableMap.Builder<Type, String> builder = new ImmutableMap.Builder<Type, String>();
    builder.put(Type.STATUS, "label.status");
    builder.put(Type.CONFIG, "label.configuration");
    builder.put(Type.PROCESSES, "label.processes");
    builder.put(Type.RESOURCES, "label.resources");
    builder.put(Type.COMPONENTS, "label.components");
    builder.put(Type.COMMANDS, "label.commands");
    builder.put(Type.CHARTS, "label.chartslibrary");
    // The audits tab is added only when the current user holds AUTH_AUDITS for this host;
    // otherwise it is absent from both the menu and the selected-tab lookup.
    if (CurrentUser.hasAuthorityForHost(host, "AUTH_AUDITS")) {
      builder.put(Type.HISTORY, "label.audits");
    }
    return builder.build();
  }

  /**
   * All the icons used for the menu items.
   */
  private static final ImmutableMap<Type, String> tabIcons = ImmutableMap.of();

  /**
   * Get top level menu items.
   *
   * @param host Hosts for which to prepare the menu.
   * @return List of menu items, never null.
   */
  public List<MenuItem> getTopLevelMenuItems(DbHost host) {
    // The tabs, then one divider, then at most one quick-links menu are appended in that order.
    List<MenuItem> ret = Lists.newLinkedList();

    // Build the basic set of tabs/links
    ret.addAll(MenuBuilderHelper.getMenuItems(host, getMainTopLevelTabs(host), tabIcons));

    // Add a divider
    ret.add(new DividerMenuItem());

    // Build extra stuff.
    String dataEventCategory = MenuBuilderHelper.getTypeForAnalytics(host);

    // Quick links
    String label = I18n.t("label.quickLinks");
    List<Link> quickLinks = EntityLinkHelper.getQuickLinks(host);
    List<Link> eventSearchLinks =
        EntityLinkHelper.getEventSearchLinks(host, /* startTime= */ 0L, /* endTime= */ 0L);
    // A linked map keeps the unlabelled quick links ahead of the event search group when the menu
    // is built.
    Map<String, List<Link>> linksGroupByLabel = Maps.newLinkedHashMap();
    // The empty key means this group is rendered without a label heading.
    linksGroupByLabel.put("", quickLinks);
    linksGroupByLabel.put(I18n.t("label.eventSearch"), eventSearchLinks);
    // buildMenuFromLinksGroup returns null when both groups are empty, and addIgnoreNull then
    // leaves the list unchanged.
    CollectionUtils.addIgnoreNull(ret,
        MenuBuilderHelper.buildMenuFromLinksGroup(label, linksGroupByLabel, dataEventCategory));
    return ret;
  }

  /**
   * Get the text to show for the selected top-level tab.
   *
   * @param host The host for which to build the menu items.
   * @param selectedPathType The path type.
   * @return Text to show for the selected tab, never null
   */
  public final String getTopLevelSelectedTabText(DbHost host, final Type selectedPathType) {

    // The map is rebuilt per call, so a HISTORY tab without the audits authority gives a null key
    // here.
    final String key = getMainTopLevelTabs(host).get(selectedPathType);
    return getLabel(key);
  }

  /**
   * Get the label.
   *
   * @param key Key to get resource string.
   * @return resource string.
   */
  private String getLabel(String key) {
    // An unknown or unauthorized tab type yields an empty string rather than null.
    if (key == null) {
      return "";
    }
    return I18n.t(key);
  }
}
