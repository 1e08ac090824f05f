package com.wellerix.server.web.cmf.home;

import com.wellerix.cmf.model.DbService;

import java.util.Comparator;

/**
 * Simple comparator for sorting a {@link DbService} by the display name.
 *
 */
class SortDbServiceByName implements Comparator<DbService> {
  
  @Override
  public int compare(DbService service1, DbService service2) {
    // Ordering is case-sensitive String order; a null display name on either service throws
    // NullPointerException.
    return service1.getDisplayName().compareTo(service2.getDisplayName());
  }
}
