/*
 * Heading entry inside a dropdown, with fixed text, a CSS class that defaults to dropdown header
 * classes, and an optional icon class. Its JSON form carries its "header" type and its text; its
 * class, icon, URL and id getters are ignored.
 */
package com.wellerix.server.web.common.menu;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * A label in a dropdown.
 *
 */
public class LabelMenuItem implements MenuItem {
  private final String label;
  private String iconClass = null;
  /**
   * Can be replaced by setClazz. The getter is ignored in JSON, so only Java callers see the new
   * value.
   */
  private String clazz = "dropdown-header nav-header";

  public LabelMenuItem(String label) {
    this.label = label;
  }

  @JsonProperty
  public String getType() {
    return "header";
  }

  /**
   * This returns an empty list, not null. MenuItemsImpl therefore takes its dropdown branch for a
   * label and hands it to MenuDropdown, which writes a toggle with the label text over an empty
   * list.
   */
  @JsonIgnore
  @Override
  public List<MenuItem> getChildren() {
    return Collections.emptyList();
  }

  @JsonProperty
  @Override
  public String getText() {
    return label;
  }

  @JsonIgnore
  @Override
  public String getUrl() {
    return "";
  }

  @JsonIgnore
  @Override
  public String getClazz() {
    return clazz;
  }

  @JsonIgnore
  @Override
  public String getIconClass() {
    return iconClass;
  }

  @JsonIgnore
  @Override
  public String toString() {
    return getText();
  }

  @JsonIgnore
  @Override
  public String getId() {
    return null;
  }

  public void setIconClass(String iconClass) {
    this.iconClass = iconClass;
  }

  public void setClazz(String clazz) {
    this.clazz = clazz;
  }

  @Override
  public boolean isAlignRight() {
    return false;
  }
}
