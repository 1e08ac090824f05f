/*
 * Menu item that looks like a button: it adds a CSS class to the given link, "btn btn-default"
 * unless another class is passed.
 */
package com.wellerix.server.web.common.menu;

import com.wellerix.server.web.common.Link;

/**
 * Button menu item
 */
public class ButtonMenuItem extends LinkMenuItem {

  public ButtonMenuItem(Link link, String clazz) {
    super(link);
    link.addClazz(clazz);
  }

  public ButtonMenuItem(Link link) {
    this(link, "btn btn-default");
  }

}
