package com.wellerix.csd.descriptors;

/**
 * The role of the server user that a CSD role uses to call the server.
 */
public enum InternalCmUserRole {
  READ_ONLY,
  CONFIGURATOR
}
