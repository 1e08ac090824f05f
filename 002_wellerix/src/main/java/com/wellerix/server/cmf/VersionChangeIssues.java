package com.wellerix.server.cmf;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * An object used to return information about issues
 * with a version change, as a plain JSON object.
 *
 */

public class VersionChangeIssues {
  /**
   * Public final fields so the object serializes to a plain JSON object without getters.
   */
  public final String newVersion;
  public final List<String> unsupportedServiceNames = Lists.newArrayList();
  public final List<String> unsupportedRoleNames = Lists.newArrayList();
  
  /**
   * Copies only names and the version string out of the exception, leaving the entity objects
   * behind.
   */
  public VersionChangeIssues(VersionChangeException e) {
    this.newVersion = e.getNewVersion().toString();
    
    for (DbService service : e.getUnsupportedServices()) {
      unsupportedServiceNames.add(service.getName());
    }
    
    for (DbRole role : e.getUnsupportedRoles()) {
      unsupportedRoleNames.add(role.getName());
    }
  }
}
