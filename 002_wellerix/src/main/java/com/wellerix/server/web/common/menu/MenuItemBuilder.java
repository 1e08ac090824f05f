/*
 * Collects links and labels into a list and wraps them, together with a top-level label, URL and
 * icon, in a CompositeMenuItem. A divider is only requested by addDivider; it is inserted before
 * the next non-null link, and only if something was already added, so the list never starts or
 * ends with one.
 */
package com.wellerix.server.web.common.menu;

import com.wellerix.server.web.common.Link;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Builds a dropdown menu item from links, labels and dividers.
 */
public class MenuItemBuilder {

  /**
   * One shared divider instance serves every builder, and it has no state.
   */
  private static final MenuItem DIVIDER = new DividerMenuItem();

  /**
   * Handed to the built item as is, so items added after build still show up in that item.
   */
  private List<MenuItem> menuItems = Lists.newArrayList();
  private boolean addDividerBeforeNext = false;
  private String menuUrl;
  private String menuLabel;
  private String menuIconClass;
  private int linkCount = 0;

  public MenuItem build() {
    Link link = new Link(menuLabel, menuUrl);
    link.setIconClass(menuIconClass);
    // Without any link, the collected labels and dividers are dropped. For example, addLabel("A")
    // on its own builds a dropdown with an empty immutable item list.
    if (linkCount > 0) {
      return new CompositeMenuItem(link, menuItems);
    } else {
      return new CompositeMenuItem(link, ImmutableList.<MenuItem>of());
    }
  }

  public MenuItemBuilder setMenuUrl(String url) {
    menuUrl = url;
    return this;
  }

  public MenuItemBuilder setMenuLabel(String label) {
    menuLabel = label;
    return this;
  }

  public MenuItemBuilder setMenuIconClass(String iconClass) {
    menuIconClass = iconClass;
    return this;
  }

  public final void addDivider() {
    addDividerBeforeNext = true;
  }

  private void addDividerMenuItem() {
    if (!menuItems.isEmpty()) {
      menuItems.add(DIVIDER);
    }
  }

  /**
   * A null link is ignored and leaves a pending divider pending.
   */
  public final void addLink(Link link) {
    if (link != null) {
      if (addDividerBeforeNext) {
        addDividerMenuItem();
        addDividerBeforeNext = false;
      }
      menuItems.add(new LinkMenuItem(link));
      linkCount++;
    }
  }

  /**
   * Labels don't count toward linkCount and don't use up a pending divider.
   */
  public final void addLabel(String label) {
    if (label != null) {
      menuItems.add(new LabelMenuItem(label));
    }
  }
}
