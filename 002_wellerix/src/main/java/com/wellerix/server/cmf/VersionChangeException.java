/*
 * A checked exception describing a version change that would leave the listed services and roles
 * unsupported. The message is built once at construction by joining their names, and the getters
 * hand back the inputs as given.
 */
package com.wellerix.server.cmf;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.version.Release;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.List;

public class VersionChangeException extends Exception {

  /**
   * Protected so that subclasses can build their own messages from the target release.
   */
  protected final Release newVersion;
  private final List<DbService> unsupportedServices;
  private final List<DbRole> unsupportedRoles;
  private final String message;
  
  public VersionChangeException(Release newVersion,
      List<DbService> unsupportedServices, List<DbRole> unsupportedRoles) {
    this.newVersion = newVersion;
    this.unsupportedServices = unsupportedServices;
    this.unsupportedRoles = unsupportedRoles;
    
    // Built eagerly, so both lists must be non-null and their entities must answer getName at
    // construction. Changing a list afterwards does not change the stored message.
    this.message = makeMessage();
  }
  
  public Release getNewVersion() {
    return newVersion;
  }
  
  public List<DbService> getUnsupportedServices() {
    return unsupportedServices;
  }

  public List<DbRole> getUnsupportedRoles() {
    return unsupportedRoles;
  }
  
  @Override
  public String getMessage() {
    return message;
  }
  
  private String makeMessage() {
    List<String> unsupportedServiceNames = Lists.newArrayList();
    for (DbService service : unsupportedServices) {
      unsupportedServiceNames.add(service.getName());
    }
    
    List<String> unsupportedRoleNames = Lists.newArrayList();
    for (DbRole role : unsupportedRoles) {
      unsupportedRoleNames.add(role.getName());
    }
    
    // Example: services named hdfs1 and mr1 with no roles give "services [hdfs1,mr1] and/or roles
    // []". An empty list yields empty brackets.
    return String.format("Version change to %s would lose access to services [%s] and/or roles [%s]", 
        newVersion.toString(), 
        Joiner.on(',').join(unsupportedServiceNames),
        Joiner.on(',').join(unsupportedRoleNames));
  }
}
