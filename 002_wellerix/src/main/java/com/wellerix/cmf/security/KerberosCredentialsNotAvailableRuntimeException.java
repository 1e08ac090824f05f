package com.wellerix.cmf.security;

/**
 * Thrown when the Kerberos credentials that an operation needs, such as the KDC admin
 * credentials, have not been set up.
 */
public class KerberosCredentialsNotAvailableRuntimeException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public KerberosCredentialsNotAvailableRuntimeException(String message) {
    super(message);
  }
}
