package com.wellerix.csd.descriptors;

/**
 * A Kerberos principal of the form primary/instance.
 */
public interface KerberosPrincipalDescriptor {

  String getName();

  String getPrimary();

  String getInstance();
}
