/*
 * Menu item that pairs a link with a list of child items. In JSON it appears as type "dropdown",
 * with the children under "items".
 */
package com.wellerix.server.web.common.menu;

import com.wellerix.server.web.common.Link;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Composite of links and other composite menus
 */
public class CompositeMenuItem extends LinkMenuItem implements MenuItem {
  /**
   * The list is kept as passed, not copied. A null list would make MenuItemsImpl render this item
   * as a plain link instead of a dropdown.
   */
  private final List<MenuItem> children;
  private final boolean alignRight;

  public CompositeMenuItem(Link link, List<MenuItem> children) {
    this(link, children, false);
  }

  /**
   * alignRight is only reported through isAlignRight, which MenuDropdownImpl uses to add the
   * dropdown-menu-right class.
   */
  public CompositeMenuItem(Link link, List<MenuItem> children, boolean alignRight) {
    super(link);
    this.children = children;
    this.alignRight = alignRight;
  }

  @JsonProperty
  @Override
  public String getType() {
    return "dropdown";
  }

  @JsonProperty("items")
  @Override
  public List<MenuItem> getChildren() {
    return children;
  }

  @Override
  public boolean isAlignRight() {
    return alignRight;
  }
}
