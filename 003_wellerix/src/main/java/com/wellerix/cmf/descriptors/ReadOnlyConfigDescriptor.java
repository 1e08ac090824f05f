package com.wellerix.cmf.descriptors;

import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.kaiser.HealthTestSubject;

/**
 * Read-only config lookups; null is the "not set" result that callers such as
 * ReadOnlyConfigDescriptorPlusImpl test for.
 */
public interface ReadOnlyConfigDescriptor {
  public String getConfigForService(String svcname, String svctypeId,
                                    Release version, String cfgName);

  public String getConfigForRole(String roleName, String svcTypeId,
                                 String roleTypeId, Release svcVersion,
                                 String cfgName);

  public String getConfigForHost(String hostId, String cfgName);

  /**
   * Get the config for the particular host monitor which is or should be
   * monitoring the node running the Role, or the specified host.
   */
  public String getConfig(HealthTestSubject subject, String cfgName);

  /**
   * For some subject, this function checks that subject and if not found checks
   * whether the owner of that subject is a Role.
   */
  public String getConfigForHostOfRoleOrHost(HealthTestSubject subject,
                                             String cfgName);
}
