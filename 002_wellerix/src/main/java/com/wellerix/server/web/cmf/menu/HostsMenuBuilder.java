package com.wellerix.server.web.cmf.menu;

import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.CmfPath.Type;
import com.wellerix.server.web.cmf.include.EntityLinkHelper;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.menu.DividerMenuItem;
import com.wellerix.server.web.common.menu.LinkMenuItem;
import com.wellerix.server.web.common.menu.MenuItem;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Creates the menu for the hosts page.
 */
public class HostsMenuBuilder {

  // Analytics data recording constants.
  private final String dataEventCategory;

  /**
   * Constructor for {@code HostsMenuBuilder}.
   * @param category The analytics category string to add to the data attribute
   */
  public HostsMenuBuilder(String category) {
    dataEventCategory = category;
  }

  /**
   * Generates the main set of menu items for the hosts pages.
   *
   * <p>The menu items are dependent on the current user (e.g. no add hosts for a regular user).
   *
   * @return a list of menu items
   */
  public List<MenuItem> getMenuItems() {
    // Menu items for the basic host management
    // Main entry is the status tab (where all entities are listed)
    // Links:
    // - Add hosts (if the user has privileges)
    // - Global parcels (if the user has privileges)
    // - (tab) Hosts configuration
    // - (tab) Roles
    // - (tab) Host templates
    // - Disks overview
    List<MenuItem> menuItems = Lists.newLinkedList();

    // Admin and parcel authorities only matter inside the ROLE_USER check; without ROLE_USER the
    // list stays empty.
    boolean hasGlobalAdminAuthority = CurrentUser.hasGlobalAuthority("ROLE_ADMIN");
    boolean hasGlobalParcelAuthority =
        CurrentUser.hasGlobalAuthority("AUTH_PARCEL_OPERATOR");
    if (CurrentUser.hasGlobalAuthority("ROLE_USER")) {
      // All hosts, the status tab, is always the first item for a user with ROLE_USER.
      menuItems.add(getMenuItem(Type.STATUS, I18n.t("label.allHosts")));
      if (hasGlobalAdminAuthority) {
        menuItems.add(getMenuItem(EntityLinkHelper.getAddHostsLink()));
      }
      if (hasGlobalParcelAuthority) {
        menuItems.add(getMenuItem(EntityLinkHelper.getGlobalParcelsLink()));
      }
      menuItems.add(new DividerMenuItem());
      // These tabs are added for every ROLE_USER holder, whatever the admin or parcel authority.
      menuItems.add(getMenuItem(Type.CONFIG, I18n.t("label.hostsConfiguration")));
      menuItems.add(getMenuItem(Type.ROLES, I18n.t("label.roles")));
      menuItems.add(getMenuItem(Type.TEMPLATES, I18n.t("label.hostTemplates")));
      menuItems.add(new DividerMenuItem());
      menuItems.add(getMenuItem(Type.DISKS_OVERVIEW, I18n.t("label.disksOverview")));
    }
    return menuItems;
  }

  /**
   * Simple helper to create a menu item given a Type and a name.
   */
  private MenuItem getMenuItem(final Type type, final String text) {
      // The path comes from the hardware hosts paths for the given tab type, not from a particular
      // host.
      return getMenuItem(new Link(text,
              CmfPath.getPathForHardwareHosts(type)));
  }

  /**
   * Simple helper to create a menu item given a link.
   */
  private MenuItem getMenuItem(Link link) {
    // This mutates the passed link, so a shared Link instance would carry this builder's category.
    link.setDataEventCategory(dataEventCategory);
    return new LinkMenuItem(link);
  }

}
