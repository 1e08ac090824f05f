package com.wellerix.server.web.cmf.home;

import com.wellerix.cmf.model.DbDataContext;

import java.util.Comparator;

/**
 * A comparator for sorting {@link DbDataContext DbDataContexts} by 
 * display name.
 */
class SortDbDataContextByDisplayName implements Comparator<DbDataContext> {
  
  @Override
  public int compare(DbDataContext dc1, DbDataContext dc2) {
    // Ordering is case-sensitive and follows String.compareTo, so uppercase names sort before
    // lowercase; a null display name throws.
    return dc1.getDisplayName().compareTo(dc2.getDisplayName());
  }
}
