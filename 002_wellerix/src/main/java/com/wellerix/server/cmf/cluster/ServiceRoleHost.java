/*
 * Bundles a service name, a role type and a host, set once in the constructor, and reads them
 * back; it also derives a key that joins the role type with the host's id.
 */
package com.wellerix.server.cmf.cluster;

import com.wellerix.cmf.model.DbHost;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;

public class ServiceRoleHost {
  private DbHost host;
  private String serviceName;
  private String roleType;

  /**
   * No argument is checked for null, but a null host makes getHostId and getRoleTypeHostId throw.
   */
  public ServiceRoleHost(String serviceName, String roleType, DbHost host) {
    this.serviceName = serviceName;
    this.roleType = roleType;
    this.host = host;
  }

  public String getServiceName() {
    return serviceName;
  }

  public String getRoleType() {
    return roleType;
  }

  public DbHost getHost() {
    return host;
  }

  public String getHostId() {
    return host.getHostId();
  }

  public String getRoleTypeHostId() {
    // Role type "DATANODE" on a host whose getId is 7 gives "DATANODE-7"; Guava's Joiner throws if
    // roleType is null.
    return Joiner.on("-").join(roleType, host.getId());
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("serviceName", serviceName)
        .add("roleType", roleType)
        .add("host", host)
        .toString();
  }
}
