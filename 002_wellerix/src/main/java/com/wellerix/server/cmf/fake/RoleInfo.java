package com.wellerix.server.cmf.fake;

import com.wellerix.cmf.version.Release;

/**
 * Stores some of the required information such as roleName and roleType to be used to generate
 * fake metrics.
 */
public class RoleInfo {
  public final String roleName;
  public final String roleType;
  public final String serviceName;
  public final Release serviceVersion;
  public final String serviceType;
  
  public RoleInfo(String roleName, String roleType, String serviceName,
      Release serviceVersion, String serviceType) {
    this.roleName = roleName;
    this.roleType = roleType;
    this.serviceName = serviceName;
    this.serviceVersion = serviceVersion;
    this.serviceType = serviceType;
  }
}
