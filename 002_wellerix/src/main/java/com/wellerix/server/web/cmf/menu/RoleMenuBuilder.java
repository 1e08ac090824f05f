package com.wellerix.server.web.cmf.menu;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmon.kaiser.SubjectType;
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
 * Helper to create menu items for the roles.
 */
public class RoleMenuBuilder {

  /**
   * Create the set of top level tabs.
   */
  private static final ImmutableMap<Type, String>
    getMainTopLevelTabs(DbRole role) {

    ImmutableMap.Builder<Type, String> builder =
      new ImmutableMap.Builder<Type, String>();

    // The insertion order below is the order the tabs appear in the menu.
    String serviceType = role.getService().getServiceType();
    String roleType = role.getRoleType();
    builder.put(Type.STATUS, "label.status");
    builder.put(Type.CONFIG, "label.configuration");
    builder.put(Type.PROCESSES, "label.processes");
    builder.put(Type.COMMANDS, "label.commands");
    // The charts tab appears only for role types that SubjectType reports as monitored.
    if (SubjectType.isMonitoredRoleType(serviceType, roleType)) {
      builder.put(Type.CHARTS, "label.chartslibrary");
    }
    if (CurrentUser.hasAuthorityForRole(role, "AUTH_AUDITS")) {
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
   * @param role Role for which to prepare the menu.
   * @param rh Handler of the role.
   *
   * @return List of menu items, never null.
   */
  public List<MenuItem> getTopLevelMenuItems(DbRole role,
                                             RoleHandler rh) {
    List<MenuItem> ret = Lists.newLinkedList();
    // Build the basic set of tabs/links
    ret.addAll(MenuBuilderHelper.getMenuItems(role, getMainTopLevelTabs(role), tabIcons));

    // Add a divider
    ret.add(new DividerMenuItem());

    // Build extra stuff.
    String label;
    List<Link> links;
    // Role Logs
    label = I18n.t("label.logFiles");
    // The 0L argument is passed straight to getRoleLogLinks.
    links = EntityLinkHelper.getRoleLogLinks(role, rh, I18n.t("label.roleLogFile"), 0L);
    String dataEventCategory = MenuBuilderHelper.getTypeForAnalytics(role);
    // Each section is skipped when it has no links; a single link is added as a plain item rather
    // than a submenu.
    CollectionUtils.addIgnoreNull(ret, MenuBuilderHelper.buildMenuFromLinks(label, links, dataEventCategory));

    // Stacks
    label = I18n.t("label.stacksLogs");
    links = EntityLinkHelper.getStacksLinks(rh, role);
    CollectionUtils.addIgnoreNull(ret, MenuBuilderHelper.buildMenuFromLinks(label, links, dataEventCategory));

    // Web UI
    label = I18n.t("label.webui");
    links = EntityLinkHelper.getWebUILinks(role);
    CollectionUtils.addIgnoreNull(ret, MenuBuilderHelper.buildMenuFromLinks(label, links, dataEventCategory));

    // Quick Links
    label = I18n.t("label.quickLinks");
    List<Link> quickLinks = EntityLinkHelper.getQuickLinks(role);
    List<Link> eventSearchLinks =
        EntityLinkHelper.getEventSearchLinks(role, /* startTime= */ 0L, /* endTime= */ 0L);
    // A linked map keeps the unlabelled quick links ahead of the labelled event search group.
    Map<String, List<Link>> linksGroupByLabel = Maps.newLinkedHashMap();
    linksGroupByLabel.put("", quickLinks);
    linksGroupByLabel.put(I18n.t("label.eventSearch"), eventSearchLinks);
    CollectionUtils.addIgnoreNull(ret,
        MenuBuilderHelper.buildMenuFromLinksGroup(label, linksGroupByLabel, dataEventCategory));

    return ret;
  }

  public String getTopLevelSelectedTabText(DbRole role,
      Type selectedPathType) {
    // A type not among this role's tabs, such as CHARTS for an unmonitored role, gives a null key.
    final String key = getMainTopLevelTabs(role).get(selectedPathType);
    return getLabel(key);
  }

  /**
   * Get the label.
   *
   * @param key Key to get resource string.
   * @return resource string.
   */
  private String getLabel(String key) {
      // Unlike the host builder, a missing key falls back to the status label instead of an empty
      // string.
      if (key == null) {
        key = "label.status";
      }
      return I18n.t(key);
  }
}
