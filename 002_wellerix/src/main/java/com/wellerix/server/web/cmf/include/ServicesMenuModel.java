/*
 * Holds one cluster's menu data, which ServicesMenuImpl reads directly: the services to list, the
 * grouped menu items and a parcels flag. The constructor stores both lists as given, without
 * copying them.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.common.menu.MenuItem;

import java.util.List;

public class ServicesMenuModel {
  public final List<DbService> services;
  public final List<MenuItem> menuItems;
  public final boolean usingParcels;

  public ServicesMenuModel(List<DbService> services, List<MenuItem> menuItems,
      boolean usingParcels) {
    this.services = services;
    this.menuItems = menuItems;
    this.usingParcels = usingParcels;
  }
}
