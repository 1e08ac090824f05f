package com.wellerix.csd.descriptors.generators;

/**
 * A configuration entry whose value is a Kerberos principal.
 */
public interface KerberosPrincipalConfigEntry {

  String getPropertyName();

  /** The principal's name in the role's (or the peer role's) principals. */
  String getPrincipalName();

  /** The role type whose principal is meant; null for the role itself. */
  String getPeerRoleType();

  /** True for a principal that lives outside the cluster's roles. */
  boolean isExternal();

  String getInstanceWildcard();
}
