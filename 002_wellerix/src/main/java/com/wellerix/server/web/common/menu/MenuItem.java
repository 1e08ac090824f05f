/*
 * Shared contract for every menu entry, used by the Jamon renderers and for JSON output. The
 * JsonInclude rules leave out null children, empty strings and a false alignRight.
 */
package com.wellerix.server.web.common.menu;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * Either provide a url or a submenu
 */
public interface MenuItem {

  /**
   * Any non-null result, even an empty list, makes MenuItemsImpl render the item as a dropdown;
   * null leads to the divider or link branches.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  List<MenuItem> getChildren();

  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  String getText();

  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  String getUrl();

  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  String getClazz();

  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  String getIconClass();

  String getId();

  @JsonInclude(JsonInclude.Include.NON_DEFAULT)
  boolean isAlignRight();

}
