package com.wellerix.csd.descriptors;

/**
 * A user of the server that the role uses to call it.
 */
public interface InternalCmUserDescriptor {

  InternalCmUserRole getUserRole();
}
