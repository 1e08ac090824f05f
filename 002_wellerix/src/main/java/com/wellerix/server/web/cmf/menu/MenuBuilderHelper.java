package com.wellerix.server.web.cmf.menu;

import com.wellerix.cmf.model.DbBase;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.CmfPath.Type;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.menu.CompositeMenuItem;
import com.wellerix.server.web.common.menu.DividerMenuItem;
import com.wellerix.server.web.common.menu.LabelMenuItem;
import com.wellerix.server.web.common.menu.LinkMenuItem;
import com.wellerix.server.web.common.menu.MenuItem;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

public class MenuBuilderHelper {
  // Analytics data recording constants.
  public static final String EVENT_CATEGORY = "Nav Menu";

  /**
   * Builds menu items given the operations and the icons keyed with Type.
   * @param base The main dbbase object
   * @param tabs Mapping from operation to the menu headers
   * @param icons Mapping from operation (tab) to a string describing the icon to use with the tab
   * @return The list of menu items built with correct links, headers and classes.
   */
  public static List<MenuItem> getMenuItems(DbBase base,
      Map<Type, String> tabs, Map<Type, String> icons) {
    // Delegates with no css classes, so every tab gets a null css class.
    return getMenuItems(base, tabs, icons, ImmutableMap.<Type, String>of());
  }

  /**
   * Builds menu items given the operations and the icons keyed with Type, and
   * css classes keyed with these also.
   * @param base The main dbbase object
   * @param tabs Mapping from operation to the menu headers
   * @param icons Mapping from operation (tab) to a string describing the icon to use with the tab
   * @param cssClasses Mapping from operation (tab) to a string describing css class to use with the
   *     tab
   * @return The list of menu items built with correct links, headers, classes, etc.
   */
  public static List<MenuItem> getMenuItems(DbBase base,
      Map<Type, String> tabs, Map<Type, String> icons,
      Map<Type, String> cssClasses) {
    List<MenuItem> menuItems = Lists.newArrayList();
    // Items follow the iteration order of the tabs map; icons and css classes missing for a type
    // come back as null.
    for (Map.Entry<Type, String> tabEntry : tabs.entrySet()) {
      final Type type = tabEntry.getKey();
      menuItems.add(getMenuItem(base, type, I18n.t(tabs.get(type)),
          icons.get(type), cssClasses.get(type)));
    }
    return menuItems;
  }

  /**
   * Gets the string used for analytics purposes. This string should be used to split different
   * categories on analytics.
   *
   * @param base The object for which the string should be returned.
   * @return The string to use.
   */
  public static String getTypeForAnalytics(DbBase base) {
    // Service and role categories include their type, e.g. an HDFS service gives "HDFS Service".
    if (base instanceof DbService) {
      return ((DbService) base).getServiceType() + " Service";
    } else if (base instanceof DbRole) {
      return ((DbRole) base).getRoleType() + " Role";
    } else if (base instanceof DbHost) {
      return "Host";
    } else if (base instanceof DbCluster) {
      return "Cluster";
    } else {
      return "Unknown";
    }
  }

  /**
   * Generates a menu item.
   * @param base The main dbbase object
   * @param type The page for the link to point to
   * @param text The link text
   * @param iconClass The icon to use with the link
   * @param cssClass The css class to use with the link
   * @return The single LinkMenuItem.
   */
  private static MenuItem getMenuItem(DbBase base, final Type type,
      final String text, final String iconClass, final String cssClass) {
      Link link = new Link(text, CmfPath.to(type, base));
      link.setIconClass(iconClass);
      link.setClazz(cssClass);
      // For a host this gives "Host Nav Menu".
      link.setDataEventCategory(getTypeForAnalytics(base) + " " + EVENT_CATEGORY);
      return new LinkMenuItem(link);
  }

  /**
   * Build a menu item given a Link and a dataEventCategory (for analytics).
   * So this is just a wrapper around creating a LinkMenuItem that accounts for setting the data
   * event category on the link.
   */
  public static MenuItem buildMenuFromLink(Link link, String dataEventCategory) {
    // Mutates the given link in place before wrapping it.
    link.setDataEventCategory(dataEventCategory);
    return new LinkMenuItem(link);
  }

  /**
   * Build a menu item given a list of links, a label and a dataEventCategory (for analytics).
   * If the length of the links is 0, return null. If the length is 1, then return a LinkMenuItem.
   * If the length is 2 or more, then return a CompositeMenuItem.
   */
  public static MenuItem buildMenuFromLinks(String label, List<Link> links, String dataEventCategory) {
    // Null and empty lists both give null, which callers drop with addIgnoreNull.
    if (links == null || links.isEmpty()) {
      return null;
    } else if (links.size() == 1) {
      return buildMenuFromLink(links.get(0), dataEventCategory);
    } else {
      List<MenuItem> menuItems = Lists.newArrayList();
      for (Link link : links) {
        menuItems.add(buildMenuFromLink(link, dataEventCategory));
      }
      // The "#" href makes the parent entry a non-navigating dropdown header.
      return new CompositeMenuItem(new Link(label, "#"), menuItems);
    }
  }

  /**
   * Build a menu given a specified label and a list of menu items as a CompositeMenuItem.
   */
  public static MenuItem buildMenuFromLabelAndMenuItems(String label, List<MenuItem> menuItems) {
    return new CompositeMenuItem(new Link(label, "#"), menuItems);
  }

  /**
   * Build a menu given a label, a map of label to a list of links (groups), and a dataEventCategory
   * (for analytics).
   * If the total length of the links is 0, return null. If the length is 1, then return a
   * LinkMenuItem. If the length is 2 or more, then return a CompositeMenuItem.
   * Each group after the first is preceded by a divider, and groups with a non-empty key get a
   * label.
   */
  public static MenuItem buildMenuFromLinksGroup(
      String label,
      Map<String, List<Link>> linksGroupByLabel,
      String dataEventCategory) {
    if (linksGroupByLabel == null || linksGroupByLabel.isEmpty()) {
      return null;
    } else {
      // The first pass counts links across all groups; lastLink is the first link of the last
      // non-empty group.
      int count = 0;
      Link lastLink = null;
      for (Map.Entry<String, List<Link>> entry : linksGroupByLabel.entrySet()) {
        // A null group list would throw here; groups must be non-null, though they may be empty.
        count += entry.getValue().size();
        if (entry.getValue().size() > 0) {
          lastLink = entry.getValue().get(0);
        }
      }
      if (count == 0) {
        return null;
      } else if (count == 1) {
        // With exactly one link in total, lastLink is that link, so no composite menu or labels
        // are built.
        return buildMenuFromLink(lastLink, dataEventCategory);
      } else {
        List<MenuItem> menuItems = Lists.newArrayList();
        for (Map.Entry<String, List<Link>> entry : linksGroupByLabel.entrySet()) {
          // A divider is added only once earlier items exist, so an empty first group adds none.
          // An empty later group still adds a divider and its label.
          if (!menuItems.isEmpty()) {
            menuItems.add(new DividerMenuItem());
          }
          // Groups keyed by the empty string get no label item.
          if (!entry.getKey().isEmpty()) {
            menuItems.add(new LabelMenuItem(entry.getKey()));
          }
          for (Link link : entry.getValue()) {
            menuItems.add(buildMenuFromLink(link, dataEventCategory));
          }
        }
        return new CompositeMenuItem(new Link(label, "#"), menuItems);
      }
    }
  }
}
