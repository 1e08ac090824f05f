/*
 * Separator entry in a menu list that carries no text, link or icon. Its text, URL, class, icon
 * and id getters are ignored in JSON.
 */
package com.wellerix.server.web.common.menu;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Implements a divider in a composite menu
 */
public class DividerMenuItem implements MenuItem {

  /**
   * Returning null rather than an empty list is what lets MenuItemsImpl reach its divider branch.
   * A non-null list would be rendered as a dropdown instead.
   */
  @Override
  public List<MenuItem> getChildren() {
    return null;
  }

  @JsonProperty
  public String getType() {
    return "divider";

  }

  @Override
  @JsonIgnore
  public String getText() {
    return "";
  }

  @Override
  @JsonIgnore
  public String getUrl() {
    return "";
  }

  @Override
  @JsonIgnore
  public String getClazz() {
    return "divider";
  }

  @Override
  @JsonIgnore
  public String getIconClass() {
    return null;
  }

  @Override
  @JsonIgnore
  public String toString() {
    return "----------";
  }

  @Override
  @JsonIgnore
  public String getId() {
    return null;
  }

  @Override
  public boolean isAlignRight() {
    return false;
  }

}
