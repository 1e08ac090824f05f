package com.wellerix.csd.descriptors;

/**
 * The authorities a user needs to act on a service; null where the server's default applies.
 */
public interface AuthorityDescriptor {

  /** The authority needed to change the service's parameters. */
  String getDefaultAuthorityForParameters();

  /** The authority needed to add or remove the service's roles. */
  String getAuthorityForAddRemove();

  /** The authority needed to start and stop the service. */
  String getAuthorityForPowerState();
}
